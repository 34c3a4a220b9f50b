/**
 * A growable list of actors with its own cursor, so two lists can be walked one inside the
 * other. next() returns null after the last actor.
 */
public final class ActorList {
    private Actor[] items;
    private int count;
    private int cursor;

    public ActorList(int capacity) {
        // A capacity of 0 still gets one slot, because add() doubles the array and doubling an
        // empty one would leave no room.
        items = new Actor[capacity > 0 ? capacity : 1];
    }

    public int size() {
        return count;
    }

    public int count() {
        return count;
    }

    public void reset() {
        cursor = 0;
    }

    public void rewind() {
        cursor = 0;
    }

    public Actor first() {
        cursor = 0;
        return next();
    }

    public Actor next() {
        if (cursor >= count) {
            return null;
        }
        return items[cursor++];
    }

    public void add(Actor actor) {
        if (count == items.length) {
            Actor[] grown = new Actor[count * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count++] = actor;
    }

    public void clear() {
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
        cursor = 0;
    }

    // Updates every actor, then drops the ones that were removed.
    public void update(long ms) {
        for (int i = 0; i < count; i++) {
            items[i].update(ms);
        }
        // Actors removed during the pass above are dropped only here. Survivors keep their order,
        // and the freed slots are nulled.
        int kept = 0;
        for (int i = 0; i < count; i++) {
            if (!items[i].removed) {
                items[kept++] = items[i];
            }
        }
        for (int i = kept; i < count; i++) {
            items[i] = null;
        }
        count = kept;
        // The cursor is rewound because compaction moves the items under it.
        cursor = 0;
    }
}
