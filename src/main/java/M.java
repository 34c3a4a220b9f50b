import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Every resource is read through this class, so it must keep the name M in the
 * default package. It builds the canvas once, makes it current and runs its loop on a thread of
 * its own; hiding and showing are left to the canvas's hideNotify and showNotify.
 */
public final class M extends MIDlet {
    public static GameCanvas canvas;
    public static M midlet;

    public M() {
        midlet = this;
    }

    protected final void startApp() {
        // startApp runs again after a pause. The canvas and its thread are built only the first
        // time.
        if (canvas != null)
            return;
        Display display = Display.getDisplay(this);
        canvas = new GameCanvas(display);
        display.setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        GameCanvas.stopRunning();
    }

    public static final void quitApp() {
        GameCanvas.stopRunning();
        // notifyDestroyed does not call destroyApp, so the loop is stopped here first.
        midlet.notifyDestroyed();
    }
}
