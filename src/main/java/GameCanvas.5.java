import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.PlayerListener;

public final class GameCanvas
extends Canvas
implements Runnable, PlayerListener {
    private static byte[][] levelBytes;
    private static byte[] cachedBytes;
    private static int scrollX;
    private static int scrollY;
    public static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    public static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    public static short selectedIndex = -1;
    private static int bgColor;
    private static Image backBuffer;
    private static Graphics backBuffer2;
    private static short bufferHeight;
    private static short stageIndex2;
    private static boolean paused;
    private static int pendingDx;
    private static int levelIndex;
    private static int lives;
    private static short[][] blockShapes;
    private static short[][] cellIds;
    private static short[][] cellPatterns;
    private static int offsetX2;
    private static int colCount;
    private static Graphics3D graphics3D;
    private static Camera[] cameras = new Camera[3];
    private static int[] cameraAngles = new int[3];
    private static int[] cameraDistances = new int[3];
    private static int[] cameraHeights = new int[3];
    private static int[] cameraFov = new int[3];
    private static int[] animFrames = new int[3];
    private static int[] animSpeeds = new int[3];
    private static int[] animOffsets = new int[3];
    private static int[] animTargets = new int[3];
    private static int[] animSteps = {0, 0, 0};
    private static short[][][] keyframeData;
    private static byte currentScene;
    private static byte mapCols;
    public static int coinCount;
    public static int viewX = 0;
    private static int screenWidth = 176;
    private static byte emptyTileIndex = -1;
    private static int frameTimer;
    private static int frameCounter;
    private static int progressMax = 1;
    private static int[] cursorPos = new int[2];
    private static int eventCount;
    private static boolean busy = false;
    private static short focusIndex;
    private static short[] enemyList;
    private static short[][] spawnTable;
    private static int phase;
    private static int lastSound;
    private static boolean actionEnabled;
    private static boolean advanceEnabled;
    private static int hoverIndex = -1;
    private static int pendingScreen = -1;
    private static byte[] headerBytes = new byte[4];
    private static String[] imagePaths = {"/v.png", "/w.png", "/u.png"};
    private static short[][] dialogData;
    private static int anchorX;
    private static byte[] buffer;
    private static int anchorY;
    private static boolean finished;
    /**
     * Both tables are 6 by 6, so any index used with them must be in 0..5.
     */
    private static boolean[][] mergeAllowed = new boolean[6][6];
    private static boolean[][] blockedCells = new boolean[6][6];
    private static int[] viewport = {0, 0, 176, 220};
    private static boolean introShown = false;
    private static boolean gameOver = false;
    private static int animDuration;
    private static int animSpeed;
    /**
     * One entry per level 0..8. It is read as the difficulty in mode 3.
     */
    private static byte[] levelStartTable = {0, 0, 0, 0, 2, 0, 0, 1, 1};
    private static long stateTimer;
    private static int dialogIndex = 0;
    public static short currentSpawn = -1;
    private static boolean hasSave;
    private static boolean needsRepaint;
    private static int fadeTimer;
    private static int fadeLevel;
    private static int cameraMaxY;
    private static int hudHeight2;
    private static int cursorIndex;
    private static int menuRows;
    private static int hintCount;
    private static int bonusPoints;
    private static int fadeTimer2;
    private static int fadeAmount;
    private static int backgroundColor;
    private static boolean fadeLoop;
    private static int barHeight;
    public static short[][][] levelData;
    private static int pendingMenu;
    private static boolean isAlly;
    private static boolean forceSpawn;
    private static long elapsedTime;
    private static int stageIndex;
    private static int fadeLevel2;
    public static int gameMode;
    public static int currentLevel;
    public static int difficulty;
    private static int loadTimer;
    private static int bombCount;
    private static int armCount;
    private static int armIndex;
    public static boolean exitRequested;
    private static int hudHeight;
    private static long elapsedTime2;
    private static long bossTimer;
    public static int coinCount2;
    public static int gemsHeld;
    public static int bronzeCount;
    public static boolean isMusicOn;
    public static boolean clockPaused;
    private static int blinkTimer;
    private static boolean blinkOn;
    public static boolean hintShown;
    public static Hero player;
    public static int levelWidth;
    public static int levelHeight;
    private static ActorList[] actorLists;
    public static ActorList actors;
    public static ActorList flyers;
    public static ActorList allies;
    public static ActorList collidables;
    public static ActorList enemies;
    public static ActorList pauseButton;
    private static int exitCode;
    private static boolean fadeIn;
    private static boolean hidden;
    private static boolean isIntroDone;
    private static Image backBuffer3;
    private static Image hudImage;
    private static Image heartImage;
    private static Image coinImage;
    private static Image iconImage4;
    private static boolean hasDialog;
    private static boolean firstRun;
    private static int language;
    private static boolean isTextWrap;
    public static int charSpacing;
    public static int bestScore;
    private static boolean finishFlag;
    private static int[][] buttonMapping;
    private static int[][] keyMapping;
    private static int[] iconIds;
    private static int inputMode;
    private static boolean gcDone;
    private static Image bgImage2;
    private static Image atlas;
    private static int listSpacing;
    private static int[] menuIds;
    private static boolean autoAim;
    /**
     * The dispatchers below select a handler by cmd[0] and pass the whole array. Any other value
     * does nothing.
     */
    private static int lastInputIndex;

    private static final void runScriptCommand(short[] cmd) {
        switch (cmd[0]) {
            case 0: {
                GameCanvas.setTitleIndex(cmd);
                return;
            }
            case 1: {
                GameCanvas.loadSelection(cmd);
                return;
            }
            case 2: {
                GameCanvas.initMenu(cmd);
                return;
            }
            case 3: {
                GameCanvas.initNameEditor(cmd);
                return;
            }
            case 4: {
                GameCanvas.buildEntryList(cmd);
                return;
            }
            case 5: {
                GameCanvas.resetMenu(cmd);
                return;
            }
        }
    }

    private static final void runDelayedCommand(short[] cmd) {
        switch (cmd[0]) {
            case 0: {
                return;
            }
            case 1: {
                GameCanvas.activateItem(cmd);
                return;
            }
            case 2: {
                GameCanvas.handleCommand(cmd);
                return;
            }
            case 3: {
                GameCanvas.saveName(cmd);
                return;
            }
            case 4: {
                GameCanvas.clearEntryList(cmd);
                return;
            }
            case 5: {
                GameCanvas.refreshScreen(cmd);
                return;
            }
        }
    }

    private static final void runScriptTick(short[] cmd, int arg1, int arg2) {
        switch (cmd[0]) {
            case 0: {
                return;
            }
            case 1: {
                GameCanvas.moveSelection(cmd, arg1, arg2);
                return;
            }
            case 2: {
                GameCanvas.adjustScroll(cmd, arg1, arg2);
                return;
            }
            case 3: {
                GameCanvas.changeLetter(cmd, arg1, arg2);
                return;
            }
            case 4: {
                GameCanvas.scrollEntries(cmd, arg1, arg2);
                return;
            }
            case 5: {
                GameCanvas.cycleIndex(cmd, arg1, arg2);
                return;
            }
        }
    }

    /**
     * Actions 3 to 5 map to stages 5 down to 3, and actions 9 to 17 map to level action - 9.
     * Action 36 and any unknown value do nothing.
     */
    private static final void runMenuAction(int action) {
        switch (action) {
            case 0: {
                GameCanvas.returnToMenu();
                return;
            }
            case 1: {
                GameCanvas.advanceLevel();
                return;
            }
            case 2: {
                GameCanvas.resetGame2();
                return;
            }
            case 3: {
                GameCanvas.setStage(5);
                return;
            }
            case 4: {
                GameCanvas.setStage(4);
                return;
            }
            case 5: {
                GameCanvas.setStage(3);
                return;
            }
            case 6: {
                GameCanvas.setSpeed(0);
                return;
            }
            case 7: {
                GameCanvas.setSpeed(1);
                return;
            }
            case 8: {
                GameCanvas.setSpeed(2);
                return;
            }
            case 9: {
                GameCanvas.setLevel2(0);
                return;
            }
            case 10: {
                GameCanvas.setLevel2(1);
                return;
            }
            case 11: {
                GameCanvas.setLevel2(2);
                return;
            }
            case 12: {
                GameCanvas.setLevel2(3);
                return;
            }
            case 13: {
                GameCanvas.setLevel2(4);
                return;
            }
            case 14: {
                GameCanvas.setLevel2(5);
                return;
            }
            case 15: {
                GameCanvas.setLevel2(6);
                return;
            }
            case 16: {
                GameCanvas.setLevel2(7);
                return;
            }
            case 17: {
                GameCanvas.setLevel2(8);
                return;
            }
            case 18: {
                GameCanvas.setMode2(0);
                return;
            }
            case 19: {
                GameCanvas.setMode2(1);
                return;
            }
            case 20: {
                GameCanvas.setMode2(2);
                return;
            }
            case 21: {
                GameCanvas.handleAccept(true);
                return;
            }
            case 22: {
                GameCanvas.handleAccept(false);
                return;
            }
            case 23: {
                GameCanvas.handleSelect(true);
                return;
            }
            case 24: {
                GameCanvas.handleSelect(false);
                return;
            }
            case 25: {
                GameCanvas.handleOption(true);
                return;
            }
            case 26: {
                GameCanvas.handleOption(false);
                return;
            }
            case 27: {
                GameCanvas.startNewRound();
                return;
            }
            case 28: {
                GameCanvas.restartOrReset();
                return;
            }
            case 29: {
                GameCanvas.toggleMusic(true);
                return;
            }
            case 30: {
                GameCanvas.toggleMusic(false);
                return;
            }
            case 31: {
                GameCanvas.switchToMode(0);
                return;
            }
            case 32: {
                GameCanvas.switchToMode(1);
                return;
            }
            case 33: {
                GameCanvas.switchToMode(2);
                return;
            }
            case 34: {
                GameCanvas.switchToMode(3);
                return;
            }
            case 35: {
                GameCanvas.switchToMode(4);
                return;
            }
            case 36: {
                return;
            }
        }
    }

    /**
     * This checks the goal for currentLevel 0..8. Levels 4 and 7 also need elapsedTime2 under 1000
     * ms, and any other level is never met.
     */
    private static final boolean isStageGoalMet() {
        boolean result = false;
        switch (GameCanvas.currentLevel) {
            case 0: {
                if (Actor.typeCounts[9] < 6) break;
                result = true;
                break;
            }
            case 1: {
                if (Actor.typeCounts[6] + Actor.typeCounts[11] < 5) break;
                result = true;
                break;
            }
            case 2: {
                if (Actor.typeCounts[3] < 1) break;
                result = true;
                break;
            }
            case 3: {
                if (Actor.pickupCounts[7] < 1) break;
                result = true;
                break;
            }
            case 4: {
                // Level 4 is met only when under a second is on the clock and at most 3 type-10
                // actors are counted.
                if (elapsedTime2 / 1000L > 0L || Actor.typeCounts[10] > 3) break;
                result = true;
                break;
            }
            case 5: {
                if (Actor.typeCounts[2] < 1 || Actor.typeCounts[11] + Actor.typeCounts[6] < 13) break;
                result = true;
                break;
            }
            case 6: {
                if (Actor.typeCounts[8] < 1) break;
                result = true;
                break;
            }
            case 7: {
                if (elapsedTime2 / 1000L > 0L) break;
                result = true;
                break;
            }
            case 8: {
                if (Actor.typeCounts[1] < 1) break;
                result = true;
            }
        }
        return result;
    }

    /**
     * Most levels advance once a type-0 actor is counted, the same test as hasKeyItem. Levels 3, 4
     * and 6 also allow other routes.
     */
    private static final boolean canAdvanceStage() {
        boolean result = false;
        switch (GameCanvas.currentLevel) {
            case 3: {
                if (Actor.typeCounts[0] < 1 && Actor.typeCounts[7] < 4) {
                    result = false;
                    break;
                }
                result = true;
                break;
            }
            case 4: {
                // Level 4 also advances once at least 1000 ms are on the clock and at least 4
                // type-10 actors are counted.
                if (Actor.typeCounts[0] < 1 && (elapsedTime2 / 1000L <= 0L || Actor.typeCounts[10] < 4)) {
                    result = false;
                    break;
                }
                result = true;
                break;
            }
            case 6: {
                if (Actor.typeCounts[0] >= 1) {
                    result = true;
                    break;
                }
                if (Actor.pickupCounts[8] >= 1) {
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            default: {
                if (Actor.typeCounts[0] < 1) break;
                result = true;
            }
        }
        return result;
    }

    /**
     * Mode 0 compares against bombCount, and mode 2 checks the type at armIndex. Other modes never
     * report the goal as met.
     */
    private static final boolean isModeGoalMet() {
        boolean result = false;
        switch (GameCanvas.gameMode) {
            case 0: {
                if (Actor.typeCounts[4] < bombCount) break;
                result = true;
                break;
            }
            case 2: {
                if (Actor.typeCounts[armIndex] < 1) break;
                result = true;
            }
        }
        return result;
    }

    private static final boolean hasKeyItem() {
        boolean result = false;
        if (Actor.typeCounts[0] >= 1) {
            result = true;
        }
        return result;
    }

    // Advances the game's state machine by one frame; exitCode holds the current state.
    private static final void updateState(long delta) {
        // Resuming after a hide zeroes this frame's delta. Without that, the time spent hidden
        // would pass into timers and actors in a single step. State 1 is excluded because it
        // reloads everything anyway.
        if (isIntroDone && exitCode != 1) {
            GameCanvas.handleResume();
            isIntroDone = false;
            delta = 0L;
        }
        switch (exitCode) {
            case 1: {
                busy = true;
                fadeIn = false;
                GameCanvas.beginLoading();
                GameCanvas.init(6275);
                GameCanvas.loadFont("/g", 25344, 11, 0);
                GameCanvas.release();
                System.gc();
                GameCanvas.init(2100);
                GameCanvas.initFont();
                GameCanvas.setFontVariant(language);
                GameCanvas.loadResourceTable();
                GameCanvas.loadCursorImage();
                GameCanvas.loadHudImages();
                GameCanvas.initGraphics();
                GameCanvas.setViewport(0, 0, 176, 220);
                GameCanvas.initScene();
                GameCanvas.drawNumber(GameCanvas.getGraphics3D(), 0, 0, 176, 220);
                Hero.squad = new ActorList(40);
                enemies = new ActorList(10);
                flyers = new ActorList(40);
                allies = new ActorList(10);
                collidables = new ActorList(50);
                pauseButton = new ActorList(25);
                int i = 0;
                // Seven lists, one per layer 0..6, matching the loops that rebuild them each
                // frame.
                while (i < 7) {
                    actorLists[i] = new ActorList(40);
                    ++i;
                }
                advanceEnabled = true;
                actionEnabled = true;
                isTextWrap = true;
                GameCanvas.loadScripts("/i");
                GameCanvas.showScreen(15);
                System.gc();
                GameCanvas.setKeyBindings(buttonMapping);
                // After initialisation the intro runs, and state 11 follows once advanceIntro
                // reports it has finished.
                exitCode = 2;
                return;
            }
            case 2: {
                busy = true;
                if (GameCanvas.advanceIntro(delta)) {
                    exitCode = 11;
                    return;
                }
                break;
            }
            // An unknown state sends the machine back to full initialisation on the next frame.
            // The break then ends this frame with no other work.
            default: {
                exitCode = 1;
                break;
            }
            case 11: {
                GameCanvas.enterScene("/a.m3g", 6);
                return;
            }
            case 13: {
                GameCanvas.updateScene(delta);
                return;
            }
            case 14: {
                return;
            }
            case 3: {
                // updateFade returns true while a fade is still running. Loading starts only on
                // the first frame after it ends.
                if (GameCanvas.updateFade(delta)) break;
                GameCanvas.initView(0);
                GameCanvas.initView(1);
                GameCanvas.configureView(0, 327680, 1280);
                GameCanvas.configureView(1, 327680, 1280);
                GameCanvas.stopCurrentMusic();
                GameCanvas.releaseMusic();
                // Image references are dropped before the collections below, so stage assets can
                // load into the freed memory.
                iconImage4 = null;
                coinImage = null;
                heartImage = null;
                hudImage = null;
                backBuffer3 = null;
                bgImage2 = null;
                atlas = null;
                System.gc();
                GameCanvas.setSceneActive(false);
                GameCanvas.initFont();
                gcDone = false;
                System.gc();
                GameCanvas.loadAssetsForStage();
                busy = true;
                fadeIn = true;
                GameCanvas.setActiveView(0);
                // Only mode 1 resets bombCount, to 3. Mode 3 keeps the previous bossTimer,
                // isMusicOn and clockPaused.
                switch (gameMode) {
                    case 0:
                    case 2: {
                        bossTimer = 0L;
                        isMusicOn = false;
                        clockPaused = false;
                        break;
                    }
                    case 1: {
                        bombCount = 3;
                        bossTimer = 0L;
                        isMusicOn = false;
                        clockPaused = false;
                    }
                }
                // Mode 3 loads the level with a timer of 0, and all other modes use 5.
                if (gameMode != 3) {
                    loadTimer = 5;
                } else {
                    loadTimer = 0;
                }
                exitRequested = false;
                hasSave = false;
                needsRepaint = false;
                bronzeCount = 0;
                coinCount2 = 0;
                gemsHeld = 0;
                hintShown = false;
                player = null;
                emptyTileIndex = -1;
                Hero.selection = -1;
                forceSpawn = false;
                stageIndex = 0;
                dialogIndex = 0;
                fadeLevel2 = -1;
                GameCanvas.beginProgress(9);
                try {
                    // The level file is read fully and closed before the spawn data is copied out
                    // of it.
                    DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream("/d"));
                    levelData = Actor.readLevelData(in);
                    in.close();
                    System.gc();
                }
                catch (Exception e) {
                }
                GameCanvas.tickProgress();
                Actor.spawnData = new short[GameCanvas.levelData.length][][];
                for (int i = 0; i < GameCanvas.levelData.length; ++i) {
                    Actor.spawnData[i] = new short[GameCanvas.levelData[i].length][];
                    for (int j = 0; j < GameCanvas.levelData[i].length; ++j) {
                        // Each entry is laid out as a length at index 0, one skipped value at
                        // index 1, then the payload from index 2. Only the first len payload
                        // values are copied, so an entry {3, x, a, b, c} becomes {a, b, c}.
                        short len = GameCanvas.levelData[i][j][0];
                        Actor.spawnData[i][j] = new short[len];
                        System.arraycopy(GameCanvas.levelData[i][j], 2, Actor.spawnData[i][j], 0, len);
                    }
                }
                GameCanvas.setupTiles(1, 32, 160);
                Enemy enemyTemplate = Enemy.create(257);
                enemyTemplate.setActive(true);
                // This only ever turns AI on. Mode 3 on any level other than 7 keeps the previous
                // value.
                if (GameCanvas.currentLevel == 7 || GameCanvas.gameMode != 3) {
                    Hero.aiEnabled = true;
                }
                GameCanvas.tickProgress();
                if (gameMode == 3) {
                    // In mode 3, difficulty comes from levelStartTable, so currentLevel must be
                    // 0..8.
                    difficulty = GameCanvas.levelStartTable[GameCanvas.currentLevel];
                }
                // Difficulty picks the empty tile index: 1 gives 6, 2 gives 8, and anything else
                // gives 7.
                switch (difficulty) {
                    default: {
                        emptyTileIndex = 7;
                        break;
                    }
                    case 1: {
                        emptyTileIndex = 6;
                        break;
                    }
                    case 2: {
                        emptyTileIndex = 8;
                    }
                }
                GameCanvas.loadLevel(GameCanvas.currentLevel, loadTimer, 9);
                // Tiles are 32 pixels, so 20 columns give a level 640 pixels wide. mapCols is a
                // signed byte, which caps it at 127 columns.
                levelWidth = mapCols * 32;
                levelHeight = currentScene * 32;
                GameCanvas.loadImages();
                GameCanvas.buildRemap();
                if (GameCanvas.gameMode == 3) {
                    forceSpawn = true;
                    elapsedTime = 0L;
                }
                GameCanvas.release();
                GameCanvas.init(6275);
                if (GameCanvas.difficulty == 1) {
                    GameCanvas.handleTap(0, 9);
                } else {
                    GameCanvas.handleTap(0, 11);
                }
                GameCanvas.release();
                GameCanvas.init(2100);
                ((Actor)GameCanvas.player).state = 7;
                // Integer arithmetic gives 33% of the maximum, rounded down: a maximum of 300
                // gives 99.
                GameCanvas.player.stamina = GameCanvas.player.maxStamina * 33 / 100;
                GameCanvas.player.locked = false;
                GameCanvas.player.active = true;
                // The old invisible flag must be saved before the next line clears it.
                GameCanvas.player.savedInvisible = GameCanvas.player.invisible;
                GameCanvas.player.isPlayer = true;
                GameCanvas.player.invisible = false;
                GameCanvas.player.enabled = true;
                // The play clock starts from bossTimer, which was just reset to 0 in modes 0 to 2.
                GameCanvas.elapsedTime2 = GameCanvas.bossTimer;
                switch (GameCanvas.gameMode) {
                    case 0: 
                    case 1: 
                    case 2: {
                        GameCanvas.spawnRandomActors();
                    }
                }
                GameCanvas.tickProgress();
                // levelData is released before spawning, so spawnLevelObjects can only read
                // Actor.spawnData, which is copied from it above. spawnData is dropped right
                // after.
                levelData = (short[][][])null;
                GameCanvas.spawnLevelObjects();
                Actor.spawnData = (short[][][])null;
                actors = Actor.createActors();
                GameCanvas.setKeyBindings(keyMapping);
                GameCanvas.setCameraCenter(((Actor)GameCanvas.player).posX, GameCanvas.player.posY);
                // This count is taken once. Each loop below walks the list with reset() and next()
                // exactly this many times, so the list must not change size inside these loops.
                int actorCount = actors.size();
                if (GameCanvas.gameMode == 3) {
                    if (Hero.squadMode == 2) {
                        Hero.squad.clear();
                        actors.reset();
                        for (int i = 1; i <= actorCount; ++i) {
                            Actor actor = actors.next();
                            // Squad mode 2 rebuilds the squad from enemies on the player's team.
                            // When currentSpawn is not -1, only that group is taken.
                            if (!actor.isEnemy || actor.team != GameCanvas.player.team || GameCanvas.currentSpawn != -1 && actor.groupId != GameCanvas.currentSpawn) continue;
                            Hero.squad.add(actor);
                        }
                        actors.reset();
                        for (int i = 1; i <= actorCount; ++i) {
                            Actor actor = actors.next();
                            // This wakes opposing heroes that have AI, unless they are dying or in
                            // state 11.
                            if (!actor.isHero || actor.team == GameCanvas.player.team || ((Hero)actor).aiMode == 0 || ((Hero)actor).dying || actor.state == 11) continue;
                            ((Hero)actor).wakeUp();
                        }
                    }
                    if (Hero.squadMode == 1) {
                        Actor leader = Hero.getLeader(1);
                        for (Actor actor = actors.first(); actor != null; actor = actors.next()) {
                            // Every AI hero on the leader's team is told to follow the leader
                            // returned for slot 1.
                            if (!actor.isHero || actor.team != leader.team || ((Hero)actor).aiMode == 0) continue;
                            ((Hero)actor).follow(leader);
                        }
                    }
                }
                GameCanvas.tickProgress();
                actors.reset();
                for (int i = 1; i <= actorCount; ++i) {
                    Actor actor = actors.next();
                    // actorLists has 7 entries, so every actor's layer must be in 0..6 or this
                    // indexing throws.
                    actorLists[actor.layer].add(actor);
                }
                // These table cells are only ever set to true here, never cleared, so they stay
                // set across later stage loads.
                GameCanvas.mergeAllowed[1][2] = true;
                GameCanvas.mergeAllowed[2][2] = true;
                GameCanvas.blockedCells[1][1] = true;
                GameCanvas.blockedCells[1][2] = true;
                GameCanvas.blockedCells[2][3] = true;
                GameCanvas.loadAllSounds();
                GameCanvas.tickProgress();
                // State 5 starts the wipe and then falls through into state 4. That runs the first
                // play frame with a zero delta, so nothing moves before the wipe begins.
                exitCode = 5;
                return;
            }
            // There is no break here on purpose. Adding one would skip the first play frame after
            // loading.
            case 5: {
                exitCode = 4;
                GameCanvas.startWipeIn(inputMode == 0 ? 0x99AAAA : 0x99AAAA);
                delta = 0L;
            }
            case 4: {
                boolean fading;
                if (finishFlag) {
                    GameCanvas.showHelp();
                    finishFlag = false;
                }
                // While a fade runs, the delta is zeroed. Play time, blinking and actors then
                // freeze until the fade ends.
                if (fading = GameCanvas.updateFade(delta)) {
                    delta = 0L;
                }
                busy = fading;
                // With the clock paused, elapsedTime2 counts down and stops at 0. Otherwise it
                // counts up.
                if (clockPaused) {
                    elapsedTime2 -= delta;
                    if (elapsedTime2 <= 0L) {
                        elapsedTime2 = 0L;
                    }
                } else {
                    elapsedTime2 += delta;
                }
                GameCanvas.dispatchEvents(delta);
                if (player.invulnerable) {
                    if (player.blinking) {
                        blinkTimer += delta;
                        // The blink toggles every 75 ms. Any overshoot is dropped: two 50 ms
                        // frames reach 100 and toggle, and the timer restarts at 0, not 25.
                        if (blinkTimer >= 75) {
                            blinkTimer = 0;
                            blinkOn = !blinkOn;
                        }
                    } else {
                        blinkTimer = 0;
                        blinkOn = false;
                    }
                } else {
                    blinkTimer = 0;
                    blinkOn = false;
                }
                for (Actor actor = actors.first(); actor != null; actor = actors.next()) {
                    actor.beginFrame();
                }
                ActorList actorList = actors;
                int actorCount = 0;
                GameCanvas.updateParticles(delta);
                Hero.updateAll();
                actorList.update(delta);
                // The count is read after update(), since the update can change the list.
                actorCount = actorList.size();
                // These lists are rebuilt from scratch every frame. collidables holds active
                // actors, allies active heroes, and flyers active enemies. enemies holds inactive
                // heroes not in states 8 to 11, and pauseButton holds targetable enemies off the
                // player's team, whether active or not.
                collidables.clear();
                flyers.clear();
                allies.clear();
                enemies.clear();
                pauseButton.clear();
                actorList.reset();
                int i = 1;
                while (i <= actorCount) {
                    Actor actor = actorList.next();
                    if (actor.isActive()) {
                        collidables.add(actor);
                        if (actor.isHero) {
                            allies.add(actor);
                        } else if (actor.isEnemy) {
                            flyers.add(actor);
                        }
                    } else if (actor.isHero && actor.state != 9 && actor.state != 11 && actor.state != 10 && actor.state != 8) {
                        enemies.add(actor);
                    }
                    if (actor.isEnemy && actor.team != player.team && ((Enemy)actor).isTargetable) {
                        pauseButton.add(actor);
                    }
                    ++i;
                }
                // The layer lists are rebuilt from active actors only. Inactive actors are not
                // drawn by layer.
                for (int k = 0; k < 7; ++k) {
                    actorLists[k].clear();
                }
                int actorCount2 = collidables.size();
                collidables.reset();
                int j = 1;
                while (j <= actorCount2) {
                    Actor actor = collidables.next();
                    actorLists[actor.layer].add(actor);
                    ++j;
                }
                GameCanvas.mergeNodeLists(allies, collidables);
                Hero.tickAll(delta);
                Enemy.tickAll(delta);
                // The camera is not clamped while the player is in state 8.
                if (((Actor)GameCanvas.player).state != 8) {
                    GameCanvas.clampCamera();
                }
                GameCanvas.updateScroll();
                if (GameCanvas.isRunning() && exitCode != 8) {
                    GameCanvas.resumeGame();
                } else if (GameCanvas.isPlaybackDone() && exitCode != 8) {
                    if (gameMode != 3) {
                        GameCanvas.pauseGame();
                    } else if (!exitRequested) {
                        if (clockPaused) {
                            isMusicOn = false;
                        }
                        GameCanvas.scheduleState(0x6B);
                        exitRequested = true;
                    }
                }
                // In mode 3 on levels 0 to 2, this fires at or below half health: a maximum of 10
                // triggers at 5. It shows state 100 and then 101, at most twice. The early return
                // skips updateStage for that frame.
                if ((GameCanvas.currentLevel == 0 || GameCanvas.currentLevel == 1 || GameCanvas.currentLevel == 2) && dialogIndex <= 1 && player.health <= player.maxHealth / 2 && GameCanvas.gameMode == 3) {
                    GameCanvas.changeState(100 + dialogIndex, true);
                    ++dialogIndex;
                    return;
                }
                // Stage updates wait until any fade has finished.
                if (forceSpawn && !fading) {
                    GameCanvas.updateStage(delta);
                    return;
                }
                return;
            }
            case 6: {
                busy = true;
                if (GameCanvas.updateFade(delta)) {
                    return;
                }
                if (firstRun) {
                    GameCanvas.beginProgress(3);
                    GameCanvas.loadFontLines(0);
                    GameCanvas.tickProgress();
                    GameCanvas.loadFontLines(6);
                    GameCanvas.tickProgress();
                    GameCanvas.loadFontLines(3);
                    GameCanvas.tickProgress();
                }
                if (firstRun) {
                    GameCanvas.showScreen(16);
                }
                // In phase 9 the key bindings and scene are left as they are, and no wipe is
                // started.
                if (phase != 9) {
                    GameCanvas.setKeyBindings(buttonMapping);
                    if (inputMode == 1) {
                        GameCanvas.reloadScene();
                        if (phase == 21) {
                            listSpacing = GameCanvas.countLines(listSpacing, 144);
                            // Rows are lineBlockHeight() + 2 pixels tall. With a block height of
                            // 10, a row is 12, firstEntryY = 64 + 24 = 88, and listEndY = 220 - 88
                            // - 54 = 78.
                            int firstEntryY = 64 + (GameCanvas.lineBlockHeight() + 2 << 1);
                            int listEndY = 220 - firstEntryY - 54;
                            // This is a height in pixels, not a count: whole rows that fit in
                            // listEndY, minus one row. With 12-pixel rows, 78 / 12 * 12 - 12 = 60,
                            // so the next line scrolls back 60 / 12 = 5 rows.
                            int visibleEntries = listEndY / (GameCanvas.lineBlockHeight() + 2) * (GameCanvas.lineBlockHeight() + 2) - (GameCanvas.lineBlockHeight() + 2);
                            listSpacing -= visibleEntries / (GameCanvas.lineBlockHeight() + 2);
                            // The list can be shorter than the visible area, which would push the
                            // offset below zero.
                            if (listSpacing < 0) {
                                listSpacing = 0;
                            }
                        }
                        GameCanvas.startWipeIn(0xE3C07C);
                    } else {
                        GameCanvas.reloadArena();
                        GameCanvas.startWipeIn(0x99AAAA);
                    }
                }
                exitCode = 7;
                return;
            }
            case 7: {
                boolean fading;
                busy = fading = GameCanvas.updateFade(delta);
                if (fading) {
                    delta = 0L;
                }
                // The beat only advances in phase 21 with autoAim off.
                if (phase == 21 && !autoAim) {
                    GameCanvas.advanceBeat(delta);
                }
                GameCanvas.updateFrame(delta);
                GameCanvas.updateRotation(delta);
                return;
            }
            case 8: {
                busy = false;
                stateTimer -= delta;
                // State 8 holds until at least one event is pending and stateTimer has run out.
                if (eventCount <= 0 || stateTimer > 0L) return;
                stateTimer = 0L;
                GameCanvas.clearPendingKeys();
                exitCode = 4;
                if (forceSpawn) {
                    GameCanvas.updateStage(0L);
                }
                // Any pending reset happens before the needsRepaint check, so it runs even when
                // play simply resumes.
                if (hasSave) {
                    hasSave = false;
                    GameCanvas.resetGame();
                }
                if (!needsRepaint) return;
                exitCode = 6;
                GameCanvas.loadAssets();
                GameCanvas.startWipeOut(0x99AAAA);
                GameCanvas.stopCurrentMusic();
                GameCanvas.releaseMusic();
                GameCanvas.initFont();
                System.gc();
                GameCanvas.loadCore();
                // Modes 1 and 3 add this round's score to bestScore. findRank returns -1 when no
                // rank is earned, and that chooses screen 1 over 17.
                if (gameMode == 3 || gameMode == 1) {
                    GameCanvas.loadHighScores();
                    charSpacing = GameCanvas.computeScore();
                    bestScore += charSpacing;
                    lastInputIndex = GameCanvas.findRank(bestScore, elapsedTime2);
                    hasDialog = true;
                    inputMode = -1;
                    if (lastInputIndex != -1) {
                        GameCanvas.showScreen(17);
                    } else {
                        GameCanvas.showScreen(1);
                    }
                    fadeIn = false;
                    GameCanvas.startWipeOut(0xE3C07C);
                    return;
                }
                fadeIn = false;
                exitCode = 6;
                inputMode = 0;
                GameCanvas.showScreen(25);
                GameCanvas.startWipeOut(0x99AAAA);
                return;
            }
            case 10: {
                GameCanvas.initFont();
                busy = true;
                GameCanvas.release();
                GameCanvas.releaseResources();
                System.gc();
                M.quitApp();
                return;
            }
        }
    }

    private static final void skipIntro() {
        // The flag is only set while hidden. updateState consumes it on the next frame, and keys
        // are always cleared.
        if (hidden) {
            isIntroDone = true;
        }
        GameCanvas.clearPendingKeys();
    }
}
