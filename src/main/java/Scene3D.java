import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transformable;

/**
 * The rotating 3D model of the menu selection screens. It is put into the view that is active
 * when it is created; GameCanvas turns currentScene every frame and renders that view right
 * after render has drawn the panel behind the model.
 */
public final class Scene3D {
    // Half the side of the square panel around the model centre. With the usual 20-pixel text
    // block the model sits at y 141, between the text (bottom at 120) and row 158.
    private static final int PANEL_HALF = 17;

    public Transformable currentScene;
    private int screenX;
    private int screenY;
    private int backgroundColor;

    private Scene3D() {
    }

    /**
     * The id names the model. No model files ship, so every model is an empty group that only
     * holds the pose.
     */
    public static Scene3D create(int modelId) {
        Scene3D scene = new Scene3D();
        Group model = new Group();
        scene.currentScene = model;
        // The model joins whichever view is active at this call, so create it while the view it
        // belongs to is active.
        GameCanvas.addNode(GameCanvas.getActiveView(), model);
        return scene;
    }

    /**
     * Moves the model centre under the screen point, on the plane y = 0 that the camera of the
     * active view looks down at.
     */
    public void setPosition(int sx, int sy) {
        // The point is kept because render draws the panel around this same centre.
        screenX = sx;
        screenY = sy;
        int[] world = new int[3];
        // projectToScreen maps a screen point at a height to world space; both sides are fixed
        // point with 4096 as 1.0.
        GameCanvas.projectToScreen(sx << 12, sy << 12, 0, world);
        // The world coordinates come back in fixed point, so 8192 becomes 2.0 units.
        currentScene.setTranslation(world[0] / 4096.0f, world[1] / 4096.0f, world[2] / 4096.0f);
    }

    public void setBackgroundColor(int rgb) {
        backgroundColor = rgb;
    }

    public void render(Graphics g) {
        // The clip is set here because the caller may leave a small one from the HUD corner.
        g.setClip(screenX - PANEL_HALF, screenY - PANEL_HALF, PANEL_HALF << 1, PANEL_HALF << 1);
        g.setColor(backgroundColor);
        g.fillRect(screenX - PANEL_HALF, screenY - PANEL_HALF, PANEL_HALF << 1, PANEL_HALF << 1);
    }
}
