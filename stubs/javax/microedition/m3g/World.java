package javax.microedition.m3g;

/**
 * Stand-in for the phone's M3G renderer, drawing nothing: the scene root keeps its active camera
 * and background.
 */
public class World extends Group {
    private Camera activeCamera;
    private Background background;

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }
}
