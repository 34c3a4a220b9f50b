/*
 * Checks the sound handling by reading the players array and sound flags from the running game,
 * and by posting player events straight to M.canvas as a device would. player(id) reads a slot of
 * that array, which is null once released, and musicOn counts the music as on only when the index,
 * the player state and the musicPlaying flag all agree. Tests that call game methods directly do
 * it inside Game.whileIdle or Game.paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Music, sound off, hide and show, device events and the effects, read back from the players. */
public class SoundTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.bootToMainMenu();
    }

    static Player player(int id) throws Exception {
        return ((Player[]) Game.get("players"))[id];
    }

    static boolean musicOn() throws Exception {
        return Game.num("musicIndex") == 0 && player(0).getState() == Player.STARTED
                && (Boolean) Game.get("musicPlaying");
    }

    @Test
    public void theMenuMusicLoopsAndRestartsAtItsEnd() throws Exception {
        assertTrue(musicOn());
        assertTrue(((boolean[]) Game.get("looping"))[0]);
        // Stopping player 0 and then posting endOfMedia by hand acts out the end of the loop,
        // after which the game must have started the music again.
        player(0).stop();
        M.canvas.playerUpdate(player(0), "endOfMedia", null);
        assertTrue(musicOn());
    }

    @Test
    public void soundOffStopsTheMusicAndOnStartsItAgain() throws Exception {
        Game.choose(MenuTest.OPTIONS);
        Game.waitForScreen(8);
        Game.choose(0);
        Game.waitForScreen(15);
        Game.choose(1);
        Game.waitForScreen(8);
        // Turning sound off leaves player 0 prefetched, not closed, so it can start again without
        // being loaded anew.
        assertEquals(Player.PREFETCHED, player(0).getState());
        assertFalse((Boolean) Game.get("musicPlaying"));
        Game.choose(0);
        Game.waitForScreen(15);
        Game.choose(0);
        Game.waitForScreen(8);
        assertTrue(musicOn());
        // Goes back to screen 0 so later tests start from the main menu.
        Game.pressTo(Game.BACK, 0);
    }

    @Test
    public void hidingPausesTheLoopAndTheMusicAndShowingResumesThem() throws Exception {
        M.canvas.hideNotify();
        assertTrue((Boolean) Game.get("paused"));
        assertEquals(Player.PREFETCHED, player(0).getState());
        // angleY staying the same across 300 ms shows that the loop does no work while paused.
        int angle = Game.num("angleY");
        Thread.sleep(300);
        assertEquals(angle, Game.num("angleY"));
        M.canvas.showNotify();
        Game.waitUntil("the resume", () -> !(Boolean) Game.get("isIntroDone"), 5000);
        assertTrue(musicOn());
    }

    @Test
    public void theDeviceGoingAwayStopsTheMusicUntilItIsBack() throws Exception {
        M.canvas.playerUpdate(player(0), "deviceUnavailable", null);
        assertEquals(Player.PREFETCHED, player(0).getState());
        M.canvas.playerUpdate(player(0), "deviceAvailable", null);
        assertTrue(musicOn());
    }

    @Test
    public void aPlayerIsClosedOnlyWhenEveryOpenIsReleased() throws Exception {
        Game.whileIdle(() -> {
            Game.call("playAmr", 2, "/o.amr", true);
            Game.call("playAmr", 2, "/o.amr", true);
            // Slot 2 of headerBytes counts the opens, so two plays raise it to 2, and the player
            // is only dropped, leaving the slot null, after the second release.
            assertEquals(2, ((byte[]) Game.get("headerBytes"))[2]);
            Game.call("releasePlayer", 2);
            assertEquals(Player.PREFETCHED, player(2).getState());
            Game.call("releasePlayer", 2);
            assertNull(player(2));
            assertEquals(0, ((byte[]) Game.get("headerBytes"))[2]);
        });
    }

    @Test(timeout = 10000)
    public void aPlayerThatCannotBePrefetchedIsNotWaitedFor() throws Exception {
        Player[] players = (Player[]) Game.get("players");
        // prefetch on this proxy always throws MediaException, and getState reports REALIZED; the
        // 10 second timeout fails the test if prefetchPlayer keeps waiting for it.
        Player busy = (Player) Proxy.newProxyInstance(Game.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("prefetch"))
                        throw new MediaException("the device is busy");
                    return Player.REALIZED;
                });
        Game.paused(() -> {
            Player kept = players[2];
            players[2] = busy;
            try {
                Game.call("prefetchPlayer", 2);
            } finally {
                // Puts the real player back even if the call throws, so later tests see the real
                // slot 2.
                players[2] = kept;
            }
        });
    }

    @Test
    public void effectsPlayOneAtATimeInAGame() throws Exception {
        Play.startQuickGame(1);
        for (int id = 0; id < 4; id++)
            assertEquals("SilentPlayer", player(id).getClass().getSimpleName());
        Game.press(Game.FIRE);
        // FIRE starts effect 3, and the hurt sound asked for while it plays leaves sfxIndex at 3,
        // since only one effect plays at a time.
        assertEquals(3, Game.num("sfxIndex"));
        assertTrue((Boolean) Game.get("sfxPlaying"));
        Game.call("playHurtSound");
        assertEquals(3, Game.num("sfxIndex"));
        // With sound off no effect starts.
        Game.waitUntil("the effect's end", () -> Game.num("sfxIndex") == -1, 3000);
        Game.set("soundEnabled", false);
        Game.press(Game.FIRE);
        assertEquals(-1, Game.num("sfxIndex"));
        // Sound is turned back on before leaving, so the other tests run with music.
        Game.set("soundEnabled", true);
        Play.quitToMenu();
    }
}
