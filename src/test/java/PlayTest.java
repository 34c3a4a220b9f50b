/*
 * Plays whole rounds by sending key presses through the Game and Play helpers, from the menus to
 * the results, and checks the outcome by reading game fields by name. The game is booted to the
 * main menu once for the class, so every test ends by going back to the menu, either through
 * Play.quitToMenu or by waiting for screen 0. The tests cover the tutorial at the start of a
 * story, a story stage won and one lost, a quick game won, and a score attack that ends in
 * entering a name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Games played by pressed keys from the menus to their results. */
public class PlayTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.bootToMainMenu();
    }

    // The end of a round plays a jingle once, in place of the loop.
    static void assertJingle() throws Exception {
        // Player 0 also carries the jingle, so a jingle is player 0 started with music index 0
        // while its looping flag is off.
        Game.waitUntil("the jingle", () -> Game.num("musicIndex") == 0 && !((boolean[]) Game.get("looping"))[0]
                && SoundTest.player(0).getState() == Player.STARTED, 3000);
    }

    @Test
    public void aNewStoryStartsWithTheTutorial() throws Exception {
        Game.choose(MenuTest.STORY);
        Game.waitForScreen(2);
        Game.choose(0);
        // Saved progress is asked about first.
        if (Game.num("fontSize") > 0) {
            Game.waitForScreen(3);
            Game.choose(0);
        }
        Game.waitForScreen(21);
        assertEquals(0, Game.num("fontSize"));
        Game.menuPress(Game.FIRE);
        // Each lesson is told apart by its messageId in state 8, and endRound is needed to move
        // from one lesson to the next.
        Game.waitUntil("the first lesson", () -> Game.state() == 8 && Game.num("messageId") == 86, 30000);
        Play.endRound();
        Game.waitUntil("the next lesson", () -> Game.state() == 8 && Game.num("messageId") == 87, 30000);
        Play.endRound();
        Play.quitToMenu();
    }

    @Test
    public void aStoryLevelIsWonAndTheProgressSaved() throws Exception {
        // Stage 4 holds a key: walking into it wins.
        Play.startStory(3);
        assertEquals(3, Game.num("gameMode"));
        Play.walkRightUntil(() -> Game.state() == 8, false, 20000);
        assertJingle();
        Play.endRound();
        // The next stage unlocks, then the score, then the next story page.
        Game.waitForScreen(5);
        // Starting at index 3 and winning leaves fontSize at 4, one more than the stage played.
        assertEquals(4, Game.num("fontSize"));
        Game.pressTo(Game.FIRE, 23);
        // The second byte of settings record 2 must also read 4, so the unlocked stage is stored
        // and not only held in memory.
        ByteArrayInputStream settings = (ByteArrayInputStream) Game.call("readRecord", 2);
        settings.skip(1);
        assertEquals(4, settings.read());
        Game.pressTo(Game.FIRE, 21);
        Game.menuPress(Game.FIRE);
        Play.waitForPlay();
        assertEquals(4, Game.num("currentLevel"));
        Play.quitToMenu();
    }

    @Test
    public void aStoryLevelIsLostWithItsMessage() throws Exception {
        // Stage 7 holds a trap: touching it loses.
        Play.startStory(6);
        Play.walkRightUntil(() -> Game.state() == 8, false, 20000);
        assertEquals(107, Game.num("messageId"));
        assertJingle();
        Play.endRound();
        // Either screen 17 or screen 1 may follow the round, so both are accepted here and screen
        // 1 is handled below.
        Game.waitUntil("the scores", () -> Game.state() == 7 && (Game.screen() == 17 || Game.screen() == 1), 20000);
        Game.menuPress(Game.FIRE);
        Game.waitUntil("the menu", () -> Game.state() == 7 && !Game.busy() && Game.screen() != 17, 20000);
        if (Game.screen() == 1)
            Game.pressTo(Game.FIRE, 25);
        Game.choose(1);
        Game.waitForScreen(0);
    }

    @Test
    public void aQuickGameIsWonByBreakingTheCount() throws Exception {
        Play.startQuickGame(0);
        Play.walkRightUntil(() -> Game.state() == 8, true, 30000);
        // Winning a quick game here needs at least one count under index 4 of Actor.typeCounts.
        assertTrue(Actor.typeCounts[4] >= 1);
        Play.endRound();
        Game.waitForScreen(25);
        Game.choose(1);
        Game.waitForScreen(0);
    }

    @Test
    public void aScoreAttackEndsWhenTheLivesAreGoneAndTakesTheName() throws Exception {
        Play.startQuickGame(1);
        // Through the crates, then into the enemy until no life is left.
        Play.walkRightUntil(() -> Play.player().x > Hero.boundRight - 100, true, 30000);
        assertTrue(Game.num("bronzeCount") > 0);
        Play.walkRightUntil(() -> Game.state() == 8, false, 120000);
        Play.endRound();
        Game.waitForScreen(17);
        // The three presses enter a name, which must then be stored as "B9A" at the rank given by
        // lastInputIndex, with bestScore beside it.
        Game.menuPress(Game.UP);
        Game.menuPress(Game.RIGHT);
        Game.menuPress(Game.DOWN);
        Game.pressTo(Game.FIRE, 1);
        int rank = Game.num("lastInputIndex");
        assertEquals("B9A", ((String[]) Game.get("highScoreNames"))[rank]);
        assertEquals(Game.num("bestScore"), ((int[]) Game.get("highScores"))[rank]);
        Game.pressTo(Game.FIRE, 25);
        Game.choose(1);
        Game.waitForScreen(0);
    }
}
