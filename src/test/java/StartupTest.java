import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start-up questions, on a first run and on a later start. */
public class StartupTest {
    @Test
    public void firstRunAsksLanguageThenSoundAndLaterStartsOnlySound() throws Exception {
        Game.boot();
        Game.waitForScreen(16);
        assertTrue((Boolean) Game.get("firstRun"));
        Game.choose(2);
        Game.waitForScreen(15);
        Game.choose(1);
        Game.waitForScreen(0);
        assertEquals(2, Game.num("language"));
        assertFalse((Boolean) Game.get("soundEnabled"));

        // A later start: state 1 loads everything again, the settings record included.
        Game.set("language", 0);
        Game.set("exitCode", 1);
        Game.waitForScreen(15);
        assertFalse((Boolean) Game.get("firstRun"));
        // Language was set to 0 before the restart, so reading 2 again shows that the settings
        // record was loaded.
        assertEquals(2, Game.num("language"));
        Game.pressTo(Game.FIRE, 0);
    }
}
