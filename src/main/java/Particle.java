import javax.microedition.lcdui.Graphics;

/**
 * A small animated sprite; with placeholder art it is one flat square and has a single frame.
 */
public final class Particle {
    // {offset x, offset y, width, height} relative to the paint point.
    public short[] bounds = {0, 0, 4, 4};

    // Every id draws the same placeholder square.
    public static Particle create(int id) {
        return new Particle();
    }

    // A single frame has nothing to animate.
    public void update(long ms) {
    }

    /**
     * With one frame there is no frame or timer to rewind.
     */
    public void reset() {
    }

    // No images are held.
    public void release() {
    }

    public void paint(Graphics g, int x, int y) {
        g.setColor(0xE0E0E0);
        // With the default bounds, a paint at (10, 20) fills the 4 by 4 square from (10, 20) to
        // (13, 23).
        g.fillRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
    }
}
