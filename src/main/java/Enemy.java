/**
 * A plain hostile: it waits at the far end of the level until the player comes within its
 * sensor, then walks toward the player and hurts on contact. The player's attack kills it.
 */
public final class Enemy extends Actor {
    static final int SPEED = 40;
    static final int HEALTH = 3;

    public boolean isTargetable;
    boolean placed;
    boolean awake;

    public static Enemy create(int id) {
        Enemy enemy = new Enemy();
        enemy.templateId = id;
        enemy.isEnemy = true;
        enemy.isTargetable = true;
        enemy.team = 1;
        enemy.kind = 2;
        enemy.layer = 3;
        enemy.width = 20;
        enemy.height = 24;
        enemy.health = HEALTH;
        enemy.damage = 1;
        enemy.gravity = true;
        // Sensor enabled, reading blockedCells column 1 as hostile heroes do.
        enemy.sensors[0][0] = 1;
        enemy.sensors[0][1] = 1;
        register(enemy);
        return enemy;
    }

    // Walking decisions of every awake enemy, made after the collision pass.
    public static void tickAll(long ms) {
        Hero player = GameCanvas.player;
        for (int i = 0; i < registry.size(); i++) {
            Actor actor = (Actor) registry.elementAt(i);
            if (actor.isEnemy && actor.isActive()) {
                Enemy enemy = (Enemy) actor;
                // Only an awake enemy walks, and only while the player is in play. On equal x it
                // walks right.
                enemy.vx = enemy.awake && player.isActive() ? (player.x < enemy.x ? -SPEED : SPEED) : 0;
            }
        }
    }

    void step(int ms) {
        // GameCanvas creates it before the level bounds are read, so it takes its place on the
        // first update.
        if (!placed) {
            placed = true;
            // 48 px in from the right bound, standing on the floor. With boundRight 640 and height
            // 24 that is x 592 and y boundBottom - 12.
            setPosition(Hero.boundRight - 48, Hero.boundBottom - height / 2);
            startX = x;
            startY = y;
        }
        if (isActive()) {
            move(ms);
        }
    }

    // In the quick modes a beaten enemy comes back at its start, so a round can always be lost.
    void takeHit(int amount) {
        health -= amount;
        if (health > 0) {
            return;
        }
        GameCanvas.goldCount++;
        if (GameCanvas.gameMode != 3) {
            health = HEALTH;
            awake = false;
            setPosition(startX, startY);
        } else {
            // In mode 3 it leaves play for good. removed keeps it out of createActors and out of
            // every isActive check.
            active = false;
            removed = true;
        }
    }

    void sense(Actor other) {
        // Team -1 objects count as another team too.
        if (other.team != team) {
            awake = true;
        }
    }

    int color() {
        return 0xD03030;
    }
}
