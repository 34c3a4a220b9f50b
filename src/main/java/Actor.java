import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything that lives in a stage: a box centred on (x, y) in level pixels that moves
 * by its velocity, falls to the floor (Hero.boundBottom) and is drawn as one flat rectangle.
 * Every factory registers its instance; GameCanvas collects them once per stage load with
 * createActors().
 */
public class Actor {
    // Dying and out-of-play states; GameCanvas keeps states 8-11 out of its lists of live heroes.
    static final int STATE_DYING = 8;
    static final int STATE_RESPAWN = 9;
    static final int STATE_GONE = 11;
    // Pixels per second per second.
    static final int GRAVITY = 600;
    // Sensor 0 notices actors within this many pixels across and half of it up or down.
    static final int SENSOR_RANGE = 128;

    // Leading blocks of the "/d" rows, live only while a stage loads.
    public static short[][][] spawnData;
    /**
     * Per stage: typeCounts[t] counts object actors of template t destroyed (tile objects count
     * under the low byte of their parameter), and typeCounts[0] also counts the player running
     * out of lives. pickupCounts[t] counts pickups of object template t collected by the player.
     * The score counts medals as they come: GameCanvas.goldCount a foe beaten, silverCount a
     * pickup collected, bronzeCount an object destroyed.
     */
    public static int[] typeCounts = new int[12];
    public static int[] pickupCounts = new int[12];
    // Actors created since the last stage load.
    static Vector registry = new Vector();

    public int x;
    public int y;
    public int startX;
    public int startY;
    public int state;
    public int team;
    public int groupId;
    public int layer;
    public int kind;
    public int category;
    public int templateId;
    public boolean active;
    public boolean enabled = true;
    public boolean isHero;
    public boolean isEnemy;
    // Only sensor 0 is read: {enabled (1), blockedCells column}.
    public short[][] sensors = {{0, 0}};
    public int health;
    public int maxHealth;
    public int damage;
    public int direction;
    public int lifeCount;
    public int livesLeft;
    public boolean collidable;
    public boolean gravity;
    // Placeholder art has a single frame, so the animation player only needs to exist.
    public Particle animator = Particle.create(0);
    public int spriteIndex;
    int width;
    int height;
    // Velocity in pixels per second and the sub-pixel remainders of the last moves.
    int vx;
    int vy;
    int restX;
    int restY;
    int restVy;
    boolean onGround;
    boolean removed;
    // GameCanvas updates the player from processInput and again through the actor list; only
    // the first call after beginFrame() counts.
    boolean updated;

    // Reads "/d": short groupCount; per group short rowCount; per row short L, short n, n shorts,
    // kept as {L, 0, values...}. It is read once per stage load, so the stage counters reset here.
    public static short[][][] readLevelData(DataInputStream in) throws IOException {
        // Actors registered before this call are dropped, so the level data must be read before
        // the stage's factories run.
        registry.removeAllElements();
        for (int i = 0; i < typeCounts.length; i++) {
            typeCounts[i] = 0;
            pickupCounts[i] = 0;
        }
        // Each row gets two slots beyond its n values: slot 0 holds L, slot 1 stays 0 and the
        // values start at index 2. The row 5, 3, a, b, c becomes {5, 0, a, b, c}.
        short[][][] data = new short[in.readShort()][][];
        for (int g = 0; g < data.length; g++) {
            data[g] = new short[in.readShort()][];
            for (int r = 0; r < data[g].length; r++) {
                short lead = in.readShort();
                short[] row = new short[in.readShort() + 2];
                row[0] = lead;
                for (int i = 2; i < row.length; i++) {
                    row[i] = in.readShort();
                }
                data[g][r] = row;
            }
        }
        return data;
    }

    /**
     * Removed actors are left out of the list, but the registry keeps them until the next
     * readLevelData.
     */
    public static ActorList createActors() {
        ActorList list = new ActorList(registry.size());
        for (int i = 0; i < registry.size(); i++) {
            Actor actor = (Actor) registry.elementAt(i);
            if (!actor.removed) {
                list.add(actor);
            }
        }
        return list;
    }

    static void register(Actor actor) {
        registry.addElement(actor);
    }

    // Counting only indices the counters have keeps the template rows free to go past them.
    static void count(int[] counts, int type) {
        if (type >= 0 && type < counts.length) {
            counts[type]++;
        }
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSpriteIndex(int index) {
        spriteIndex = index;
    }

    // The health read from the template so far is the full health of every life.
    public void setLifeCount(int count) {
        lifeCount = count;
        livesLeft = count;
        maxHealth = health;
    }

    public void activate() {
        active = true;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean isActive() {
        // Any state from STATE_DYING upward is out of play, whatever the flags say.
        return active && enabled && !removed && state < STATE_DYING;
    }

    public void beginFrame() {
        updated = false;
    }

    public void update(long ms) {
        if (updated) {
            return;
        }
        updated = true;
        step((int) ms);
    }

    // One frame of the actor's own behaviour.
    void step(int ms) {
        move(ms);
    }

    // Applies velocity and gravity and keeps the box inside the level bounds.
    void move(int ms) {
        if (gravity) {
            // Frames can be a millisecond long: the fraction is kept, or gravity would round away.
            restVy += GRAVITY * ms;
            // At 600 px/s² a 16 ms frame adds 9600 to restVy, so vy gains 9 and 600 carries to the
            // next frame.
            vy += restVy / 1000;
            restVy %= 1000;
        }
        // Gravity comes first so a resting actor gains downward speed and reaches the floor check.
        // With no velocity the clamp is skipped and onGround keeps its last value.
        if (vx == 0 && vy == 0) {
            return;
        }
        // Integer division truncates toward zero, so a negative velocity keeps a negative
        // remainder. At -50 px/s a 16 ms frame gives restX -800: no move, and the -800 carries
        // over.
        restX += vx * ms;
        x += restX / 1000;
        restX %= 1000;
        restY += vy * ms;
        y += restY / 1000;
        restY %= 1000;
        // Cleared on every move and set again only by clampToBounds or Hero.pushOut, so it means
        // the actor rested during this frame.
        onGround = false;
        clampToBounds();
    }

    void clampToBounds() {
        // The side bounds only reposition the box and leave vx as it is, so a walker keeps
        // pressing against the wall.
        if (x - width / 2 < Hero.boundLeft) {
            x = Hero.boundLeft + width / 2;
        } else if (x + width / 2 > Hero.boundRight) {
            x = Hero.boundRight - width / 2;
        }
        if (y - height / 2 < Hero.boundTop) {
            y = Hero.boundTop + height / 2;
            if (vy < 0) {
                vy = 0;
            }
        } else if (y + height / 2 >= Hero.boundBottom) {
            // Touching the floor exactly counts as landing, so a box resting on boundBottom stays
            // onGround.
            y = Hero.boundBottom - height / 2;
            if (vy > 0) {
                vy = 0;
            }
            onGround = true;
        }
    }

    // Whether this actor can be struck by the given hero's attack: characters of the other side.
    boolean isTargetFor(Hero attacker) {
        // MapObject overrides this with its breakable flag.
        return team != attacker.team;
    }

    void takeHit(int amount) {
    }

    // Sensor 0 of this actor noticed the other actor.
    void sense(Actor other) {
    }

    int color() {
        return 0x808080;
    }

    public void paint(Graphics g, int offX, int offY) {
        g.setColor(color());
        // (x, y) is the centre, so the rectangle starts half a box up and to the left. offX and
        // offY turn level pixels into screen pixels.
        g.fillRect(x + offX - width / 2, y + offY - height / 2, width, height);
    }
}
