import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.microemu.app.Headless;

/**
 * Runs the game as MicroEmulator's headless launcher starts it, in this JVM (one game per JVM),
 * presses keys on its canvas and reads back what it shows or stores.
 */
final class Game {
    // Key codes of MicroEmulator's default device.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int BACK = '3', STAR = '*';

    private Game() {
    }

    static void start() throws Exception {
        Thread launcher = new Thread(() -> Headless.main(
                new String[] {"--usesystemclassloader", "--propertiesjad", "target/game.jad", "M"}));
        // A daemon thread does not keep the JVM alive once the tests end.
        launcher.setDaemon(true);
        launcher.start();
        waitUntil("the canvas", () -> M.canvas != null, 20000);
    }

    /** Boots to the first menu screen the game shows (screen 16 on a first run, else 15). */
    static void boot() throws Exception {
        start();
        // The long limit covers the loading bar, the logos and the title scene.
        waitUntil("a menu screen", () -> state() == 7 && !busy(), 60000);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * The check is polled every 20 ms and tried once more after the deadline before the timeout is
     * thrown. An exception from the check ends the wait at once.
     */
    static void waitUntil(String what, Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + state()
                        + ", screen " + screen() + ")");
            Thread.sleep(20);
        }
    }

    static void press(int keyCode) throws Exception {
        waitUntil("input", () -> !busy(), 10000);
        M.canvas.keyPressed(keyCode);
        // The key is held 120 ms and followed by a 60 ms gap, so a frame can see it down and
        // back-to-back presses stay apart.
        Thread.sleep(120);
        M.canvas.keyReleased(keyCode);
        Thread.sleep(60);
    }

    /**
     * Presses a key in a menu and waits until it acts. The game empties its key queue at the end
     * of every frame, so a press that lands while a frame runs is lost (keys come from another
     * thread); the key is pressed again only while nothing has changed, so no press acts twice.
     */
    static void menuPress(int keyCode) throws Exception {
        // Three tries of up to 2 s each, so a key that changes nothing fails after about 6 s.
        for (int i = 0; i < 3; i++) {
            waitUntil("input", () -> !busy(), 10000);
            String before = view();
            press(keyCode);
            long end = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < end) {
                if (!view().equals(before))
                    return;
                Thread.sleep(20);
            }
        }
        throw new AssertionError("key " + keyCode + " changed nothing on screen " + screen());
    }

    /**
     * What a press in a menu can change: the state, the screen, a transition, the selection, the
     * scroll (screen 21 scrolls by itself) and the name being entered.
     */
    private static String view() throws Exception {
        short[][] table = (short[][]) get("spawnTable");
        int index = num("spawnIndex");
        return state() + " " + screen() + " " + busy() + " " + index + " "
                + (index >= 0 && index < table.length ? table[index][1] : 0) + " "
                + (screen() == 21 ? 0 : num("scrollOffset")) + " " + num("letterIndex") + " "
                + Arrays.toString((byte[]) get("nameChars"));
    }

    /** Presses a key in a menu and waits until it shows screen id. */
    static void pressTo(int keyCode, int id) throws Exception {
        menuPress(keyCode);
        waitForScreen(id);
    }

    static void waitForScreen(int id) throws Exception {
        // The screen id alone is not enough. A transition still running shows the new id while
        // busy.
        waitUntil("screen " + id, () -> screen() == id && state() == 7 && !busy(), 20000);
    }

    /** Moves the selection of a left/right list to entry and selects it. */
    static void choose(int entry) throws Exception {
        // At most 12 steps right. This relies on the list wrapping, and an entry not reached by
        // then fails.
        for (int i = 0; i < 12 && selection() != entry; i++)
            menuPress(RIGHT);
        if (selection() != entry)
            throw new AssertionError("entry " + entry + " not reached on screen " + screen());
        menuPress(FIRE);
    }

    /** Boots a first run and answers its questions (language slot 0, sound on): the main menu. */
    static void bootToMainMenu() throws Exception {
        boot();
        waitForScreen(16);
        // FIRE takes the first entry of each question: language slot 0, then sound on.
        pressTo(FIRE, 15);
        pressTo(FIRE, 0);
    }

    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs step with the game loop held (paused: it neither updates nor paints), so a test can
     * call the game's methods directly; then shows the main menu again through state 6.
     */
    static void whileIdle(Step step) throws Exception {
        set("paused", true);
        // The pause gives a frame already running time to finish before the step touches the game.
        Thread.sleep(150);
        step.run();
        // Screen 0, input mode 0 and state 6 together make the loop rebuild the main menu once it
        // is let go.
        call("loadLevel", 0);
        set("inputMode", 0);
        set("exitCode", 6);
        set("paused", false);
        waitForScreen(0);
    }

    /** Runs step with the game loop held, and lets it go on where it was. */
    static void paused(Step step) throws Exception {
        set("paused", true);
        Thread.sleep(150);
        // The loop is let go even when the step fails, so later tests do not find it held.
        try {
            step.run();
        } finally {
            set("paused", false);
        }
    }

    static int state() throws Exception {
        return num("exitCode");
    }

    static int screen() throws Exception {
        return num("screenId");
    }

    static boolean busy() throws Exception {
        return (Boolean) get("busy");
    }

    /** The selected entry of the screen's active command (its cmd[1]). */
    static int selection() throws Exception {
        short[][] table = (short[][]) get("spawnTable");
        // Unlike view, this throws when spawnIndex is outside the table.
        return table[num("spawnIndex")][1];
    }

    static int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    static Object get(String field) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        // The null receiver means only static fields of GameCanvas can be read this way.
        return f.get(null);
    }

    static void set(String field, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String method, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            // Methods are matched by name and argument count only. Method.invoke unboxes each
            // argument, so the wrapper type must widen to the parameter: a short parameter needs a
            // Short.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
