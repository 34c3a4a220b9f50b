package javax.microedition.m3g;

/**
 * Stand-in for the phone's M3G renderer, drawing nothing: a scene graph node with nothing of its
 * own beyond its transform.
 */
public abstract class Node extends Transformable {
}
