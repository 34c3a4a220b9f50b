/**
 * An object built from an object template of "/d": a pickup, a hazard, a solid or pushable block,
 * optionally breakable and moving. Which one it is follows from the template flags.
 */
public class MapObject extends Actor {
    public int offsetX;
    public int offsetY;
    // 0: the movement repeats; anything else runs it once.
    public int moveMode;
    public boolean breakable;
    public boolean pushable;
    // Milliseconds before the movement starts.
    public int waitTime;
    byte frame;
    // 12-bit fixed point: 4096 moves at the template velocities.
    int speedScale = 4096;
    boolean hasMovement;
    long legTime;
    int[] legs = new int[4];
    long clock;

    public static MapObject create(int id) {
        MapObject object = new MapObject();
        object.init(id);
        register(object);
        return object;
    }

    void init(int id) {
        templateId = id;
        team = -1;
        layer = 2;
        width = 24;
        height = 24;
    }

    // Two legs of legTime ms each: velocity (a, b), then (c, d), in pixels per second.
    public void setMovement(long duration, int a, int b, int c, int d) {
        legTime = duration;
        legs[0] = a;
        legs[1] = b;
        legs[2] = c;
        legs[3] = d;
        hasMovement = duration > 0;
    }

    public void setFrame(byte frame) {
        this.frame = frame;
    }

    public void setSpeed(int speed) {
        speedScale = speed;
    }

    // A disabled object stays out of play.
    public boolean isHidden() {
        return !enabled;
    }

    void step(int ms) {
        if (!isActive()) {
            return;
        }
        if (hasMovement) {
            clock += ms;
            // Until waitTime has passed the velocity is left as it is.
            long t = clock - waitTime;
            if (t >= 0) {
                // hasMovement is set only when legTime is above 0, so this never divides by zero.
                // With legTime 1000, t 2500 is leg 2. A repeating object maps that back to the
                // first pair, and a one-shot object stops from leg 2 on.
                int leg = (int) (t / legTime);
                if (moveMode != 0 && leg >= 2) {
                    vx = 0;
                    vy = 0;
                } else {
                    leg = (leg & 1) * 2;
                    // speedScale 2048 halves a leg: 60 * 2048 >> 12 = 30. The shift rounds
                    // negative values down, so -1 gives -1.
                    vx = legs[leg] * speedScale >> 12;
                    vy = legs[leg + 1] * speedScale >> 12;
                }
            }
        }
        move(ms);
    }

    boolean isTargetFor(Hero attacker) {
        // Only breakable objects can be struck, whatever their team.
        return breakable;
    }

    void takeHit(int amount) {
        if (!breakable) {
            return;
        }
        health -= amount;
        if (health > 0) {
            return;
        }
        // Each emptied health bar costs a life, and only the last one destroys it. With no lives
        // set it breaks the first time its health runs out.
        livesLeft--;
        if (livesLeft > 0) {
            health = maxHealth;
            return;
        }
        active = false;
        removed = true;
        count(typeCounts, countType());
        GameCanvas.bronzeCount++;
    }

    // Index of typeCounts that its destruction adds to.
    int countType() {
        return templateId;
    }

    int color() {
        if (damage > 0) {
            return 0xE07020;
        }
        return collidable ? 0x8B5A2B : 0xF0D020;
    }
}
