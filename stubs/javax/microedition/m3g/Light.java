package javax.microedition.m3g;

/**
 * Stand-in for the phone's M3G renderer, drawing nothing: the light only keeps its settings.
 */
public class Light extends Node {
    private int mode;
    private float intensity;
    private int color;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setColor(int rgb) {
        color = rgb;
    }
}
