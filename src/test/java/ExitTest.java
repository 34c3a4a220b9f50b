import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks first: no goes back, yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksForConfirmation() throws Exception {
        Game.bootToMainMenu();
        Game.choose(MenuTest.EXIT);
        Game.waitForScreen(18);
        // Entry 1 is no, which returns to the main menu.
        Game.choose(1);
        Game.waitForScreen(0);
        Game.choose(MenuTest.EXIT);
        Game.waitForScreen(18);
        // Entry 0 is yes, which ends the loop.
        Game.choose(0);
        Game.waitUntil("the game loop to end", () -> !(Boolean) Game.get("running"), 10000);
        // The loop stops with state 10.
        assertEquals(10, Game.state());
        // MicroEmulator shows its launcher once the MIDlet has ended.
        Game.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != M.midlet, 10000);
    }
}
