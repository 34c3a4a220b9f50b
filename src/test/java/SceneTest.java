import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rotating model of the selection screens: on with the menus, tilting with the keys. */
public class SceneTest {
    // 20 degrees in the 12-bit fixed point of the angles.
    static final int TILT = 20 << 12;

    @BeforeClass
    public static void boot() throws Exception {
        Game.bootToMainMenu();
    }

    @Test
    public void theModelTiltsWithTheKeysAndEasesBack() throws Exception {
        assertTrue((Boolean) Game.get("sceneActive"));
        Game.menuPress(Game.RIGHT);
        // Right tilts angleZ to -TILT and left to +TILT, and neither goes past that clamp.
        Game.waitUntil("the tilt", () -> Game.num("angleZ") == -TILT, 3000);
        // Held at the clamp, it stays there; half a second without input, it eases back.
        Game.waitUntil("the way back", () -> Game.num("angleZ") == 0, 5000);
        Game.menuPress(Game.LEFT);
        Game.waitUntil("the other tilt", () -> Game.num("angleZ") == TILT, 3000);
        Game.waitUntil("the way back", () -> Game.num("angleZ") == 0, 5000);
    }

    @Test
    public void pushingAgainstTheTiltGoesBackToTheMiddleFirst() throws Exception {
        Game.whileIdle(() -> {
            // horizontalTarget takes the opposite sign of the input: -1 gives 1, then +1 gives 0
            // first, and only a second +1 gives -1.
            Game.call("addInput", -1, 0);
            assertEquals(1, Game.num("horizontalTarget"));
            Game.call("addInput", 1, 0);
            assertEquals(0, Game.num("horizontalTarget"));
            Game.call("addInput", 1, 0);
            assertEquals(-1, Game.num("horizontalTarget"));
        });
    }

    @Test
    public void theModelIsOffInAGame() throws Exception {
        Play.startQuickGame(1);
        assertFalse((Boolean) Game.get("sceneActive"));
        Play.quitToMenu();
        assertTrue((Boolean) Game.get("sceneActive"));
    }
}
