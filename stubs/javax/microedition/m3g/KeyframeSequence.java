package javax.microedition.m3g;

/**
 * Stand-in for the phone's M3G renderer, drawing nothing. Abstract here because the stand-in
 * never creates a sequence: no M3G file is read and the game builds none.
 */
public abstract class KeyframeSequence extends Object3D {
    public abstract int getDuration();
}
