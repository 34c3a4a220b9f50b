import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.World;
import javax.microedition.media.PlayerListener;

// Main canvas of the game. These members cover entity loading, tile remapping,
// background particles, input dispatch, the tutorial script and screen fades.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static byte[][] byteTables;
    private static byte[] byteBuffer;
    private static int loadStep;
    private static int loadTotal;
    private static int loadProgress;
    private static Graphics offscreenGraphics;
    private static short tileCount;
    private static short[][] cellFloors;
    private static short[][] cellLayers;
    private static World[] worlds = new World[3];
    private static Camera[] cameras = new Camera[3];
    private static int[] sceneX = new int[3];
    private static int[] sceneY = new int[3];
    private static int[] sceneWidth = new int[3];
    private static int[] sceneHeight = new int[3];
    private static int[] sceneState = {0, 0, 0};
    private static short[][][] mapCells;
    private static byte mapRows;
    private static byte mapCols;
    public static int viewOffsetX;
    public static int viewOffsetY;
    private static byte[][] imageData;
    private static boolean needsRepaint;
    private static int[] pressedKeys = new int[2];
    private static int pressedKeyCount;
    private static boolean loaded = false;
    private static boolean running = false;
    private static short[][] triggerData;
    private static boolean menuActive;
    private static boolean gameStarted;
    private static String[] imagePaths = {"/v.png", "/w.png", "/u.png"};
    private static char lastChar;
    private static boolean[][] levelFlags = new boolean[6][6];
    private static boolean soundOn = false;
    private static int selectedIndex = -1;
    private static int menuIndex = 0;
    public static short linkedLevel = -1;
    private static byte fadeMode;
    private static int fadeDuration;
    private static int fadeStep;
    private static boolean fadeStarted;
    private static int fadeInTarget;
    private static int fadeOutTarget;
    private static boolean fadeDone;
    public static short[][][] entityTemplates;
    private static boolean tutorialActive;
    private static long tutorialTimer;
    private static int tutorialStep;
    private static int tutorialAwaitedKey;
    public static int gameMode;
    public static int tutorialStage;
    public static int theme;
    public static boolean altControls;
    private static long timeLimit;
    public static boolean timerEnabled;
    public static boolean timerVisible;
    public static boolean inputLocked;
    public static Hero player;
    public static int screenWidth;
    public static int screenHeight;
    private static Random random;
    public static int backgroundId;
    private static Particle[] particles;
    // Per particle: x, y (16.16), velocity x, velocity y, limit x, limit y (16.16), phase, wait time
    private static int[][] particleState;
    private static int particleMinX;
    private static int particleMinY;
    private static int particleMaxX;
    private static int particleMaxY;
    // Per row: original tile, replacement tile (255 = none), object id, object parameter
    private static short[][] tileSwaps;

    private static final Hero createCharacter(int id, int x, int y) {
        try {
            Hero hero = Hero.create(id);
            short[] data;
            // Template fields start after a leading block whose length is held in data[0]. With
            // data[0] = 4, the first field read is data[6]. Each pos++ advances one field, so the
            // reads must keep this order.
            int pos = (data = entityTemplates[0][hero.templateId])[0] + 2 - 1;
            hero.setPosition(x, y);
            hero.setRespawnPoint(x, y);
            pos++;
            boolean controllable = data[pos] == 1;
            hero.enabled = data[++pos] == 1;
            pos++;
            hero.kind = data[pos];
            // Kind 7 is enabled regardless of the template flag.
            if (hero.kind == 7) {
                hero.enabled = true;
            }
            pos++;
            boolean enemy = data[pos] == 1;
            hero.setEnemy(enemy);
            pos++;
            hero.speed = data[pos];
            pos++;
            hero.direction = data[pos];
            pos++;
            hero.stepSize = data[pos];
            pos++;
            hero.weight = data[pos];
            pos++;
            ((Entity) hero).health = data[pos];
            pos++;
            ((Entity) hero).damage = data[pos];
            pos++;
            hero.setSpriteIndex(data[pos]);
            pos++;
            hero.lifeCount = data[pos];
            hero.collidable = data[++pos] == 1;
            hero.gravity = data[++pos] == 1;
            // Stored inverted: 1 means not blocking.
            hero.blocking = data[++pos] != 1;
            hero.moving = data[++pos] == 1;
            pos++;
            hero.aiMode = data[pos];
            hero.canJump = data[++pos] == 1;
            hero.showLifeCount = data[++pos] == 1;
            // The weapon field is skipped for a controllable hero, but pos still advances so later
            // fields stay aligned. The player always starts with weapon 0.
            if (controllable) {
                pos++;
                hero.weapon = 0;
            } else {
                pos++;
                hero.setWeapon(data[pos]);
            }
            pos++;
            hero.respawns = data[pos] == 1;
            pos++;
            // Delay is stored in seconds and kept in milliseconds. The target is stored one-based,
            // so 0 becomes -1. The timer is armed if either value is set.
            hero.timerDelay = data[pos] * 1000;
            pos++;
            hero.timerTarget = data[pos] - 1;
            if (hero.timerDelay > 0L || hero.timerTarget >= 0) {
                hero.armTimer();
            }
            pos++;
            hero.setGroup(data[pos]);
            pos++;
            hero.setState(data[pos]);
            pos++;
            hero.invulnerable = data[pos] == 1;
            hero.setFlying(data[++pos] == 1);
            pos++;
            hero.setLink(data[pos]);
            hero.dropsItem = data[++pos] == 1;
            // An optional path block of four values follows only when this flag is 1. Having a
            // path forces the hero to move.
            if (data[++pos] == 1) {
                pos++;
                short pathA = data[pos];
                pos++;
                short pathB = data[pos];
                pos++;
                short pathC = data[pos];
                pos++;
                hero.setPath(pathA, pathB, pathC, data[pos]);
                hero.moving = true;
            }
            // Outside mode 3, the link and state from the template are discarded.
            if (gameMode != 3) {
                hero.setLink(-1);
                hero.setState(0);
            }
            hero.currentStep = hero.stepSize;
            hero.resetState();
            // A new controllable hero removes the previous player, so only one stays active.
            if (controllable) {
                if (player != null) {
                    player.setRemoved(true);
                }
                player = hero;
                player.controlled = true;
                hero.isPlayer = true;
            } else {
                hero.isPlayer = false;
            }
            hero.baseSpeed = hero.speed;
            if (controllable) {
                hero.category = 5;
            } else if (enemy) {
                hero.category = 6;
            } else {
                hero.category = 4;
            }
            hero.activate();
            ((Entity) hero).startX = ((Entity) hero).x;
            hero.startY = ((Entity) hero).y;
            hero.livesLeft = hero.lifeCount;
            // More than one life always shows the life count, whatever the template says.
            if (hero.livesLeft > 1) {
                hero.showLifeCount = true;
            }
            hero.setLifeCount(hero.lifeCount);
            hero.updateBounds();
            hero.currentHealth = ((Entity) hero).health;
            hero.displayedHealth = ((Entity) hero).health;
            hero.animator.reset();
            hero.setMask(3891);
            hero.setModel(data[2] & 0xff);
            hero.setTarget(-1);
            return hero;
        } catch (Exception e) {
            return null;
        }
    }

    private static final MapObject createObject(int id, int x, int y) {
        try {
            MapObject object = MapObject.create(id);
            short[] data;
            int pos = (data = entityTemplates[1][object.templateId])[0] + 2 - 1;
            object.setPosition(x, y);
            pos++;
            object.enabled = data[pos] == 1;
            pos++;
            object.kind = data[pos];
            pos++;
            object.direction = data[pos];
            pos++;
            object.health = data[pos];
            pos++;
            object.damage = data[pos];
            pos++;
            object.setSpriteIndex(data[pos]);
            boolean active = data[++pos] == 1;
            if (active) {
                object.activate();
            }
            pos++;
            object.offsetX = data[pos];
            pos++;
            object.offsetY = data[pos];
            pos++;
            // Speed is stored as a percentage and converted to 12-bit fixed point: 100 becomes
            // 4096 and 50 becomes 2048.
            object.setSpeed((data[pos] << 12) / 100);
            pos++;
            object.lifeCount = data[pos];
            pos++;
            object.collidable = data[pos] == 1;
            object.gravity = data[++pos] == 1;
            pos++;
            object.moveMode = data[pos];
            // Stored inverted: 1 means not breakable.
            object.breakable = data[++pos] != 1;
            object.pushable = data[++pos] == 1;
            // A movement block of five values follows only when this flag is 1.
            if (data[++pos] == 1) {
                pos++;
                long duration = data[pos];
                pos++;
                short moveA = data[pos];
                pos++;
                short moveB = data[pos];
                pos++;
                short moveC = data[pos];
                pos++;
                object.setMovement(duration, moveA, moveB, moveC, data[pos]);
            }
            object.animator.reset();
            if (active) {
                object.category = 2;
            } else {
                object.category = 0;
            }
            // Offsets are applied after the template position. The start point records the shifted
            // position.
            if (object.offsetX != 0) {
                object.x += object.offsetX;
            }
            if (object.offsetY != 0) {
                object.y += object.offsetY;
            }
            ((Entity) object).startX = object.x;
            object.startY = object.y;
            object.livesLeft = object.lifeCount;
            object.setLifeCount(object.lifeCount);
            if (object.isHidden()) {
                object.setFrame((byte) 0);
            }
            return object;
        } catch (Exception e) {
            return null;
        }
    }

    private static void loadEntity(int type, int id, int col, int row, DataInputStream stream, int format) {
        try {
            // Rows in the stream count from the other end of the map, so with 10 rows, row 0
            // becomes row 9. Entities are centred in their 32 px tile, so column 3 gives x = 112.
            int flippedRow = mapRows - row - 1;
            if (type == 0) {
                // Format 5 reads and drops the per-instance values (seven shorts for characters,
                // five for objects) so the stream stays aligned for the next entity, but it
                // creates nothing.
                if (format == 5) {
                    stream.readShort();
                    stream.readShort();
                    stream.readShort();
                    stream.readShort();
                    stream.readShort();
                    stream.readShort();
                    stream.readShort();
                } else {
                    Hero hero = createCharacter(id, 32 * col + 16, 32 * flippedRow + 16);
                    // Per-instance values override the template and must be read in this order.
                    hero.speed = stream.readShort();
                    hero.baseSpeed = hero.speed;
                    ((Entity) hero).damage = stream.readShort();
                    hero.timerDelay = stream.readShort() * 1000;
                    hero.timerTarget = stream.readShort() - 1;
                    if (hero.timerDelay > 0L || hero.timerTarget >= 0) {
                        hero.armTimer();
                    }
                    hero.setGroup(stream.readShort());
                    hero.setState(stream.readShort());
                    hero.setLink(stream.readShort());
                    // Link and state are read even outside mode 3 to keep the stream aligned, then
                    // cleared.
                    if (gameMode != 3) {
                        hero.setLink(-1);
                        hero.setState(0);
                    }
                }
            } else if (type == 1) {
                if (format == 5) {
                    stream.readShort();
                    stream.readShort();
                    stream.readShort();
                    stream.readShort();
                    stream.readShort();
                } else {
                    MapObject object = createObject(id, 32 * col + 16, 32 * flippedRow + 16);
                    object.direction = stream.readShort();
                    object.offsetX = stream.readShort();
                    object.offsetY = stream.readShort();
                    object.setSpeed((stream.readShort() << 12) / 100);
                    object.waitTime = stream.readShort();
                    if (object.offsetX != 0) {
                        object.x += object.offsetX;
                    }
                    if (object.offsetY != 0) {
                        object.y += object.offsetY;
                    }
                    ((Entity) object).startX = object.x;
                    object.startY = object.y;
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    private static void applyLevelSettings(short[] settings) {
        if (gameMode == 3) {
            short goal;
            // The goal column becomes the centre x of that tile, and -1 turns it off.
            if ((goal = settings[0]) > -1) {
                Hero.goalX = 32 * goal + 16;
            } else {
                Hero.goalX = -1;
            }
        }
        // Bounds are given in tiles. Right and bottom add 32 to cover the whole last tile, so
        // settings[2] = 9 gives 320.
        Hero.boundLeft = (short) (32 * settings[1]);
        Hero.boundRight = (short) (32 * settings[2] + 32);
        Hero.boundTop = (short) (32 * settings[3]);
        Hero.boundBottom = (short) (32 * settings[4] + 32);
        Hero.floorType = settings[5];
        backgroundId = settings[6];
        if (gameMode == 3) {
            Hero.setLevelStyle(settings[7]);
            linkedLevel = settings[8];
            short seconds;
            // The limit is in seconds; zero or less turns the timer off and hides it.
            if ((seconds = settings[9]) > 0) {
                timeLimit = seconds * 1000;
                timerEnabled = true;
                timerVisible = true;
                return;
            }
            timeLimit = 0L;
            timerEnabled = false;
            timerVisible = false;
            return;
        }
        // Outside mode 3 the level uses style 0 with no linked level, and the timer fields keep
        // their values.
        Hero.setLevelStyle(0);
        linkedLevel = -1;
    }

    private static final void refreshTiles(boolean[] usedTiles) {
        remapTiles(usedTiles);
    }

    private static byte[] loadBytes(int index) {
        return null;
    }

    private static final void requestMove(int x, int y) {
        moveTo(x, y);
    }

    private static final void processInput(long elapsed) {
        player.updateControls();
        if (!inputLocked && !player.isDying) {
            boolean keyOnePressed = false;
            boolean keyTwoPressed = false;
            boolean firePressed = false;
            // The loop stops as soon as input becomes locked, for example by the pause menu.
            for (int k = 0; k < pressedKeyCount && !inputLocked; k++) {
                // Pressing the awaited key clears the tutorial timer, so the next message shows on
                // the next tutorial update.
                if (tutorialActive && pressedKeys[k] == tutorialAwaitedKey) {
                    tutorialTimer = 0L;
                    tutorialAwaitedKey = -1;
                }
                if (pressedKeys[k] == 16) {
                    firePressed = true;
                }
                // Keys 1 and 2 are held back and applied after the loop. Fire key 16 is still
                // passed to handleKey.
                if (pressedKeys[k] == 1) {
                    keyOnePressed = true;
                } else if (pressedKeys[k] == 2) {
                    keyTwoPressed = true;
                } else {
                    player.handleKey(pressedKeys[k], elapsed);
                }
                if (pressedKeys[k] == 21) {
                    openPauseMenu();
                }
            }
            // Opposite keys held together cancel each other out
            if (keyTwoPressed && !keyOnePressed) {
                player.handleKey(2, elapsed);
            }
            if (keyOnePressed && !keyTwoPressed) {
                player.handleKey(1, elapsed);
            }
            // Fire is released on every update where key 16 is not held.
            if (!firePressed) {
                releaseFire();
            }
        } else {
            // While locked or dying, only the pause key 21 is handled.
            for (int k = 0; k < pressedKeyCount; k++) {
                if (pressedKeys[k] == 21) {
                    openPauseMenu();
                }
            }
        }
        // The player is updated every frame, even when input is ignored.
        player.update(elapsed);
    }

    private static final void initParticles() {
        particleMinX = 0;
        particleMinY = 0;
        particleMaxX = screenWidth;
        particleMaxY = screenHeight;
        // Particles must exist before spawnParticle, which reads their bounds. The flight box is
        // the whole screen.
        for (int k = 0; k < 3; k++) {
            particles[k] = Particle.create(15);
            spawnParticle(particles[k], particleState[k]);
        }
    }

    private static final void freeParticles() {
        for (int k = 0; k < 3; k++) {
            if (particles[k] != null) {
                particles[k].release();
                // Nulling the slots makes update and draw skip them.
                particles[k] = null;
            }
        }
    }

    private static final void updateParticles(long elapsed) {
        for (int k = 0; k < 3; k++) {
            Particle particle;
            if ((particle = particles[k]) != null) {
                int[] state;
                // Phase 0 counts down the wait, phase 1 moves and is drawn, and phase 2 respawns
                // on the next update.
                switch ((state = particleState[k])[6]) {
                    case 0:
                        state[7] = (int) (state[7] - elapsed);
                        if (state[7] < 0) {
                            state[6] = 1;
                        }
                        break;
                    case 1:
                        {
                            int velocityX = state[2];
                            int velocityY = state[3];
                            // Velocity is in 16.16 units per second and elapsed is in
                            // milliseconds. For example, -2097152 (-32 px/s) over 50 ms moves
                            // -104857, about -1.6 px. The product is computed in long.
                            state[0] = (int) (state[0] + velocityX * elapsed / 1000L);
                            state[1] = (int) (state[1] + velocityY * elapsed / 1000L);
                            int posX = state[0];
                            int posY = state[1];
                            int limitX = state[4];
                            int limitY = state[5];
                            // The test is per direction, so a limit behind the particle never ends
                            // its flight. Crossing either axis limit ends it.
                            if (velocityX > 0 && posX > limitX || velocityX < 0 && posX < limitX
                                    || velocityY > 0 && posY > limitY || velocityY < 0 && posY < limitY) {
                                state[6] = 2;
                            }
                            particles[k].update(elapsed);
                            break;
                        }
                    case 2:
                        respawnParticle(k);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static final void drawParticles(Graphics graphics) {
        for (int k = 0; k < 3; k++) {
            int[] state;
            // Only flying particles are drawn. Positions are shifted from 16.16 back to pixels
            // before the view offset is added.
            if (particles[k] != null && (state = particleState[k])[6] == 1) {
                int drawX = viewOffsetX + (state[0] >> 16);
                int drawY = viewOffsetY + (state[1] >> 16);
                particles[k].paint(graphics, drawX, drawY);
            }
        }
    }

    private static final void respawnParticle(int index) {
        spawnParticle(particles[index], particleState[index]);
    }

    private static final void spawnParticle(Particle particle, int[] state) {
        int range = particleMaxX - particleMinX;
        // Spawn x is the middle of the span plus an offset from -range/4 to 3*range/4. For a 240
        // px wide screen that gives 60..300, so some particles start past the right edge.
        // Particles start at the bottom, drift left by about 9.6 to 25.6 px/s and rise by about 32
        // to 80 px/s, since velocities are 16.16 per second. Masking with 0x7fffffff keeps each
        // remainder non-negative.
        placeParticle(particleMinX + range / 2 + (-range / 4 + (random.nextInt() & 0x7fffffff) % (3 * range / 4 - -range / 4 + 1)), particleMaxY,
                -(629088 + (random.nextInt() & 0x7fffffff) % 1048481),
                -(2096960 + (random.nextInt() & 0x7fffffff) % 3145441), particle, state);
        state[6] = 0;
        // Waits 5 to 15 seconds, during which the particle is neither moved nor drawn.
        state[7] = 5000 + (random.nextInt() & 0x7fffffff) % 10001;
        particle.reset();
    }

    private static final void placeParticle(int x, int y, int velocityX, int velocityY, Particle particle, int[] state) {
        short[] bounds;
        short boundX = (bounds = particle.bounds)[0];
        short boundY = bounds[1];
        short boundWidth = bounds[2];
        short boundHeight = bounds[3];
        int startX;
        int limitX;
        // Moving toward +x, the right edge of the bounds is placed on x, and the flight ends once
        // the left edge passes the maximum. Moving toward -x is the mirror of this. Either way the
        // sprite starts touching the entry line and ends fully outside the box.
        if (velocityX > 0) {
            startX = x - (boundWidth + boundX);
            limitX = particleMaxX - boundX;
        } else {
            startX = x - boundX;
            limitX = particleMinX - (boundWidth + boundX);
        }
        int startY;
        int limitY;
        // Same rule on y. Spawned particles always rise, so they start just below particleMaxY and
        // end once their bottom edge is above particleMinY.
        if (velocityY > 0) {
            startY = y - (boundHeight + boundY);
            limitY = particleMaxY - boundY;
        } else {
            startY = y - boundY;
            limitY = particleMinY - (boundHeight + boundY);
        }
        // Shifted into 16.16 fixed point, so pixel values must stay within ±32767 or the shift
        // overflows.
        state[0] = startX << 16;
        state[1] = startY << 16;
        state[2] = velocityX;
        state[3] = velocityY;
        state[4] = limitX << 16;
        state[5] = limitY << 16;
    }

    private static int findTileSwap(int tile) {
        for (int k = 0; k < tileSwaps.length; k++) {
            int replacement = tileSwaps[k][1] & 0xff;
            // A row matches its original tile or its replacement, so lookups still find it after
            // remapTiles. 255 means no replacement and never matches as one. Tiles outside 0..255
            // never match, and the first matching row wins.
            if ((tileSwaps[k][0] & 0xff) == tile || replacement != 255 && replacement == tile) {
                return k;
            }
        }
        return -1;
    }

    private static TileObject createTileObject(int id, short param, byte frameCount, int col, int row) {
        TileObject tileObject;
        (tileObject = TileObject.create(id, param, frameCount)).setPosition(col * 32 + 16, row * 32 + 16);
        tileObject.startX = tileObject.x;
        tileObject.startY = tileObject.y;
        tileObject.category = 1;
        tileObject.setFrame((byte) 0);
        tileObject.setSpeed(0);
        return tileObject;
    }

    public static final void placeTileObjects() {
        // Tile objects get 7 frames, 6 for theme 1 and 8 for theme 2.
        int frameCount = 7;
        switch (theme) {
            case 1:
                frameCount = 6;
                break;
            case 2:
                frameCount = 8;
                break;
            default:
                break;
        }
        // Rows are used as stored here, without the flip done in loadEntity.
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                short cell = mapCells[row][col][0];
                int swap;
                if ((swap = findTileSwap(cellFloors[cell][0])) != -1) {
                    createTileObject(tileSwaps[swap][2] & 0xff, (short) (tileSwaps[swap][3] & 0xffff), (byte) frameCount, col, row);
                }
                short[] layers = cellLayers[cell];
                // Layers hold triples with the tile id first, so only every third entry is
                // checked.
                for (int k = 0; k < layers.length; k += 3) {
                    int layerSwap;
                    if ((layerSwap = findTileSwap(layers[k])) != -1) {
                        createTileObject(tileSwaps[layerSwap][2] & 0xff, (short) (tileSwaps[layerSwap][3] & 0xffff), (byte) frameCount, col, row);
                    }
                }
            }
        }
    }

    /**
     * Running this twice gives the same result, because a replaced tile matches its row again and
     * is written back unchanged. usedTiles needs at least 256 entries.
     */
    public static final void remapTiles(boolean[] usedTiles) {
        for (int k = 0; k < cellFloors.length; k++) {
            int swap;
            short replacement;
            if ((swap = findTileSwap(cellFloors[k][0])) != -1 && (replacement = (short) (tileSwaps[swap][1] & 0xff)) != 255) {
                cellFloors[k][0] = replacement;
            }
        }
        for (int k = 0; k < cellLayers.length; k++) {
            short[] layers = cellLayers[k];
            for (int n = 0; n < layers.length; n += 3) {
                int swap;
                short replacement;
                if ((swap = findTileSwap(layers[n])) != -1 && (replacement = (short) (tileSwaps[swap][1] & 0xff)) != 255) {
                    layers[n] = replacement;
                }
            }
        }
        // For each row with a replacement, the original is marked unused and the replacement used.
        // Other rows leave usedTiles untouched.
        for (int k = 0; k < tileSwaps.length; k++) {
            short original = (short) (tileSwaps[k][0] & 0xff);
            short replacement;
            if ((replacement = (short) (tileSwaps[k][1] & 0xff)) != 255) {
                usedTiles[original] = false;
                usedTiles[replacement] = true;
            }
        }
    }

    // Advances the tutorial messages; a timer of -1 waits for the awaited key
    private static final boolean updateTutorial(long elapsed) {
        // Returns true whenever a step advances, even when step 12's message is skipped.
        boolean shown = false;
        if (tutorialStage == 0) {
            // Stage 0 shows messages 86 to 92 on consecutive updates. Step 7 waits one second.
            if (tutorialStep <= 7) {
                tutorialTimer -= elapsed;
                if (tutorialTimer <= 0L) {
                    tutorialTimer = 0L;
                    showMessage(86 + tutorialStep, true);
                    shown = true;
                    tutorialStep++;
                    if (tutorialStep == 7) {
                        tutorialTimer = 1000L;
                    }
                }
            } else if (tutorialStep <= 13 && tutorialTimer != -1L) {
                tutorialTimer -= elapsed;
                if (tutorialTimer <= 0L) {
                    tutorialTimer = 0L;
                    // With altControls, step 12's message is skipped but the step still advances.
                    if (tutorialStep != 12 || !altControls) {
                        showMessage(86 + tutorialStep, true);
                    }
                    shown = true;
                    tutorialStep++;
                    if (tutorialStep == 9) {
                        tutorialAwaitedKey = 2;
                        tutorialTimer = -1L;
                    } else if (tutorialStep == 10) {
                        tutorialAwaitedKey = 1;
                        tutorialTimer = -1L;
                    } else if (tutorialStep == 11) {
                        tutorialAwaitedKey = 19;
                        tutorialTimer = -1L;
                    } else if (tutorialStep == 12) {
                        tutorialAwaitedKey = 25;
                        tutorialTimer = -1L;
                    }
                }
            }
        } else if (tutorialStage == 1) {
            // Stage 1 starts at step 16 after five seconds. Step 17 waits until the player has no
            // targets left.
            if (tutorialStep < 16) {
                tutorialStep = 16;
                tutorialTimer = 5000L;
            }
            if (tutorialStep <= 16) {
                tutorialTimer -= elapsed;
                if (tutorialTimer <= 0L) {
                    tutorialTimer = 0L;
                    showMessage(86 + tutorialStep, true);
                    shown = true;
                    tutorialStep++;
                }
            } else if (tutorialStep <= 17 && player.targetsLeft <= 0) {
                showMessage(86 + tutorialStep, true);
                shown = true;
                tutorialStep++;
            }
        } else if (tutorialStage == 2) {
            // Entering at step 18 with an expired timer re-arms the two-second delay; once
            // counting, the delay is left alone. Step 19 waits for key 18.
            if (tutorialStep < 18 || tutorialStep == 18 && tutorialTimer <= 0L) {
                tutorialStep = 18;
                tutorialTimer = 2000L;
            }
            if (tutorialStep <= 19 && tutorialTimer != -1L) {
                tutorialTimer -= elapsed;
                if (tutorialTimer <= 0L) {
                    tutorialTimer = 0L;
                    showMessage(86 + tutorialStep, true);
                    shown = true;
                    tutorialStep++;
                    if (tutorialStep == 19) {
                        tutorialAwaitedKey = 18;
                        tutorialTimer = -1L;
                    }
                }
            }
        }
        return shown;
    }

    private static final void startFadeOut(int target) {
        fadeMode = 2;
        fadeOutTarget = target;
        // Both fades last 500 ms. Fade out starts at step 0 and fade in at step 16.
        fadeDuration = 500;
        fadeStarted = false;
        fadeDone = false;
        fadeStep = 0;
    }

    private static final void startFadeIn(int target) {
        fadeMode = 1;
        fadeInTarget = target;
        fadeDuration = 500;
        fadeStarted = false;
        fadeDone = false;
        fadeStep = 16;
    }
}
