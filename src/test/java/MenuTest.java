/*
 * Drives the menu scripts of the running game. Most tests move between screens with key presses,
 * starting from the main menu that the class boot reaches once, and each of these tests ends back
 * on screen 0 for the next one. The other tests call GameCanvas methods by reflection, most of
 * them with the loop held through Game.whileIdle or Game.paused. They check records, text loading,
 * name letters, the high score table, the screen history and the key queue. All tests share one
 * game in one JVM, so a field one test changes is still there for the tests that follow.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu screens of the scripts, each reached from the main menu as a user does. */
public class MenuTest {
    // Main menu entries.
    static final int STORY = 0, QUICK = 1, SCORES = 2, OPTIONS = 3, HELP = 4, ABOUT = 5, EXIT = 6;

    /**
     * Runs once for the whole class. It boots a first run on an empty record store and answers the
     * language and sound questions, which leaves the game on the main menu.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Game.bootToMainMenu();
    }

    @Test
    public void entriesWrapAndBackFollowsTheHistory() throws Exception {
        // Going out to the exit question and coming back with no leaves the selection on EXIT, so
        // the next RIGHT wraps past the last entry to STORY.
        Game.choose(EXIT);
        Game.waitForScreen(18);
        Game.choose(1);
        Game.waitForScreen(0);
        Game.menuPress(Game.RIGHT);
        assertEquals(STORY, Game.selection());
        Game.menuPress(Game.LEFT);
        assertEquals(EXIT, Game.selection());
        Game.choose(QUICK);
        Game.waitForScreen(11);
        Game.choose(0);
        Game.waitForScreen(12);
        // BACK steps one screen back along the history to 11, and SOFT_RIGHT then leads back to
        // the main menu.
        Game.pressTo(Game.BACK, 11);
        Game.pressTo(Game.SOFT_RIGHT, 0);
    }

    @Test
    public void helpScrollsWithUpAndDown() throws Exception {
        Game.choose(HELP);
        Game.waitForScreen(7);
        // Each DOWN moves scrollOffset by one line.
        Game.menuPress(Game.DOWN);
        assertEquals(1, Game.num("scrollOffset"));
        Game.menuPress(Game.UP);
        assertEquals(0, Game.num("scrollOffset"));
        // At offset 0 an UP changes nothing, so press is used here: menuPress would wait for a
        // change that never comes and then fail.
        Game.press(Game.UP);
        assertEquals(0, Game.num("scrollOffset"));
        Game.pressTo(Game.FIRE, 0);
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() throws Exception {
        Game.choose(ABOUT);
        Game.waitForScreen(6);
        // The test expects the version given in the jad that the launcher loads.
        assertEquals("1.0.0", Game.get("saveFileName"));
        Game.pressTo(Game.FIRE, 0);
    }

    @Test
    public void aVersionWithACharacterTheFontLacksDrawsAsNothing() throws Exception {
        // With the loop held, no frame runs during the call. The test passes as long as drawing a
        // string with characters outside the font throws nothing.
        Game.paused(() -> Game.call("drawString", Image.createImage(176, 20).getGraphics(), "1.0.0-rc1", 22, 0,
                20));
    }

    @Test
    public void textLinesEndingInANewlineOrWithTwoSpacesLoadWhole() throws Exception {
        // Texts of a language slot 9, next to the game's resources on the class path.
        File file = new File(new File(Game.class.getResource("/Game.class").toURI()).getParentFile(), "79");
        // The file holds three shorts and two UTF strings; 131 and 2 match the two dialogData
        // entries, 131 and 132, that are read back after the load.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeShort(0);
            out.writeShort(131);
            out.writeShort(2);
            out.writeUTF("ONE\n");
            out.writeUTF("TWO  WORDS");
        }
        // The current entries and language are kept so that the shared game gets its own texts
        // back.
        short[][] lines = (short[][]) Game.get("dialogData");
        short[] first = lines[131], second = lines[132];
        Object language = Game.get("audioIndex");
        Game.paused(() -> {
            // Clearing both entries first ensures that what is read after loadFontLines comes from
            // the new file.
            lines[131] = lines[132] = null;
            Game.set("audioIndex", (byte) 9);
            Game.call("loadFontLines", 0);
            Game.set("audioIndex", language);
            short[] one = lines[131], two = lines[132];
            // Restoring and deleting before the asserts means a failure cannot leave the game or
            // the class path changed.
            lines[131] = first;
            lines[132] = second;
            file.delete();
            // "ONE" carries the newline bit; an empty word follows it, and one stands between
            // the two spaces.
            assertEquals(2, one.length);
            // The newline bit is the sign bit, so the first entry reads as negative.
            assertTrue(one[0] < 0);
            assertEquals(3, two.length);
        });
    }

    @Test
    public void highScoresShowTheDefaultTableAndKeepItInRecord3() throws Exception {
        Game.choose(SCORES);
        Game.waitForScreen(1);
        // On an empty store the default table is shown, with RED at the top on 75000.
        assertEquals(75000, ((int[]) Game.get("highScores"))[0]);
        assertEquals("RED", ((String[]) Game.get("highScoreNames"))[0]);
        // readRecord returns a ByteArrayInputStream; bytes left in it show that record 3 is not
        // empty.
        assertTrue(((java.io.ByteArrayInputStream) Game.call("readRecord", 3)).available() > 0);
        Game.pressTo(Game.FIRE, 0);
    }

    @Test
    public void languageIsKeptInTheSettingsRecord() throws Exception {
        Game.choose(OPTIONS);
        Game.waitForScreen(8);
        Game.choose(1);
        Game.waitForScreen(16);
        Game.choose(2);
        Game.waitForScreen(8);
        assertEquals(2, Game.num("language"));
        // Zeroing the field and reloading shows that the value 2 came from the settings record and
        // not from memory.
        Game.set("language", 0);
        Game.call("loadSettings");
        assertEquals(2, Game.num("language"));
        Game.pressTo(Game.BACK, 0);
    }

    @Test
    public void nameLettersWrapBetweenZAndNine() throws Exception {
        Game.whileIdle(MenuTest::nameLetters);
    }

    private static void nameLetters() throws Exception {
        // The name starts as AAA. A step of +1 on A gives 9, and the letters form a ring A to Z,
        // then 0 to 9, then back to A, with -1 moving forward along it.
        Game.call("initNameEditor", new Object[] {null});
        Game.call("changeLetter", null, 0, 1);
        assertEquals("9AA", Game.call("decodeText", Game.get("nameChars")));
        Game.call("changeLetter", null, 0, -1);
        Game.call("changeLetter", null, 1, -1);
        assertEquals("ABA", Game.call("decodeText", Game.get("nameChars")));
        // From index 1, a move of -2 wraps around the three letters to index 2.
        Game.call("changeLetter", null, -2, 0);
        assertEquals(2, Game.num("letterIndex"));
        byte[] name = (byte[]) Game.get("nameChars");
        // The third letter is set to the A of the first, so the 25 steps that follow walk it from
        // A to Z.
        name[2] = name[0];
        for (int i = 0; i < 25; i++)
            Game.call("changeLetter", null, 0, -1);
        assertEquals("ABZ", Game.call("decodeText", name));
        // One more step passes Z into the digits at 0, and the opposite step comes back to Z.
        Game.call("changeLetter", null, 0, -1);
        assertEquals("AB0", Game.call("decodeText", name));
        Game.call("changeLetter", null, 0, 1);
        assertEquals("ABZ", Game.call("decodeText", name));
    }

    @Test
    public void findRankPutsATieAheadAndInsertShiftsTheRestDown() throws Exception {
        Game.call("loadHighScores");
        // Against the default table, findRank gives rank 1 for 40000 and rank 3 for a score of 1,
        // and -1 for 0, which earns no place.
        assertEquals(1, Game.call("findRank", 40000, 0L));
        assertEquals(3, Game.call("findRank", 1, 0L));
        assertEquals(-1, Game.call("findRank", 0, 0L));
        // Inserting at rank 1 moves every later entry down one place; the table stays at ten, so
        // the old tenth entry drops off.
        Game.call("insertHighScore", 1, "NEW", 40000);
        assertArrayEquals(new String[] {"RED", "NEW", "EU", "FH", "DAD", "DAD", "DAD", "DAD", "DAD", "DAD"},
                (String[]) Game.get("highScoreNames"));
        assertEquals(10000, ((int[]) Game.get("highScores"))[3]);
    }

    @Test
    public void historyIsARingOfEight() throws Exception {
        Game.whileIdle(MenuTest::history);
    }

    private static void history() throws Exception {
        // Screen 0 and then screens 1 to 8 make nine loads.
        Game.call("loadLevel", 0);
        for (int id = 1; id <= 8; id++)
            Game.call("loadLevel", id);
        // Nine screens went into eight slots: stepping back reaches 1, and the oldest is gone.
        for (int id = 7; id >= 1; id--) {
            Game.call("loadLevel", -1);
            assertEquals(id, Game.screen());
        }
        // One more step back finds no older entry and leaves screen 1 shown.
        Game.call("loadLevel", -1);
        assertEquals(1, Game.screen());
    }

    @Test
    public void settingsReadBackAsWritten() throws Exception {
        // Language, fontSize and both scores are cleared before the load, so those asserts show
        // values read from the record.
        Game.whileIdle(() -> {
            Game.set("language", 3);
            Game.set("fontSize", (byte) 4);
            Game.set("maxStage", (byte) 5);
            Game.set("cursorFlags", (byte) 6);
            Game.set("bestScore", 1234);
            Game.set("bestScore2", 99);
            Game.call("saveSettings");
            Game.set("language", 0);
            Game.set("fontSize", (byte) 0);
            Game.set("bestScore", 0);
            Game.set("bestScore2", 0);
            Game.call("loadSettings");
            assertEquals(3, Game.num("language"));
            assertEquals(4, Game.num("fontSize"));
            assertEquals(5, Game.num("maxStage"));
            assertEquals(6, Game.num("cursorFlags"));
            assertEquals(1234, Game.num("bestScore"));
            assertEquals(99, Game.num("bestScore2"));
        });
    }

    @Test
    public void aRecordImageDecodesToItsSizeInThePaletteAsked() throws Exception {
        Game.whileIdle(() -> {
            Game.call("release");
            Game.call("init", 6275);
            // The same image is loaded in two palettes: palette 11 keeps the top-left pixel black,
            // while palette 9 gives it another colour.
            Image font = (Image) Game.call("loadImage", (short) 25344, (byte) 11, null);
            Image recoloured = (Image) Game.call("loadImage", (short) 25344, (byte) 9, null);
            Game.call("release");
            Game.call("init", 2100);
            // The asserts run after the second release and init pair, on the Image objects already
            // made.
            assertEquals(128, font.getWidth());
            assertEquals(48, font.getHeight());
            int[] pixel = new int[1];
            font.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            assertEquals(0xFF000000, pixel[0]);
            recoloured.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            assertEquals(0xFF141E50, pixel[0]);
        });
    }

    @Test
    public void theKeyQueueHoldsTwoDifferentActions() throws Exception {
        Game.whileIdle(() -> {
            // Clearing first makes eventCount start from zero.
            Game.call("clearPendingKeys");
            // Of the pushes 6, 6, 7, 2, only 6 and 7 are kept: the repeated 6 and the 2 are not
            // added.
            for (int action : new int[] {6, 6, 7, 2})
                Game.call("pushPendingKey", action);
            assertEquals(2, Game.num("eventCount"));
            // Removing 6 moves 7 down into slot 0.
            Game.call("removePendingKey", 6);
            assertEquals(1, Game.num("eventCount"));
            assertEquals(7, ((int[]) Game.get("pressedKeys"))[0]);
            Game.call("clearPendingKeys");
        });
    }
}
