package javax.microedition.m3g;

/**
 * Stand-in for the phone's M3G (JSR-184) renderer, which MicroEmulator lacks: the scene graph
 * keeps what it is given and nothing is drawn. The phone's own classes replace these.
 */
public abstract class Object3D {
    private int animationTime;

    /**
     * Keeps the time only. No animation tracks exist here, so the pose is valid forever
     * (0x7FFFFFFF).
     */
    public int animate(int time) {
        animationTime = time;
        return Integer.MAX_VALUE;
    }

    // No file is ever loaded and the game builds no tracks.
    public int getAnimationTrackCount() {
        return 0;
    }

    public AnimationTrack getAnimationTrack(int index) {
        throw new IndexOutOfBoundsException();
    }
}
