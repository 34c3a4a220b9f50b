package javax.microedition.m3g;

import java.util.Vector;

/**
 * Stand-in for the phone's M3G renderer, drawing nothing: it only keeps its children in order.
 */
public class Group extends Node {
    private final Vector children = new Vector();

    /**
     * M3G refuses a null or already parented child, while this stub keeps any child.
     */
    public void addChild(Node child) {
        children.addElement(child);
    }

    public void removeChild(Node child) {
        children.removeElement(child);
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }
}
