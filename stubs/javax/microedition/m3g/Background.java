package javax.microedition.m3g;

/**
 * Stand-in for the phone's M3G renderer, drawing nothing: the background only keeps whether it
 * would clear the colour buffer, which M3G does by default.
 */
public class Background extends Object3D {
    private boolean colorClear = true;

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }
}
