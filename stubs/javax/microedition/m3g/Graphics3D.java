package javax.microedition.m3g;

/**
 * Stand-in for the phone's M3G renderer: it keeps the bound target and viewport and draws
 * nothing, since MicroEmulator has no 3D.
 */
public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();

    private Object target;
    private int viewportX, viewportY, viewportWidth, viewportHeight;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        return instance;
    }

    // Object, as in M3G, so the game's calls link against the phone's class too.
    public void bindTarget(Object target) {
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    /**
     * This draws nothing, while M3G renders the world into the bound target.
     */
    public void render(World world) {
    }
}
