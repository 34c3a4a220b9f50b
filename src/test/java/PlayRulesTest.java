/*
 * Checks the play rules by setting GameCanvas and Actor fields and calling the game's methods by
 * reflection. Most tests hold the loop through Game.whileIdle, which shows the main menu again
 * afterwards. The goal and loss checks read Actor.typeCounts and Actor.pickupCounts, which the
 * tests fill through counts and zero again at the end. The last test plays a real quick game of
 * mode 1 to get a live scroll buffer, then quits to the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on: goals, score, tile remap, the entity reader and the scroll. */
public class PlayRulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.bootToMainMenu();
    }

    /**
     * Only as many entries as are given get copied, so a shorter array leaves the rest of each
     * count as it was.
     */
    static void counts(int[] types, int[] pickups) {
        System.arraycopy(types, 0, Actor.typeCounts, 0, types.length);
        System.arraycopy(pickups, 0, Actor.pickupCounts, 0, pickups.length);
    }

    /**
     * Each helper sets currentLevel first and then asks the game's own check for that level.
     */
    static boolean won(int level) throws Exception {
        Game.set("currentLevel", level);
        return (Boolean) Game.call("isStageGoalMet");
    }

    static boolean lost(int level) throws Exception {
        Game.set("currentLevel", level);
        return (Boolean) Game.call("isStageLost");
    }

    @Test
    public void storyGoalsCountWhatEachLevelNeeds() throws Exception {
        Game.whileIdle(() -> {
            // A clock of 30000 keeps levels 4 and 7 from counting as won, as the asserts below
            // show.
            Game.set("elapsedTime2", 30000L);
            counts(new int[12], new int[12]);
            for (int level = 0; level <= 8; level++) {
                assertFalse("level " + level, won(level) || lost(level));
            }
            // These counts meet the goal of every level except 4 and 7.
            counts(new int[] {0, 1, 1, 1, 0, 0, 5, 0, 1, 6, 0, 8}, new int[] {0, 0, 0, 0, 0, 0, 0, 1});
            for (int level : new int[] {0, 1, 2, 3, 5, 6, 8})
                assertTrue("level " + level, won(level));
            // Levels 4 and 7 are won when the clock has run down.
            assertFalse(won(4) || won(7));
            Game.set("elapsedTime2", 0L);
            assertTrue(won(4) && won(7));
            // A count of 4 under type 10 blocks a win on level 4 even at zero time, and with the
            // clock back at 30000 the same count loses the level.
            Actor.typeCounts[10] = 4;
            assertFalse(won(4));
            Game.set("elapsedTime2", 30000L);
            assertTrue(lost(4));
            // A single pickup of type 8 loses level 6, and four of type 7 lose level 3.
            counts(new int[12], new int[] {0, 0, 0, 0, 0, 0, 0, 0, 1});
            assertTrue(lost(6));
            counts(new int[] {0, 0, 0, 0, 0, 0, 0, 4}, new int[12]);
            assertTrue(lost(3));
            // Any count under type 0 loses every level.
            counts(new int[] {1}, new int[12]);
            for (int level = 0; level <= 8; level++)
                assertTrue("level " + level, lost(level));
            counts(new int[12], new int[12]);
        });
    }

    @Test
    public void quickModeGoalsCountThePickedTargets() throws Exception {
        Game.whileIdle(() -> {
            counts(new int[12], new int[12]);
            Game.set("gameMode", 0);
            Game.set("bombCount", 2);
            // Mode 0 is won once type 4 reaches bombCount: 1 of 2 is not enough, but 2 is.
            Actor.typeCounts[4] = 1;
            assertFalse((Boolean) Game.call("isRoundWon"));
            Actor.typeCounts[4] = 2;
            assertTrue((Boolean) Game.call("isRoundWon"));
            Game.set("gameMode", 2);
            // With mode 2 and a target of 3, one of type 3 wins the round.
            Game.set("fixedStageParam", 3);
            assertFalse((Boolean) Game.call("isRoundWon"));
            Actor.typeCounts[3] = 1;
            assertTrue((Boolean) Game.call("isRoundWon"));
            Game.set("gameMode", 1);
            // At zero counts, mode 1 is neither won nor lost; one of type 0 loses it.
            assertFalse((Boolean) Game.call("isRoundWon") || (Boolean) Game.call("isRoundLost"));
            Actor.typeCounts[0] = 1;
            assertTrue((Boolean) Game.call("isRoundLost"));
            counts(new int[12], new int[12]);
        });
    }

    @Test
    public void theScoreLosesTenASecondAndStopsAtZero() throws Exception {
        Game.whileIdle(() -> {
            Game.set("goldCount", 2);
            Game.set("silverCount", 1);
            Game.set("bronzeCount", 0);
            Game.set("elapsedTime2", 65500L);
            Game.set("effectId", (byte) 0);
            // 65500 ms is 65 whole seconds at ten points each, so 5500 - 650 = 4850. With effectId
            // 4, the full 5500 is kept.
            assertEquals(4850, Game.call("computeScore"));
            Game.set("effectId", (byte) 4);
            assertEquals(5500, Game.call("computeScore"));
            Game.set("effectId", (byte) 0);
            Game.set("elapsedTime2", 600000L);
            // 600000 ms takes away more than the medals give, and the score stops at 0.
            assertEquals(0, Game.call("computeScore"));
        });
    }

    @Test
    public void swappedTilesAreRemappedAndAlternateCellsFound() throws Exception {
        Game.whileIdle(() -> {
            Game.set("cellIds", new short[][] {{88, 0, 0}, {21, 0, 0}, {5, 0, 0}, {88, 0, 0}});
            Game.set("cellPatterns", new short[][] {{92, 1, 2, 7, 0, 0}, {}, {}, {}});
            boolean[] used = new boolean[100];
            used[88] = used[92] = true;
            // The used tiles 88 and 92 become 98 and 99 in the cells, the patterns and the used
            // flags; 21 is not a swapped tile and keeps its id.
            Game.call("remapTiles", used);
            short[][] cells = (short[][]) Game.get("cellIds");
            assertEquals(98, cells[0][0]);
            assertEquals(21, cells[1][0]);
            assertArrayEquals(new short[] {99, 1, 2, 7, 0, 0}, ((short[][]) Game.get("cellPatterns"))[0]);
            assertTrue(used[98] && used[99] && !used[88] && !used[92]);

            // The last altCellCount cells are the alternates of the first ones with the same id.
            Game.set("cellIds", new short[][] {{5}, {6}, {7}, {6}, {5}});
            Game.set("cellCount", 5);
            Game.set("altCellCount", 2);
            Game.call("buildRemap");
            // Cell 0, with id 5, has its alternate at cell 4, and cell 1, with id 6, at cell 3.
            // Cell 2, with id 7, has no match among the last two cells, so it gets -1.
            assertArrayEquals(new short[] {4, 3, -1}, (short[]) Game.get("remap"));
            // The map tables are cleared so that the remapped ids do not reach a later test.
            Game.call("clearRemap");
            Game.set("cellIds", null);
            Game.set("cellPatterns", null);
        });
    }

    @Test
    public void theEntityReaderKeepsTheStreamAlignedInFormat5() throws Exception {
        Game.whileIdle(() -> {
            // A character's seven values, an object's five, then the byte after the entities.
            byte[] data = new byte[2 * 12 + 1];
            // Seven and five two-byte values make the 24 bytes before the 42.
            data[data.length - 1] = 42;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int before = Actor.createActors().size();
            Game.call("loadEntity", 0, 1, 2, 3, in, 5);
            Game.call("loadEntity", 1, 1, 2, 3, in, 5);
            // Reading 42 next shows that, in format 5, both calls took exactly their 24 bytes,
            // while the unchanged registry size shows that neither entity was created.
            assertEquals(42, in.readByte());
            assertEquals(before, Actor.createActors().size());
        });
    }

    @Test
    public void aMapObjectTakesItsOwnOffsetsInsteadOfItsTemplates() throws Exception {
        Game.whileIdle(() -> {
            short[][][] data = Actor.readLevelData(new DataInputStream(M.class.getResourceAsStream("/d")));
            short[] template = data[1][0];
            // The template gets offsets 5 and 6, which the entity's own 3 and 4 must replace.
            template[template[0] + 9] = 5;
            template[template[0] + 10] = 6;
            Game.set("levelData", data);
            // Direction, offsets 3 and 4, speed 100%, no wait.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int value : new int[] {0, 3, 4, 100, 0})
                out.writeShort(value);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            Game.call("loadEntity", 1, 0, 2, 1, in, 0);
            Actor object = (Actor) Actor.registry.lastElement();
            // Column 2 gives 32 * 2, the half cell adds 16, and the entity's offset 3 comes on
            // top: 83, not 85 from the template.
            assertEquals(32 * 2 + 16 + 3, object.x);
            // The y value takes offset 4 in the same way, from a row counted off colCount, and
            // startY is set to the same value.
            assertEquals(32 * (Game.num("colCount") - 2) + 16 + 4, object.y);
            assertEquals(object.y, object.startY);
            Game.set("levelData", null);
        });
    }

    @Test
    public void theScrollWrapsAroundTheBuffer() throws Exception {
        // A running mode 1 game gives the scroll buffer its real width and offset.
        Play.startQuickGame(1);
        Game.paused(() -> {
            int width = Game.num("bufferWidth");
            int offset = Game.num("offsetX");
            Game.set("stageIndex2", (short) 0);
            // A scroll of -10 from 0 wraps to width - 10; the next 15 pass the end of the buffer
            // and wrap to 5.
            Game.call("scrollBuffer", -10, 0);
            assertEquals(width - 10, Game.num("stageIndex2"));
            Game.call("scrollBuffer", 15, 0);
            assertEquals(5, Game.num("stageIndex2"));
            // The net scroll of 5 lowers offsetX by 5.
            assertEquals(offset - 5, Game.num("offsetX"));
            Game.call("requestRecenter");
        });
        // Quitting returns the game to the main menu for any later test.
        Play.quitToMenu();
    }
}
