import javax.microedition.lcdui.Graphics;

/**
 * A character built from a hero template of "/d". The controlled hero is the player; the others
 * patrol, chase or follow under the AI run by updateAll().
 */
public final class Hero extends Actor {
    // Jump take-off speed, about 1.75 tiles high with GRAVITY.
    static final int JUMP_SPEED = 260;
    // Fire hits the nearest target in front within this reach; the stamina attack hits all
    // targets around the hero within twice it.
    static final int ATTACK_RANGE = 48;
    static final int HURT_MS = 1500;
    static final int DYING_MS = 1000;
    static final int RESPAWN_MS = 3000;
    // Stamina comes back one point per this many milliseconds.
    static final int STAMINA_MS = 100;
    // An AI hero following a leader stops this close to it.
    static final int FOLLOW_GAP = 48;

    // Level settings from applyLevelSettings, in pixels.
    public static int goalX = -1;
    public static short boundLeft;
    public static short boundRight;
    public static short boundTop;
    public static short boundBottom;
    public static short floorType;
    public static ActorList squad;
    // 1: AI heroes follow a leader; 2: the squad is rebuilt from allied enemies.
    public static int squadMode;
    public static int selection = -1;
    // Only lets AI heroes chase; GameCanvas turns it on and never off.
    public static boolean aiEnabled;

    public boolean controlled;
    public boolean isPlayer;
    public boolean locked;
    public boolean invisible;
    public boolean savedInvisible;
    public boolean invulnerable;
    public boolean blinking;
    public boolean dying;
    public boolean blocking;
    public boolean moving;
    public boolean canJump;
    public boolean showLifeCount;
    public boolean respawns;
    public boolean dropsItem;
    public boolean firing;
    public int speed;
    public int baseSpeed;
    public int stepSize;
    public int currentStep;
    public int weight;
    public int currentHealth;
    public int displayedHealth;
    public int stamina;
    public int maxStamina = 100;
    public int aiMode;
    public int weapon;
    public long timerDelay;
    public int timerTarget = -1;
    public int targetsLeft;
    int respawnX;
    int respawnY;
    boolean flying;
    boolean awake;
    Actor leader;
    int target = -1;
    int link = -1;
    int mask;
    int model;
    boolean hasPath;
    int[] path = new int[4];
    // Index in path of the end being walked to: 0 or 2.
    int pathEnd;
    boolean timerArmed;
    long timerLeft;
    int hurtTimer;
    int deathTimer;
    int aliveState;
    int staminaMs;
    boolean patrolling;
    // Input of this frame: walk -1/0/1, climb -1/0/1 (flying only) and a jump request.
    int walkDir;
    int climbDir;
    boolean jump;

    public static Hero create(int id) {
        Hero hero = new Hero();
        hero.templateId = id;
        hero.isHero = true;
        hero.layer = 3;
        hero.width = 20;
        hero.height = 28;
        register(hero);
        return hero;
    }

    public static void setLevelStyle(int style) {
        squadMode = style;
    }

    // The leader of a group is its first live hero; a group without one is led by the player.
    public static Actor getLeader(int group) {
        for (int i = 0; i < registry.size(); i++) {
            Actor actor = (Actor) registry.elementAt(i);
            if (actor.isHero && actor.groupId == group && !actor.removed && actor.state < STATE_DYING) {
                return actor;
            }
        }
        return GameCanvas.player;
    }

    // AI decisions for the frame, made before the actors move.
    public static void updateAll() {
        for (int i = 0; i < registry.size(); i++) {
            Actor actor = (Actor) registry.elementAt(i);
            if (actor.isHero && !((Hero) actor).controlled && actor.isActive()) {
                ((Hero) actor).think();
            }
        }
    }

    // Timers of every hero, run once per frame after collisions.
    public static void tickAll(long ms) {
        for (int i = 0; i < registry.size(); i++) {
            Actor actor = (Actor) registry.elementAt(i);
            if (actor.isHero && !actor.removed) {
                ((Hero) actor).tick((int) ms);
            }
        }
    }

    public void setRespawnPoint(int x, int y) {
        respawnX = x;
        respawnY = y;
    }

    // Hostile heroes form team 1 and notice the player (blockedCells column 1); friendly ones
    // notice kind-2 heroes (column 3).
    public void setEnemy(boolean hostile) {
        team = hostile ? 1 : 0;
        sensors[0][0] = 1;
        sensors[0][1] = (short) (hostile ? 1 : 3);
    }

    public void setWeapon(int weapon) {
        this.weapon = weapon;
    }

    // A hero with a pending delay stays out of play until it runs out.
    public void armTimer() {
        timerLeft = timerDelay;
        timerArmed = true;
    }

