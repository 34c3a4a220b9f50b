/*
 * Checks the pause menu, screen 9, over a quick game of mode 2 that the class starts once. Each
 * test opens the menu with the star key and leaves play running again, so the next test can pause
 * the same game. Restart and quit each ask first on a screen of their own, 19 and 20, and a no
 * answer returns to screen 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu over a quick game, each entry as a user reaches it. */
public class PauseTest {
    // Pause menu entries; entry 1, the objective, is for the story only.
    static final int RESUME = 0, OBJECTIVE = 1, RESTART = 2, HELP = 3, OPTIONS = 4, QUIT = 5;

    @BeforeClass
    public static void start() throws Exception {
        Game.bootToMainMenu();
        Play.startQuickGame(2);
    }

    static void pause() throws Exception {
        Game.press(Game.STAR);
        Game.waitForScreen(9);
    }

    @Test
    public void resumeReturnsToPlay() throws Exception {
        pause();
        assertTrue((Boolean) Game.get("fadeIn"));
        Game.choose(RESUME);
        Play.waitForPlay();
    }

    @Test
    public void theObjectiveIsSkippedOutsideTheStory() throws Exception {
        pause();
        Game.choose(RESUME);
        pause();
        // Six steps pass every entry of the wrapping list at least once, and none of them lands on
        // OBJECTIVE in a quick game.
        for (int i = 0; i < 6; i++) {
            Game.menuPress(Game.RIGHT);
            assertTrue(Game.selection() != OBJECTIVE);
        }
        Game.choose(RESUME);
        Play.waitForPlay();
    }

    @Test
    public void restartAsksFirstAndThenLoadsTheStageAgain() throws Exception {
        pause();
        Game.choose(RESTART);
        Game.waitForScreen(19);
        Game.choose(1);
        Game.waitForScreen(9);
        Game.choose(RESTART);
        Game.waitForScreen(19);
        Game.choose(0);
        // State 3 shows the stage loading again before play resumes.
        Game.waitUntil("the stage load", () -> Game.state() == 3, 5000);
        Play.waitForPlay();
    }

    @Test
    public void helpAndOptionsOpenOverTheGameAndComeBack() throws Exception {
        pause();
        Game.choose(HELP);
        Game.waitForScreen(7);
        Game.pressTo(Game.FIRE, 9);
        Game.choose(OPTIONS);
        Game.waitForScreen(8);
        Game.pressTo(Game.BACK, 9);
        Game.choose(RESUME);
        Play.waitForPlay();
    }

    @Test
    public void quitAsksFirstAndThenShowsTheMainMenu() throws Exception {
        pause();
        Game.choose(QUIT);
        Game.waitForScreen(20);
        Game.choose(1);
        Game.waitForScreen(9);
        Game.choose(RESUME);
        Play.waitForPlay();
        Play.quitToMenu();
        // After the quit, fadeIn is false, whereas it was true while paused over play.
        assertEquals(false, Game.get("fadeIn"));
        // A new quick game puts the shared game back into play for any test that runs after this
        // one.
        Play.startQuickGame(2);
    }
}
