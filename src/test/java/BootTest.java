import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The boot job: loading bar, logos, title scene, then the first menu screen answering keys. */
public class BootTest {
    @Test
    public void bootsThroughIntroToTheFirstMenuScreen() throws Exception {
        Game.start();
        Game.waitUntil("the logos", () -> Game.state() == 2, 20000);
        // Either state counts as the title scene having been reached.
        Game.waitUntil("the title scene", () -> Game.state() == 13 || Game.state() == 6, 20000);
        // An empty record store is a first run: the language question comes first.
        Game.waitForScreen(16);
        int first = Game.selection();
        Game.menuPress(Game.RIGHT);
        assertEquals(first + 1, Game.selection());
        // LEFT undoes the RIGHT, so FIRE picks the entry that was selected first and leads to
        // screen 15.
        Game.menuPress(Game.LEFT);
        Game.pressTo(Game.FIRE, 15);
        assertTrue(Game.selection() >= 0);
    }
}