    public void setGroup(int group) {
        groupId = group;
    }

    public void setState(int state) {
        this.state = state;
    }

    // Flying heroes climb with the up and down keys instead of falling.
    public void setFlying(boolean flying) {
        this.flying = flying;
        if (flying) {
            gravity = false;
        }
    }

    public void setLink(int link) {
        this.link = link;
    }

    // Patrol between tile (a, b) and tile (c, d); rows count up from the bottom, as in the map.
    public void setPath(int a, int b, int c, int d) {
        path[0] = a;
        path[1] = b;
        path[2] = c;
        path[3] = d;
        hasPath = true;
    }

    public void resetState() {
        dying = false;
        awake = false;
        vx = 0;
        vy = 0;
    }

    public void updateBounds() {
        width = 20;
        // Flying heroes use a 20x20 box.
        height = flying ? 20 : 28;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    public void setModel(int model) {
        this.model = model;
    }

    // The AI chases heroes of this group; -1 chases any hostile.
    public void setTarget(int group) {
        target = group;
    }

    public void wakeUp() {
        awake = true;
    }

    public void follow(Actor leader) {
        // A hero is never its own leader.
        if (leader != this) {
            this.leader = leader;
        }
    }

    // Input is cleared every frame; held keys are passed again by processInput.
    public void updateControls() {
        walkDir = 0;
        climbDir = 0;
        jump = false;
    }

    public void handleKey(int key, long ms) {
        if (locked) {
            return;
        }
        switch (key) {
            case 1:
                walkDir = -1;
                break;
            case 2:
                walkDir = 1;
                break;
            case 19:
                if (flying) {
                    climbDir = -1;
                } else if (canJump) {
                    jump = true;
                }
                break;
            case 25:
                if (flying) {
                    climbDir = 1;
                }
                break;
            case 16:
                // One attack per press; releaseFire clears the flag.
                if (!firing) {
                    firing = true;
                    GameCanvas.playAttackSound();
                    attack(ATTACK_RANGE, false);
                }
                break;
            case 18:
                // Needs a full bar and empties it.
                if (stamina >= maxStamina) {
                    stamina = 0;
                    attack(2 * ATTACK_RANGE, true);
                }
                break;
        }
    }

    public boolean isActive() {
        // A hero waiting on an armed timer is out of play until timerLeft runs out. tick counts
        // the timer down even so.
        return super.isActive() && !(timerArmed && timerLeft > 0);
    }

    void step(int ms) {
        // The dying countdown runs before the isActive check, because state is STATE_DYING and the
        // check would stop it.
        if (dying) {
            deathTimer -= ms;
            if (deathTimer <= 0) {
                endDeath();
            }
            return;
        }
        if (!isActive()) {
            return;
        }
        if (walkDir != 0) {
            direction = walkDir;
        }
        // vx follows walkDir every frame, so a hero without input stops at once.
        vx = walkDir * speed;
        if (isPlayer) {
            loopSound();
        }
        if (flying) {
            vy = climbDir * speed;
        } else if (jump && onGround) {
            vy = -JUMP_SPEED;
        }
        // patrolStep gets the distance actually moved after clamping, so time spent against a wall
        // does not use up currentStep.
        int oldX = x;
        move(ms);
        if (patrolling) {
            patrolStep(x - oldX);
        }
    }

    // The player's loops: walking on the ground, and climbing in the air, which ends the walking
    // loop. Standing still lets the loop run out.
    void loopSound() {
        if (flying && climbDir != 0) {
            GameCanvas.playClimbSound();
        } else if (walkDir != 0 && onGround) {
            GameCanvas.playWalkSound();
        } else {
            GameCanvas.stopSfx();
        }
    }

    // Walks stepSize pixels, then turns; without a step size it turns only at the bounds.
    void patrolStep(int moved) {
        // <= and >= make a hero pressed against a bound turn on the frame it arrives.
        boolean blocked = walkDir < 0 && x - width / 2 <= boundLeft || walkDir > 0 && x + width / 2 >= boundRight;
        if (stepSize > 0) {
            currentStep -= Math.abs(moved);
        }
        if (blocked || stepSize > 0 && currentStep <= 0) {
            // direction 0 counts as facing right, so the first turn faces left.
            direction = direction < 0 ? 1 : -1;
            currentStep = stepSize;
        }
    }

    // Picks this frame's walk for an AI or patrolling hero: chase when awake, else follow the
    // leader, else patrol.
    void think() {
        walkDir = 0;
        climbDir = 0;
        jump = false;
        patrolling = false;
        Actor goal = null;
        if (awake && aiMode != 0 && aiEnabled) {
            goal = nearestFoe();
        }
        // Only the horizontal gap is checked, so a leader directly above or below is not followed.
        if (goal == null && leader != null && aiMode != 0 && Math.abs(leader.x - x) > FOLLOW_GAP) {
            goal = leader;
        }
        if (goal != null) {
            walkDir = goal.x < x ? -1 : 1;
            if (flying) {
                climbDir = goal.y < y ? -1 : goal.y > y ? 1 : 0;
            } else if (canJump && goal.y < y - 32) {
                jump = true;
            }
            return;
        }
        // A hero without moving stays put when it has nothing to chase or follow.
        if (!moving) {
            return;
        }
        if (hasPath) {
            // Within half a tile of the end it heads for counts as there.
            int px = 32 * path[pathEnd] + 16;
            int py = GameCanvas.levelHeight - 32 * path[pathEnd + 1] - 16;
            // A walking hero ignores py, since walking cannot reach it.
            if (Math.abs(px - x) < 16 && (!flying || Math.abs(py - y) < 16)) {
                // Swaps between 0 and 2: 2 - 0 = 2, 2 - 2 = 0.
                pathEnd = 2 - pathEnd;
                return;
            }
            walkDir = px < x ? -1 : px > x ? 1 : 0;
            if (flying) {
                climbDir = py < y ? -1 : py > y ? 1 : 0;
            }
            return;
        }
        // Without a path it walks its facing and lets patrolStep turn it.
        walkDir = direction < 0 ? -1 : 1;
        patrolling = true;
    }

    // Nearest live hero or enemy of another team, limited to the target group when one is set.
    Actor nearestFoe() {
        Actor best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < registry.size(); i++) {
            Actor actor = (Actor) registry.elementAt(i);
            // Team -1 objects are neither hero nor enemy, so they are never chosen.
            if (!(actor.isHero || actor.isEnemy) || actor.team == team || !actor.isActive()) {
                continue;
            }
            if (target >= 0 && actor.groupId != target) {
                continue;
            }
            // Manhattan distance. On a tie the earlier actor in the registry wins.
            int dist = Math.abs(actor.x - x) + Math.abs(actor.y - y);
            if (dist < bestDist) {
                bestDist = dist;
                best = actor;
            }
        }
        return best;
    }

