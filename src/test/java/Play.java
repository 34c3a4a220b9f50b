/** Starting and leaving games from the menus, as a user does. */
final class Play {
    private Play() {
    }

    /**
     * From the main menu: quick play, the mode, the first stage and the first speed, then the
     * mode's own picker (mode 0: the count, mode 2: the target); returns once play runs.
     */
    static void startQuickGame(int mode) throws Exception {
        Game.choose(MenuTest.QUICK);
        Game.waitForScreen(11);
        Game.choose(mode);
        Game.waitForScreen(12);
        Game.choose(0);
        Game.waitForScreen(13);
        Game.choose(0);
        if (mode != 1) {
            Game.waitForScreen(mode == 0 ? 24 : 14);
            Game.press(Game.FIRE);
        }
        waitForPlay();
    }

    static void waitForPlay() throws Exception {
        Game.waitUntil("play", () -> Game.state() == 4 && !Game.busy(), 30000);
    }

    /** Pause menu, quit, yes: back on the main menu. */
    static void quitToMenu() throws Exception {
        Game.press(Game.STAR);
        Game.waitForScreen(9);
        Game.choose(5);
        Game.waitForScreen(20);
        Game.choose(0);
        Game.waitForScreen(0);
    }
}
