package javax.microedition.m3g;

/**
 * Stand-in for the phone's M3G renderer, drawing nothing. Abstract here because the stand-in
 * never creates a track: no M3G file is read and the game builds none.
 */
public abstract class AnimationTrack extends Object3D {
    public abstract KeyframeSequence getKeyframeSequence();
}