    // Strikes the nearest target in front, or with around set every target on both sides.
    void attack(int range, boolean around) {
        Actor best = null;
        int bestDist = Integer.MAX_VALUE;
        int facing = direction < 0 ? -1 : 1;
        for (int i = 0; i < registry.size(); i++) {
            Actor actor = (Actor) registry.elementAt(i);
            if (actor == this || !actor.isActive() || !actor.isTargetFor(this)) {
                continue;
            }
            int dx = actor.x - x;
            // Reach is measured to the target's near edge: range plus half its width across, and
            // overlapping boxes up and down.
            if (Math.abs(dx) > range + actor.width / 2 || Math.abs(actor.y - y) > (height + actor.height) / 2) {
                continue;
            }
            if (around) {
                // best stays null in this mode, so no target is struck twice.
                actor.takeHit(damage);
            } else if (dx * facing >= 0 && Math.abs(dx) < bestDist) {
                bestDist = Math.abs(dx);
                best = actor;
            }
        }
        if (best != null) {
            best.takeHit(damage);
        }
    }

    void takeHit(int amount) {
        hurt(amount);
    }

    void hurt(int amount) {
        // Hits during the hurt blink or while dying are ignored.
        if (invulnerable || dying || !isActive()) {
            return;
        }
        health -= amount;
        if (isPlayer) {
            GameCanvas.playHurtSound();
        }
        if (health > 0) {
            invulnerable = true;
            blinking = true;
            hurtTimer = HURT_MS;
            return;
        }
        dying = true;
        // The state before dying is kept so revive can restore it.
        aliveState = state;
        state = STATE_DYING;
        deathTimer = DYING_MS;
        vx = 0;
    }

    // After the dying pause: back at the respawn point while lives remain; else the player is out
    // (the stage is lost), a respawning hero waits at its start and any other hero is removed.
    void endDeath() {
        dying = false;
        // This death is counted first. A hero with lifeCount 3 revives twice and is out on the
        // third death.
        livesLeft--;
        if (livesLeft > 0) {
            revive(respawnX, respawnY);
        } else if (isPlayer) {
            state = STATE_GONE;
            count(typeCounts, 0);
        } else if (respawns) {
            countFoeBeaten();
            // step skips a hero in this state because isActive is false, so tick counts the
            // respawn wait down.
            state = STATE_RESPAWN;
            deathTimer = RESPAWN_MS;
        } else {
            countFoeBeaten();
            state = STATE_GONE;
            removed = true;
        }
    }

