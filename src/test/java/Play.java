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
        // Mode 1 has no picker: play starts right after the speed.
        if (mode != 1) {
            Game.waitForScreen(mode == 0 ? 24 : 14);
            // FIRE leads into play, not to a screen, so it is not pressTo.
            Game.menuPress(Game.FIRE);
        }
        waitForPlay();
    }

    static void waitForPlay() throws Exception {
        Game.waitUntil("play", () -> Game.state() == 4 && !Game.busy(), 30000);
    }

    /** Pause menu, quit, yes: back on the main menu. Messages on the way are closed. */
    static void quitToMenu() throws Exception {
        Game.waitUntil("the pause menu", () -> {
            // '5' closes a round-end message only once stateTimer has run out, so it is pressed
            // only then.
            if (Game.state() == 8 && Game.num("stateTimer") <= 0)
                Game.press('5');
            else if (Game.state() == 4 && !Game.busy())
                Game.press(Game.STAR);
            // The presses repeat on every poll until the pause menu is up and settled.
            return Game.screen() == 9 && Game.state() == 7 && !Game.busy();
        }, 30000);
        Game.choose(PauseTest.QUIT);
        Game.waitForScreen(20);
        Game.choose(0);
        Game.waitForScreen(0);
    }

    /** From the main menu, continues the story at stage level (the saved progress says so). */
    static void startStory(int level) throws Exception {
        Game.whileIdle(() -> {
            // The level is written to the settings record before STORY reads it back.
            Game.set("fontSize", (byte) level);
            Game.call("saveSettings");
        });
        Game.choose(MenuTest.STORY);
        Game.waitForScreen(2);
        // Entry 1 continues from the saved progress.
        Game.choose(1);
        Game.waitForScreen(21);
        Game.menuPress(Game.FIRE);
        waitForPlay();
    }

    static Hero player() throws Exception {
        return (Hero) Game.get("player");
    }

    /** Walks right, striking now and then if asked, until check holds or time is up. */
    static void walkRightUntil(Game.Check check, boolean strike, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // RIGHT stays held the whole time while only the strike key pulses, 60 ms down and 60 ms
        // up.
        M.canvas.keyPressed(Game.RIGHT);
        try {
            while (!check.holds() && System.currentTimeMillis() < end) {
                if (strike)
                    M.canvas.keyPressed('5');
                Thread.sleep(60);
                if (strike)
                    M.canvas.keyReleased('5');
                Thread.sleep(60);
            }
        } finally {
            // RIGHT is released even when the check throws, so the hero does not keep walking.
            M.canvas.keyReleased(Game.RIGHT);
        }
    }

    /** Waits for the round to end (state 8) and closes it with a key. */
    static void endRound() throws Exception {
        Game.waitUntil("the end of the round", () -> Game.state() == 8, 60000);
        Game.waitUntil("the hold", () -> Game.num("stateTimer") <= 0, 5000);
        Game.press('5');
    }
}