    void countFoeBeaten() {
        // Compared with the player's team, so beaten allies of the player score nothing.
        if (team != GameCanvas.player.team) {
            GameCanvas.goldCount++;
        }
    }

    void revive(int x, int y) {
        setPosition(x, y);
        state = aliveState;
        health = maxHealth;
        vx = 0;
        vy = 0;
        invulnerable = true;
        blinking = true;
        hurtTimer = HURT_MS;
    }

    // Body contact with b (kind 2) found by the collision pass; side says where this hero is:
    // 0 beside b, 1 on top of it, 2 under it.
    void touch(Actor b, int side) {
        // A hero blocks only with blocking set, an enemy never blocks, and any other actor blocks
        // when collidable.
        boolean solid = b.isHero ? ((Hero) b).blocking : !b.isEnemy && b.collidable;
        if (solid && collidable) {
            pushOut(b, side);
        }
        if (b.isHero || b.isEnemy) {
            // Contact with the same team, or with a harmless character, does nothing.
            if (b.team != team && b.damage > 0) {
                hurt(b.damage);
            }
        } else if (b.damage > 0) {
            hurt(b.damage);
        } else if (!b.collidable && isPlayer) {
            count(pickupCounts, b.templateId);
            GameCanvas.silverCount++;
            // Inactive at once, so the rest of the collision pass cannot collect it again.
            b.active = false;
            b.removed = true;
        }
    }

    // Moves this hero out of b; a pushable object is moved instead, as far as the bounds allow.
    void pushOut(Actor b, int side) {
        if (side == 1) {
            y = b.y - (b.height + height) / 2;
            if (vy > 0) {
                vy = 0;
            }
            onGround = true;
            return;
        }
        if (side == 2) {
            y = b.y + (b.height + height) / 2;
            if (vy < 0) {
                vy = 0;
            }
            return;
        }
        // The signed distance that leaves the boxes just touching on this hero's side. A hero at x
        // 100 and b at 110, both 20 wide, gives -10.
        int push = x < b.x ? b.x - (b.width + width) / 2 - x : b.x + (b.width + width) / 2 - x;
        if (b instanceof MapObject && ((MapObject) b).pushable) {
            int before = b.x;
            // A pushable block takes the push the other way. If it moves the full amount the hero
            // stays, and whatever the bounds hold back the hero takes.
            b.x -= push;
            b.clampToBounds();
            push += b.x - before;
        }
        x += push;
    }

    void sense(Actor other) {
        // Only AI heroes wake. Team -1 objects count as another team.
        if (aiMode != 0 && other.team != team) {
            awake = true;
        }
    }

    void tick(int ms) {
        if (hurtTimer > 0) {
            hurtTimer -= ms;
            if (hurtTimer <= 0) {
                invulnerable = false;
                blinking = false;
            }
        }
        if (timerArmed) {
            timerLeft -= ms;
            if (timerLeft <= 0) {
                timerArmed = false;
                awake = true;
                if (timerTarget >= 0) {
                    setTarget(timerTarget);
                }
            }
        }
        if (state == STATE_RESPAWN) {
            deathTimer -= ms;
            if (deathTimer <= 0) {
                // Lives are refilled to lifeCount before it comes back at its start point.
                livesLeft = lifeCount;
                revive(startX, startY);
            }
        }
        // At STAMINA_MS 100 a 250 ms frame adds 2 points and carries 50 ms.
        if (controlled && stamina < maxStamina) {
            staminaMs += ms;
            stamina += staminaMs / STAMINA_MS;
            staminaMs %= STAMINA_MS;
            if (stamina > maxStamina) {
                stamina = maxStamina;
            }
        }
        if (isPlayer) {
            targetsLeft = countFoes();
        }
    }

    // Hostile heroes and enemies still in play, the player's tutorial targets.
    int countFoes() {
        int n = 0;
        for (int i = 0; i < registry.size(); i++) {
            Actor actor = (Actor) registry.elementAt(i);
            // Dying and respawning foes no longer count, so the number drops on a kill before the
            // body is removed.
            if ((actor.isHero || actor.isEnemy) && actor.team != team && !actor.removed && actor.state < STATE_DYING) {
                n++;
            }
        }
        return n;
    }

    int color() {
        if (isPlayer) {
            return 0x3060E0;
        }
        return team == 0 ? 0x30B040 : 0xD03030;
    }

    public void paint(Graphics g, int offX, int offY) {
        if (!invisible) {
            super.paint(g, offX, offY);
        }
    }
}
