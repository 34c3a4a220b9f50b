/*
 * Runs the whole game from one canvas. A thread in run measures elapsed milliseconds, advances the
 * state machine in updateState (exitCode holds the state) and then repaints, and paint draws
 * whatever that state shows. Images are built at load time as indexed PNG files from packed
 * resource records, with optional palette swaps. The level map is drawn into a wrap-around back
 * buffer that scrolls by strips. Menus come from a script table whose commands each have a setup,
 * draw, move and select handler chosen by tag, while settings and high scores live in a record
 * store and media players are kept with open counts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Main canvas of the game. These members cover entity loading, tile remapping,
// background particles, input dispatch, the tutorial script and screen fades.
// Menu selection, high-score and settings storage, the rotating 3D scene, music and sound-effect playback,
// and the game loop with its paint and notification hooks.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    // Palette chunks (PLTE data followed by its CRC), loaded from "/e"
    private static byte[][] palettes;
    // Colour swap tables, loaded from "/f": entry 0 holds the source colours, the others the replacements
    private static byte[][][] paletteSwaps;
    /**
     * Output buffer in which buildImage assembles a whole PNG file; init sizes it to the raw image
     * size plus room for the signature, header, palette and small chunks.
     */
    private static byte[] pngBuffer;
    /**
     * Scratch input for buildImage, filled by loadImage or loadImages with one packed image
     * record; its size, set by init, must hold the largest record read.
     */
    private static byte[] imageData;
    /**
     * Write cursor into pngBuffer; writeIntBE and buildImage advance it and buildImage passes its
     * final value as the file length.
     */
    private static int pngPos;
    /**
     * Offset where the current chunk's type field begins; each chunk CRC is taken from here up to
     * pngPos, covering type and data as PNG requires.
     */
    private static int chunkStart;
    /**
     * 256-entry CRC-32 lookup table, built once by initCrcTable and dropped by release.
     */
    private static int[] crcTable;
    /**
     * Fixed start of every built PNG, copied to offset 0; buildImage patches width and height into
     * it at offsets 19 and 23 and appends the header CRC at offset 29.
     */
    public static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    /**
     * Closing bytes appended unchanged after the image data of every built PNG.
     */
    public static byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * When not -1, images whose stored palette index equals this value keep that palette, ignoring
     * both the palette and the swaps a caller asks for.
     */
    public static short originalPalette = -1;

    //------------------------------------------------------------------
    //----- Graphics
    //------------------------------------------------------------------
    private static int bgColor;
    /**
     * Off-screen image holding the map; it wraps around in both axes, and stageIndex2 and cameraY
     * mark where the view's top-left corner currently lies inside it.
     */
    private static Image backBuffer;
    /**
     * Graphics of backBuffer, kept so strips can be redrawn without fetching it again.
     */
    private static Graphics backBuffer2;
    /**
     * Buffer size in pixels; setViewport makes it equal to the view size.
     */
    private static short bufferWidth;
    private static short bufferHeight;
    /**
     * Horizontal wrap offset inside backBuffer, in the range 0..bufferWidth; drawBuffer splits the
     * view at this column.
     */
    private static short stageIndex2;
    /**
     * Vertical wrap offset inside backBuffer, in the range 0..bufferHeight.
     */
    private static short cameraY;
    /**
     * Set when the next updateScroll must repaint the whole buffer instead of scrolling strips.
     */
    private static boolean recenterPending;
    /**
     * Horizontal scroll queued by addPendingScroll for this frame; levelIndex holds the vertical
     * part and updateScroll clears both.
     */
    private static int pendingDx;

    /**
     * Vertical scroll queued by addPendingScroll; cleared by updateScroll after it is applied.
     */
    private static int levelIndex;
    /**
     * Number of tile images, read from resource "/h"; it sizes blockShapes, tileImages and the
     * usedTiles flags.
     */
    private static int lives;

    //----- Sprite System
    private static short[][] blockShapes;
    /**
     * Built image per tile index; tiles that no cell references are left null.
     */
    private static Image[] tileImages;
    /**
     * Per cell type: base tile index (255 for none) and the two size bytes read with it.
     */
    private static short[][] cellIds;
    /**
     * Per cell type: overlay triples of tile index (255 for none), x offset and y offset, drawn
     * over the base tile.
     */
    private static short[][] cellPatterns;
    /**
     * Total cell types read from all sheets; the last altCellCount of them come from the second
     * sheet.
     */
    private static int cellCount;
    /**
     * Cell types read from the second sheet, the pool buildRemap searches for alternates.
     */
    private static int altCellCount;

    // --- Battle Engine --------------------------------------------------
    private static int activeView;
    /**
     * Shared renderer for the three views; null after releaseRenderer3D.
     */
    private static Graphics3D graphics3D;
    /**
     * One World per view, each with its own camera, background and two lights.
     */
    private static World[] worlds = new World[3];
    private static Camera[] cameras = new Camera[3];
    private static Background[] backgrounds = new Background[3];
    private static Light[][] lights = new Light[3][];
    /**
     * Vertical field of view per view in degrees times 4096, as given to configureView.
     */
    private static int[] cameraAngles = new int[3];
    /**
     * tan of half the field of view per view, in 12-bit fixed point.
     */
    private static int[] cameraDistances = new int[3];
    /**
     * cameraDistances times the aspect ratio: the horizontal counterpart of the half-angle
     * tangent.
     */
    private static int[] cameraHeights = new int[3];
    /**
     * Camera height above the ground plane per view, in 12-bit fixed point, at which the scaled
     * view height exactly fills the screen.
     */
    private static int[] cameraFov = new int[3];
    /**
     * Screen width over height per view in 12-bit fixed point.
     */
    private static int[]            aspectRatios                = new int[3];
    /**
     * Half the screen width per view in 12-bit fixed point pixels.
     */
    private static int[] halfViewWidths = new int[3];
    /**
     * Half the screen height per view in 12-bit fixed point pixels.
     */
    private static int[] animFrames = new int[3];
    /**
     * The scale given to configureView: world units per pixel in 12-bit fixed point.
     */
    private static int[] animSpeeds = new int[3];
    /**
     * Half the scaled view width: the world x reached at the screen's right edge.
     */
    private static int[] animOffsets = new int[3];
    /**
     * Half the scaled view height: the world depth reached at the screen's top edge.
     */
    private static int[] animTargets = new int[3];
    /**
     * Three-value temporary that projectWorldPoint passes between its two steps.
     */
    private static int[]            scratch                   = new int[]{0,0,0};
    /**
     * The map grid indexed [row][col]; slot 0 holds the cell type. Rows are stored top-down
     * although the file lists each column bottom-up.
     */
    private static short[][][] keyframeData;
    /**
     * Number of map rows.
     */
    private static byte             colCount;
    /**
     * Number of map columns.
     */
    private static byte mapCols;

    /**
     * Minus the view's left edge in level pixels, so level x plus offsetX is a screen x.
     */
    public static int offsetX;
    /**
     * Minus the view's top edge in level pixels, the vertical counterpart of offsetX.
     */
    public static int coinCount;
    /**
     * Screen position of the view's top-left corner.
     */
    public static int viewX = 0;
    public static int viewY = 0;
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    /**
     * Where backBuffer is drawn so its wrap point lines up with the view's corner.
     */
    private static int drawX = 0;
    private static int drawY= 0;
    /**
     * x of the extra buffer copy to the right, drawX plus the view width.
     */
    private static int clipWidth= 176;
    /**
     * y of the extra buffer copy below, drawY plus the view height.
     */
    private static int baseY = 220;
    /**
     * Palette index passed to buildImage for tiles; -1 keeps each image's own palette. State 3
     * sets it from difficulty.
     */
    private static byte emptyTileIndex = -1;
    /**
     * Character for each glyph slot of the loaded font; slots 0-9 hold the digits when the font
     * has at least ten glyphs.
     */
    private static char[] asciiMap;
    /**
     * Index into digitImages that drawGlyph draws from; resetGlyphs sets it to 0.
     */
    private static int currentImage;
    /**
     * Palette index the font image was built with; reloadGlyph rebuilds it only for a different
     * one.
     */
    private static int hudX;
    /**
     * Image id the font image was loaded from, reused by reloadGlyph.
     */
    private static int frameTimer;
    /**
     * Glyph slots filled so far in asciiMap.
     */
    private static int charCount;
    /**
     * Number of glyphs in the font.
     */
    private static int hudH;
    /**
     * Per glyph slot: width, height, source x and y in the font image (unsigned) and baseline
     * offset.
     */
    private static byte[][] frameTable;
    private static Image[] digitImages;
    /**
     * Distance from a text line's top to its baseline.
     */
    private static int lineAscent;
    private static int frameCounter;
    /**
     * Set when drawText's counted-glyph limit is reached, stopping the draw calls above it.
     */
    private static boolean messageVisible;
    /**
     * Progress bar position; -1 while no bar is shown.
     */
    private static int fontIndex = -1;
    /**
     * Value at which the progress bar is full.
     */
    private static int progressMax = 1;
    /**
     * Each row: an action id, then the key codes that trigger it.
     */
    public static int[][] keyBindings;
    /**
     * Actions currently held, at most two, in press order.
     */
    private static int[] pressedKeys = new int[2];
    /**
     * Number of valid entries in pressedKeys.
     */
    private static int eventCount;
    /**
     * While set, key events clear the held actions instead of adding or removing one.
     */
    private static boolean busy = false;
    /**
     * When set, the next key press is dropped and the flag cleared.
     */
    private static boolean levelLoaded = false;
    private static boolean swallowKeyPress = false;
	/**
	 * Menu screens read from a script: per screen a list of commands, each a tag, a working slot
	 * starting at 0, then its values.
	 */
	private static short[][][] levelData2;
	/**
	 * Top of the screen history ring in enemyList; -1 when the history is empty.
	 */
	private static short focusIndex;
	/**
	 * Ring of the last eight screens entered, -1 in unused slots; loadLevel(-1) steps back through
	 * it.
	 */
	private static short[] enemyList;
	/**
	 * Per screen: the screen the back action enters, where a value below -1 resumes play instead.
	 */
	private static short[] itemList;
    /**
     * Commands of the current screen.
     */
    private static short[][] spawnTable;
    private static int screenId;
    /**
     * Index of the command that receives input; advanceScene moves it past commands that cannot
     * take focus.
     */
    private static int spawnIndex;
    /**
     * Lets the select action reach the focused command.
     */
    private static boolean actionEnabled;
    /**
     * Lets the back action work; the backdrop painters and drawScene2 switch it per screen.
     */
    private static boolean advanceEnabled;
    /**
     * Start point of an advanceScene search, used to notice a full loop; -1 between searches.
     */
    private static int currentIndex = -1;
    /**
     * Slots of the first and second player opened through playMusic; releasePlayer clears them.
     */
    private static int hoverIndex = -1;
    private static int pendingScreen = -1;
    /**
     * Media player per slot: slot 0 music or walk loop, 1 hurt, 2 climb loop, 3 attack.
     */
    private static Player[] players = new Player[4];
    /**
     * Whether the player in each slot is restarted when it reaches its end.
     */
    private static boolean[] looping = new boolean[4];
    /**
     * Open count per player slot; openPlayer creates the player only at 0 and releasePlayer closes
     * it when the count falls back to 0.
     */
    private static byte[] headerBytes = new byte[4];
    /**
     * Slot that startPlayer leaves alone; stopAndDeallocate resets it to -1.
     */
    private static int activePlayer = -1;
    /**
     * Time the current logo has been shown, in milliseconds.
     */
    private static long introElapsed = 0L;
    private static Image introImage = null;
    /**
     * Index of the logo on screen, -1 before the first and after the last.
     */
    private static short introIndex = -1;
    /**
     * Logo images shown one after another in state 2.
     */
    private static String[] imagePaths = {"/v.png", "/w.png", "/u.png"};
    /**
     * Marks that can follow a word; a word code stores 1 plus the mark's index here in bits 10-13.
     */
    private static char[] punctuation = {'.', ',', ';', ':', '?', '!'};
    /**
     * Bounds of the character range that singleCharIndex turns into resource table entries.
     */
    private static char lastKey;
    private static char lineBreakChar;
    /**
     * Text lines as arrays of word codes, indexed by text id; filled by loadFontLines.
     */
    private static short[][] dialogData;
    /**
     * Number of distinct words stored in textData.
     */
    private static int anchorX;
    /**
     * Distinct encoded words shared by all loaded lines.
     */
    private static byte[][] textData;
    /**
     * Cached width per word index, zeroed by rebuildWidths; glyphWidth measures the word when the
     * cached value is 0.
     */
    private static byte[] buffer;
    /**
     * Width of the space glyph including its 2-pixel gap, added after each word.
     */
    private static byte spacing;
    /**
     * Encoded glyphs of each punctuation mark.
     */
    private static byte[][] audioData;
    /**
     * Width of each punctuation mark, used to pull the mark back against its word.
     */
    private static byte[] audioBytes;
    /**
     * Text variant (language) selecting the "/7" resource loadFontLines reads.
     */
    private static byte audioIndex;
    /**
     * Encoded words read from "/l"; single-character word codes index it.
     */
    private static byte[][] resourceTable;
    /**
     * Glyphs counted by drawText in modes 1 and 2 during the current draw.
     */
    private static int anchorY;
    /**
     * Glyph count the typing effect has revealed so far; advanceBeat raises it.
     */
    private static int anchorZ;
    /**
     * Set by drawTextBlocksWrapped in counting mode when text ran past the box before the typing
     * limit was reached.
     */
    private static boolean isMenuOpen;
    /**
     * Set by drawText when it passed every glyph without hitting the count limit.
     */
    private static boolean finished;
    /**
     * Milliseconds until the typing effect reveals its next glyph.
     */
    private static long beatTimer;
    /**
     * Body contact rules by actor kind: [a][b] true lets a hero of kind a touch an actor of kind
     * b.
     */
    private static boolean[][] mergeAllowed = new boolean[6][6];
    /**
     * Sensor rules: [a kind][sensor type] true lets an actor of kind a trigger that sensor.
     */
    private static boolean[][] blockedCells = new boolean[6][6];
    /**
     * One-value output that spritesCollide fills with the contact side for resolveCollision.
     */
    private static short[] mergeBuffer = new short[1];
    /**
     * Renderer used by renderScene; setRenderTarget replaces it.
     */
    private static Graphics3D graphics3D2 = Graphics3D.getInstance();
    /**
     * Screen rectangle x, y, width, height that renderScene draws the loaded world into.
     */
    private static int[] viewport = {0, 0, 176, 220};
    /**
     * World of the loaded title scene, null when none is loaded.
     */
    private static World world;
    /**
     * While false, updateAnimation applies no time step.
     */
    private static boolean animating = false;
    /**
     * When set, the clip time keeps running past the clip's end instead of stopping there.
     */
    private static boolean introShown = false;
    /**
     * Makes the first updateAnimation after a load use a zero step.
     */
    private static boolean gameOver = false;
    /**
     * Length of the longest animation in the loaded world.
     */
    private static int animDuration;
    /**
     * Current animation time of the loaded world.
     */
    private static int animSpeed;
    /**
     * Action id that holds the animation while it is pressed; -1 for none.
     */
    private static int animTarget = -1;
    /**
     * Per command tag: 1 when the command can take focus. Tag 0, the title text, cannot.
     */
    private static byte[] moveDeltaX = {0, 1, 1, 1, 1, 1};
    /**
     * Difficulty per story level, copied into difficulty when a story stage loads.
     */
    private static byte[] levelStartTable = {0, 0, 0, 0, 2, 0, 0, 1, 1};
    /**
     * Milliseconds before state 8 accepts a key to close its message.
     */
    private static long stateTimer;
    /**
     * Count of half-health messages already shown in the current round.
     */
    private static int dialogIndex = 0;
    // Text id of the message that state 8 shows over the game, -1 for none.
    private static int messageId = -1;
    /**
     * Group id from the level settings that limits which allies form the squad in squad mode 2; -1
     * takes all.
     */
    public static short linkedLevel = -1;
    /**
     * Set when a story round is won; state 8 then calls advanceStory.
     */
    private static boolean hasSave;
    /**
     * Set when a round ends; state 8 then leaves play.
     */
    private static boolean needsRepaint;
    public static int[] levelValues;
    public static int levelValue;
    private static int[][] levelTable;
    /**
     * The rotating 3D model is on screen and view 2 is active.
     */
    private static boolean sceneActive;
    /**
     * The 3D model shown on menu screens.
     */
    private static Scene3D cache;
    /**
     * Model tilt and spin angles in degrees times 4096.
     */
    private static int angleX;
    private static int angleY;
    private static int angleZ;
    /**
     * View that was active before setSceneActive switched to view 2.
     */
    private static int savedView;
    /**
     * Tilt direction the model moves toward on each axis: -1, 0 or 1.
     */
    private static int horizontalTarget;
    private static int verticalTarget;
    /**
     * Set by addInput during a frame; updateRotation clears it after using it.
     */
    private static boolean horizontalInput;
    private static boolean verticalInput;
    /**
     * Tilt speed in degrees per second times 4096.
     */
    private static int horizontalSpeed;
    private static int verticalSpeed;
    /**
     * Time without input on each axis in seconds times 4096.
     */
    private static int horizontalIdle;
    private static int verticalIdle;
    /**
     * Makes the first rotation frame after showing use a zero step.
     */
    private static boolean firstRotationFrame;
    /**
     * 0 no wipe, 1 wipe-in (bands shrink), 2 wipe-out (bands grow).
     */
    private static byte fadePhase;
    /**
     * Milliseconds left in the current half of a wipe.
     */
    private static int fadeTimer;
    /**
     * Band height, 0 to 16 pixels.
     */
    private static int fadeLevel;
    /**
     * Set when the wipe timer has run out once; the next update ends the wipe.
     */
    private static boolean fadeBack;
    /**
     * Colour of the wipe-in bands.
     */
    private static int fadeInTarget;
    /**
     * Colour of the wipe-out bands and of the loading screen.
     */
    private static int backgroundColor;
    /**
     * Makes a finished wipe-out run again as a wipe-in.
     */
    private static boolean fadeDone;
    /**
     * Segment image of the loading bar, loaded from "/r.png"; null draws the plain bar instead.
     */
    private static Image cachedImage;
    /**
     * Number of whole segment images that fit in 117 pixels.
     */
    private static int endTimer;
    /**
     * Loading bar size: the segments plus a one-pixel frame on each side.
     */
    private static int barWidth;
    private static int barHeight;
    /**
     * x of the loading bar, placing it centred on x 88.
     */
    private static int aiLevel;
    /**
     * Per base cell type: its alternate cell type from the second sheet, or -1.
     */
    private static short[] remap;
    /**
     * Tile ids that keep a cell from being remapped; the final -1 ends the list and is not
     * compared.
     */
    private static short[] ignoredKeys;
    /**
     * Templates read from "/d": [0] heroes and [1] objects; each record starts with its spawn
     * value count.
     */
    public static short[][][] levelData;
    private static int animationCount;
    private static boolean vibrationEnabled;
    /**
     * The tutorial is active; set for story stages.
     */
    private static boolean forceSpawn;
    /**
     * Tutorial countdown in milliseconds; -1 waits for tutorialAwaitedKey.
     */
    private static long tutorialTimer;
    /**
     * Next tutorial message, as an offset from text 86.
     */
    private static int tutorialStep;
    /**
     * Action that ends a tutorial wait when pressed, -1 for none.
     */
    private static int tutorialAwaitedKey;
    /**
     * Game mode chosen in the menus, copied to gameMode when a game starts.
     */
    private static byte gameMode2;
    /**
     * 3 is the story; 0, 1 and 2 are the quick modes.
     */
    public static int gameMode;
    /**
     * Level chosen in the menus, copied to currentLevel.
     */
    private static byte effectId;
    public static int currentLevel;
    /**
     * Difficulty chosen in the menus, copied to difficulty.
     */
    private static byte currentSpeed;
    public static int difficulty;
    /**
     * Entity format passed to the map loader: 5 makes loadEntity read past map entities, 0 creates
     * them.
     */
    private static int loadTimer;
    /**
     * Parameter for each stage that the stage selector offers, indexed by stage number minus 3.
     */
    private static int[] stageParams;
    /**
     * Goal count in mode 0: how many type-4 actors must be counted.
     */
    private static int bombCount;
    /**
     * Stage and parameter chosen for mode 2, -1 otherwise.
     */
    private static int fixedStage;
    private static int fixedStageParam;
    /**
     * Set once a lost story round has shown its message, so it is not shown again.
     */
    public static boolean exitRequested;
    private static Image arrowUpImage;
    private static Image arrowDownImage;
    private static Image arrowLeftImage;
    private static Image arrowRightImage;
    private static Image cursorImage;
    /**
     * Position of the cursor image.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Round clock in milliseconds; counts down to 0 while timerEnabled, up otherwise.
     */
    private static long elapsedTime2;
    /**
     * Clock value a round starts from: the level's countdown in story mode, 0 in quick modes.
     */
    private static long bossTimer;
    /**
     * Medal counts of the round, scored 2000, 1500 and 1000 by computeScore.
     */
    public static int goldCount;
    public static int silverCount;
    public static int bronzeCount;
    /**
     * The clock is drawn during play.
     */
    public static boolean timerVisible;
    /**
     * The clock counts down instead of up.
     */
    public static boolean timerEnabled;
    /**
     * Milliseconds since the player's blink last toggled.
     */
    private static int blinkTimer;
    /**
     * On the blink's off phase the player is not drawn.
     */
    private static boolean blinkOn;
    /**
     * While set, play input other than pause is ignored.
     */
    public static boolean inputLocked;
    private static int minColumns;
    private static int maxColumns;
    private static int minRows;
    private static int maxRows;
    /**
     * The controlled hero.
     */
    public static Hero player;
    /**
     * Level size in pixels: 32 per map cell.
     */
    public static int levelWidth;
    public static int levelHeight;
    /**
     * Actors in play grouped by drawing layer, rebuilt every frame from the active ones.
     */
    private static ActorList[] actorLists;
    /**
     * Every actor of the stage.
     */
    public static ActorList actors;
    /**
     * Active enemies this frame.
     */
    public static ActorList flyers;
    /**
     * Active heroes this frame; only these are tested for contact.
     */
    public static ActorList allies;
    /**
     * Every active actor this frame.
     */
    public static ActorList collidables;
    /**
     * Inactive heroes this frame outside states 8-11.
     */
    public static ActorList enemies;
    /**
     * Targetable enemies of another team than the player's this frame.
     */
    public static ActorList pauseButton;
    private static Random random;
    /**
     * The canvas registered as listener on every media player.
     */
    public static GameCanvas instance;
    /**
     * Current state of the game; updateState switches on it and paintState draws by it.
     */
    private static int exitCode;
    /**
     * True while a stage is loaded and play is on screen; menus then draw over the game instead of
     * over their own backdrops.
     */
    private static boolean fadeIn;
    /**
     * Keeps run looping; stopRunning clears it.
     */
    private static boolean running;
    /**
     * Lets run repaint after each update.
     */
    private static boolean repaintEnabled;
    /**
     * Time of the previous frame in milliseconds; 0 before the first.
     */
    private static long lastTime;
    /**
     * Set while the canvas is hidden; run sleeps and paint draws nothing.
     */
    private static boolean paused;
    /**
     * Set when the canvas is shown after a hide; updateState then resumes music and zeroes that
     * frame's delta.
     */
    private static boolean isIntroDone;
    /**
     * Menu backdrop painted once into a full-screen image.
     */
    private static Image backBuffer3;
    /**
     * 24-pixel badges cut from the arena backdrop's corner: heartImage when back is unavailable,
     * hudImage when it is.
     */
    private static Image hudImage;
    private static Image heartImage;
    private static Image coinImage;
    private static Image iconImage4;
    /**
     * Sound setting; when false, the music and effect calls do nothing.
     */
    private static boolean soundEnabled;
    /**
     * Music is playing, remembered across hides.
     */
    private static boolean musicPlaying;
    /**
     * An effect holds the effect channel; most effects do not start while it is set.
     */
    private static boolean sfxPlaying;
    /**
     * The walk loop owns the effect channel.
     */
    private static boolean clickSfxActive;
    /**
     * The climb loop owns the effect channel.
     */
    private static boolean secondSfxActive;
    /**
     * Slot of the current music player, -1 for none.
     */
    private static int musicIndex;
    /**
     * Slot of the effect playing, -1 for none.
     */
    private static int sfxIndex;
    /**
     * The menu music is opened in slot 0.
     */
    private static boolean midiLoaded;
    /**
     * Music should restart when the canvas or audio device comes back.
     */
    private static boolean resumeMusic;
    /**
     * Number of modes offered in the mode choice; advanceMove raises it as story levels are
     * cleared.
     */
    private static byte maxStage;
    /**
     * Bits 0-1 count the stages offered in screen 14; bits 2 and up hold the level count minus one
     * for screen 13.
     */
    private static byte cursorFlags;
    /**
     * Number picked with the digit selector, 1 to 9, or the stage set by setStage.
     */
    private static byte selectedIndex2;
    /**
     * Story levels cleared so far; saved with the settings.
     */
    private static byte fontSize;
    /**
     * Set when the name entry came from the end of a game, so leaving it returns to screen 25 and
     * takes the round score back off the total.
     */
    private static boolean hasDialog;
    /**
     * True when no settings record existed at start.
     */
    private static boolean firstRun;
    /**
     * Text variant chosen in the options, saved with the settings.
     */
    private static int language;
    /**
     * Screen 15's first select goes to screen 0 while this is set.
     */
    private static boolean returnToStart;
    /**
     * Score of the last round.
     */
    public static int charSpacing;
    /**
     * Running score total of the game.
     */
    public static int bestScore;
    /**
     * Total saved when fontSize is 8, restored when the last level is replayed.
     */
    public static int bestScore2;
    /**
     * Background id from the level settings.
     */
    public static int backgroundId;
    public static int hintWidth;
    /**
     * Asks the next play frame to open the pause menu.
     */
    private static boolean finishFlag;
    // Cosine of 0..90 degrees in 2 degree steps, scaled by 1000
    private static short[] cosTable;
    /**
     * Menu bindings: actions 0-3 are up, down, left and right, 6 selects and 7 goes back; the rest
     * of each row lists key codes.
     */
    private static int[][] buttonMapping;
    /**
     * Play bindings: actions 1 and 2 are opposite directions, 16 fires and 21 opens the pause
     * menu; other actions go to the player as they are.
     */
    private static int[][] keyMapping;
    /**
     * Text id and blank-line pairs listed on screen 7.
     */
    private static int[] iconIds;
    private static int[][] keyMapText;
    /**
     * Three background particles drifting across the level.
     */
    private static Particle[] particles;
    // Per particle: x, y (16.16), velocity x, velocity y, limit x, limit y (16.16), phase, wait time
    private static int[][] particleState;
    /**
     * Rectangle the particles move within, the whole level after initParticles.
     */
    private static int particleMinX;
    private static int particleMinY;
    private static int particleMaxX;
    private static int particleMaxY;
    // Per row: original tile, replacement tile (255 = none), object id, object parameter
    private static short[][] tileSwaps;
    /**
     * Menu backdrop style: 1 the scene style, 0 the arena style, -1 none loaded.
     */
    private static int inputMode;
    /**
     * Marks that releaseAssets has loaded its texts; cleared when the texts are rebuilt.
     */
    private static boolean gcDone;
    /**
     * After a new game or continue, reloadScene also loads texts 0, 4 and 2.
     */
    private static boolean isTextShown;
    /**
     * Images the arena backdrop is painted from.
     */
    private static Image atlas5004;
    private static Image atlas;
    /**
     * Text id shown by the title command.
     */
    private static int shakeX;
    /**
     * Text id of the selected entry of a selector command.
     */
    private static int currentListIndex;
    /**
     * Lines scrolled in a text panel; in the high-score list, the y of the first row.
     */
    private static int scrollOffset;
    /**
     * Text id from a panel command; on screen 21 state 6 turns it into the lines of text beyond
     * the visible rows.
     */
    private static int listSpacing;
    /**
     * The last panel draw reached the end of its text.
     */
    private static boolean isShakeActive;
    /**
     * Text id and blank-line pairs shown by a text panel.
     */
    private static int[] menuIds;
    /**
     * Encoded score shown on screen 23.
     */
    private static byte[] entryText;
    /**
     * On screen 21, the typing has finished and the player may scroll.
     */
    private static boolean autoAim;
    /**
     * Glyph of "V" drawn before the version string on screen 6.
     */
    private static byte saveSlot;
    /**
     * Version string from the MIDlet-Version application property.
     */
    private static String saveFileName;
    /**
     * Encoded high-score rows: [i][0] rank and name, [i][1] score.
     */
    private static byte[][][] entries;
    /**
     * Rows the last drawEntryList pass reached.
     */
    private static byte entryCount;
    /**
     * Rows with a positive score.
     */
    private static byte maxEntries;
    /**
     * Letter position being edited in the name entry, 0 to 2.
     */
    private static int letterIndex;
    /**
     * Glyph slot of each of the three name letters.
     */
    private static byte[] nameChars;
    /**
     * Glyph slots of the underscore cursor and the ends of the letter and digit ranges.
     */
    private static byte keyDownCode;
    private static byte keyUpCode;
    private static byte letterZChar;
    private static byte digit0Char;
    private static byte digit9Char;
    /**
     * Number of entries in the current selector command.
     */
    private static int defaultCount;
    /**
     * Glyph slot of "0"; adding the picked number gives that digit's glyph.
     */
    private static byte inputPriority;
    /**
     * Ten high-score names and scores, best first.
     */
    private static String[] highScoreNames;
    private static int[] highScores;
    /**
     * Rank the new score earned, -1 for none.
     */
    private static int lastInputIndex;
    /**
     * High scores are in memory; clearHighScores resets it.
     */
    private static boolean highScoresLoaded;
    /**
     * The audio device was reported unavailable and has not come back yet.
     */
    private static boolean deviceLost;

    /**
     * Initial values for the fields above; runs once when the class loads.
     */
    static
    {
        int[] pair = {0, 0};
        levelValues = new int[]{0, 0, 40960, 40960, 40960, 40960, 40960};
        sceneActive = false;
        fadePhase = 0;
        backgroundColor = 16777215;
        cachedImage = null;
        // Tile ids that protect a cell from remapCell; -1 ends the list.
        ignoredKeys = new short[]{35, 36, 47, 63, 64, 71, 88, 87, 89, 90, 92, 80, 82, 83, 129, 130, 131, 132, 133, 134, 135,
                136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 97, 98, 99, -1};
        gameMode = 3;
        currentLevel = 0;
        difficulty = 0;
        loadTimer = 5;
        stageParams = new int[]{1, 2, 3};
        fixedStage = -1;
        fixedStageParam = -1;
        goldCount = 0;
        silverCount = 0;
        bronzeCount = 0;
        minColumns = 1;
        maxColumns = 2;
        minRows = 1;
        maxRows = 2;
        actorLists = new ActorList[7];
        random = new Random();
        running = true;
        repaintEnabled = true;
        paused = false;
        isIntroDone = false;
        backBuffer3 = null;
        hudImage = null;
        heartImage = null;
        coinImage = null;
        iconImage4 = null;
        soundEnabled = false;
        musicPlaying = false;
        sfxPlaying = false;
        clickSfxActive = false;
        secondSfxActive = false;
        musicIndex = -1;
        sfxIndex = -1;
        midiLoaded = false;
        maxStage = 1;
        cursorFlags = 1;
        fontSize = 0;
        hasDialog = false;
        language = 0;
        returnToStart = true;
        charSpacing = -1;
        bestScore = 20;
        finishFlag = false;
        cosTable = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829,
                809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
                207, 173, 139, 104, 69, 34, 0};
        // A row may list the same key code twice; keyPressed stops at the first match either way.
        buttonMapping = new int[][]{{2, 52, -3}, {3, 54, -4}, {0, 50, -1}, {1, 56, -2}, {6, 49, -6, 53, 53, -5}, {7, 51, -7}};
        keyMapping = new int[][]{{1, 52, -3}, {2, 54, -4}, {19, 50, -1}, {15, 51}, {17, 55}, {18, 57}, {25, 56, -2},
                {16, 49, 53, 53, -5}, {21, 42, -6, -7}};
        iconIds = new int[]{35, 0, 48, 0, 53, 1, 36, 0, 49, 0, 55, 1, 37, 0, 51, 0, 46, 1, 42, 0, 52, 1, 41, 0, 56, 1, 40,
                0, 58, 1, 38, 0, 57, 0, 47, 1, 43, 0, 50, 0, 54, 0, 62, 1, 39, 0, 60, 0, 45, 0, 44, 1, 33, 0, 50, 0, 45,
                0, 54, 0, 62, 1, 34, 0, 52, 0, 44};
        keyMapText = new int[][]{{0, -6, 53, 35, 42}};
        particles = new Particle[3];
        particleState = new int[3][8];
        // Example row {88, 98, 206, 24834}: tile 88 is drawn as tile 98 and gets an object of id
        // 206 with parameter 24834; -1 in the second column reads as 255, no replacement.
        tileSwaps = new short[][]{{88, 98, 206, 24834}, {92, 99, 207, 24835}, {21, -1, 208, 24837}, {82, -1, 209, 24838}};
        gcDone = false;
        isTextShown = false;
        shakeX = 0;
        currentListIndex = 0;
        menuIds = new int[7];
        inputPriority = 0;
        lastInputIndex = -1;
        highScoresLoaded = false;
        deviceLost = false;
    }

    /**
     * Table-driven CRC-32 as PNG uses: each entry is its byte's CRC after eight shift steps with
     * the reflected polynomial. Later calls return at once until release clears the table.
     */
    private static final void initCrcTable()
    {
        if(crcTable != null)
            return;
        int i = 256;
        crcTable = new int[i];
        for(int j = 0; j < i; j++)
        {
            int k = j;
            for(int l = 8; --l >= 0; )
                if((k & 1) != 0)
                    k = 0xedb88320 ^ k >>> 1;
                else
                    k >>>= 1;
            crcTable[j] = k;
        }
    }

    /**
     * Reads "/e": a count byte, then per palette a short length and that many bytes. Any failure
     * is caught and leaves palettes partly filled or null.
     */
    private static final void loadPalettes()
    {
        if(palettes != null)
            return;
        try
        {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("/e"));
            int count = stream.read();
            palettes = new byte[count][];
	        for(int i = 0; i < count; i++)
	        {
	            short length = stream.readShort();
	            palettes[i] = new byte[length];
	            stream.readFully(palettes[i]);
	        }
	        stream.close();
        }catch(Exception _ex) { }
    }

    /**
     * Reads "/f": a group count, then per group a table count byte, one length byte shared by its
     * tables, and the tables. Entry 0 of a group lists source colours as RGB triples.
     */
    private static final void loadPaletteSwaps()
    {
        if(paletteSwaps != null)
            return;
        try
        {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("/f"));
            int count = stream.read();
            paletteSwaps = new byte[count][][];
	        for(int i = 0; i < count; i++)
	        {
	            int tableCount = stream.read();
	        	paletteSwaps[i] = new byte[tableCount][];
	            int tableLength = stream.read();
	            for(int j1 = 0; j1 < tableCount; j1++)
	            {
	                int l1 = tableLength;
					paletteSwaps[i][j1] = new byte[l1];
	                stream.readFully(paletteSwaps[i][j1]);
	            }
	        }
	        stream.close();
        }catch(Exception _ex) { }
    }

    // Each swap is (table << 8) | entry; colours found in entry 0 of the table are replaced by that entry
    private static byte[] swapPalette(byte byte0, short ai[])
    {
        // The copy leaves out the 4 CRC bytes each stored palette ends with. Each swap then
        // replaces every palette colour equal to a source triple with the matching triple of the
        // chosen entry; example: swap 0x0203 uses group 2, entry 3. A later swap also acts on
        // colours an earlier swap produced.
        byte abyte0[] = new byte[palettes[byte0].length - 4];
        for (int i = abyte0.length; --i >= 0; abyte0[i] = palettes[byte0][i]);
        for (int j = 0; j < ai.length; j++)
        {
            int k = (ai[j] >>> 8) & 0xff;
            int l = ai[j] & 0xff;
            byte abyte1[] = paletteSwaps[k][0];
            byte abyte2[] = paletteSwaps[k][l];
            for (int i1 = 0; i1 < abyte1.length; i1 += 3)
            {
                for (int j1 = 0; j1 < abyte0.length; j1 += 3)
                {
                    if (abyte0[j1] == abyte1[i1] && abyte0[j1 + 1] == abyte1[i1 + 1] && abyte0[j1 + 2] == abyte1[i1 + 2])
                    {
                        System.arraycopy(abyte2, i1, abyte0, j1, 3);
                    }
                }
            }
        }
        return abyte0;
    }
    /**
     * Writes the low 32 bits of l big-endian at pngPos, the byte order PNG lengths, types and CRCs
     * use, and advances pngPos by 4.
     */
    private static final void writeIntBE(long l)
    {
        pngBuffer[pngPos++] = (byte)(int)((l >>> 24) & 0xff);
        pngBuffer[pngPos++] = (byte)(int)((l >>> 16) & 0xff);
        pngBuffer[pngPos++] = (byte)(int)((l >>> 8) & 0xff);
        pngBuffer[pngPos++] = (byte)(int)(l & 0xff);
    }

    /**
     * CRC-32 of length bytes from offset: starts from all ones, folds each byte through the table
     * and inverts at the end; the result is masked to an unsigned 32-bit value in a long.
     */
    private static long crc32(byte[] abyte0, int offset, int length)
    {
        int i = -1;
        for (int j = length; --j >= 0; )
            i = crcTable[(i ^ abyte0[offset++]) & 255] ^ i >>> 8;
        return (long)(~i) & 0xffffffffL;
    }

    // Builds an indexed PNG from imageData: width, height and palette index, then from offset 4 the
    // pixel rows followed by the 8 bytes of Adler-32 and IDAT CRC
    private static final Image buildImage(byte byte2, short ai[])
    {
        // Width and height are single unsigned bytes, so images are at most 255 pixels a side;
        // byte2 -1 takes the palette index stored in the record.
        int width = imageData[0] & 0xff;
        int height = imageData[1] & 0xff;
        if (byte2 == -1)
        {
            byte2 = imageData[2];
        }
        // A matching originalPalette overrides both the caller's palette and its swaps.
        if (originalPalette != -1 && imageData[2] == originalPalette)
        {
            byte2 = imageData[2];
            ai = null;
        }
        int i1 = 0;
        int j1 = 0;
        // Palette data length without the 4 trailing CRC bytes.
        int k1 = palettes[byte2].length - 4;
        int l1 = 0;
        // The header's CRC covers its type and data: 17 bytes from offset 12.
        System.arraycopy(pngHeader, 0, pngBuffer, 0, pngHeader.length);
        pngBuffer[19] = (byte)width;
        pngBuffer[23] = (byte)height;
        pngPos = 29;
        writeIntBE(crc32(pngBuffer, 12, 17));
        // PLTE: without swaps the stored palette is copied with its own CRC; swapped colours need
        // a fresh CRC over type and data.
        writeIntBE(k1);
        chunkStart = pngPos;
        writeIntBE(1347179589L); //PLTE
        if(ai == null)
        {
            System.arraycopy(palettes[byte2], 0, pngBuffer, pngPos, k1 + 4);
            pngPos += k1 + 4;
        } else
        {
            System.arraycopy(swapPalette(byte2, ai), 0, pngBuffer, pngPos, k1);
            pngPos += k1;
            writeIntBE(crc32(pngBuffer, chunkStart, pngPos - chunkStart));
        }
        // tRNS of length 1 with one zero byte: palette entry 0 becomes fully transparent and the
        // other entries stay opaque.
        writeIntBE(1L);
        chunkStart = pngPos;
        writeIntBE(1951551059L); //tRNS
        int i2 = 0;
        pngBuffer[pngPos++] = 0;
        writeIntBE(crc32(pngBuffer, chunkStart, pngPos - chunkStart));
        // Each row gets a filter byte in front, so the raw stream is (width+1)*height bytes; IDAT
        // adds 2 zlib header bytes, 5 block header bytes and 4 Adler-32 bytes. Example: 16x16
        // gives 272 raw bytes and IDAT length 283. At most 256*255 bytes, it fits one stored
        // block.
        int rawLength = (width + 1) * height;
        writeIntBE(rawLength + 11);
        chunkStart = pngPos;
        writeIntBE(1229209940L); //IDAT, one stored deflate block
        // zlib header, then a final stored block marker, then LEN little-endian and NLEN, its
        // ones' complement.
        pngBuffer[pngPos++] = 120;
        pngBuffer[pngPos++] = -38;
        pngBuffer[pngPos++] = 1;
        pngBuffer[pngPos++] = (byte)(rawLength & 0xff);
        pngBuffer[pngPos++] = (byte)(rawLength >>> 8 & 0xff);
        // Two positions back is LEN's low byte, then its high byte, so the two complements form
        // NLEN.
        pngBuffer[pngPos] = (byte)~pngBuffer[pngPos - 2];
        pngPos++;
        pngBuffer[pngPos] = (byte)~pngBuffer[pngPos - 2];
        pngPos++;
        int k2 = 0;
        int src = 4;
        // Filter 0 (none) before each row; pixels are one palette index per byte.
        for(int row = 0; row < height; row++)
        {
            pngBuffer[pngPos++] = 0;
            System.arraycopy(imageData, src, pngBuffer, pngPos, width);
            pngPos += width;
            src += width;
        }

        // The Adler-32 and IDAT CRC come from the record and are copied unchanged, which holds
        // because palette changes never touch the IDAT bytes.
        System.arraycopy(imageData, src, pngBuffer, pngPos, 8);
        pngPos += 8;
        // Image.createImage decodes exactly the pngPos bytes written.
        System.arraycopy(pngTrailer, 0, pngBuffer, pngPos, pngTrailer.length);
        pngPos += pngTrailer.length;
        return Image.createImage(pngBuffer, 0, pngPos);
    }

    /**
     * Equal when both are null or hold the same values in order; loadImages uses it to reuse the
     * previous image.
     */
    private static final boolean sameSwaps(short ai[], short ai1[])
    {
        if(ai == null && ai1 == null)
            return true;
        if(ai == null || ai1 == null)
            return false;
        if(ai.length != ai1.length)
            return false;
        for(int i = 0; i < ai.length; i++)
            if(ai[i] != ai1[i])
                return false;
        return true;
    }

    /**
     * Keeps a private copy so later changes to the caller's array cannot change what loadImages
     * compares against.
     */
    private static short[] copySwaps(short as[])
    {
        if(as == null)
            return null;
        short as1[] = new short[as.length];
        System.arraycopy(as, 0, as1, 0, as.length);
        return as1;
    }

    /**
     * Buffers are allocated only if absent, so a second call keeps the first size; updateState
     * switches sizes with release/init pairs. pngBuffer gets 861 bytes over the raw size for
     * signature, header, palette and small chunks.
     */
    public static final void init(int byte1)
    {
        loadPalettes();
        loadPaletteSwaps();
        if(pngBuffer == null)
            pngBuffer = new byte[byte1 + 861];
        if(imageData == null)
            imageData = new byte[byte1];
        initCrcTable();
    }

    /**
     * Drops every PNG-building buffer and table; init must run again before another image is
     * built.
     */
    public static final void release()
    {
        palettes = (byte[][])null;
        paletteSwaps = (byte[][][])null;
        pngBuffer = null;
        imageData = null;
        crcTable = null;
    }

    /**
     * s packs the file number in the high byte and the record index in the low byte; files 1-9 get
     * a leading zero, so 0x0305 reads record 5 of "/03". After one byte comes a table of absolute
     * record offsets; skipping to slot b, reading the offset and skipping the bytes still missing
     * lands on the record: a length short and the data.
     */
    public static final Image loadImage(short s, byte byte1, short as[])
    {
        int a = (s >>> 8) & 0xff;
        int b = s & 0xff;
        try
        {
            String s3;
            if(a > 0 && a < 10)
        		s3 = "/0" + a + "";
        	else
        		s3 = "/" + a + "";
            DataInputStream datainputstream;
            int k = (datainputstream = new DataInputStream(Class.forName("M").getResourceAsStream(s3))).skipBytes(1 + 2 * b);
            short i1 = datainputstream.readShort();
            k += 2;
            datainputstream.skipBytes(i1 - k);
            short length = datainputstream.readShort();
            datainputstream.readFully(imageData, 0, length);
            datainputstream.close();
        }
        catch(Exception _ex) { }
        return buildImage(byte1, as);
    }

    /**
     * Builds images for the tile ids in as where atmg has none. The stream only moves forward: the
     * first table entry leads to record 0, then records are passed by their length shorts. So the
     * ids must reach their records, as1[id][0], in ascending order.
     */
    public static final Image[] loadImages(byte table, Image atmg[], short as[], short as1[][], byte byte1, short as2[])
    {
        try
        {
            String s;
            if(table > 0 && table < 10)
        		s = "/0" + table + "";
        	else
        		s = "/" + table + "";
            DataInputStream datainputstream;
            datainputstream = new DataInputStream(Class.forName("M").getResourceAsStream(s));
            datainputstream.skipBytes(1);
            datainputstream.skipBytes(datainputstream.readShort() - 3);
            int cur = 0;
            short lastBlkIdx = -1;
            // img and abyte1 hold the last built image and its swaps, so consecutive ids on one
            // record share an image when their swaps match.
            Image img = null;
            short abyte1[] = null;
            for(int j1 = 0; j1 < as.length; j1++)
            {
            	short blkIdx = as[j1];
                if(blkIdx != -1 && atmg[blkIdx] == null)
                {
                	short idx = as1[blkIdx][0];
                	short abyte2[] = as2;
                    // Without caller swaps, a tile's own pair in blockShapes columns 2 and 3
                    // becomes one swap, (group << 8) | entry, unless either is 255.
                    if(as2 == null && as1[blkIdx][2] != 255 && as1[blkIdx][3] != 255)
                    {
                    	abyte2 = new short[1];
                        abyte2[0] = (short)((as1[blkIdx][2] << 8) + as1[blkIdx][3]);
                    }
                    if(idx == lastBlkIdx && sameSwaps(abyte2, abyte1))//same
                        atmg[blkIdx] = img;
                    else
                    if(idx == lastBlkIdx && !sameSwaps(abyte2, abyte1))//same index, diff color, have to create.
                    {
                        atmg[blkIdx] = buildImage(byte1, abyte2);
                        img = atmg[blkIdx];
                        abyte1 = copySwaps(abyte2);
                    } else
                    if(idx != lastBlkIdx)//diff index, have to create
                    {
                        lastBlkIdx = idx;
                        for(; cur != idx; cur++)
                        	datainputstream.skipBytes(datainputstream.readShort());

                        short length = datainputstream.readShort();
                        datainputstream.readFully(imageData, 0, length);
                        ++cur;
                        atmg[blkIdx] = buildImage(byte1, abyte2);
                        img = atmg[blkIdx];
                        abyte1 = copySwaps(abyte2);
                    }
                }
            }

            datainputstream.close();
        }
        catch(Exception _ex) { }
        return atmg;
    }

    /**
     * Converts a tile's rotation/flip flags (0x01/0x02/0x04/0x08/...)
     * into the Sprite TRANS_* constant.
     */
    public static final int mapTransformCode(int flags) {
        // Any value not listed, including 0 and other flag combinations, maps to 0, no transform.
        switch (flags) {
        case 0x01: return 1; // Sprite.TRANS_MIRROR_ROT180
        case 0x02: return 2; // Sprite.TRANS_MIRROR
        case 0x04: return 5; // Sprite.TRANS_ROT90
        case 0x05: return 4; // Sprite.TRANS_MIRROR_ROT270
        case 0x06: return 7; // Sprite.TRANS_MIRROR_ROT90
        case 0x08: return 3; // Sprite.TRANS_ROT180
        case 0x10: return 6; // Sprite.TRANS_ROT270
        default:   return 0;
        }
    }

    /**
     * Sets up all three 3D views.
     */
    private static final void initGraphics() {
        initRenderer3D();
    }

    /**
     * Also recreates the map back buffer at the view's size, so buffer and view always match.
     */
    private static final void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        screenWidth = w;
        screenHeight = h;
        createBackBuffer(screenWidth, screenHeight);
    }

    private static final void paintBuffer(Graphics gr) {
        drawBuffer(gr);
    }

    /**
     * Drops the 3D views and the map back buffer; run from the quit state.
     */
    private static final void releaseResources() {
        releaseRenderer3D();
        releaseBackBuffer();
    }

    /**
     * Loops until Image.createImage succeeds, swallowing each failure, so the buffer is never null
     * on return.
     */
    private static final void createBackBuffer(int w, int h) {
        backBuffer = null;
        while (backBuffer == null) {
            try {
                backBuffer = Image.createImage(w, h);
            } catch (Exception e) {
            }
        }
        backBuffer2 = backBuffer.getGraphics();
        bufferWidth = (short)w;
        bufferHeight = (short)h;
    }

    private static final void releaseBackBuffer() {
        backBuffer2 = null;
        backBuffer = null;
        bufferWidth = 0;
        bufferHeight = 0;
    }

    /**
     * The view shows the buffer split at (stageIndex2, cameraY): one copy at (drawX, drawY) and,
     * when the wrap point lies inside the view, copies to the right, below and diagonally, all cut
     * by the view clip. Example: stageIndex2 40 with a 176-wide buffer puts the first copy at
     * viewX-40 and the second at viewX+136. Anchor 20 is TOP|LEFT.
     */
    private static final void drawBuffer(Graphics g) {
        int _x = stageIndex2;
        int _y = cameraY;
        int w = screenWidth;
        int h = screenHeight;

        g.setClip(viewX, viewY, w, h);
        w = _x + w;
        g.drawImage(backBuffer, drawX, drawY, 20);

        if (stageIndex2 != 0 || cameraY != 0) {
            if (w > bufferWidth) {
                g.drawImage(backBuffer, clipWidth, drawY, 20);
            }
            if (_y + h > bufferHeight) {
                g.drawImage(backBuffer, drawX, baseY, 20);
                if (w > bufferWidth) {
                    g.drawImage(backBuffer, clipWidth, baseY, 20);
                }
            }
        }
    }

    /**
     * Defers the full repaint to updateScroll, so several requests in one frame cost one repaint.
     */
    private static final void requestRecenter() {
        recenterPending = true;
    }

    /**
     * Puts the wrap point back at 0,0 and repaints the whole buffer for the current offsetX and
     * coinCount.
     */
    private static final void resetBufferScroll() {
        stageIndex2 = 0;
        cameraY = 0;
        drawX = viewX;
        drawY = viewY;
        clipWidth = drawX + screenWidth;
        baseY = drawY + screenHeight;
        drawMap(backBuffer2, 0, 0, bufferWidth, bufferHeight, 0, 0);
    }

    // Scrolls the wrap-around back buffer, redrawing only the newly exposed strips.
    private static final void scrollBuffer(int dx, int dy) {
        // A move that would cross the buffer edge is split: scroll up to the edge, move the wrap
        // offset to the other side, then do the rest, so each drawMap strip stays inside the
        // buffer. Example: width 176, stageIndex2 170, dx 10 scrolls 6, wraps to 0, then scrolls
        // 4.
        if (dx != 0) {
            if (stageIndex2 + dx > bufferWidth) {
                dx = stageIndex2 + dx - bufferWidth;
                scrollBuffer(bufferWidth - stageIndex2, 0);
                stageIndex2 = 0;
            } else if (stageIndex2 + dx < 0) {
                dx += stageIndex2;
                scrollBuffer(-stageIndex2, 0);
                stageIndex2 = bufferWidth;
            }
            int _x = stageIndex2;
            stageIndex2 += dx;
            // _x2 and _x3 are the buffer x and width of the exposed strip and _x the offset from
            // screen x to buffer x. Moving right exposes the strip just behind the old wrap point,
            // which now holds the columns entering on the right; moving left exposes one at the
            // new wrap point.
            int _x2, _x3;
            if (dx < 0) {
                _x2 = stageIndex2;
                _x3 = -dx;
                _x = stageIndex2;
            } else {
                _x2 = _x;
                _x3 = dx;
                _x = -((bufferWidth - stageIndex2) % bufferWidth);
            }
            // offsetX moves by the same amount, keeping the level-to-screen mapping in step with
            // the buffer.
            offsetX -= dx;
            drawMap(backBuffer2, _x2, cameraY, _x3, bufferHeight - cameraY, _x, cameraY);
            // When the buffer is also wrapped vertically, the strip is drawn in two parts, below
            // and above the vertical wrap point.
            if (cameraY != 0) {
                drawMap(backBuffer2, _x2, 0, _x3, cameraY, _x, cameraY - bufferHeight);
            }
        }
        // The vertical case mirrors the horizontal one: strips span the buffer width, split at
        // stageIndex2, and coinCount follows dy.
        if (dy != 0) {
            if (cameraY + dy > bufferHeight) {
                dy = cameraY + dy - bufferHeight;
                scrollBuffer(0, bufferHeight - cameraY);
                cameraY = 0;
            } else if (cameraY + dy < 0) {
                dy += cameraY;
                scrollBuffer(0, -cameraY);
                cameraY = bufferHeight;
            }
            int _y = cameraY;
            cameraY += dy;
            int _y2, _y3;
            if (dy < 0) {
                _y2 = cameraY;
                _y3 = -dy;
                _y = cameraY;
            } else {
                _y2 = _y;
                _y3 = dy;
                _y = -((bufferHeight - cameraY) % bufferHeight);
            }
            coinCount -= dy;
            drawMap(backBuffer2, stageIndex2, _y2, bufferWidth - stageIndex2, _y3, stageIndex2, _y);
            if (stageIndex2 != 0) {
                drawMap(backBuffer2, 0, _y2, stageIndex2, _y3, stageIndex2 - bufferWidth, _y);
            }
        }
    }

    /**
     * Applies the queued scroll once per frame. Moves smaller than the buffer scroll by strips;
     * larger ones only shift the offsets and ask for a full repaint, since every strip would be
     * new anyway.
     */
    private static final void updateScroll() {
        int dx;
        if (!((pendingDx == 0) && (levelIndex == 0))) {
            dx = 1;
            if (!recenterPending) {
                if (Math.abs(pendingDx * dx) < bufferWidth && Math.abs(levelIndex * dx) < bufferHeight) {
                    scrollBuffer(pendingDx * dx, levelIndex * dx);
                } else {
                    offsetX -= pendingDx * dx;
                    coinCount -= levelIndex * dx;
                    requestRecenter();
                }
                // The draw position follows the wrap point so the buffer content lands where the
                // level coordinates put it.
                drawX = viewX - stageIndex2;
                drawY = viewY - cameraY;
                clipWidth = drawX + screenWidth;
                baseY = drawY + screenHeight;
            } else {
                // A full repaint is already due, so only the offsets move and the repaint below
                // draws the new view.
                offsetX -= pendingDx * dx;
                coinCount -= levelIndex * dx;
            }
            pendingDx = 0;
            levelIndex = 0;
        }
        if (recenterPending) {
            recenterPending = false;
            recenterBuffer();
        }
    }

    private static final void recenterBuffer() {
        resetBufferScroll();
    }

    /**
     * Adds to the scroll queued for this frame; calls in one frame add up.
     */
    private static final void addPendingScroll(int dx, int dy) {
        pendingDx += dx;
        levelIndex += dy;
    }

    // Left edge of a screen centred on x, kept inside the level.
    private static final int scrollLeftFor(int x) {
        // Example: level 640 wide, view 176, x 600: left 512 is clamped to 464. In a level
        // narrower than the view the lower clamp wins and left is 0.
        int left = x - screenWidth / 2;
        if (left > levelWidth - screenWidth) {
            left = levelWidth - screenWidth;
        }
        if (left < 0) {
            left = 0;
        }
        return left;
    }

    // Top edge of a screen centred on y, kept inside the level.
    private static final int scrollTopFor(int y) {
        // Same clamp as scrollLeftFor on the vertical axis.
        int top = y - screenHeight / 2;
        if (top > levelHeight - screenHeight) {
            top = levelHeight - screenHeight;
        }
        if (top < 0) {
            top = 0;
        }
        return top;
    }

    // Keeps the player centred without scrolling past the level; offsetX/coinCount are minus the view's corner.
    private static final void clampCamera() {
        // Since offsetX is minus the current left edge, target plus offsetX is the distance still
        // to scroll. Example: left edge 100 (offsetX -100) and target 130 queue 30.
        addPendingScroll(scrollLeftFor(player.x) + offsetX, scrollTopFor(player.y) + coinCount);
    }

    // Jumps straight to the view around (x, y); the full redraw paints the map there.
    private static final void setCameraCenter(int x, int y) {
        // Sets the offsets directly instead of scrolling; the full repaint on the next
        // updateScroll draws the map there, and a scroll queued earlier is still applied on top.
        offsetX = -scrollLeftFor(x);
        coinCount = -scrollTopFor(y);
        requestRecenter();
    }

    /**
     * Reads the cell definitions of one or two sheets into cellIds and cellPatterns, then builds
     * images for exactly the tiles they use. Each stream's next byte is its cell count. Returns
     * the total cell count, or what was counted before an I/O error.
     */
    private static final int readTileSheets(DataInputStream[] files, int[] sheetCounts,
                                  int[] perSheet) {
        int x = 0;
        try {
            // Marks every tile any cell references; only those get images.
            boolean[] usedTiles = new boolean[lives];
            if (perSheet == null) {
                perSheet = new int[files.length];
            }
            int idx = 0;
            for (idx = 0; idx < files.length; idx++) {
                perSheet[idx] = files[idx].readUnsignedByte();
                x += perSheet[idx];
            }
            // The arrays are allocated only when null, so clearTileData must run between levels or
            // the old size is kept.
            if (cellIds == null) {
                cellIds = new short[x][];
            }
            if (cellPatterns == null) {
                cellPatterns = new short[x][];
            }
            int i = 0;
            for (idx = 0; idx < files.length; idx++) {
                readTileEntries(files[idx], sheetCounts[idx], i, perSheet[idx],
                          usedTiles);
                i += perSheet[idx];
            }
            // Tile swaps run before images are built, so replacement tiles are marked used and the
            // replaced ones are not.
            refreshTiles(usedTiles);
            if (tileImages == null) {
                tileImages = new Image[lives];
            }
            short[] indices;
            i = 0;
            // Tiles no cell uses get a null image; used ones are collected in ascending tile order
            // for loadImages.
            for (idx = 0; idx < lives; idx++) {
                if (!(usedTiles[idx] == true)) {
                    tileImages[idx] = null;
                } else {
                    i++;
                }
            }
            indices = new short[i];
            short index = 0;
            for (short tileIndex = 0; tileIndex < lives;
                 tileIndex++) {
                if (usedTiles[tileIndex] == true) {
                    indices[index] = tileIndex;
                    index++;
                }
            }
            // Table 0 holds the tile images; emptyTileIndex chooses the palette for this stage.
            loadImages((byte)0, tileImages, indices, blockShapes, emptyTileIndex, null);
        } catch (IOException ioe) {
        }
        return x;
    }

    /**
     * Per cell: base tile byte (255 none), two size bytes, an overlay count, then per overlay a
     * tile byte and x and y offset bytes. Offsets are unsigned, so overlays sit right of and below
     * the cell's corner.
     */
    private static final void readTileEntries(DataInputStream file, int bytesRead,
                                    int offset, int tileCount1, boolean[] usedTiles) {
        try {
            short tileIndex;
            for (int tile = offset; tile < offset + tileCount1; tile++) {
                if ((tileIndex = (short)file.readUnsignedByte()) != 255) {
                    usedTiles[tileIndex] = true;
                }
                short col = (short)file.readUnsignedByte();
                short row = (short)file.readUnsignedByte();
                cellIds[tile] = new short[3 + col + row];
                cellIds[tile][0] = tileIndex;
                cellIds[tile][1] = col;
                cellIds[tile][2] = row;
                int numCells = file.readUnsignedByte();
                cellPatterns[tile] = new short[numCells * 3];
                for (int cell = 0; cell < 3 * numCells; cell += 3) {
                    cellPatterns[tile][cell] = (short)file.readUnsignedByte();
                    if (cellPatterns[tile][cell] != 255) {
                        usedTiles[cellPatterns[tile][cell]] = true;
                    }
                    cellPatterns[tile][cell + 1] = (short)file.readUnsignedByte();
                    cellPatterns[tile][cell + 2] = (short)file.readUnsignedByte();
                }
            }
        } catch (IOException ioe) {
        }
    }

    private static final void clearTileData() {
        tileImages = null;
        cellIds = (short[][])null;
        cellPatterns = (short[][])null;
    }

    /**
     * Draws the base tile, then each overlay at its offset, every image whole with the transform
     * from blockShapes[tile][1]; tile 255 draws nothing. Anchor 20 is TOP|LEFT.
     */
    private static final void drawTile(int x, int y, int tileIndex, int clipX, int clipY,
                             int clipW, int clipH, Graphics gr) {
        short[] tileData = cellIds[tileIndex];
        if (tileData[0] != 255) {
            Image img = tileImages[tileData[0]];
            gr.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), mapTransformCode((int)blockShapes[tileData[0]][1]), x, y, 20);
        }
        y += 12;
        y -= 12;
        short[] wrap = cellPatterns[tileIndex];
        for (int part = 0; part < wrap.length; part += 3) {
            if (wrap[part] != 255) {
                Image img = tileImages[wrap[part]];
                gr.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), mapTransformCode((int)blockShapes[wrap[part]][1]), x + (int)wrap[part + 1], y + (int)wrap[part + 2], 20);
            }
        }
    }

    /**
     * Reads "/h": a skipped byte, the tile count, then per tile its record index, transform flags,
     * a byte count of swap pairs of which the last pair is kept in columns 2 and 3, and a
     * length-prefixed list of shorts.
     */
    private static final void loadTileInfo() {
        try {
            DataInputStream ds = new DataInputStream(Class.forName("M").getResourceAsStream("/h"));
            ds.readByte();
            lives = ds.readUnsignedByte();
            blockShapes = new short[lives][4];
            short[][] shapeResources = new short[lives][];
            byte flags = 0;
            for (int i = 0; i < lives; i++) {
                blockShapes[i][0] = (short)ds.readUnsignedByte();
                blockShapes[i][1] = (short)ds.readUnsignedByte();
                flags = ds.readByte();
                for (int j = 0; j < flags; j += 2) {
                    blockShapes[i][2] = (short)ds.readUnsignedByte();
                    blockShapes[i][3] = (short)ds.readUnsignedByte();
                }
                shapeResources[i] = new short[ds.readShort()];
                for (int shapeIdx = 0; shapeIdx < shapeResources[i].length; shapeIdx++) {
                    shapeResources[i][shapeIdx] = ds.readShort();
                }
            }
            ds.close();
            System.gc();
        } catch (ClassNotFoundException e) {
            return;
        } catch (IOException ioe) {
            return;
        }
    }

    /**
     * Fills the clip with bgColor and draws each 32-pixel cell overlapping it. Cell (row, col)
     * sits at level (32*col, 32*row), shifted by offsetX and coinCount and by the given offset,
     * which maps level pixels into the buffer. The loops start one cell back and step before
     * drawing, so the first cell drawn is startCol itself.
     */
    private static final void drawMap(Graphics g, int clipX, int clipY, int clipW, int clipH,
                            int drawOffsetX, int drawOffsetY) {
        // Cells starting up to 32 pixels before the clip still reach into it, so they are drawn.
        int clipX1 = clipX - 32;
        int clipY1 = clipY - 32;
        int clipX2 = clipX + clipW;
        int clipY2 = clipY + clipH;
        g.setColor(bgColor);
        g.setClip(clipX, clipY, clipW, clipH);
        g.fillRect(clipX, clipY, clipW, clipH);
        int originX = drawOffsetX + offsetX - 32;
        int originY = drawOffsetY + coinCount - 32;
        // The view spans startCol plus six more columns and startRow plus seven more rows, enough
        // for 176x220 with 32-pixel cells. Example: offsetX -100 gives columns 3 to 9.
        int startCol = -offsetX / 32;
        int startRow = -coinCount / 32;
        int endCol = 5 + startCol + 1;
        int endRow = 6 + startRow + 1;
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endCol >= mapCols) {
            endCol = mapCols - 1;
        }
        if (endRow >= colCount) {
            endRow = colCount - 1;
        }
        int drawX1 = originX + 32 * startCol;
        int rowStartY = originY + 32 * startRow;
        for (int col = startCol; col <= endCol; col++) {
            drawX1 += 32;
            int drawY1 = rowStartY;
            for (int row = startRow; row <= endRow; row++) {
                drawY1 += 32;
                // Passing the right edge ends both loops; passing the bottom ends only the current
                // column.
                if (drawX1 > clipX2) {
                    row = colCount;
                    col = mapCols;
                } else if (drawY1 > clipY2) {
                    row = colCount;
                } else if (drawX1 >= clipX1 && drawY1 >= clipY1) {
                    drawTile(drawX1, drawY1, keyframeData[row][col][0], clipX, clipY, clipW, clipH, g);
                }
            }
        }
    }

    /**
     * Loads a stage: tile info, cell sheet "/6"+levelId and, unless worldId2 is -1, sheet
     * "/6"+worldId2, then map "/5"+levelId with its header, entities and settings. worldId is the
     * entity format (5 skips entities). Progress advances 4 steps. Errors end loading with what
     * was read.
     */
    private static final void loadLevel(int levelId, int worldId, int worldId2) {
        try {
            loadTileInfo();
            DataInputStream dis = new DataInputStream(
                Class.forName("M").getResourceAsStream("/6" + levelId + ""));
            int tileCountA = dis.readByte();
            DataInputStream patternDis = null;
            DataInputStream[] sheets;
            int[] sheetCounts;
            int[] perSheet;
            if (worldId2 != -1) {
                patternDis = new DataInputStream(
                    Class.forName("M").getResourceAsStream("/6" + worldId2 + ""));
                int tileCountB = patternDis.readByte();
                sheets = new DataInputStream[] {dis, patternDis};
                sheetCounts = new int[] {tileCountA, tileCountB};
                perSheet = new int[2];
            } else {
                sheets = new DataInputStream[] {dis};
                sheetCounts = new int[] {tileCountA};
                perSheet = new int[1];
            }
            cellCount = readTileSheets(sheets, sheetCounts, perSheet);
            advanceProgressBy(1);
            // Cells of the second sheet are the alternates buildRemap pairs with base cells.
            altCellCount = worldId2 != -1 ? perSheet[1] : 0;
            dis.close();
            if (worldId2 != -1) {
                patternDis.close();
            }
            System.gc();
            // Read map data
            dis = new DataInputStream(
                Class.forName("M").getResourceAsStream("/5" + levelId + ""));
            dis.readByte();
            readMapHeader(dis);
            advanceProgressBy(1);
            readTileLayer(dis, worldId);
            advanceProgressBy(2);
            // Settings: a count byte, then shorts that applyLevelSettings reads by position.
            short[] data = new short[dis.readUnsignedByte()];
            for (int i = 0; i < data.length; i++) {
                data[i] = dis.readShort();
            }
            applyLevelSettings(data);
            dis.close();
            System.gc();
            // The whole view is repainted on the next updateScroll.
            requestRecenter();
        } catch (IOException ioe) {
        } catch (Exception e) {
        }
        System.gc();
    }

    private static final void unloadLevel() {
        colCount = 0;
        mapCols = 0;
        bgColor = 0;
        clearTileData();
        blockShapes = (short[][])null;
        keyframeData = (short[][][])null;
    }

    // Everything a stage loaded: the map and tiles, the particles and the cell remap.
    private static final void loadAssets() {
        unloadLevel();
        freeParticles();
        clearRemap();
    }

    /**
     * Entity records: a count byte, then per entity a short whose high byte is the type and low
     * byte the template id, a signed column byte and row byte, then the type's own shorts, read by
     * loadEntity.
     */
    private static final void readTileLayer(DataInputStream dis, int worldId) {
        try {
            int count = dis.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                short attributes = dis.readShort();
                loadEntity(
                    attributes >> 8 & 0xFF,
                    attributes & 0xFF,
                    (short)dis.readByte(),
                    (short)dis.readByte(),
                    dis, worldId);
            }
        } catch (IOException ioe) {
        }
    }

    /**
     * Columns and rows are signed bytes, so a map has at most 127 cells a side; then three colour
     * bytes and per cell a type byte and a skipped byte, column by column, bottom row first.
     */
    private static final void readMapHeader(DataInputStream dis) {
        try {
            mapCols = dis.readByte();
            colCount = dis.readByte();
            bgColor = 0;
            for (int i = 0; i < 3; i++) {
                // Builds bgColor as 0xRRGGBB from the three bytes.
                bgColor <<= 8;
                bgColor += dis.readByte() & 0xFF;
            }
            keyframeData = new short[colCount][mapCols][4];
            for (int i = 0; i < mapCols; i++) {
                for (int j = 0; j < colCount; j++) {
                    keyframeData[colCount - j - 1][i][0] = (short)dis.readUnsignedByte();
                    dis.readByte();
                }
            }
        } catch (IOException ioe) {
        }
    }

    public static final void initRenderer3D() {
        activeView = 0;
        graphics3D = Graphics3D.getInstance();
        for (int i = 0; i < 3; i++) {
            initView(i);
        }
    }

    /**
     * Each view is a World with a background, a camera made active and two lights; configureView
     * sets their projection and values.
     */
    public static final void initView(int viewIndex) {
        worlds[viewIndex] = new World();
        cameras[viewIndex] = new Camera();
        backgrounds[viewIndex] = new Background();
        lights[viewIndex] = new Light[2];
        for (int i = 0; i < lights[viewIndex].length; i++) {
            lights[viewIndex][i] = new Light();
        }
        worlds[viewIndex].setBackground(backgrounds[viewIndex]);
        ((Group)worlds[viewIndex]).addChild(cameras[viewIndex]);
        worlds[viewIndex].setActiveCamera(cameras[viewIndex]);
        for (int i = 0; i < lights[viewIndex].length; i++) {
            ((Group)worlds[viewIndex]).addChild(
                (Node)lights[viewIndex][i]);
        }
    }

    /**
     * Drops the renderer and all three views.
     */
    public static final void releaseRenderer3D() {
        graphics3D = null;
        for (int i = 0; i < 3; i++) {
            releaseView(i);
        }
    }

    public static final void releaseView(int viewIndex) {
        cameras[viewIndex] = null;
        backgrounds[viewIndex] = null;
        lights[viewIndex] = null;
        worlds[viewIndex] = null;
    }

    /**
     * Half the scaled view width of the active view in 12-bit fixed point, set by configureView.
     */
    public static final int getHalfExtentX() {
        return animOffsets[activeView];
    }

    /**
     * Half the scaled view height of the active view in 12-bit fixed point.
     */
    public static final int getHalfExtentY() {
        return animTargets[activeView];
    }

    public static final void addNode(int viewIndex, Node n) {
        ((Group)worlds[viewIndex]).addChild(n);
    }

    public static final void removeNode(int viewIndex, Node n) {
        ((Group)worlds[viewIndex]).removeChild(n);
    }

    /**
     * fov is the vertical field in degrees times 4096; reduce is world units per pixel in 12-bit
     * fixed point. The screen size is stored in fixed point with its halves and aspect, then
     * scaled to the half extents. Example: fov 327680 is 80 degrees, and reduce 1280 scales
     * 176x220 to 55x68.75 world units.
     */
    public static final void configureView(int viewIndex, int fov, int reduce) {
        animSpeeds[viewIndex] = reduce;
        int _x = screenWidth << 12;
        int _y = screenHeight << 12;
        halfViewWidths[viewIndex] = _x >> 1;
        animFrames[viewIndex] = _y >> 1;
        aspectRatios[viewIndex] = (int)((((long)_x) << 12) / ((long)_y));
        _x = (int)((((long)_x) * reduce) >> 12);
        _y = (int)((((long)_y) * reduce) >> 12);
        animOffsets[viewIndex] = _x >> 1;
        animTargets[viewIndex] = _y >> 1;
        cameraAngles[viewIndex] = fov;
        // tan(fov/2) in 12-bit fixed point; for 80 degrees about 3437.
        cameraDistances[viewIndex] = (int)(4096 * (float)Math.tan(Math.toRadians((double)((cameraAngles[viewIndex] >> 1) / 4096.0f))));
        cameraHeights[viewIndex] = (int)((((long)cameraDistances[viewIndex]) * aspectRatios[viewIndex]) >> 12);
        // Height (h/2)/tan(fov/2) at which the scaled height fills the view. Example: 68.75 / (2 *
        // 0.839) is about 41 units.
        cameraFov[viewIndex] = (int)((((long)_y) << 12) / ((long)(cameraDistances[viewIndex] << 1)));
        // Near plane 1 and far plane 1000 world units.
        cameras[viewIndex].setPerspective((float)cameraAngles[viewIndex] / 4096.0f, (float)aspectRatios[viewIndex] / 4096.0f, 1.0f, 1000.0f);
        ((Transformable)cameras[viewIndex]).setTranslation(0.0f, (float)cameraFov[viewIndex] / 4096.0f, 0.0f);
        ((Transformable)cameras[viewIndex]).setOrientation(-90.0f, 1.0f, 0.0f, 0.0f);
        // Colour clearing is off, so the 3D render draws over whatever the 2D code painted first.
        backgrounds[viewIndex].setColorClearEnable(false);
        // Mode 128 is Light.AMBIENT and 129 Light.DIRECTIONAL; Integer.MAX_VALUE >> 7 is 0xFFFFFF,
        // white.
        lights[viewIndex][0].setMode(128);
        lights[viewIndex][0].setIntensity(0.7f);
        lights[viewIndex][0].setColor(Integer.MAX_VALUE >> 7);
        lights[viewIndex][1].setMode(129);
        lights[viewIndex][1].setIntensity(0.95f);
        lights[viewIndex][1].setColor(Integer.MAX_VALUE >> 7);
        ((Transformable)lights[viewIndex][1]).setOrientation(-135.0f, 0.0f, 1.0f, 0.0f);
        ((Transformable)lights[viewIndex][1]).postRotate(-45.0f, 1.0f, 0.0f, 0.0f);
    }

    public static final Graphics3D getGraphics3D() {
        return graphics3D;
    }

    /**
     * Returns the previous view so callers can restore it.
     */
    public static final int setActiveView(int viewIndex) {
        int viewIndex2 = activeView;
        activeView = viewIndex;
        return viewIndex2;
    }

    public static final int getActiveView() {
        return activeView;
    }

    public static final void renderActiveView(Graphics g) {
        renderView(g, activeView);
    }

    /**
     * Renders one view into the canvas area of the view, clipped to it.
     */
    public static final void renderView(Graphics g, int viewIndex) {
        g.setClip(viewX, viewY, screenWidth, screenHeight);
        graphics3D.bindTarget(g);
        graphics3D.setViewport(viewX, viewY, screenWidth, screenHeight);
        graphics3D.render(worlds[viewIndex]);
        graphics3D.releaseTarget();
    }

    /**
     * Maps a screen pixel onto the ground of the active view: x runs -1..1 across the width times
     * the half extent, screen y becomes world -z, and worldY passes through as the height.
     * Example: screen x 88 of 176 gives world x 0; x 176 gives the half extent.
     */
    public static final void screenToWorld(int screenX, int screenY, int worldY,
                                 int[] worldPos) {
        int viewIndex = activeView;
        int _x = halfViewWidths[viewIndex];
        int _y = animFrames[viewIndex];
        int _x2 = animOffsets[viewIndex];
        int _y2 = animTargets[viewIndex];
        int worldX = (int)((((long)((int)((((long)screenX) << 12) / ((long)_x)) - 4096)) * _x2) >> 12);
        screenY = (int)((((long)(4096 - ((int)((((long)screenY) << 12) / ((long)_y))))) * _y2) >> 12);
        worldPos[0] = worldX;
        worldPos[1] = worldY;
        worldPos[2] = -screenY;
    }

    /**
     * Perspective projection for the active view: the depth is camera height minus the point's
     * height (screenX here), and x and -z (localY) are divided by depth times the tangent terms,
     * then mapped from -1..1 to pixels. A point at camera height lands at 0,0.
     */
    public static final void worldToScreen(int localX, int screenX, int localY,
                                 int[] screenPos) {
        int viewIndex = activeView;
        localY = -localY;
        screenX = cameraFov[viewIndex] - screenX;
        if (screenX == 0) {
            screenPos[0] = screenPos[1] = 0;
            return;
        }
        localX = (int)((((long)localX) << 12) / ((long)((int)((((long)screenX) * cameraHeights[viewIndex]) >> 12))));
        screenX = (int)((((long)localY) << 12) / ((long)((int)((((long)screenX) * cameraDistances[viewIndex]) >> 12))));
        screenPos[0] = (int)((((long)(4096 + localX)) * halfViewWidths[viewIndex]) >> 12);
        screenPos[1] = (int)((((long)(4096 - screenX)) * animFrames[viewIndex]) >> 12);
    }

    // Maps a screen position and depth into view space of the active view; the depth is passed through unchanged.
    public static final void projectToScreen(int x, int y, int z, int[] out) {
        int view = activeView;
        x = (int) (((long)x << 12) / halfViewWidths[view]) - 4096;
        y = 4096 - (int) (((long)y << 12) / animFrames[view]);
        // The ground offsets are scaled by depth times the tangent terms, the inverse of
        // worldToScreen for a point at height z.
        int depth = cameraFov[view] - z;
        x = (int) ((long)x * (int) ((long)depth * cameraHeights[view] >> 12) >> 12);
        y = (int) ((long)y * (int) ((long)depth * cameraDistances[view] >> 12) >> 12);
        out[0] = x;
        out[1] = z;
        out[2] = -y;
    }

    /**
     * Takes a screen position to the ground, lifts it to height z and projects it back, giving
     * where that lifted point appears.
     */
    public static final void projectWorldPoint(int x, int y, int z, int[] out) {
        screenToWorld(x, y, z, scratch);
        worldToScreen(scratch[0], scratch[1], scratch[2], out);
    }

    /**
     * Five bytes per glyph slot; the image array keeps a single font image across reloads.
     */
    private static final void allocateGlyphs() {
        frameTable = new byte[hudH][5];
        if (digitImages == null) {
            digitImages = new Image[1];
        }
    }

    /**
     * Builds the font image once per slot from image id w with palette h and remembers both for
     * reloadGlyph.
     */
    private static final void loadGlyphImage(int w, int h, int index) {
        if (digitImages[index] == null) {
            try {
                digitImages[index] = loadImage((short)w, (byte)h, (short[]) null);
                hudX = h;
                frameTimer = w;
            } catch (Exception ie) {
            }
        }
    }

    /**
     * The file stores the glyph count minus one. Each entry is a char and five bytes; charIndex
     * picks the slot, so digits keep slots 0-9 and other chars take the next free slot.
     */
    private static final void readGlyphTable(int w, int h, int index, DataInputStream stream) {
        int slot;
        try {
            hudH = stream.readShort() + 1;
            resetGlyphs();
            for (int i = 0; i < hudH; i++) {
                slot = charIndex(stream.readChar());
                for (int j = 0; j < 5; j++) {
                    frameTable[slot][j] = stream.readByte();
                }
            }
        } catch (IOException ioe) {
        }
        loadGlyphImage(w, h, index);
    }

    /**
     * Clips to the glyph's box and draws the whole font image shifted so the glyph's source
     * position lands there; y is the baseline and frameTable[4] lifts the glyph above it. The clip
     * stays set to the glyph box.
     */
    private static final void drawGlyph(Graphics g, int glyph, int x, int y) {
        int px = x;
        int py = y - frameTable[glyph][4];
        byte w = frameTable[glyph][0];
        byte h = frameTable[glyph][1];
        int ox = (int)(frameTable[glyph][2] & 0xFF);
        int oy = (int)(frameTable[glyph][3] & 0xFF);
        g.setClip(px, py, w, h);
        try {
            g.drawImage(digitImages[currentImage], px - ox, py - oy, Graphics.LEFT | Graphics.TOP);
        } catch (Exception ie) {
        }
    }

    /**
     * Digits take slots 0-9 only when the font has at least ten glyphs; otherwise charCount stays
     * at its earlier value.
     */
    private static final void initCharTable() {
        asciiMap = new char[hudH];
        if (hudH >= 10) {
            for (int i = 0; i < 10; i++) {
                asciiMap[i] = (char)(48 + i);
            }
            charCount = 10;
        }
    }

    /**
     * Returns the slot of c, appending c when it is new.
     */
    private static final int charIndex(char c) {
        for (int i = 0; i < charCount; i++) {
            if (asciiMap[i] == c) {
                return i;
            }
        }
        asciiMap[charCount] = c;
        charCount++;
        return charCount - 1;
    }

    /**
     * Does nothing for an empty font, keeping the previous tables.
     */
    private static final void resetGlyphs() {
        if (hudH != 0) {
            allocateGlyphs();
            initCharTable();
            currentImage = 0;
            hudX = -1;
            frameTimer = -1;
        }
    }

    /**
     * Font file: a skipped byte, line ascent, space width, then the glyph table. The space slot's
     * width is then set to the stored space width, adding a slot for ' ' if the table lacks one.
     */
    private static final void loadFont(String resource, int w, int h, int index) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(Class.forName("M").getResourceAsStream(resource));
            stream.readByte();
            byte lineA = stream.readByte();
            byte space = stream.readByte();
            lineAscent = (int)lineA;
            readGlyphTable(w, h, index, stream);
            int spaceSlot = charIndex(' ');
            frameTable[spaceSlot][0] = space;
            stream.close();
        } catch (Exception ie) {
            // A failed read still closes the stream.
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds the font image with palette h when h differs from the current one; needs init's
     * buffers, which callers bracket with release and init(6275).
     */
    private static final void reloadGlyph(int index, int h) {
        if (h != hudX) {
            try {
                digitImages[index] = null;
                loadGlyphImage(frameTimer, h, index);
            } catch (Exception e112) {
            }
        }
    }

    // Modes 1 and 2 count drawn glyphs in anchorY and stop once anchorZ is reached; mode 2 only counts.
    private static final void drawText(Graphics g, byte[] glyphs, int x, int y, int mode) {
        // encodeText gives null for a string with a character the font lacks; like measureText,
        // that draws as nothing.
        if (glyphs == null) {
            return;
        }
        // Mode 0 draws every glyph; mode 1 draws only up to the revealed count; mode 2 counts
        // without drawing, for text scrolled above the box.
        int px = x;
        int py = y;
        int baseLine = py + lineAscent;
        int i;
        for (i = 0; i < glyphs.length; i++) {
            if (mode != 2 && mode != 1 || mode == 1 && anchorY < anchorZ) {
                drawGlyph(g, (int)glyphs[i], px, baseLine);
            }
            if (mode == 2 || (mode == 1)) {
                anchorY++;
                if (anchorY >= anchorZ) {
                    messageVisible = true;
                    break;
                }
            }
            // Each glyph advances by its width plus a 2-pixel gap.
            px += frameTable[(int)glyphs[i]][0] + 2;
        }
        // True only when every glyph was passed without reaching the count limit.
        finished = i == glyphs.length;
    }

    /**
     * The last argument is the anchor; the text is drawn in mode 0.
     */
    private static final void drawTextLine(Graphics g, byte[] text, int x, int y, int mode) {
        drawTextWithFlags(g, text, x, y, mode, 0);
    }

    /**
     * Anchor bits follow MIDP Graphics: 0x40 BASELINE, 0x20 BOTTOM, 0x2 VCENTER, 0x1 HCENTER, 0x8
     * RIGHT; the text is shifted so the given point is that anchor.
     */
    private static final void drawTextWithFlags(Graphics g, byte[] text, int x, int y, int flags, int mode) {
        int px = x;
        int py = y;
        if ((flags & 0x40) != 0) {
            py -= lineAscent;
        } else if ((flags & 0x20) != 0) {
            py -= lineBlockHeight();
        } else if ((flags & 0x2) != 0) {
            py -= lineBlockHeight() >> 1;
        }
        if ((flags & 0x1) != 0) {
            px -= measureText(text) >> 1;
        } else if ((flags & 0x8) != 0) {
            px -= measureText(text);
        }
        drawText(g, text, px, py, mode);
    }

    /**
     * Digits are glyph slots 0-9, so each digit value is its own glyph index. Example: 407 gives
     * {4, 0, 7}. A negative value gives an empty array and draws nothing.
     */
    private static final void drawNumber(Graphics g, int value, int x, int y, int mode) {
        byte[] digits;
        if (value == 0) {
            digits = new byte[1];
            digits[0] = 0;
        } else {
            int count = 0;
            for (int v = value; v > 0; v /= 10) {
                count++;
            }
            digits = new byte[count];
            int v = value;
            for (int k = count - 1; k >= 0; k--) {
                digits[k] = (byte)(v % 10);
                v /= 10;
            }
        }
        drawTextLine(g, digits, x, y, mode);
    }

    /**
     * A string with a character the font lacks encodes to null and draws nothing.
     */
    private static final void drawString(Graphics g, String str, int x, int y, int mode) {
        byte[] encoded = encodeText(str);
        drawTextLine(g, encoded, x, y, mode);
    }

    /**
     * Sum of glyph widths plus 2 pixels per glyph, trailing gap included; null measures 0.
     */
    private static final int measureText(byte[] text) {
        int width = 0;
        if (text == null) {
            return width;
        }
        int length = text.length;
        for (int i = 0; i < length; i++) {
            width += frameTable[(int)text[i]][0] + 2;
        }
        return width;
    }

    /**
     * Line height: ascent plus frameCounter.
     */
    private static final int lineBlockHeight() {
        return lineAscent + frameCounter;
    }

    /**
     * Maps each char to its glyph slot; one char missing from the font makes the whole result
     * null.
     */
    private static byte[] encodeText(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            int j = 0;
            while (j < charCount) {
                if (c == asciiMap[j]) {
                    out[i] = (byte)(j & 0xFF);
                    break;
                }
                j++;
            }
            if (j == charCount) {
                return null;
            }
        }
        return out;
    }

    /**
     * Every byte must be a valid glyph slot.
     */
    private static final String decodeText(byte[] data) {
        int length = data.length;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = asciiMap[(int)data[i]];
        }
        String result = new String(chars);
        return result;
    }

    /**
     * False when either is null, even when both are.
     */
    private static final boolean equalBytes(byte[] left, byte[] right) {
        boolean same = false;
        if (left == null || right == null) {
            return false;
        }
        int length;
        if ((length = left.length) == right.length) {
            same = true;
            for (int i = length - 1; i >= 0; i--) {
                if (left[i] != right[i]) {
                    same = false;
                    i = -1;
                }
            }
        }
        return same;
    }

    /**
     * Horizontal bars (flag true) fill from the left with a black-to-white gradient; vertical ones
     * fill from the bottom, shading from red to yellow. Styles other than 2 draw a black frame and
     * fill inside it. Example: value 3 of 9 on the 117-pixel bar fills 38 of 115 columns.
     */
    private static final void drawProgressBar(Graphics g, boolean flag, int value, int max, int x, int y, int w, int h, short style) {
        if (max <= 0) {
            return;
        }
        int fillW = w;
        int fillH = h;
        int bx = x;
        int by = y;
        g.setStrokeStyle(Graphics.SOLID);
        if (style != 2) {
            g.setColor(0);
            g.drawRect(x, y, w, h);
            x++;
            y++;
            w--;
            h--;
            fillW = w;
            fillH = h;
            bx = x;
            by = y;
        }
        if (flag) {
            w--;
            fillW = value * w / max;
            if (fillW > w) {
                fillW = w;
            }
        } else {
            h--;
            fillH = value * h / max;
            if (fillH > h) {
                fillH = h;
            }
            by = y + h - fillH;
        }

        if (flag) {
            for (int i = 0; i < fillW / 1; i++) {
                g.setColor(255 * i * 1 / w, 255 * i * 1 / w, 255 * i * 1 / w);
                g.fillRect(bx + i * 1, by, 1, fillH);
            }
        } else {
            for (int i = 0; i < fillH / 1; i++) {
                g.setColor(255, 255 * i * 1 / h, 0);
                g.fillRect(bx, y + h - i * 1, fillW, 1);
            }
        }
    }

    /**
     * Shows the bar at 0 of max and paints at once, since loading runs on the game thread between
     * frames.
     */
    private static final void startProgress(int max) {
        progressMax = max;
        fontIndex = 0;
        requestRepaint();
    }

    private static final boolean tickProgress() {
        return advanceProgressBy(1);
    }

    /**
     * Repaints after each step; on reaching max the bar hides (-1) and true is returned. While
     * hidden, calls do nothing and return false.
     */
    public static final boolean advanceProgressBy(int amount) {
        boolean done = false;
        if (fontIndex != -1) {
            fontIndex += amount;
            requestRepaint();
            if (fontIndex >= progressMax) {
                fontIndex = -1;
                done = true;
            }
        }
        return done;
    }

    /**
     * Plain bar at x 30, y 107, 117 by 7 pixels.
     */
    private static final void drawProgress(Graphics g) {
        if (fontIndex != -1) {
            drawProgressBar(g, true, fontIndex, progressMax, 30, 107, 117, 7, (short)1);
        }
    }

    /**
     * Adds an action to the held list; a duplicate is ignored and a third held action is dropped.
     */
    private static final void pushPendingKey(int key) {
        int limit = 2;
        if (eventCount < limit) {
            int found = 0;
            for (int i = 0; i < eventCount && found == 0; i++) {
                if (pressedKeys[i] == key) {
                    found = 1;
                }
            }
            if (found == 0) {
                pressedKeys[eventCount] = key;
                eventCount++;
            }
        }
    }

    /**
     * Removes every occurrence and shifts the rest down; i-- checks again the slot that received
     * the next entry.
     */
    private static final void removePendingKey(int key) {
        for (int i = 0; i < eventCount; i++) {
            if (pressedKeys[i] == key) {
                int tail = eventCount - 1 - i;
                System.arraycopy(pressedKeys, i + 1, pressedKeys, i, tail);
                if (eventCount > 0) {
                    eventCount--;
                }
                i--;
            }
        }
    }

    /**
     * Maps the key code to the first binding row that lists it and marks that action held; unknown
     * keys do nothing.
     */
    public final void keyPressed(int keyCode) {
        if (swallowKeyPress) {
            swallowKeyPress = false;
            return;
        }
        // levelLoaded and swallowKeyPress each drop one press; busy also clears the held actions.
        if (levelLoaded) {
            levelLoaded = false;
            return;
        }
        if (busy) {
            clearPendingKeys();
            return;
        }
        int found = 0;
        int action = -1;
        if (keyBindings == null) {
            return;
        }
        int i = 0;
        while (i < keyBindings.length) {
            for (int j = 1; j < keyBindings[i].length; j++) {
                if (keyCode == keyBindings[i][j]) {
                    found = 1;
                    action = keyBindings[i][0];
                    break;
                }
            }
            if (found == 1) {
                break;
            }
            i++;
        }
        if (action != -1) {
            pushPendingKey(action);
        }
    }

    /**
     * Releases the action of the first row that lists the key; busy clears all held actions
     * instead.
     */
    public final void keyReleased(int keyCode) {
        if (busy) {
            clearPendingKeys();
            return;
        }
        int found = 0;
        int action = -1;
        if (keyBindings == null) {
            return;
        }
        int i = 0;
        while (i < keyBindings.length) {
            for (int j = 1; j < keyBindings[i].length; j++) {
                if (keyCode == keyBindings[i][j]) {
                    found = 1;
                    action = keyBindings[i][0];
                    break;
                }
            }
            if (found == 1) {
                break;
            }
            i++;
        }
        if (action != -1) {
            removePendingKey(action);
        }
    }

    /**
     * Forgets every held action.
     */
    private static final void clearPendingKeys() {
        eventCount = 0;
        eventCount = 0;
    }

    private static final void setKeyBindings(int[][] bindings) {
        keyBindings = bindings;
    }

    private static int[][] getKeyBindings() {
        return keyBindings;
    }

    /**
     * Moves focus delta steps to a command that can take input, wrapping around. currentIndex
     * remembers the start; on returning there the search retries once with delta 0 and then stops
     * on a command that cannot take focus. Example: {title, menu} from -1 with delta 1: index 0 is
     * a title, so focus goes to 1.
     */
    private static final void advanceScene(int delta) {
        if (currentIndex == -1) {
            currentIndex = spawnIndex;
        }
        spawnIndex += delta;
        spawnIndex %= spawnTable.length;
        if (spawnIndex < 0) {
            spawnIndex += spawnTable.length;
        }
        if (moveDeltaX[(int)spawnTable[spawnIndex][0]] == 0) {
            if (currentIndex == spawnIndex) {
                if (delta == 0) {
                    currentIndex = -1;
                    return;
                }
                delta = 0;
            }
            advanceScene(delta);
            return;
        }
        currentIndex = -1;
    }

    /**
     * Script file: a screen count, then per screen its back target, a command count, and per
     * command a tag, a value count and the values. Slot [1] of each command starts at 0 as its
     * working value, with the values from [2]. The history ring is reset.
     */
    private static final void loadScripts(String resource) {
        try {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream(resource));
            short count = stream.readShort();
            levelData2 = new short[(int)count][][];
            itemList = new short[(int)count];
            focusIndex = -1;
            enemyList = new short[8];
            for (int i = 0; i < 8; i++) {
                enemyList[i] = -1;
            }
            int cursor = 0;
            for (int s = 0; s < (int)count; s++) {
                itemList[s] = stream.readShort();
                short subCount = stream.readShort();
                levelData2[s] = new short[(int)subCount][];
                for (int t = 0; t < (int)subCount; t++) {
                    short tag = stream.readShort();
                    short length = stream.readShort();
                    levelData2[s][t] = new short[length + 2];
                    levelData2[s][t][0] = tag;
                    levelData2[s][t][1] = 0;
                    for (int u = 2; u < length + 2; u++) {
                        short value = stream.readShort();
                        levelData2[s][t][u] = value;
                    }
                }
            }
            stream.close();
        } catch (Exception ie2) {
        }
    }

    /**
     * In menus a frame only handles input; the model's rotation runs separately.
     */
    private static final void updateFrame(long dt) {
        processPendingKeys();
    }

    /**
     * Backdrop and 3D model first, then each command of the current screen in order.
     */
    private static final void drawScene(Graphics g) {
        drawScene2(g);
        for (int i = 0; i < spawnTable.length; i++) {
            drawCommand(g, spawnTable[i]);
        }
    }

    /**
     * Switches menu screen. An index of 0 or more is pushed on the eight-slot history (0 restarts
     * it at slot 0); -1 pops back; lower values set state 4. Each command's setup runs, then focus
     * goes to the first command that takes input. Example: history 0, 3, 5 with focus on 5:
     * loadLevel(-1) clears that slot and shows 3.
     */
    private static final void loadLevel(int index) {
        if (index < 0) {
            if (index != -1) {
                exitCode = 4;
                return;
            }
            if (focusIndex < 0) {
                return;
            }
            enemyList[(int)focusIndex] = -1;
            if (focusIndex == 0) {
                focusIndex = 7;
            } else {
                focusIndex--;
            }
            if (enemyList[(int)focusIndex] == -1) {
                focusIndex = -1;
                return;
            } else {
                index = enemyList[(int)focusIndex];
            }
        } else {
            if (index == 0) {
                focusIndex = 0;
            } else if (++focusIndex == enemyList.length) {
                focusIndex = 0;
            }
            enemyList[(int)focusIndex] = (short)index;
        }
        spawnTable = levelData2[index];
        screenId = index;
        // spawnIndex is set during setup so each handler runs as the current command.
        for (int i = 0; i < spawnTable.length; i++) {
            spawnIndex = i;
            runScriptCommand(spawnTable[i]);
        }
        spawnIndex = -1;
        advanceScene(1);
    }

    /**
     * Turns held menu actions into script calls: 0-3 move up, down, left and right, 6 selects and
     * 7 goes back. The list is cleared afterwards, so in menus each press acts once.
     */
    private static final void processPendingKeys() {
        for (int i = 0; i < eventCount; i++) {
            int key;
            if ((key = pressedKeys[i]) == 0) {
                moveInScene(0, -1);
            }
            if (key == 1) {
                moveInScene(0, 1);
            }
            if (key == 2) {
                moveInScene(-1, 0);
            }
            if (key == 3) {
                moveInScene(1, 0);
            }
            if (key == 6) {
                performAction();
                eventCount = 0;
            }
            if (key == 7) {
                useLevelLink();
                eventCount = 0;
            }
        }
        eventCount = 0;
    }

    /**
     * Direction input goes to the focused command's move handler.
     */
    private static final void moveInScene(int dx, int dy) {
        runScriptTick(spawnTable[spawnIndex], dx, dy);
        System.gc();
    }

    /**
     * Select goes to the focused command while actionEnabled is set.
     */
    private static final void performAction() {
        if (actionEnabled) {
            runDelayedCommand(spawnTable[spawnIndex]);
        }
        System.gc();
    }

    /**
     * Back enters this screen's back target, or resumes play when it is below -1, emptying the
     * history.
     */
    private static final void useLevelLink() {
        if (!advanceEnabled) {
            return;
        }
        if (itemList[screenId] < -1) {
            focusIndex = -1;
            resumePlay();
        } else {
            loadLevel((int)itemList[screenId]);
        }
        System.gc();
    }

    /**
     * Returns the record's bytes as a stream, or null when the store or record is missing or
     * reading fails; the store list is checked first so a missing store gives null.
     */
    private static final ByteArrayInputStream readRecord(int id) {
        ByteArrayInputStream stream = null;
        String[] stores = null;
        try {
            stores = RecordStore.listRecordStores();
        } catch (Exception ie) {
        }
        if (stores != null) {
            RecordStore store = null;
            byte[] bytes = null;
            try {
                for (int i = 0; i < stores.length; i++) {
                    if (stores[i].compareTo("RedBaronRMS") == 0) {
                        store = RecordStore.openRecordStore("RedBaronRMS", false);
                        if ((bytes = store.getRecord(id)) != null) {
                            stream = new ByteArrayInputStream(bytes);
                        }
                        store.closeRecordStore();
                        break;
                    }
                }
            } catch (Exception ie2) {
            }
        }
        return stream;
    }

    /**
     * A new store's next id is 1, so four empty records are added first, giving ids 1-4 for
     * setRecord to overwrite; settings use 2 and high scores 3. Returns whether the write
     * succeeded.
     */
    private static final boolean writeRecord(int id, ByteArrayOutputStream out) {
        boolean ok = false;
        RecordStore store = null;
        byte[] bytes = null;
        try {
            bytes = out.toByteArray();
            store = RecordStore.openRecordStore("RedBaronRMS", true);
            if (store.getNextRecordID() == 1) {
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, bytes, 0, bytes.length);
            store.closeRecordStore();
            ok = true;
        } catch (Exception ie) {
            // A failed write still closes the store.
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return ok;
    }

    private static final void playMidi(int id, String path) {
        playMusic(id, path, true);
    }

    /**
     * Opens or reuses the slot and remembers it as the first or second music slot.
     */
    private static final void playMusic(int id, String path, boolean loop) {
        openPlayer(id, path, "audio/midi", loop);
        if (hoverIndex == -1) {
            hoverIndex = id;
        } else if (pendingScreen == -1) {
            pendingScreen = id;
        }
    }

    /**
     * Effects are prefetched while the stage loads so starting them later needs less setup.
     */
    private static final void playAmr(int id, String path, boolean loop) {
        openPlayer(id, path, "audio/amr", loop);
        prefetchPlayer(id);
    }

    /**
     * Lowers the open count and closes the player only when it reaches 0; a slot that is not open
     * is left alone.
     */
    private static final void releasePlayer(int id) {
        if (headerBytes[id] > 0) {
            headerBytes[id]--;
            if (headerBytes[id] == 0) {
                try {
                    players[id].close();
                    players[id] = null;
                } catch (Exception ie) {
                }
                looping[id] = false;
            }
            if (id == hoverIndex) {
                hoverIndex = -1;
            } else if (pendingScreen == id) {
                pendingScreen = -1;
            }
        }
    }

    /**
     * 400 is Player.STARTED; a player already started or marked activePlayer is not started again.
     */
    private static final void startPlayer(int id) {
        if (id != -1 && id != activePlayer && (players[id] != null) && players[id].getState() != 400) {
            try {
                players[id].start();
            } catch (Exception ie) {
            }
        }
    }

    private static final void rewindPlayer(int id) {
        try {
            players[id].setMediaTime(0L);
        } catch (Exception ie) {
        }
    }

    private static final void resumePlayer(int id) {
        try {
            players[id].start();
        } catch (Exception ie) {
        }
    }

    private static final void stopPlayer(int id) {
        stopAndDeallocate(id, false);
    }

    /**
     * Exceptions from stop or deallocate are swallowed; activePlayer is cleared either way.
     */
    private static final void stopAndDeallocate(int id, boolean deallocate) {
        try {
            if (players[id] != null) {
                players[id].stop();
            }
            if (deallocate) {
                players[id].deallocate();
            }
        } catch (Exception ie) {
        }
        activePlayer = -1;
    }

    /**
     * The first open of a slot creates and realizes the player, sets full volume and registers the
     * canvas as listener; later opens only raise the count and keep the first loop setting.
     */
    private static final void openPlayer(int id, String path, String mime, boolean loop) {
        try {
            if (headerBytes[id] == 0) {
                looping[id] = loop;
                InputStream stream = Class.forName("M").getResourceAsStream(path);
                players[id] = Manager.createPlayer(stream, mime);
                players[id].realize();
                while (players[id].getState() != Player.REALIZED) {
                    Thread.currentThread();
                    Thread.yield();
                }
                VolumeControl vc = (VolumeControl)((Controllable)players[id]).getControl("VolumeControl");
                // A player may have no volume control; it still plays.
                if (vc != null)
                    vc.setLevel(100);
                players[id].addPlayerListener((PlayerListener)instance);
            }
            headerBytes[id]++;
        } catch (Exception ie) {
        }
    }

    private static final void prefetchPlayer(int index) {
        // 300 is the PREFETCHED state; wait until the player gets there
        if (players[index].getState() != 300) {
            try {
                players[index].prefetch();
            } catch (Exception ex) {
                // A player that cannot be prefetched never reaches 300; waiting would hang.
                return;
            }
            while (players[index].getState() != 300) {
                Thread.yield();
            }
        }
    }

    /**
     * Shows each logo for 3500 ms. The first call, with introIndex -1, loads the first logo at
     * once; a logo that fails to load is skipped by recursing with a full interval. Returns true
     * once after the last logo, with introIndex back at -1.
     */
    private static final boolean advanceIntro(long frameMs) {
        boolean ranOut;
        introElapsed += frameMs;
        if ((introElapsed >= 3500) || (introIndex == -1)) {
            introElapsed = 0;
            introIndex++;
            if (introIndex < imagePaths.length) {
                introImage = null;
                try {
                    introImage = Image.createImage(imagePaths[introIndex]);
                } catch (Exception ex) {
                }
                if (introImage == null)
                    return advanceIntro(3500L);
                ranOut = false;
            } else {
                introIndex = -1;
                introImage = null;
                ranOut = true;
            }
        } else {
            ranOut = false;
        }
        return ranOut;
    }

    /**
     * Three RGB triples, one background per logo; anchor 3 is HCENTER|VCENTER, centring the logo.
     */
    private static final void drawIntro(Graphics g) {
        if (introIndex >= 0) {
            g.setClip(0, 0, 176, 220);
            final int[] introBgColors = { 250, 250, 250, 250, 250, 250, 4, 36, 56 };
            g.setColor(introBgColors[introIndex * 3 + 0], introBgColors[introIndex * 3 + 1],
                    introBgColors[introIndex * 3 + 2]);
            g.fillRect(0, 0, 176, 220);
            g.drawImage(introImage, 176 / 2, 220 / 2, 3);
        }
    }

    /**
     * Resets the word tables for a fresh text load: up to 869 distinct words and 133 lines. The
     * punctuation marks are encoded and measured.
     */
    private static final void initFont() {
        byte[] spaceGlyph;
        spaceGlyph = encodeText(" ");
        spacing = (byte) measureText(spaceGlyph);
        textData = new byte[0x365][];
        buffer = new byte[0x365];
        audioBytes = new byte[punctuation.length];
        audioData = new byte[punctuation.length][];
        anchorX = 0;
        for (int i = 0; i < audioBytes.length; i++) {
            spaceGlyph = encodeText(punctuation[i] + "");
            audioData[i] = spaceGlyph;
        }
        rebuildWidths();
        dialogData = new short[0x85][];
    }

    /**
     * 1-based position of the mark, so 0 stays free to mean no mark in the 4-bit field; -1 when
     * absent.
     */
    private static final int findPunctuation(char ch) {
        int grp = -1;
        for (int i = 0; i < punctuation.length; i++) {
            if (punctuation[i] == ch)
                grp = i + 1;
        }
        return grp;
    }

    /**
     * Offset of a one-character word from lastKey, or -1 when the word is longer or outside the
     * range.
     */
    private static final int singleCharIndex(String s) {
        int glyph = -1;
        if (s.length() == 1) {
            char ch;
            glyph = (ch = s.charAt(0)) - lastKey;
            if ((ch < 0) || (ch > lineBreakChar - lastKey))
                glyph = -1;
        }
        return glyph;
    }

    /**
     * Returns the index of an equal stored word, or stores this one; a null word never matches, so
     * each is stored anew.
     */
    private static final int addUniqueGlyph(byte[] row) {
        int result = -1;
        for (int i = 0; i < anchorX; i++) {
            if (equalBytes(row, textData[i])) {
                result = i;
                break;
            }
        }
        if (result == -1) {
            result = anchorX++;
            textData[result] = row;
        }
        return result;
    }

    private static final String readString(DataInputStream in) {
        String value = null;
        try {
            value = in.readUTF();
        } catch (IOException ex) {
        }
        return value;
    }

    /**
     * Splits on spaces and newlines, each token keeping its delimiter at its end. Example: "Hi
     * there.\nGo" gives "Hi ", "there.\n" and "Go".
     */
    private static String[] splitWords(String line) {
        String d = " ";
        int wordLimit = 0;
        for (int cursor = 0; cursor != -1; cursor = line.indexOf(d, cursor)) {
            cursor += d.length();
            wordLimit++;
        }
        d = "\n";
        for (int cursor = 0; cursor != -1; cursor = line.indexOf(d, cursor)) {
            cursor += d.length();
            wordLimit++;
        }
        if (--wordLimit == 0)
            wordLimit = 1;
        String[] tokens = new String[wordLimit];
        int idx = 0;
        d = " ";
        for (int i = 0; i < tokens.length; i++) {
            int k = line.indexOf("\n", idx);
            int spaceIdx = line.indexOf(d, idx);
            if (k == -1)
                k = 9999999;
            if (spaceIdx == -1)
                spaceIdx = 9999999;
            int spaceIdx2 = spaceIdx;
            if (k < spaceIdx2)
                spaceIdx2 = k;
            spaceIdx2 += d.length();
            if (spaceIdx2 == 10000000)
                tokens[i] = line.substring(idx);
            else {
                tokens[i] = line.substring(idx, spaceIdx2);
                idx = spaceIdx2;
            }
        }
        return tokens;
    }

    /**
     * Width of punctuation mark number word (1-based), 0 for no mark.
     */
    private static final int leftPadOf(int word) {
        byte cx = 0;
        if (word != 0)
            cx = audioBytes[word - 1];
        return cx;
    }

    // word code: low 10 bits glyph index, 0x4000 single character, bits 10-13 trailing punctuation
    private static final int glyphWidth(short w) {
        // Single-character words take their glyphs from the resource table; other words use the
        // cached width or measure the stored word. Both then add the trailing mark's width and one
        // space.
        int cellIndex = w & 0x3FF;
        int i2 = buffer[cellIndex];
        if ((w & 0x4000) != 0) {
            byte[] sp;
            i2 = measureText(sp = loadBytes(cellIndex));
            i2 = i2
                    + leftPadOf((w & 0x3C00) >> 10);
            i2 += spacing;
        } else if (i2 == 0) {
            i2 = measureText(textData[cellIndex]);
            i2 = i2
                    + leftPadOf((w & 0x3C00) >> 10);
            i2 += spacing;
        }
        return i2;
    }

    /**
     * Clears cached word widths and measures the marks again with the current font.
     */
    private static final void rebuildWidths() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        for (int i = 0; i < audioBytes.length; i++) {
            audioBytes[i] = (byte) measureText(audioData[i]);
        }
    }

    /**
     * Reads "/l": a count byte and that many UTF strings, stored encoded with the current font.
     */
    private static final void loadResourceTable() {
        try {
            DataInputStream dis;
            byte count;
            resourceTable = new byte[count = (dis = new DataInputStream(
                    Class.forName("M").getResourceAsStream("/l"))).readByte()][];
            for (int i = 0; i < count; i++) {
                resourceTable[i] = encodeText(readString(dis));
            }
            dis.close();
        } catch (Exception err) {
        }
    }

    /**
     * Text file "/7"+variant starts with a table whose entry holds the distance from just after
     * itself to a block. A block is a first line slot, a line count and UTF strings. Each line is
     * split into word codes and stored in dialogData, one slot per line.
     */
    private static final void loadFontLines(int offset) {
        DataInputStream dis = null;
        try {
            (dis = new DataInputStream(Class.forName("M").getResourceAsStream("/7" + audioIndex))).skipBytes(2 * offset);
            dis.skipBytes(dis.readShort());
            short lineCount = 0;
            int slot = 0;
            try {
                slot = dis.readShort();
                lineCount = dis.readShort();
            } catch (IOException ex) {
            }
            for (int l = 0; l < lineCount; l++) {
                String line = readString(dis);
                String[] words = splitWords(line);
                for (int i = 0; i < words.length; i++) {
                    dialogData[slot] = new short[words.length];
                }
                for (int i = 0; i < words.length; i++) {
                    String word = words[i];
                    int flags = 0;
                    int n;
                    // Every token but the last keeps its space or newline delimiter from
                    // splitWords, so a trailing mark sits at length-2, and on the last token at
                    // length-1. A token with nothing before that spot (after a closing newline or
                    // between two spaces) becomes an empty word.
                    if (word.length() > 0 && word.charAt(word.length() - 1) == '\n') {
                        // 0x8000 marks a word whose token ended in a newline.
                        flags = flags | 0x8000;
                    }
                    n = 2;
                    if (i == words.length - 1)
                        n = 1;
                    int mark;
                    if (word.length() >= n
                            && (mark = findPunctuation(word.charAt(word.length() - n))) != -1) {
                        flags = flags | ((mark << 10) & 0x3C00);
                        word = word.substring(0, word.length() -
                                n);
                    } else
                        word = word.substring(0, word.length() -
                                (n - 1));
                    // One-character words in the singleCharIndex range become 0x4000 plus their
                    // offset, without mark bits; other words become flags plus a unique word
                    // index.
                    if ((n = singleCharIndex(word)) != -1)
                        n = n | 0x4000;
                    else
                        n = flags | addUniqueGlyph(encodeText(word));
                    dialogData[slot][i] = (short) (n & 0xFFFF);
                }
                slot++;
            }
            dis.close();
            System.gc();
        } catch (Exception err) {
            // A failed read still closes the stream.
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    private static final void setFontVariant(int i) {
        audioIndex = (byte) i;
    }

    /**
     * A word that would overflow starts a new line and is measured again there, so i advances only
     * when the word fits or stands alone on its line.
     */
    private static final int countLines(int line, int width) {
        int lineLen = 0;
        int i = 0;
        short[] s = dialogData[line];
        int w = 1;
        while (i < s.length) {
            if ((lineLen += glyphWidth(s[i])) > width && lineLen > glyphWidth(s[i])) {
                w++;
                lineLen = 0;
            } else {
                i++;
            }
        }
        return w;
    }

    /**
     * Hides all typed text until advanceBeat reveals it.
     */
    private static final void resetBeat() {
        anchorZ = 0;
    }

    /**
     * Reveals one glyph per 80 ms, several after a long frame, keeping the remainder. Example: 80
     * ms left and a 200 ms frame reveal 2 glyphs and leave 40 ms.
     */
    private static final boolean advanceBeat(long timeAdvance) {
        beatTimer = beatTimer - timeAdvance;
        if (beatTimer <= 0L) {
            anchorZ = anchorZ + 1;
            beatTimer = (beatTimer + 80L);
            while (beatTimer <= 0L) {
                anchorZ = anchorZ + 1;
                beatTimer = (beatTimer + 80L);
            }
            return true;
        }
        return false;
    }

    /**
     * Draws a whole line in mode 0.
     */
    private static final void drawLine(Graphics g, int line, int x, int y, int anchor) {
        drawLineAt(g, line, 0, dialogData[line].length, x, y, anchor);
    }

    private static final void drawLineAt(Graphics g, int line, int from, int to, int x, int y, int anchor) {
        drawGlyphs(g, line, from, to, x, y, anchor, 0);
    }

    /**
     * Draws words from..to of a line left to right; a centred or right anchor becomes a left start
     * by measuring the words first. Each mark is drawn pulled left by its own width from the
     * position after the word and its space, then another space follows. Counting modes stop once
     * the glyph limit is reached.
     */
    private static final void drawGlyphs(Graphics g, int line, int from, int to, int x, int y, int anchor,
            int mode) {
        short[] s = dialogData[line];
        int xPos = x;
        int align = anchor;
        if ((anchor & 1) != 0) {
            int lineLen2 = 0;
            for (int i = from; i < to; i++) {
                lineLen2 += glyphWidth(s[i]);
            }
            xPos -= (lineLen2 >> 1);
            align &= -2;
        } else if ((anchor & 8) != 0) {
            int lineLen2 = 0;
            for (int i = from; i < to; i++) {
                lineLen2 += glyphWidth(s[i]);
            }
            xPos -= lineLen2;
            align &= -9;
        }
        int drawAnchor = align | 16;
        for (int i = from; i < to; i++) {
            short w = (short) (s[i] & 0x3FF);
            if ((s[i] & 0x4000) != 0) {
                drawTextWithFlags(g, loadBytes(w), xPos, y, drawAnchor, mode);
                if ((mode != 0) && (messageVisible))
                    return;
            } else if (textData[w] != null) {
                drawTextWithFlags(g, textData[w], xPos, y, drawAnchor, mode);
                if ((mode != 0) && (messageVisible))
                    return;
            }
            xPos += glyphWidth(w);
            short mark;
            if ((mark = (short) ((s[i] & 0x3C00) >> 10)) != 0) {
                drawTextWithFlags(g, audioData[mark - 1], xPos - leftPadOf(mark), y, drawAnchor, mode);
                if ((mode != 0) && (messageVisible))
                    return;
                xPos = xPos + spacing;
            }
        }
    }

    /**
     * Draws one text line wrapped into a box in mode 0.
     */
    private static final boolean drawTextBlock(Graphics g, int line, int x, int y, int width, int height,
            int skipLines, int anchor) {
        return drawTextBlockWrapped(g, line, x, y, width, height, skipLines, anchor, 0);
    }

    /**
     * Word-wraps one line into a box: each line moves down by line height plus 2, skipLines
     * scrolls by whole line heights, and lines above y are not drawn. Returns false when the
     * following line would not fit, true when all text fitted.
     */
    private static final boolean drawTextBlockWrapped(Graphics g, int line, int x, int y, int width, int height,
            int skipLines, int anchor, int mode) {
        anchorY = 0;
        beatTimer = 80L;
        short[] s = dialogData[line];
        int xPos = x;
        int yPos = y - (skipLines * lineBlockHeight());
        int step = lineBlockHeight() + 2;
        if ((anchor & 1) != 0) {
            xPos += (width >> 1);
        } else if ((anchor & 8) != 0)
            xPos += width;
        int i = 0, sw = 0, li = 0;
        while (i < s.length) {
            if ((sw += glyphWidth(s[i])) > width && i != li) {
                if (yPos >= y) {
                    drawGlyphs(g, line, li, i, xPos, yPos, anchor, mode);
                }
                li = i;
                sw = 0;
                yPos += step;
                if ((yPos + step >= y + height))
                    return false;
            } else {
                i++;
            }
        }
        if ((i != li) && (yPos >= y)) {
            drawGlyphs(g, line, li, i, xPos, yPos, anchor, mode);
        }
        return true;
    }

    /**
     * Draws several text lines with gaps in mode 0.
     */
    private static final boolean drawTextBlocks(Graphics g, int[] h2, int x, int y, int width, int height,
            int skipLines, int anchor) {
        return drawTextBlocksWrapped(g, h2, x, y, width, height, skipLines, anchor, 0);
    }

    // h2 holds pairs: line index, then the number of blank lines before the next one; -1 ends the list
    private static final boolean drawTextBlocksWrapped(Graphics g, int[] h2, int x, int y, int width, int height,
            int skipLines, int anchor, int mode) {
        // Works like drawTextBlockWrapped over several lines. Lines scrolled above y still pass
        // through counting mode 2, so the typed count includes them. Returns false when text runs
        // past the bottom, else finished, which in counting mode says the typing reached the end.
        isMenuOpen = false;
        messageVisible = false;
        finished = false;
        anchorY = 0;
        int xPos = x;
        int step = lineBlockHeight() + 2;
        int yPos = y - (skipLines * lineBlockHeight());
        if ((anchor & 1) != 0) {
            xPos += (width >> 1);
        } else if ((anchor & 8) != 0)
            xPos += width;
        for (int h = 0; (h < h2.length) && (h2[h] != -1); h += 2) {
            int i = 0, sw = 0, li = 0;
            short[] s = dialogData[h2[h]];
            if (h > 0) {
                if (h2[h - 1] == -1)
                    return true;
                yPos += (step * h2[h - 1]);
            }
            if (yPos >= y + height) {
                if ((mode != 0) && (!messageVisible))
                    isMenuOpen = true;
                return false;
            }
            // Here li walks the words and i marks the start of the current line.
            while (li < s.length) {
                if ((sw += glyphWidth(s[li])) > width && li != i) {
                    if (yPos >= y) {
                        drawGlyphs(g, h2[h], i, li, xPos, yPos, anchor, mode);
                        i = li;
                        sw = 0;
                        yPos += step;
                        if (yPos < y + height) {
                            continue;
                        } else {
                            if ((mode != 0) && (!messageVisible))
                                isMenuOpen = true;
                            return false;
                        }
                    } else {
                        drawGlyphs(g, h2[h], i, li, xPos, yPos, anchor, 2);
                        i = li;
                        sw = 0;
                        yPos += step;
                    }
                } else {
                    li++;
                }
            }
            if ((li != i) && (yPos >= y) && (h2[h] != -1)) {
                drawGlyphs(g, h2[h], i, li, xPos, yPos, anchor, mode);
                yPos += step;
                if (yPos < y + height)
                    continue;
                if ((mode != 0) && (!messageVisible))
                    isMenuOpen = true;
                // A line ending at the bottom still reports false while more entries follow.
                if (h + 1 != h2.length)
                    if (h2[h + 1] != -1)
                        return false;
                return finished;
            }
        }
        return finished;
    }

    /**
     * Tests each active actor of groupA against every other active actor of groupB: body contact
     * where mergeAllowed allows the kinds, then sensor 0 of b when it is on ([0] is 1) and
     * blockedCells allows a's kind for its type ([1]). Counts are read first, so the lists must
     * not change during the pass.
     */
    private static final void collideLists(ActorList groupA, ActorList groupB) {
        int countA, i, j, k;
        int countB;
        Actor actorA, actorB;
        countA = groupA.count();
        countB = groupB.count();
        groupA.rewind();
        for (i = 1; i <= countA; i++) {
            if ((actorA = groupA.next()).active) {
                groupB.rewind();
                for (j = 1; j <= countB; j++) {
                    if ((actorB = groupB.next()) != actorA) {
                        if (actorB.active) {
                            if (mergeAllowed[actorA.kind][actorB.kind] == true)
                                if (spritesCollide(actorA, actorB, mergeBuffer) == true)
                                    resolveCollision(actorA, actorB, 0, mergeBuffer);
                            for (k = 0; k < 1; k++) {
                                if (actorB.sensors[k][0] == 1)
                                    if (blockedCells[actorA.kind][actorB.sensors[k][1]] == true)
                                        if (inSensorRange(actorA, actorB, (short) k, mergeBuffer) == true)
                                            resolveCollision(actorA, actorB, k + 1, mergeBuffer);
                            }
                        }
                    }
                }
            }
        }
    }

    // Body contact: the boxes overlap. out[0] tells resolveCollision where a is: 0 beside b, 1 on top, 2 under.
    private static final boolean spritesCollide(Actor a, Actor b, short[] out) {
        // Centre distance against half the summed sizes. Example: widths 20 and 10 with dx 12 give
        // an x overlap of 3. The axis with less overlap decides the side: less in x is side
        // contact, otherwise dy < 0 puts a on top.
        int dx = a.x - b.x;
        int dy = a.y - b.y;
        int overlapX = (a.width + b.width) / 2 - Math.abs(dx);
        int overlapY = (a.height + b.height) / 2 - Math.abs(dy);
        if (overlapX <= 0 || overlapY <= 0) {
            return false;
        }
        out[0] = (short) (overlapX < overlapY ? 0 : dy < 0 ? 1 : 2);
        return true;
    }

    // Type 0 is body contact of hero a (allies holds heroes only) with b; type k + 1 means a entered sensor k of b.
    private static final void resolveCollision(Actor a, Actor b, int type, short[] out) {
        if (type == 0) {
            ((Hero) a).touch(b, out[0]);
        } else {
            b.sense(a);
        }
    }

    // Every sensor has the same reach: Actor.SENSOR_RANGE across and half of it up or down.
    private static final boolean inSensorRange(Actor a, Actor b, short sensor, short[] out) {
        return Math.abs(a.x - b.x) <= Actor.SENSOR_RANGE && Math.abs(a.y - b.y) <= Actor.SENSOR_RANGE / 2;
    }

    /**
     * Longest keyframe sequence duration in the subtree, searching Groups recursively; used as the
     * clip length.
     */
    private static final int maxAnimDuration(Node node) {
        int maxMs = 0;
        int trackCount = ((Object3D) node).getAnimationTrackCount();
        for (int i = 0; i < trackCount; i++) {
            AnimationTrack track;
            KeyframeSequence sequence;
            int d;
            track = ((Object3D) node).getAnimationTrack(i);
            sequence = track.getKeyframeSequence();
            d = sequence.getDuration();
            if (d > maxMs)
                maxMs = d;
        }
        Group g;
        int childCount;
        int childMs;
        if (node instanceof Group) {
            g = (Group) node;
            childCount = g.getChildCount();
            for (int i = 0; i < childCount; i++) {
                childMs = maxAnimDuration(g.getChild(i));
                if (childMs > maxMs)
                    maxMs = childMs;
            }
        }
        return maxMs;
    }

    /**
     * A loaded world may name an active camera that is not in its graph; it is added so rendering
     * finds it.
     */
    private static final void attachActiveCamera() {
        if (world == null)
            return;
        Camera activeCam;
        if ((activeCam = world.getActiveCamera()) == null)
            return;
        if (containsNode(world, activeCam))
            return;
        ((Group) world).addChild(activeCam);
    }

    /**
     * Searches the whole subtree, not only direct children.
     */
    private static final boolean containsNode(Group g, Node n) {
        int count = g.getChildCount();
        for (int i = 0; i < count; i++) {
            Node child;
            if ((child = g.getChild(i)) == n)
                return true;
            if (child instanceof Group)
                if (containsNode((Group) child, n))
                    return true;
        }
        return false;
    }

    /**
     * null falls back to the shared Graphics3D instance; a held animation action is cleared.
     */
    public static final void setRenderTarget(Graphics3D g3d, int x, int y, int w, int h) {
        if (g3d == null)
            g3d = Graphics3D.getInstance();
        graphics3D2 = g3d;
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = w;
        viewport[3] = h;
        animTarget = -1;
    }

    /**
     * Loads an M3G file and keeps the first World in it. A load failure returns with world
     * unchanged; a file without a World leaves world null.
     */
    public static final void loadScene(String path) {
        Object3D[] objects;
        try {
            objects = Loader.load(path);
        } catch (Exception e) {
            return;
        }
        world = null;
        for (int i = 0; (world == null) && (i < objects.length); i++) {
            if (objects[i] instanceof World)
                world = (World) objects[i];
        }
        if (world == null)
            return;
        attachActiveCamera();
        world.getActiveCamera();
        animDuration = maxAnimDuration(world);
        animating = false;
        introShown = false;
        gameOver = true;
        animSpeed = 0;
        animTarget = -1;
    }

    /**
     * Drops the world so its memory can be collected.
     */
    public static final void clearScene() {
        animating = false;
        animDuration = 0;
        animTarget = -1;
        world = null;
        System.gc();
    }

    /**
     * Camera of the loaded world, or null.
     */
    public static final Camera getCamera() {
        if (world == null)
            return null;
        return world.getActiveCamera();
    }

    /**
     * With the first argument true the clip time keeps growing past its end instead of stopping.
     */
    public static final void playAnimation(boolean once, int animId) {
        if (world == null)
            return;
        introShown = once;
        animating = true;
        animSpeed = 0;
        animTarget = animId;
    }

    /**
     * Returns false once the clip time reaches its end, where it is held on the last millisecond.
     */
    public static final boolean updateAnimation(long deltaMs) {
        if (world == null)
            return false;
        // While animTarget is listed among the first eventCount pressedKeys, the animation is held
        // and false is returned.
        if (animTarget != -1) {
            for (int te = 0; te < eventCount; te++) {
                if (pressedKeys[te] == animTarget)
                    return false;
            }
        }
        if (!animating)
            deltaMs = 0;
        if (gameOver) {
            gameOver = false;
            deltaMs = 0;
        }
        boolean running = true;
        animSpeed += (int) deltaMs;
        if (animSpeed >= animDuration && !introShown) {
            running = false;
            animSpeed = animDuration - 1;
        }
        ((Object3D) world).animate(animSpeed);
        return running;
    }

    /**
     * Renders the loaded world into the viewport rectangle, if any.
     */
    public static final void renderScene(Graphics g) {
        if ((graphics3D2 == null) || (world == null))
            return;
        g.setClip(viewport[0], viewport[1], viewport[2], viewport[3]);
        graphics3D2.bindTarget(g);
        graphics3D2.setViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        graphics3D2.render(world);
        graphics3D2.releaseTarget();
    }

    // The title scene after the logos: its clip plays once, and the select action skips it.
    private static final void enterScene(String path, int id) {
        loadScene(path);
        // 6 is the menu select action.
        playAnimation(false, id);
        exitCode = 13;
    }

    /**
     * Once the clip has ended, been skipped or failed to load, the menu follows (state 6 shows the
     * screen chosen in state 1). The skipping key is dropped so it does not also select.
     */
    private static final void updateScene(long delta) {
        // Leaving this state clears the scene and any held action.
        if (!updateAnimation(delta)) {
            clearScene();
            clearPendingKeys();
            exitCode = 6;
        }
    }

    /**
     * Command tags: 0 title text, 1 left/right selector, 2 text panel, 3 name editor, 4 high-score
     * list, 5 number selector; each tag has a draw, setup, select and move handler in these four
     * dispatchers.
     */
    private static final void drawCommand(Graphics g, short[] cmd) {
        switch (cmd[0]) {
            case 0:
                drawTitle(g, cmd);
                return;
            case 1:
                drawCenteredText(g, cmd);
                return;
            case 2:
                drawMenuPanel(g, cmd);
                return;
            case 3:
                drawNameEditor(g, cmd);
                return;
            case 4:
                drawEntryList(g, cmd);
                return;
            case 5:
                drawNavArrows(g, cmd);
                return;
            default:
                return;
        }
    }

    /**
     * Setup for each command when a screen is entered.
     */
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

    /**
     * Select on the focused command; titles ignore it.
     */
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

    /**
     * Direction input on the focused command: arg1 -1 or 1 for left or right, arg2 -1 or 1 for up
     * or down.
     */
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
     * Actions a selector entry can run: 9-17 pick level 0-8, 18-20 mode 0-2, 6-8 difficulty 0-2,
     * 3-5 stage 5-3, 29 and 30 sound on and off, 31-35 text variant 0-4, 36 nothing.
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
                GameCanvas.resumePlay();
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
     * Story win conditions per level from the actor counters. Levels 4 and 7 need the clock below
     * one second, which a countdown reaches at its end; level 4 also allows at most 3 type-10
     * actors.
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
     * Most levels are lost once a type-0 actor is counted, the same test as isPlayerOut. Levels 3, 4
     * and 6 are also lost by other routes.
     */
    private static final boolean isStageLost() {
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
                // Level 4 is also lost once at least 1000 ms are on the clock and at least 4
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
     * Mode 0 compares against bombCount, and mode 2 checks the type at fixedStageParam. Other modes never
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
                if (Actor.typeCounts[fixedStageParam] < 1) break;
                result = true;
            }
        }
        return result;
    }

    /**
     * Lost once any type-0 actor is counted.
     */
    private static final boolean isPlayerOut() {
        boolean result = false;
        if (Actor.typeCounts[0] >= 1) {
            result = true;
        }
        return result;
    }

    // The round is won: the story goal on levels 0-8, the picked goal in the quick modes.
    private static final boolean isRoundWon() {
        return gameMode == 3 ? isStageGoalMet() : isModeGoalMet();
    }

    // The round is lost, by the same split as isRoundWon.
    private static final boolean isRoundLost() {
        return gameMode == 3 ? isStageLost() : isPlayerOut();
    }

    /**
     * Shows text textId over the game in state 8 until a key is pressed. Every caller passes true.
     * The short hold keeps a key that is still down from closing the message at once.
     */
    private static final void showMessage(int textId, boolean wait) {
        messageId = textId;
        exitCode = 8;
        stateTimer = 500L;
        clearPendingKeys();
    }

    // A lost story level: the message, then the round ends as a game over (state 8, needsRepaint).
    private static final void loseStoryRound(int textId) {
        GameCanvas.showMessage(textId, true);
        needsRepaint = true;
        playGameMusic();
    }

    /**
     * A won round ends in state 8 on the last frame of play. The story goes on through advanceStory
     * once a key is pressed; the quick modes leave for their results like a loss.
     */
    private static final void winRound() {
        messageId = -1;
        exitCode = 8;
        stateTimer = 1000L;
        clearPendingKeys();
        if (gameMode == 3) {
            hasSave = true;
        } else {
            needsRepaint = true;
        }
        playMenuMusic();
    }

    // A lost round in modes 0-2: state 8 then leads to the high scores (mode 1) or screen 25.
    private static final void loseRound() {
        messageId = -1;
        exitCode = 8;
        stateTimer = 1000L;
        clearPendingKeys();
        needsRepaint = true;
        playGameMusic();
    }

    /**
     * The story level was won: the campaign counter moves on and advanceMove picks what follows
     * (screen 5 when a stage unlocks, 4 when the campaign is done, else the score screen 23),
     * leaving play the way state 8 does.
     */
    private static final void advanceStory() {
        // fontSize counts the story levels cleared.
        ++fontSize;
        GameCanvas.leavePlay();
        fadeIn = false;
        inputMode = -1;
        GameCanvas.advanceMove();
    }

    // Leaves play for the menus (state 6): the stage and its sounds go, the menu texts come back.
    private static final void leavePlay() {
        // Also stops music and rebuilds the text tables for the menus.
        exitCode = 6;
        GameCanvas.loadAssets();
        GameCanvas.startWipeOut(0x99AAAA);
        GameCanvas.stopCurrentMusic();
        GameCanvas.releaseMusic();
        GameCanvas.initFont();
        System.gc();
        GameCanvas.loadCore();
    }

    // Opening the pause menu is left to the next play frame (state 4 checks finishFlag), outside
    // the input loop.
    private static final void openPauseMenu() {
        // The pause menu opens on the next play frame.
        finishFlag = true;
        // The pause key, still held, must not open the menu again once play resumes.
        clearPendingKeys();
    }

    // Advances the game's state machine by one frame; exitCode holds the current state.
    private static final void updateState(long delta) {
        // Resuming after a hide zeroes this frame's delta. Without that, the time spent paused
        // would pass into timers and actors in a single step. State 1 is excluded because it
        // reloads everything anyway.
        if (isIntroDone && exitCode != 1) {
            // Resumes music only if it was playing when the canvas was hidden.
            GameCanvas.handleResume();
            isIntroDone = false;
            delta = 0L;
        }
        // States: 1 boot, 2 logos, 11 and 13 title scene, 3 stage load, 5 first play frame, 4
        // play, 6 menu load, 7 menu, 8 message over play, 10 quit, 14 idle; any other value
        // restarts at 1.
        switch (exitCode) {
            case 1: {
                // busy makes key events drop held actions while loading.
                busy = true;
                fadeIn = false;
                GameCanvas.loadSettings();
                // The font image is built while the large buffers exist, then they are swapped for
                // the smaller pair that stays allocated.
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
                GameCanvas.setRenderTarget(GameCanvas.getGraphics3D(), 0, 0, 176, 220);
                Hero.squad = new ActorList(40);
                enemies = new ActorList(10);
                flyers = new ActorList(40);
                allies = new ActorList(10);
                collidables = new ActorList(50);
                pauseButton = new ActorList(25);
                int i = 0;
                while (i < 7) {
                    actorLists[i] = new ActorList(40);
                    ++i;
                }
                advanceEnabled = true;
                actionEnabled = true;
                returnToStart = true;
                GameCanvas.loadScripts("/i");
                // Menu screen 15 is set up now and is shown once state 6 first loads the menus.
                GameCanvas.loadLevel(15);
                System.gc();
                GameCanvas.setKeyBindings(buttonMapping);
                exitCode = 2;
                return;
            }
            case 2: {
                busy = true;
                // Logos until they run out, then the title scene.
                if (GameCanvas.advanceIntro(delta)) {
                    exitCode = 11;
                    return;
                }
                break;
            }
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
            // Loads a stage after the wipe-out ends. Nine progress steps: five ticks here and four
            // inside loadLevel.
            case 3: {
                if (GameCanvas.updateFade(delta)) break;
                GameCanvas.initView(0);
                GameCanvas.initView(1);
                GameCanvas.configureView(0, 327680, 1280);
                GameCanvas.configureView(1, 327680, 1280);
                GameCanvas.stopCurrentMusic();
                GameCanvas.releaseMusic();
                iconImage4 = null;
                coinImage = null;
                heartImage = null;
                hudImage = null;
                backBuffer3 = null;
                atlas5004 = null;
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
                // timerVisible and timerEnabled.
                switch (gameMode) {
                    case 0:
                    case 2: {
                        bossTimer = 0L;
                        timerVisible = false;
                        timerEnabled = false;
                        break;
                    }
                    case 1: {
                        bombCount = 3;
                        bossTimer = 0L;
                        timerVisible = false;
                        timerEnabled = false;
                    }
                }
                if (gameMode != 3) {
                    loadTimer = 5;
                } else {
                    loadTimer = 0;
                }
                exitRequested = false;
                hasSave = false;
                needsRepaint = false;
                finishFlag = false;
                bronzeCount = 0;
                goldCount = 0;
                silverCount = 0;
                inputLocked = false;
                player = null;
                emptyTileIndex = -1;
                Hero.selection = -1;
                forceSpawn = false;
                tutorialStep = 0;
                dialogIndex = 0;
                tutorialAwaitedKey = -1;
                // Per-round counters and flags are reset before anything is created.
                GameCanvas.startProgress(9);
                try {
                    DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream("/d"));
                    levelData = Actor.readLevelData(in);
                    in.close();
                    System.gc();
                }
                catch (Exception e) {
                }
                GameCanvas.tickProgress();
                // Copies each template's spawn values, skipping its first two shorts, into the
                // spawn table; the first short gives their count.
                Actor.spawnData = new short[GameCanvas.levelData.length][][];
                for (int i = 0; i < GameCanvas.levelData.length; ++i) {
                    Actor.spawnData[i] = new short[GameCanvas.levelData[i].length][];
                    for (int j = 0; j < GameCanvas.levelData[i].length; ++j) {
                        short len = GameCanvas.levelData[i][j][0];
                        Actor.spawnData[i][j] = new short[len];
                        System.arraycopy(GameCanvas.levelData[i][j], 2, Actor.spawnData[i][j], 0, len);
                    }
                }
                // The first hero, template 1 at (32, 160), is created before the map entities.
                GameCanvas.createCharacter(1, 32, 160);
                Enemy enemyTemplate = Enemy.create(257);
                enemyTemplate.setActive(true);
                if (GameCanvas.currentLevel == 7 || GameCanvas.gameMode != 3) {
                    Hero.aiEnabled = true;
                }
                GameCanvas.tickProgress();
                if (gameMode == 3) {
                    difficulty = GameCanvas.levelStartTable[GameCanvas.currentLevel];
                }
                // Difficulty picks the tile palette: 6 for 1, 8 for 2, 7 for anything else.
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
                // loadTimer 5 makes loadEntity read past map entities in quick modes, which
                // scatter their own objects.
                GameCanvas.loadLevel(GameCanvas.currentLevel, loadTimer, 9);
                levelWidth = mapCols * 32;
                levelHeight = colCount * 32;
                GameCanvas.initParticles();
                GameCanvas.buildRemap();
                if (GameCanvas.gameMode == 3) {
                    forceSpawn = true;
                    tutorialTimer = 0L;
                }
                // The font is rebuilt in the stage palette, 9 for difficulty 1 and 11 otherwise,
                // between the large and small buffer sizes.
                GameCanvas.release();
                GameCanvas.init(6275);
                if (GameCanvas.difficulty == 1) {
                    GameCanvas.reloadGlyph(0, 9);
                } else {
                    GameCanvas.reloadGlyph(0, 11);
                }
                GameCanvas.release();
                GameCanvas.init(2100);
                ((Actor)GameCanvas.player).state = 7;
                GameCanvas.player.stamina = GameCanvas.player.maxStamina * 33 / 100;
                GameCanvas.player.locked = false;
                GameCanvas.player.active = true;
                GameCanvas.player.savedInvisible = GameCanvas.player.invisible;
                GameCanvas.player.isPlayer = true;
                GameCanvas.player.invisible = false;
                GameCanvas.player.enabled = true;
                // The clock starts from bossTimer: the level countdown in story mode, 0 in quick
                // modes.
                GameCanvas.elapsedTime2 = GameCanvas.bossTimer;
                switch (GameCanvas.gameMode) {
                    case 0: 
                    case 1: 
                    case 2: {
                        GameCanvas.spawnRandomActors();
                    }
                }
                GameCanvas.tickProgress();
                // Templates are dropped once every object is created.
                levelData = (short[][][])null;
                GameCanvas.spawnLevelObjects();
                Actor.spawnData = (short[][][])null;
                actors = Actor.createActors();
                GameCanvas.setKeyBindings(keyMapping);
                GameCanvas.setCameraCenter(((Actor)GameCanvas.player).x, GameCanvas.player.y);
                int actorCount = actors.size();
                if (GameCanvas.gameMode == 3) {
                    if (Hero.squadMode == 2) {
                        Hero.squad.clear();
                        actors.reset();
                        for (int i = 1; i <= actorCount; ++i) {
                            Actor actor = actors.next();
                            // Squad mode 2 rebuilds the squad from enemies on the player's team.
                            // When linkedLevel is not -1, only that group is taken.
                            if (!actor.isEnemy || actor.team != GameCanvas.player.team || GameCanvas.linkedLevel != -1 && actor.groupId != GameCanvas.linkedLevel) continue;
                            Hero.squad.add(actor);
                        }
                        actors.reset();
                        for (int i = 1; i <= actorCount; ++i) {
                            Actor actor = actors.next();
                            if (!actor.isHero || actor.team == GameCanvas.player.team || ((Hero)actor).aiMode == 0 || ((Hero)actor).dying || actor.state == 11) continue;
                            ((Hero)actor).wakeUp();
                        }
                    }
                    // Squad mode 1 makes each AI hero on leader 1's team follow that leader.
                    if (Hero.squadMode == 1) {
                        Actor leader = Hero.getLeader(1);
                        for (Actor actor = actors.first(); actor != null; actor = actors.next()) {
                            if (!actor.isHero || actor.team != leader.team || ((Hero)actor).aiMode == 0) continue;
                            ((Hero)actor).follow(leader);
                        }
                    }
                }
                GameCanvas.tickProgress();
                // Each actor goes into the list for its drawing layer.
                actors.reset();
                for (int i = 1; i <= actorCount; ++i) {
                    Actor actor = actors.next();
                    actorLists[actor.layer].add(actor);
                }
                // Heroes of kinds 1 and 2 touch kind-2 bodies; kind 1 triggers sensor types 1 and
                // 2, kind 2 type 3.
                GameCanvas.mergeAllowed[1][2] = true;
                GameCanvas.mergeAllowed[2][2] = true;
                GameCanvas.blockedCells[1][1] = true;
                GameCanvas.blockedCells[1][2] = true;
                GameCanvas.blockedCells[2][3] = true;
                GameCanvas.loadAllSounds();
                GameCanvas.tickProgress();
                // State 5 starts the wipe-in before play begins.
                exitCode = 5;
                return;
            }
            case 5: {
                // Falls through to state 4, so the first play frame runs with a zero delta.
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
                // While the wipe runs, play time stands still and key events drop held actions.
                if (fading = GameCanvas.updateFade(delta)) {
                    delta = 0L;
                }
                busy = fading;
                // With the timer on, elapsedTime2 counts down and stops at 0. Otherwise it
                // counts up.
                if (timerEnabled) {
                    elapsedTime2 -= delta;
                    if (elapsedTime2 <= 0L) {
                        elapsedTime2 = 0L;
                    }
                } else {
                    elapsedTime2 += delta;
                }
                GameCanvas.processInput(delta);
                // The player flickers every 75 ms while invulnerable and blinking.
                if (player.invulnerable) {
                    if (player.blinking) {
                        blinkTimer += delta;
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
                actorCount = actorList.size();
                // The per-frame lists are rebuilt from scratch after the actors have moved.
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
                // Only heroes are tested, against every active actor.
                GameCanvas.collideLists(allies, collidables);
                Hero.tickAll(delta);
                Enemy.tickAll(delta);
                // The camera stays put while the player is in state 8.
                if (((Actor)GameCanvas.player).state != 8) {
                    GameCanvas.clampCamera();
                }
                GameCanvas.updateScroll();
                // exitCode != 8 keeps a result from firing again while its message waits.
                if (GameCanvas.isRoundWon() && exitCode != 8) {
                    GameCanvas.winRound();
                } else if (GameCanvas.isRoundLost() && exitCode != 8) {
                    if (gameMode != 3) {
                        GameCanvas.loseRound();
                    } else if (!exitRequested) {
                        if (timerEnabled) {
                            timerVisible = false;
                        }
                        GameCanvas.loseStoryRound(0x6B);
                        exitRequested = true;
                    }
                }
                // In mode 3 on levels 0 to 2, this fires at or below half health: a maximum of 10
                // triggers at 5. It shows state 100 and then 101, at most twice. The early return
                // skips updateTutorial for that frame.
                if ((GameCanvas.currentLevel == 0 || GameCanvas.currentLevel == 1 || GameCanvas.currentLevel == 2) && dialogIndex <= 1 && player.health <= player.maxHealth / 2 && GameCanvas.gameMode == 3) {
                    GameCanvas.showMessage(100 + dialogIndex, true);
                    ++dialogIndex;
                    return;
                }
                if (forceSpawn && !fading) {
                    GameCanvas.updateTutorial(delta);
                    return;
                }
                return;
            }
            // Menu load: waits for the wipe-out, loads texts and the first screen on the first
            // run, then builds the backdrop for the menu style and starts the wipe-in.
            case 6: {
                busy = true;
                if (GameCanvas.updateFade(delta)) {
                    return;
                }
                if (firstRun) {
                    GameCanvas.startProgress(3);
                    GameCanvas.loadFontLines(0);
                    GameCanvas.tickProgress();
                    GameCanvas.loadFontLines(6);
                    GameCanvas.tickProgress();
                    GameCanvas.loadFontLines(3);
                    GameCanvas.tickProgress();
                }
                if (firstRun) {
                    GameCanvas.loadLevel(16);
                }
                // In screenId 9 the key bindings and scene are left as they are, and no wipe is
                // started.
                if (screenId != 9) {
                    GameCanvas.setKeyBindings(buttonMapping);
                    if (inputMode == 1) {
                        GameCanvas.reloadScene();
                        if (screenId == 21) {
                            // Screen 21's text id becomes the number of lines its story text needs
                            // beyond the rows the panel shows, never below 0.
                            listSpacing = GameCanvas.countLines(listSpacing, 144);
                            int firstEntryY = 64 + (GameCanvas.lineBlockHeight() + 2 << 1);
                            int listEndY = 220 - firstEntryY - 54;
                            int visibleEntries = listEndY / (GameCanvas.lineBlockHeight() + 2) * (GameCanvas.lineBlockHeight() + 2) - (GameCanvas.lineBlockHeight() + 2);
                            listSpacing -= visibleEntries / (GameCanvas.lineBlockHeight() + 2);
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
            // Menu frame: input, typing and rotation pause while a wipe runs.
            case 7: {
                boolean fading;
                busy = fading = GameCanvas.updateFade(delta);
                if (fading) {
                    delta = 0L;
                }
                // The beat only advances in screenId 21 with autoAim off.
                if (screenId == 21 && !autoAim) {
                    GameCanvas.advanceBeat(delta);
                }
                GameCanvas.updateFrame(delta);
                GameCanvas.updateRotation(delta);
                return;
            }
            // Stays until the hold has passed and an action is held, then returns to play (state
            // 4) or leaves it.
            case 8: {
                busy = false;
                stateTimer -= delta;
                if (eventCount <= 0 || stateTimer > 0L) return;
                stateTimer = 0L;
                GameCanvas.clearPendingKeys();
                exitCode = 4;
                if (forceSpawn) {
                    GameCanvas.updateTutorial(0L);
                }
                if (hasSave) {
                    hasSave = false;
                    GameCanvas.advanceStory();
                }
                if (!needsRepaint) return;
                GameCanvas.leavePlay();
                // Story and mode 1 go to the score: name entry screen 17 when the total ranks,
                // else screen 1.
                if (gameMode == 3 || gameMode == 1) {
                    GameCanvas.loadHighScores();
                    charSpacing = GameCanvas.computeScore();
                    bestScore += charSpacing;
                    lastInputIndex = GameCanvas.findRank(bestScore, elapsedTime2);
                    hasDialog = true;
                    inputMode = -1;
                    if (lastInputIndex != -1) {
                        GameCanvas.loadLevel(17);
                    } else {
                        GameCanvas.loadLevel(1);
                    }
                    fadeIn = false;
                    GameCanvas.startWipeOut(0xE3C07C);
                    return;
                }
                fadeIn = false;
                exitCode = 6;
                inputMode = 0;
                GameCanvas.loadLevel(25);
                GameCanvas.startWipeOut(0x99AAAA);
                return;
            }
            // Quit: frees text tables, image buffers and 3D views before calling quitApp.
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

    /**
     * Called when the canvas is shown again.
     */
    private static final void skipIntro() {
        // The flag is only set while paused. updateState consumes it on the next frame, and keys
        // are always cleared.
        if (paused) {
            isIntroDone = true;
        }
        GameCanvas.clearPendingKeys();
    }

    /**
     * Builds a hero from template record levelData[0][templateId]. The record holds data[0] spawn
     * values from index 2, then the hero fields in fixed order from index data[0] + 2. Returns
     * null on any exception.
     */
    private static final Hero createCharacter(int id, int x, int y) {
        try {
            Hero hero = Hero.create(id);
            short[] data;
            int pos = (data = levelData[0][hero.templateId])[0] + 2 - 1;
            hero.setPosition(x, y);
            hero.setRespawnPoint(x, y);
            pos++;
            // A controllable template becomes the player, and an existing player is marked
            // removed.
            boolean controllable = data[pos] == 1;
            hero.enabled = data[++pos] == 1;
            pos++;
            hero.kind = data[pos];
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
            ((Actor) hero).health = data[pos];
            pos++;
            ((Actor) hero).damage = data[pos];
            pos++;
            hero.setSpriteIndex(data[pos]);
            pos++;
            hero.lifeCount = data[pos];
            hero.collidable = data[++pos] == 1;
            hero.gravity = data[++pos] == 1;
            // blocking is set when the value is not 1.
            hero.blocking = data[++pos] != 1;
            hero.moving = data[++pos] == 1;
            pos++;
            hero.aiMode = data[pos];
            hero.canJump = data[++pos] == 1;
            hero.showLifeCount = data[++pos] == 1;
            // Controllable heroes start unarmed and their weapon field is passed over.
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
            // Seconds in the record, milliseconds in the hero.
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
            // An optional path: flag 1, then four shorts.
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
            // Quick modes drop links and start every hero in state 0.
            if (gameMode != 3) {
                hero.setLink(-1);
                hero.setState(0);
            }
            hero.currentStep = hero.stepSize;
            hero.resetState();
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
                // Category 5 for the player, 6 for enemies, 4 for the rest.
                hero.category = 5;
            } else if (enemy) {
                hero.category = 6;
            } else {
                hero.category = 4;
            }
            hero.activate();
            ((Actor) hero).startX = ((Actor) hero).x;
            hero.startY = ((Actor) hero).y;
            hero.livesLeft = hero.lifeCount;
            if (hero.livesLeft > 1) {
                hero.showLifeCount = true;
            }
            hero.setLifeCount(hero.lifeCount);
            hero.updateBounds();
            hero.currentHealth = ((Actor) hero).health;
            hero.displayedHealth = ((Actor) hero).health;
            hero.animator.reset();
            hero.setMask(3891);
            hero.setModel(data[2] & 0xff);
            hero.setTarget(-1);
            return hero;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a map object from template record levelData[1][templateId], with fields from index
     * data[0] + 2 as in createCharacter. Returns null on any exception.
     */
    private static final MapObject createObject(int id, int x, int y) {
        try {
            MapObject object = MapObject.create(id);
            short[] data;
            int pos = (data = levelData[1][object.templateId])[0] + 2 - 1;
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
            // Speed is stored as a percentage and turned into 12-bit fixed point: 100 gives 4096,
            // 50 gives 2048.
            object.setSpeed((data[pos] << 12) / 100);
            pos++;
            object.lifeCount = data[pos];
            pos++;
            object.collidable = data[pos] == 1;
            object.gravity = data[++pos] == 1;
            pos++;
            object.moveMode = data[pos];
            object.breakable = data[++pos] != 1;
            object.pushable = data[++pos] == 1;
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
            // The offsets move the object off its cell centre before its start position is
            // recorded.
            if (object.offsetX != 0) {
                object.x += object.offsetX;
            }
            if (object.offsetY != 0) {
                object.y += object.offsetY;
            }
            ((Actor) object).startX = object.x;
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

    /**
     * Creates a map entity at its cell centre; rows in the file count from the bottom, so row r
     * sits at colCount - r - 1. Format 5 reads past the instance values, 7 shorts for heroes and 5
     * for objects, keeping the stream aligned.
     */
    private static void loadEntity(int type, int id, int col, int row, DataInputStream stream, int format) {
        try {
            int flippedRow = colCount - row - 1;
            if (type == 0) {
                if (format == 5) {
                    stream.readShort();
                    stream.readShort();
                    stream.readShort();
                    stream.readShort();
                    stream.readShort();
                    stream.readShort();
                    stream.readShort();
                } else {
                    // Example: column 2, row 0 in a 7-row map gives (80, 208).
                    Hero hero = createCharacter(id, 32 * col + 16, 32 * flippedRow + 16);
                    hero.speed = stream.readShort();
                    hero.baseSpeed = hero.speed;
                    ((Actor) hero).damage = stream.readShort();
                    hero.timerDelay = stream.readShort() * 1000;
                    hero.timerTarget = stream.readShort() - 1;
                    if (hero.timerDelay > 0L || hero.timerTarget >= 0) {
                        hero.armTimer();
                    }
                    hero.setGroup(stream.readShort());
                    hero.setState(stream.readShort());
                    hero.setLink(stream.readShort());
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
                    // The instance's offsets replace the template's, which createObject applied.
                    object.setPosition(32 * col + 16, 32 * flippedRow + 16);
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
                    ((Actor) object).startX = object.x;
                    object.startY = object.y;
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Bounds are in cells: the left or top edge of the first cell and the right or bottom edge of
     * the last. Example: left 1 and right 5 give 32 and 192. Quick modes ignore goal, style, link
     * and timer.
     */
    private static void applyLevelSettings(short[] settings) {
        if (gameMode == 3) {
            short goal;
            if ((goal = settings[0]) > -1) {
                Hero.goalX = 32 * goal + 16;
            } else {
                Hero.goalX = -1;
            }
        }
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
            // A positive time in seconds turns on the countdown clock.
            if ((seconds = settings[9]) > 0) {
                bossTimer = seconds * 1000;
                timerVisible = true;
                timerEnabled = true;
                return;
            }
            bossTimer = 0L;
            timerVisible = false;
            timerEnabled = false;
            return;
        }
        Hero.setLevelStyle(0);
        linkedLevel = -1;
    }

    private static final void refreshTiles(boolean[] usedTiles) {
        remapTiles(usedTiles);
    }

    // The encoded glyphs of a one-character word, from the table "/l" holds.
    private static byte[] loadBytes(int index) {
        return resourceTable[index];
    }

    /**
     * Queues a scroll by x and y pixels.
     */
    private static final void requestMove(int x, int y) {
        addPendingScroll(x, y);
    }

    /**
     * Held actions go to the player every frame; opposite directions 1 and 2 are settled first,
     * and fire re-arms once not held. The awaited tutorial action ends the tutorial wait. Pause
     * works even while input is locked or the player is dying.
     */
    private static final void processInput(long elapsed) {
        player.updateControls();
        if (!inputLocked && !player.dying) {
            boolean keyOnePressed = false;
            boolean keyTwoPressed = false;
            boolean firePressed = false;
            for (int k = 0; k < eventCount && !inputLocked; k++) {
                if (forceSpawn && pressedKeys[k] == tutorialAwaitedKey) {
                    tutorialTimer = 0L;
                    tutorialAwaitedKey = -1;
                }
                if (pressedKeys[k] == 16) {
                    firePressed = true;
                }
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
            if (!firePressed) {
                releaseFire();
            }
        } else {
            for (int k = 0; k < eventCount; k++) {
                if (pressedKeys[k] == 21) {
                    openPauseMenu();
                }
            }
        }
        player.update(elapsed);
    }

    // Fire attacks once per press; this re-arms it.
    private static final void releaseFire() {
        player.firing = false;
    }

    /**
     * Particles move inside the whole level; each starts with a random wait.
     */
    private static final void initParticles() {
        particleMinX = 0;
        particleMinY = 0;
        particleMaxX = levelWidth;
        particleMaxY = levelHeight;
        for (int k = 0; k < 3; k++) {
            particles[k] = Particle.create(15);
            spawnParticle(particles[k], particleState[k]);
        }
    }

    /**
     * Releases the particles so a later stage makes new ones.
     */
    private static final void freeParticles() {
        for (int k = 0; k < 3; k++) {
            if (particles[k] != null) {
                particles[k].release();
                particles[k] = null;
            }
        }
    }

    /**
     * Per particle: phase 0 waits out its delay, phase 1 moves at its velocity until past its
     * limit, phase 2 respawns it.
     */
    private static final void updateParticles(long elapsed) {
        for (int k = 0; k < 3; k++) {
            Particle particle;
            if ((particle = particles[k]) != null) {
                int[] state;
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
                            // Velocity is 16.16 pixels per second. Example: -2096960 is -32 px/s,
                            // so 50 ms moves -1.6 px.
                            state[0] = (int) (state[0] + velocityX * elapsed / 1000L);
                            state[1] = (int) (state[1] + velocityY * elapsed / 1000L);
                            int posX = state[0];
                            int posY = state[1];
                            int limitX = state[4];
                            int limitY = state[5];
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

    /**
     * Only moving particles are drawn, at their whole-pixel position shifted into screen space.
     */
    private static final void drawParticles(Graphics graphics) {
        for (int k = 0; k < 3; k++) {
            int[] state;
            if (particles[k] != null && (state = particleState[k])[6] == 1) {
                int drawX = offsetX + (state[0] >> 16);
                int drawY = coinCount + (state[1] >> 16);
                particles[k].paint(graphics, drawX, drawY);
            }
        }
    }

    /**
     * Starts particle index over with a new position, speed and wait.
     */
    private static final void respawnParticle(int index) {
        spawnParticle(particles[index], particleState[index]);
    }

    /**
     * Starts at the level's bottom edge at a random x from a quarter of the width to a quarter
     * past it, moving left at about 9.6-25.6 px/s and up at 32-80 px/s, after a 5-15 s wait.
     */
    private static final void spawnParticle(Particle particle, int[] state) {
        int range = particleMaxX - particleMinX;
        placeParticle(particleMinX + range / 2 + (-range / 4 + (random.nextInt() & 0x7fffffff) % (3 * range / 4 - -range / 4 + 1)), particleMaxY,
                -(629088 + (random.nextInt() & 0x7fffffff) % 1048481),
                -(2096960 + (random.nextInt() & 0x7fffffff) % 3145441), particle, state);
        state[6] = 0;
        state[7] = 5000 + (random.nextInt() & 0x7fffffff) % 10001;
        particle.reset();
    }

    /**
     * The sprite starts on the far side of (x, y) from where it heads and stops once it has fully
     * crossed the opposite bound; bounds give the sprite box's offset and size.
     */
    private static final void placeParticle(int x, int y, int velocityX, int velocityY, Particle particle, int[] state) {
        short[] bounds;
        short boundX = (bounds = particle.bounds)[0];
        short boundY = bounds[1];
        short boundWidth = bounds[2];
        short boundHeight = bounds[3];
        int startX;
        int limitX;
        if (velocityX > 0) {
            startX = x - (boundWidth + boundX);
            limitX = particleMaxX - boundX;
        } else {
            startX = x - boundX;
            limitX = particleMinX - (boundWidth + boundX);
        }
        int startY;
        int limitY;
        if (velocityY > 0) {
            startY = y - (boundHeight + boundY);
            limitY = particleMaxY - boundY;
        } else {
            startY = y - boundY;
            limitY = particleMinY - (boundHeight + boundY);
        }
        state[0] = startX << 16;
        state[1] = startY << 16;
        state[2] = velocityX;
        state[3] = velocityY;
        state[4] = limitX << 16;
        state[5] = limitY << 16;
    }

    /**
     * Row whose original or replacement tile is this tile, or -1; replacement 255 means none.
     */
    private static int findTileSwap(int tile) {
        for (int k = 0; k < tileSwaps.length; k++) {
            int replacement = tileSwaps[k][1] & 0xff;
            if ((tileSwaps[k][0] & 0xff) == tile || replacement != 255 && replacement == tile) {
                return k;
            }
        }
        return -1;
    }

    /**
     * A still object at the centre of cell (col, row).
     */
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

    /**
     * For each map cell, the base tile and each overlay tile found in tileSwaps gets an object of
     * that row's id and parameter at the cell centre; remapped tiles are still found through the
     * replacement column.
     */
    public static final void placeTileObjects() {
        // Tile objects get 7 frames, 6 for difficulty 1 and 8 for difficulty 2.
        int frameCount = 7;
        switch (difficulty) {
            case 1:
                frameCount = 6;
                break;
            case 2:
                frameCount = 8;
                break;
            default:
                break;
        }
        for (int row = 0; row < colCount; row++) {
            for (int col = 0; col < mapCols; col++) {
                short cell = keyframeData[row][col][0];
                int swap;
                if ((swap = findTileSwap(cellIds[cell][0])) != -1) {
                    createTileObject(tileSwaps[swap][2] & 0xff, (short) (tileSwaps[swap][3] & 0xffff), (byte) frameCount, col, row);
                }
                short[] layers = cellPatterns[cell];
                for (int k = 0; k < layers.length; k += 3) {
                    int layerSwap;
                    if ((layerSwap = findTileSwap(layers[k])) != -1) {
                        createTileObject(tileSwaps[layerSwap][2] & 0xff, (short) (tileSwaps[layerSwap][3] & 0xffff), (byte) frameCount, col, row);
                    }
                }
            }
        }
    }

    // Quick-mode maps carry no entities, so the objects their goals count are scattered here:
    // template 4 for mode 0, templates 1-3 for mode 2 (more of the chosen one), all four for mode 1.
    private static final void spawnRandomActors() {
        switch (gameMode) {
            case 0:
                spawnObjects(4, bombCount + 2);
                break;
            case 1:
                for (int template = 1; template <= 4; template++) {
                    spawnObjects(template, 3);
                }
                break;
            case 2:
                for (int template = 1; template <= 3; template++) {
                    spawnObjects(template, template == fixedStageParam ? 3 : 2);
                }
                break;
        }
    }

    // Objects of one template on the floor at random columns, clear of the player's start.
    private static final void spawnObjects(int template, int count) {
        // Columns start 3 cells right of the left bound. Example: bounds 0 and 640 give columns 3
        // to 19. The area must be wider than 3 cells.
        int firstCol = Hero.boundLeft / 32 + 3;
        int span = Hero.boundRight / 32 - firstCol;
        for (int i = 0; i < count; i++) {
            int col = firstCol + (random.nextInt() & 0x7fffffff) % span;
            createObject(template, 32 * col + 16, Hero.boundBottom - 16);
        }
    }

    // Map entities were created while the map loaded; what remains are the objects standing in for swapped tiles.
    private static final void spawnLevelObjects() {
        placeTileObjects();
    }

    /**
     * Replaces swapped tiles in every base and overlay, then marks originals unused and
     * replacements used, so only replacement images are built. Rows with replacement 255 change
     * nothing here.
     */
    public static final void remapTiles(boolean[] usedTiles) {
        for (int k = 0; k < cellIds.length; k++) {
            int swap;
            short replacement;
            if ((swap = findTileSwap(cellIds[k][0])) != -1 && (replacement = (short) (tileSwaps[swap][1] & 0xff)) != 255) {
                cellIds[k][0] = replacement;
            }
        }
        for (int k = 0; k < cellPatterns.length; k++) {
            short[] layers = cellPatterns[k];
            for (int n = 0; n < layers.length; n += 3) {
                int swap;
                short replacement;
                if ((swap = findTileSwap(layers[n])) != -1 && (replacement = (short) (tileSwaps[swap][1] & 0xff)) != 255) {
                    layers[n] = replacement;
                }
            }
        }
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
        // Level 0 steps through texts 86-99, level 1 shows 102 and then 103 once the player has no
        // targets left, and level 2 shows 104 and 105. Steps 9-12 and 19 wait for actions 2, 1,
        // 19, 25 and 18; processInput zeroes the timer when the awaited one comes. Each message
        // sets state 8, whose closing calls this again.
        boolean shown = false;
        if (currentLevel == 0) {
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
                    // With exitRequested, step 12's message is skipped but the step still advances.
                    if (tutorialStep != 12 || !exitRequested) {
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
        } else if (currentLevel == 1) {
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
        } else if (currentLevel == 2) {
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

    /**
     * The screen fills with 16-pixel bands in target colour that thicken from 0 to 16 over 500 ms.
     */
    private static final void startWipeOut(int target) {
        fadePhase = 2;
        backgroundColor = target;
        fadeTimer = 500;
        fadeBack = false;
        fadeDone = false;
        fadeLevel = 0;
    }

    /**
     * Bands of target colour thin from 16 to 0 over 500 ms, uncovering the screen.
     */
    private static final void startWipeIn(int target) {
        fadePhase = 1;
        fadeInTarget = target;
        fadeTimer = 500;
        fadeBack = false;
        fadeDone = false;
        fadeLevel = 16;
    }

   /**
    * Returns true while a wipe runs, including the frame after its timer first hits 0, so callers
    * skip work until false. Example: a wipe-in 200 ms along has 300 ms left and bands 16*300/500 =
    * 9 high.
    */
   private static final boolean updateFade(long dms) {
      switch (fadePhase) {
        case 1:
          fadeTimer -= dms;
          if (fadeTimer <= 0) {
           if (fadeBack) { fadePhase = 0; return false; }
           fadeBack = true; fadeTimer = 0;
         }
         fadeLevel = (16 * fadeTimer) / 500;
          break;
        case 2:
          fadeTimer -= dms;
          if (fadeTimer <= 0) {
           if (fadeBack) {
             // With fadeDone set, a finished phase 2 restarts as a full phase 1, so the bars grow
             // and then shrink again without stopping.
             if (fadeDone) { fadeBack = false; fadeTimer = 500; fadePhase = 1; return true; }
             fadePhase = 0; return false;
           }
           fadeBack = true; fadeTimer = 0;
         }
         if (fadeTimer == 500) { fadeLevel = 0; }
         else { fadeLevel = (16 * (500 - fadeTimer)) / 500; }
         break;
        default: return false;
     }
     return true;
   }
   
   
   /**
    * Draws the bands only during a wipe-out.
    */
   private static final boolean drawFadeOut(Graphics g) {
      if (fadePhase != 2) return false;
      return drawFadeBars(g);
   }
   
   /**
    * Draws the bands only during a wipe-in.
    */
   private static final boolean drawFadeIn(Graphics g) {
      if (fadePhase != 1) return false;
      return drawFadeBars(g);
   }
   
   /**
    * Bands repeat every 16 pixels down the 220-pixel screen, the last one cut at the bottom;
    * wipe-in bands sit at the bottom of each row, wipe-out bands at its top. The clip stays set to
    * the last band.
    */
   private static final boolean drawFadeBars(Graphics g) {
     if (fadePhase == 0) return false;
     if (fadeLevel == 0) return true; // fade running but bars have no height yet
     int y, barH;
     if (fadePhase == 1) {
      g.setColor(fadeInTarget);
      barH = fadeLevel; y = 16 - fadeLevel;
     } else {
      g.setColor(backgroundColor);
      barH = fadeLevel; y = 0;
     }
     int w = 176;
     while (y < 220) {
      int h = barH;
      if (y + h > 220) h = 220 - y;
      g.setClip(0, y, w, h);
      g.fillRect(0, y, w, h);
      y += 16;
     }
     return true;
   }
   
   /**
    * Colour the loading screen is filled with.
    */
   private static final int getFadeOutColor() { return backgroundColor; }
   
   // --- PNG loading bar ----------------------------------------------------
   

   private static final void loadCursorImage() {
      // Fits whole segments into 117 pixels and centres the bar on x 88. Example: segments 10 wide
      // give 11 copies, a bar 112 wide at x 32.
      try {
         cachedImage = Image.createImage("/r.png");
         endTimer = 117 / cachedImage.getWidth();
         barWidth = 2 + endTimer * cachedImage.getWidth();
         barHeight = 2 + cachedImage.getHeight();
         aiLevel = (88 - (barWidth >> 1));
      } catch (Exception e) { /* no png: dessin classique conservé */ }
   }

   // No arrow art ships: with coinImage and iconImage4 left null, drawNavArrows draws the
   // arrows as shapes.
   private static final void loadHudImages() {
   }
   
   private static final void drawProgressBar(Graphics g) {
      g.setClip(0, 0, 176, 220);
      if (cachedImage == null) { drawProgress(g); return; }
      if (fontIndex >= 0) {
         int x = aiLevel, y = 107;
         g.setColor(0xFFFFFF);
         g.drawRect(x, y, barWidth, barHeight);
         g.setColor(0x788282);
         g.fillRect(x + 1, y + 1, barWidth - 2, barHeight - 2);
         int filled = (endTimer * fontIndex) / progressMax;
         int ix = x + 1;
         for (int i = 0; i < filled; ++i) { g.drawImage(cachedImage, ix, y + 1, 20); ix += cachedImage.getWidth(); }
      }
      if (dialogData != null && dialogData[1] != null && digitImages != null && digitImages[currentImage] != null)
         drawLine(g, 1, 88, 107 + barHeight + 5, 17);
   }
   
   // For each base cell, finds the alternate cell (among the last altCellCount) with the same id.
   private static final void buildRemap() {
      int e0 = cellCount;
      int n  = (e0 - altCellCount);
      remap = new short[n];
      for (int i = 0; i < n; i++) {
          // Base cells with no alternate keep -1, which remapCell leaves alone.
          remap[i] = -1;
          short id = cellIds[i][0];
          boolean done = false;
          for (int e = n; !done && e < e0; e++) {
              if (id == cellIds[e][0]) { remap[i] = (short) e; done = true; }
          }
      }
  }
   
   private static final void clearRemap() { remap = null; }
   
   /**
    * Turns cell (x, y) into its alternate and repaints the view. Cells already alternates (id at
    * least remap.length), cells with a protected overlay and cells with no alternate stay as they
    * are. buildRemap must have run.
    */
   public static final void remapCell(int x, int y) {
      short id;
      if ((id = keyframeData[y][x][0]) >= remap.length) return;
      short[] ce = cellPatterns[id];
      if (isProtected(ce)) return;
      short id2 = remap[id];
      if (id2 == -1) return;
      keyframeData[y][x][0] = id2;
      
      requestRecenter();
   }
   
   /**
    * Checks overlay tile ids against ignoredKeys, leaving out its final -1.
    */
   private static final boolean isProtected(short[] ce) {
      for (int i = 0; i < ce.length; i += 3) {
         for (int e = 0; e < (ignoredKeys.length - 1); e++) {
            if (ignoredKeys[e] == ce[i]) return true;
         }
      }
      return false;
   }

   /**
    * Text blocks 0 and 1 for the menus after play.
    */
   private static final void loadCore()       { loadFontLines(0); loadFontLines(1); }
   /**
    * Loads text blocks 0, 6 and 3 once, until gcDone is cleared again.
    */
   private static final void releaseAssets()  { if (!gcDone) { loadFontLines(0); loadFontLines(6); loadFontLines(3); System.gc(); gcDone = true; } }
   /**
    * Texts for play: blocks 0, 5 and 3, plus 2 in story mode.
    */
   private static final void loadAssetsForStage() {
      loadFontLines(0); loadFontLines(5);
      if (gameMode2 == 3) loadFontLines(2);
      loadFontLines(3);
   }

   /**
    * Paints the scene-style menu backdrop from atlas pieces, each drawn through a clip; it also
    * turns off the back action and hides the 3D model.
    */
   private static final void drawBackground(Graphics g) {
      final Image a = atlas;
      advanceEnabled = false;
      for (int y2 = 32; y2 < 204; y2 += 32) {
         int x = 0;
         g.setClip(x, y2, 16, 32); g.drawImage(a, -48, y2 - 96, 0); x += 16;
         g.setClip(x, y2, 16, 32); g.drawImage(a, 16, y2 - 96, 0); x += 16;
         g.setClip(x, y2, 16, 32); g.drawImage(a, 32, y2 - 96, 0); x += 16;
         g.setClip(x, y2, 16, 32); g.drawImage(a, -48, y2 - 64, 0); x += 16;
         while (x < 128) {
            g.setClip(x, y2, 16, 32); g.drawImage(a, x - 16, y2 - 96, 0); x += 16;
            g.setClip(x, y2, 16, 32); g.drawImage(a, x, y2 - 96, 0); x += 16;
            g.setClip(x, y2, 16, 32); g.drawImage(a, x, y2 - 96, 0); x += 16;
            g.setClip(x, y2, 16, 32); g.drawImage(a, x - 96, y2 - 64, 0); x += 16;
         }
         g.setClip(128, y2, 16, 32); g.drawImage(a, 128, y2 - 96, 0);
         g.setClip(144, y2, 32, 32); g.drawImage(a, 48, y2 - 64, 0);
      }
      int x = 0, y2 = 0;
      g.setClip(x, y2, 16, 32); g.drawImage(a, -48, y2 - 96, 0); x += 16;
      while (x < 80) { g.setClip(x, y2, 32, 32); g.drawImage(a, x, y2 - 64, 0); x += 32; g.setClip(x, y2, 32, 32); g.drawImage(a, x, y2, 0); x += 32; }
      g.setClip(80, y2, 96, 64); g.drawImage(a, 48, y2, 0);
      x = 0;
      g.setClip(x, 204, 32, 16); g.drawImage(a, -48, 76, 0); x += 32;
      while (x < 128) { g.setClip(x, 204, 32, 16); g.drawImage(a, x, 76, 0); x += 32; }
      g.setClip(x, 172, 48, 48); g.drawImage(a, x - 80, 76, 0);
      g.setClip(16, 172, 16, 32); g.drawImage(a, -48, 76, 0);
      x = 24;
      g.setClip(x, 172, 32, 32); g.drawImage(a, x, 140, 0);
      while (x < 128) {
         g.setClip(x, 172, 16, 32); g.drawImage(a, x, 140, 0); x += 16;
         g.setClip(x, 172, 16, 32); g.drawImage(a, x - 16, 140, 0); x += 8;
         g.setClip(x, 172, 16, 32); g.drawImage(a, x, 140, 0); x += 16;
         g.setClip(x, 172, 16, 32); g.drawImage(a, x - 16, 140, 0); x += 8;
         g.setClip(x, 172, 16, 32); g.drawImage(a, x, 140, 0); x += 16;
         g.setClip(x, 172, 16, 32); g.drawImage(a, x, 140, 0); x += 16;
         g.setClip(x, 172, 16, 32); g.drawImage(a, x - 16, 140, 0); x += 8;
      }
      g.setClip(32, 172, 64, 32); g.drawImage(a, 0, 108, 0);
      g.setClip(128, 172, 48, 48); g.drawImage(a, 48, 76, 0);
      g.setClip(20, 200, 16, 16); g.drawImage(a, -12, 104, 0);
      setSceneActive(false);
   }
   /**
    * Builds the scene-style menu with a 3-step bar: frees images, rebuilds the font in palette 9,
    * loads texts, paints the backdrop and starts music. An exception keeps whatever was loaded.
    */
   private static final void reloadScene() {
      try {
         if (fontIndex == -1) startProgress(3);
         atlas = null; iconImage4 = null; coinImage = null; heartImage = null; hudImage = null; backBuffer3 = null;
         System.gc(); tickProgress();
         release(); init(6275);
         reloadGlyph(0, 9);
         release(); init(2100);
         System.gc();
         // Menu texts are loaded only when play is not on screen.
         if (!fadeIn) releaseAssets();
         if (isTextShown) { loadFontLines(0); loadFontLines(4); loadFontLines(2); isTextShown = false; }
         tickProgress();
         atlas = Image.createImage("/n.png"); backBuffer3 = Image.createImage(176, 220); drawBackground(backBuffer3.getGraphics());
         startMusic(); tickProgress();
      } catch (Exception e) { /* keep current atlas */ }
   }
   /**
    * Paints the arena-style backdrop from two images, then cuts two 24x24 badges from its
    * bottom-right corner: heartImage plain and hudImage with an atlas piece on top. It shows the
    * 3D model and allows back.
    */
   private static final void drawArena(Graphics g) {
      final Image a = atlas; int x, y, x2;
      advanceEnabled = true;
      x = 32; while (x < 160) { y = 32; while (y < 188) { g.setClip(x, y, 160, 188); g.drawImage(a, x - 32, y - 32, 0); y += 32; } x += 32; }
      g.setClip(0, 0, 64, 32); g.drawImage(a, 0, 0, 0);
      x = 64; while (x < 96) { g.setClip(x, 0, 32, 32); g.drawImage(a, x - 64, 0, 0); x += 32; }
      g.setClip(96, 0, 80, 32); g.drawImage(a, 0, 0, 0);
      y = 32; while (y < 100) { g.setClip(0, y, 32, 32); g.drawImage(a, 0, y - 32, 0); y += 32; }
      g.setClip(0, 100, 32, 88); g.drawImage(a, 0, 16, 0);
      g.setClip(160, 32, 16, 32); g.drawImage(a, 0, 0, 0);
      y = 64; while (y < 122) { g.setClip(160, y, 16, 68); g.drawImage(a, 0, y - 64, 0); y += 68; }
      g.setClip(160, 122, 16, 66); g.drawImage(a, 0, 12, 0);
      g.setClip(0, 176, 64, 44); g.drawImage(a, 0, 16, 0);
      x = 64; while (x < 96) { g.setClip(x, 176, 32, 44); g.drawImage(a, x - 64, 16, 0); x += 32; }
      g.setClip(96, 176, 80, 44); g.drawImage(a, 0, 16, 0);
      g.setClip(32, 140, 7, 21); g.drawImage(a, -99, 71, 0);
      g.setClip(132, 123, 11, 9); g.drawImage(a, 16, -26, 0);
      x = 70; x2 = 52;
      while (x < 128) {
         g.setClip(x, 54, 32, 4); g.drawImage(a, x - 32, -90, 0);
         g.setClip(x2, 83, 32, 4); g.drawImage(a, x2 - 32, -61, 0);
         x += 32; x2 += 32;
      }
      x = 18; while (x < 128) { g.setClip(x, 177, 32, 4); g.drawImage(a, x - 32, 33, 0); g.setClip(x, 173, 32, 4); g.drawImage(a, x - 32, 29, 0); x += 32; }
      y = 20; while (y < 156) { g.setClip(156, y, 11, 32); g.drawImage(a, 10, y - 64, 0); y += 32; }
      g.setClip(16, 0, 144, 96); g.drawImage(atlas5004, 16, 0, 0);
      g.setClip(32, 95, 11, 9); g.drawImage(a, -84, -54, 0);
      g.setClip(33, 14, 21, 25); g.drawImage(a, -73, -51, 0);
      g.setClip(114, 76, 11, 9); g.drawImage(a, -2, -73, 0);
      g.setClip(91, 188, 54, 22); g.drawImage(a, 59, 114, 0);
      g.setClip(34, 184, 40, 19); g.drawImage(a, -78, 145, 0);
      g.setClip(8, 188, 25, 25); g.drawImage(a, -121, 85, 0);

      heartImage = Image.createImage(24, 24); g = heartImage.getGraphics();
      g.setClip(0, 0, 24, 24); g.drawImage(backBuffer3, -144, -188, 0);
      hudImage = Image.createImage(24, 24); g = hudImage.getGraphics();
      g.setClip(0, 0, 24, 24); g.drawImage(backBuffer3, -144, -188, 0); g.drawImage(atlas, -128, -128, 0);
      setSceneActive(true);
   }
   /**
    * Builds the arena-style menu like reloadScene, with palette 11 and a 5-step bar; atlas is
    * dropped after painting.
    */
   private static final void reloadArena() {
      try {
         if (fontIndex == -1) startProgress(5);
         atlas = null; release(); init(6275);
         reloadGlyph(0, 11);
         release();
         tickProgress();
         init(2100);
         iconImage4 = null; coinImage = null; heartImage = null; hudImage = null; backBuffer3 = null; atlas5004 = null;
         System.gc(); tickProgress();
         releaseAssets();
         tickProgress();
         atlas5004 = Image.createImage("/o.png"); atlas = Image.createImage("/m.png"); tickProgress();
         backBuffer3 = Image.createImage(176, 220); drawArena(backBuffer3.getGraphics()); atlas = null;
         tickProgress();
         startMusic(); tickProgress();
      } catch (Exception e) { /* keep current atlas */ }
   }
   /**
    * Over play (fadeIn) the game is drawn under a panel with an accept circle and, where back is
    * allowed, a cross. Otherwise the saved backdrop is drawn, and in the arena style the corner
    * badge shows whether back works.
    */
   private static final void drawScene2(Graphics g) {
      // Screen 9 over play drops the menu backdrop to free memory.
      if (screenId == 9 && fadeIn && backBuffer3 != null) { backBuffer3 = null; System.gc(); }
      if (fadeIn) {
         paintGame(g);
         g.setClip(0, 0, 176, 220);
         drawBox(g, 0, 83, 176, 110);
         drawCircleIcon(g, 17, 183, 1);
         switch (screenId) {
            case 22: case 15: case 16: case 25: case 20: case 19: case 18: case 9: case 7: case 0:
               advanceEnabled = false; break;
            default: advanceEnabled = true;
               drawCrossIcon(g, 159, 183, 1); break;
         }
      }
      else {
         g.setClip(0, 0, 176, 220);
         g.drawImage(backBuffer3, 0, 0, 0);
         if (inputMode == 0) {
            Image img;
            switch (screenId) {
               case 25: case 20: case 19: case 18: case 16: case 15: case 9: case 3: case 0: img = heartImage; advanceEnabled = false; break;
               default: img = hudImage; advanceEnabled = true; break;
            }
            g.setClip(144, 188, 24, 24);
            g.drawImage(img, 144, 188, 0);
         }
      }

      drawScene3(g);
   }
   /**
    * Black outline with a grey-green fill one pixel inside it.
    */
   private static final void drawBox(Graphics g, int x, int y, int w, int h) {
      g.setStrokeStyle(0); g.setColor(0, 0, 0); g.drawRect(x, y, w, h);
      g.setColor(158, 176, 169); g.fillRect(x + 1, y + 1, w - 1, h - 1);
   }

   /**
    * Outline triangle 8 pixels across pointing up (0), down (1), left (2) or right (anything
    * else).
    */
   private static final void drawArrow(Graphics g, int cx, int cy, int o, int i, int c, int cc) {
      int x1, y1, x2, y2, x3, y3;
      switch (o) {
         case 0: x1 = cx; y1 = cy - 4; x2 = cx - 4; y2 = cy + 4; x3 = cx + 4; y3 = cy + 4; break;
         case 1: x1 = cx; y1 = cy + 4; x2 = cx - 4; y2 = cy - 4; x3 = cx + 4; y3 = cy - 4; break;
         case 2: x1 = cx + 4; y1 = cy + 4; x2 = cx - 4; y2 = cy; x3 = cx + 4; y3 = cy - 4; break;
         default: x1 = cx - 4; y1 = cy + 4; x2 = cx + 4; y2 = cy; x3 = cx - 4; y3 = cy - 4; break;
      }
      g.setColor(i, c, cc);
      g.drawLine(x1, y1, x2, y2);
      g.drawLine(x2, y2, x3, y3);
      g.drawLine(x3, y3, x1, y1);
   }

   // Small marker built from four filled rectangles, oriented by o.
   private static final void drawIcon(Graphics g, int x, int y, int o, int i, int c, int cc) {
      // o 0 points up, 1 down, 2 left, 3 right: a tip pixel, a 3-pixel row, a 5 by 7 block and a
      // separate 5-pixel bar.
      int x1 = 11, x2 = 3, x3 = 1, x4 = 0;
      int y1 = 0, y2 = 0, y3 = 1, y4 = 2;
      int w1, h1, w2, h2, w3, h3;

      switch (o) {
         case 0:
         case 1:
            w1 = 5; w2 = 5; w3 = 3;
            h1 = 1; h2 = 7; h3 = 2;
            x1 = 0; x2 = 0; x3 = 1; x4 = 2;
            break;

         default:
            w1 = 1; w2 = 7; w3 = 2;
            h1 = 5; h2 = 5; h3 = 3;
            break;
      }

      switch (o) {
         case 0:
            y1 = 11; y2 = 3; y3 = 1; y4 = 0;
            break;
         case 1:
            y1 = 0; y2 = 2; y3 = 9; y4 = 11;
            break;
         case 3:
            x1 = 0; x2 = 2; x3 = 9; x4 = 11;
            break;
         default:
            break;
      }

      g.setColor(i, c, cc);
      g.fillRect(x + x1, y + y1, w1, h1);
      g.fillRect(x + x2, y + y2, w2, h2);
      g.fillRect(x + x3, y + y3, w3, h3);
      g.fillRect(x + x4, y + y4, 1, 1);
   }


    /**
     * Box for text i at x j, width l: text lines are counted at width l - 8 and centred on the box
     * of top k and height i1. The box moves up and grows when the text is taller; the text is
     * centred inside with a 4-pixel margin.
     */
    private static final void drawDialogFrame( Graphics graphics,int i, int  j,int  k,int l,int i1) {
        int j1 =   countLines(i, l - 8) + 1;
        int k1= (j1 * lineBlockHeight() + (j1 << 1)) - 2;
        int l1 = (k + (i1 >> 1)) - (k1 >> 1);
        if(l1 < k)
            k = l1 - 4;
        if(k1 >= i1 - 4 )
            i1 = k1 + 4 ;
        drawBox(graphics,j, k,l, i1);
        drawTextBlock(graphics, i,j + 4, l1,l - 8,k1, 0, 17);
    }

    /**
     * White-outlined red cross centred on (i, j), 16k pixels across, k at least 1.
     */
    private static final void drawCrossIcon( Graphics graphics,int i, int  j,int  k) {
        if(k < 1)
            k = 1 ;
        graphics.setClip(i - 8 * k, j - 8 * k,16 * k,16 * k);
        graphics.setColor(255,255,255);
        graphics.fillRect(i - 2 * k, j - 5 * k,4 * k,10 * k);
        graphics.fillRect(i - 5 * k, j - 2 * k,10 * k,4 * k);
        graphics.fillRect(i - 3 * k, j - 8 * k,6 * k,3 * k);
        graphics.fillRect(i + 5 * k, j - 3 * k,3 * k,6 * k);
        graphics.fillRect(i - 3 * k, j + 5 * k,6 * k,3 * k);
        graphics.fillRect(i - 8 * k, j - 3 * k,3 * k,6 * k);
        graphics.setColor(255,0,0);
        graphics.fillRect(i - k, j - 6 * k,2 * k,12 * k);
        graphics.fillRect(i - 6 * k, j - k,12 * k,2 * k);
        graphics.fillRect(i - 2 * k, j - 7 * k,4 * k,k);
        graphics.fillRect(i + 6 * k, j - 2 * k, k,4 * k);
        graphics.fillRect(i - 2 * k, j + 6 * k,4 * k,k);
        graphics.fillRect(i - 7 * k, j - 2 * k,k,4 * k);
    }

    /**
     * Green disc with a white ring and a green centre dot, 16k pixels across.
     */
    private static final void drawCircleIcon( Graphics graphics,int i, int  j,int  k) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(28, 154, 4);
        graphics.fillArc(i - 8 * k, j - 8 * k,16 * k,16 * k,0, 360);
        graphics.setColor(255,255,255);
        graphics.fillArc(i - 4 * k, j - 4 * k,8 * k,8 * k,0, 360);
        graphics.setColor(28, 154, 4);
        graphics.fillArc(i - k, j - k,2 * k,2 * k,0, 360);
    }

 

    /**
     * Returns to play, repainting the map and restoring the play bindings.
     */
    private static final void resumePlay()
    {
        exitCode = 4;
        requestRecenter();
        setKeyBindings(keyMapping);
        setSceneActive(false);
    }

    /**
     * New story: progress and score reset and saved, then intro screen 21 with its texts.
     */
    private static final void resetGame2()
    {
        fontSize = 0;
        effectId = 0;
        currentLevel = 0;
        gameMode2 = 3; gameMode = 3;
        difficulty = currentSpeed = 0;
        bestScore = 0;
        saveSettings();
        setSceneActive(false);
        isTextShown = true;
        loadLevel(21);
        
        startWipeOut(0x99AAAA);
        
    }

    /**
     * Continue: reloads saved progress and sets the next story level; with 8 or more cleared it
     * replays level 8 with the total from bestScore2.
     */
    private static final void advanceLevel()
    {
        loadSettings();
        if(fontSize  >= 8 )
        {
            fontSize = 8;
            bestScore = bestScore2;
        }
        currentLevel = effectId =  fontSize;
        gameMode2 = 3; gameMode = 3;
        difficulty = currentSpeed;
        setSceneActive(false);
        isTextShown = true;
    }

   
    /**
     * Continue when progress exists, else a new game.
     */
    private static final void restartOrReset()
    {
        if(fontSize > 0)
            loadLevel( 3);
        else
            resetGame2();
      
    }

    /**
     * Copies the menu choices into the game settings and loads the stage (state 3) after a
     * wipe-out. Mode 2 maps stage 3-5 to stageParams entries 0-2; example: stage 4 gives parameter
     * 2. Other modes use the picked number as bombCount.
     */
    public static final void startSelectedGame()
    {
        bestScore = 0;
        charSpacing = 0;
        currentLevel = effectId;
        gameMode = gameMode2;
        difficulty = currentSpeed;
        // mode 2 plays one chosen stage with its own parameter
        if(gameMode2 == 2)
        {
            bombCount = 0;
            fixedStage = selectedIndex2;
            fixedStageParam = stageParams[selectedIndex2 - 3];
        } else
        {
            bombCount = selectedIndex2;
            fixedStage = -1;
        }
        exitCode = 3;
        backBuffer3 = null;
        System.gc();
        startWipeOut(0x99AAAA);
    }

 
    /**
     * When screen 8 sits just below the current one in the history, both entries are dropped and
     * screen 8 is entered again with the new setting.
     */
    private static final void toggleMusic(boolean flag )
    {
        if (focusIndex > 0
				&& enemyList[focusIndex - 1] == 8) {
			focusIndex -= 2 ;
			
			loadLevel(8);
		} else if (focusIndex == 0
				&& enemyList[7] == 8) {
			focusIndex = 6;
			
			loadLevel(8);
		}
        if(!flag)
        {
            if(!fadeIn)
                stopCurrentMusic();
            soundEnabled = false;
            return;
        }
        soundEnabled = true;
        if(!fadeIn)
            playCurrentMusic();
    }

  
  
    /**
     * Changes the text variant: reloads texts with a 4-step bar and saves it; after the first run,
     * screen 8 replaces the last two history entries.
     */
    private static final void switchToMode( int i) {
        exitCode = 9;
        startProgress( 4);
        setFontVariant( i);
        tickProgress();
        initFont();
        gcDone = false;
        System.gc();
        tickProgress();

        if(fadeIn)
            loadAssetsForStage();
        else
            releaseAssets();
        tickProgress();

        exitCode = 7;
        language = i;
        saveSettings();
        tickProgress();
        if(!firstRun)
        {
			focusIndex -= 2;
            if(focusIndex < 0)
                focusIndex =(short) (8 + focusIndex);
            loadLevel(8);
        }
        tickProgress();
    }

    /**
     * true quits (state 10), false goes back one screen.
     */
    private static final void handleAccept( boolean flag)
    {
        if(flag)
        {
            loadAssets();
            exitCode = 10;
        } else
        {
            loadLevel(-1);
        }
     
    }

    /**
     * true abandons play for the main menu screen 0; false returns to screen 9.
     */
    private static final void handleOption( boolean flag)
    {
        if(flag)
        {
            loadAssets();
            stopAllSound();
            stopAllSfx();
            initFont();
            System.gc();
            inputMode = -1;
            fadeIn = false;
            exitCode = 6;
            startWipeOut(0x99AAAA);
            loadLevel( 0);
        } else
        {
            loadLevel( 9);
        }
        
    }

    /**
     * true restarts the current stage through state 3; false returns to screen 9.
     */
    private static final void handleSelect(boolean flag)
    {
        if(flag)
        {
            loadAssets();
            stopAllSound();
            stopAllSfx();
            exitCode = 3;
            backBuffer3 = null;
            System.gc();
            startWipeOut(0x99AAAA);
        } else
        {
            loadLevel( 9);
        }
    }

    /**
     * Reloads the stage through state 3 after a wipe-out.
     */
    public static final void returnToMenu()
    {
        loadAssets();
        exitCode = 3;
        backBuffer3 = null;
        System.gc();
        startWipeOut(0x99AAAA);
    }
   
    /**
     * Opens pause screen 9 over play (state 7) with the menu bindings, stopping the looped
     * effects' claim.
     */
    public static final void showHelp()
    {
        stopSfx();
        setKeyBindings(buttonMapping);
        exitCode = 7;
        loadLevel( 9);
    }

 
    
 
  
    /**
     * Mode choice, then level choice screen 12.
     */
    private static final void setMode2( int i)
    {
        gameMode2 = (byte)i;
        loadLevel( 12);
    }

    /**
     * Level choice, then difficulty choice screen 13.
     */
    private static final void setLevel2( int i)
    {
        effectId = (byte)i;
        loadLevel( 13);
    }

    /**
     * Difficulty choice: mode 2 goes on to stage choice 14, mode 0 to count choice 24, mode 1
     * starts at once.
     */
    private static final void setSpeed( int i)
    {
        currentSpeed = (byte)i;
        switch(gameMode2)
        {
        case 2: // '\002'
            loadLevel( 14);
            break;

        case 0: // '\0'
            loadLevel( 24);
            break;
        }

        if(gameMode2 == 1)
            startSelectedGame();
    }

    /**
     * Stage or count choice starts the game.
     */
    private static final void setStage( int i)
    {
        selectedIndex2 = (byte)i;
        startSelectedGame();
    }

 
   
   
    /**
     * After a story level: when progress passes maxStage, screen 5 lists text 6 and the unlocked
     * item, raising the counts in cursorFlags. Otherwise the last level leads to screen 4 and the
     * others to score screen 23.
     */
    private static final void advanceMove()
    {
        if(fontSize > maxStage)
        {
            menuIds[0] = 6;
            switch(fontSize)
            {
			case 5:
			case 8:
				// Bits 2 and up count levels in the level choice, bits 0-1 stages in the stage
				// choice. Example: 1 becomes 5 after case 5.
				cursorFlags = (byte) (((cursorFlags >> 2) + 1 << 2) | (cursorFlags & 3));
				menuIds[1] = 2;
				menuIds[2] = fontSize == 5 ? 7 : 8;
				menuIds[3] = -1;
				break;
			case 6:
			case 9:
				cursorFlags = (byte) ((cursorFlags & 0xFFFFFFFC) | ((cursorFlags & 3) + 1));
				menuIds[1] = 2;
				menuIds[2] = 9;
				menuIds[3] = -1;
				break;
			default:
				menuIds[1] = -1;
            }  

            loadLevel( 5);
			if (fontSize > 1) {
				maxStage++;
			}

        } else
       
        	if(fontSize == 9 )
            loadLevel( 4);
              else
            loadLevel( 23);
    }




 

   
    /**
     * Panel text starts below the title with a height of whole lines leaving 54 pixels at the
     * bottom; over play it sits in the lower box. Screen 21 types out its text, 5 and 7 list
     * lines, 23 shows the score, others one text. Markers show when text lies above or below.
     */
    private static final void drawMenuPanel( Graphics graphics,short[] ai) {
        
        int yStart = 64 + (lineBlockHeight() + 2<<1);
        int menuHeight = (220 - yStart - 54);
        menuHeight = (menuHeight / (lineBlockHeight() + 2) * (lineBlockHeight()+ 2)) - (lineBlockHeight() + 2);

        if(fadeIn)
        {
            yStart = 83 + (lineBlockHeight() + 2 );
            menuHeight = (110 / (lineBlockHeight() + 2) - 4) * (lineBlockHeight() + 2 );
            
        }

        if(screenId == 6)
        {
            drawGlyph( graphics,saveSlot, 22, 64  + lineAscent );
            drawString( graphics,saveFileName, 22 + (frameTable[saveSlot][0] + 2), 64, 20);
        }

        if(screenId ==  21)
        {
            yStart -= (lineBlockHeight() + 2<<1);
			menuHeight = (220 - (64 + (lineBlockHeight() + 2<<1)) - 54);
			menuHeight = (menuHeight / (lineBlockHeight() + 2) * (lineBlockHeight() + 2))
					- (lineBlockHeight() + 2) + (lineBlockHeight() + 2<<1);
            
            // Counting mode 1: once typing reaches the end, autoAim lets the player scroll; before
            // that, text running off the bottom scrolls one line per frame.
            isShakeActive = drawTextBlocksWrapped( graphics,menuIds, 18, yStart, 144, menuHeight, scrollOffset,	20,1);
            
            if(isShakeActive)
                autoAim = true;
            if(!autoAim && isMenuOpen)
                scrollOffset++;
        } else
        if(screenId == 5)
            isShakeActive = drawTextBlocks( graphics,menuIds, 18, yStart, 144, menuHeight, scrollOffset, 20);
        else if(screenId == 7)
            isShakeActive = drawTextBlocks( graphics,iconIds, 18, yStart, 144, menuHeight, scrollOffset, 17);
        else if(screenId == 23)
            drawTextLine( graphics,entryText, 18, yStart,  20);
        else
            isShakeActive = drawTextBlock( graphics,menuIds[0], 18, yStart, 144, menuHeight, scrollOffset, 3);

        
        
     
        
        if( screenId != 23) 
        {
            
            graphics.setClip(0, 0, 176, 220);
            int j = yStart;
            int k = j + menuHeight;
            k += 7;

            if( (screenId != 21  ||  screenId ==  21 && autoAim) && scrollOffset != 0 )
                drawIcon( graphics,161, j - 4, 0, 250, 250, 250);
            if((screenId ==  21  &&  autoAim && !isShakeActive ) ||  screenId !=  21 && !isShakeActive )
                drawIcon( graphics,161, k - 4, 1, 250, 250, 250);
  
        }
    }

    /**
     * Screen 6 shows the MIDlet-Version property after a V glyph. Changing to the scene style
     * restarts the menu load in state 6.
     */
    private static final void initMenu( short[] aword0)
    {
        if(screenId == 6)
            saveFileName = ((MIDlet)M.midlet).getAppProperty("MIDlet-Version");
        if(screenId == 6)
            saveSlot = encodeText("V")[0];
        autoAim = false;
        if(!fadeIn)
            if(inputMode !=  1)
		{
			exitCode = 6;
			inputMode = 1;
		}
        listSpacing = aword0[2];
        scrollOffset = 0;
        switch(screenId)
        {
        case 5: // '\005'
            break;

        case 22: // '\026'
            menuIds[0] = 13 + fontSize;
            break;

        case 21: // '\025'
            // Screen 21 shows texts 68+2n, 69+2n, 22 and the level name 13+n, with gaps of 1, 2
            // and 1 blank lines.
            menuIds[0] = 68 + (fontSize << 1);
            menuIds[1] = 1;
            menuIds[2] = 69 +(fontSize << 1);
            menuIds[3] = 2;
            menuIds[4] = 22;
            menuIds[5] = 1;
            menuIds[6] = 13 + fontSize;
            resetBeat();
            break;

        case 23: // '\027'
            // The score screen adds the round score to the total; in story mode the total is
            // saved, and kept in bestScore2 when fontSize is 8.
            charSpacing = computeScore();
            bestScore += charSpacing;
            if(gameMode ==  3)
            {
                if(fontSize  == 8)
                    bestScore2 = bestScore;
                saveSettings();
            }
            entryText = encodeText(String.valueOf(charSpacing));
            break;

        default:
            menuIds[0] = aword0[2];
            break;
        }
    }

  
    /**
     * On screen 21 scrolling waits until typing ends; down works while text remains below, up
     * while scrolled.
     */
    private static final void adjustScroll( short[] aword0, int i, int j)
    {
        if(screenId ==  21  && !autoAim)
            return;
        if(j > 0 && !isShakeActive || j < 0 && scrollOffset > 0)
            scrollOffset += j;
    }



  
    /**
     * Select on a text panel, by screen.
     */
    private static final void handleCommand( short[] aword0)
    {
        switch(screenId)
        {
        case 4: // '\004'
            loadHighScores();
            loadLevel( 23);
            break;

        case 6: // '\006'
            loadLevel( 0);
            startWipeOut(0xE3C07C);
            break;

        case 5: // '\005'
            if(gameMode  !=  3)
                loadHighScores();
            if(fontSize  == 9)
                loadLevel( 4);
            else
                loadLevel( 23);
            break;

        case 7: // '\007'
            loadLevel( -1);
            if(screenId ==  0 )
                startWipeOut(0xE3C07C);
            break;

        // Screen 21 starts story level fontSize, rebuilding the font in palette 11 on the way to
        // state 3.
        case 21: // '\025'
            exitCode = 3;
            currentLevel = effectId = fontSize;
            gameMode2 = 3; gameMode = 3;
            difficulty = currentSpeed = 0;
            atlas = null;
            iconImage4 = null;
            coinImage = null;
            heartImage = null;
            hudImage = null;
            backBuffer3 = null;
            System.gc();
            startWipeOut(0xE3C07C);
            startProgress( 2);
            release();
            init(6275);
            reloadGlyph(0, 11);
            release();
            init(2100);
            break;

        case 22: // '\026'
            loadLevel( -1);
            break;

        // After a story level the next intro follows; at the end or in mode 1, name entry if the
        // score ranks, else screen 1; other cases screen 25.
        case 23: // '\027'
            if(gameMode == 3 && fontSize < 9)
                loadLevel( 21);
            else 
            	if(gameMode == 1 || gameMode == 3 && fontSize == 9  )
			{
				
				loadHighScores();
				lastInputIndex = findRank(bestScore, elapsedTime2);
				if(lastInputIndex != -1)
					loadLevel( 17);
				else
				{
					hasDialog = true;
					loadLevel( 1);
				}
			} else
			{
				hasDialog = false;
				loadLevel( 25);
			}
            break;
        }
      
    }

    /**
     * scrollOffset is the first row's y: rows above the panel top are skipped and drawing stops at
     * y 140. Each entry takes two 12-pixel rows, rank and name, then the score right-aligned at
     * 136 (anchor 24, TOP|RIGHT).
     */
    private static final void drawEntryList( Graphics graphics,short[] aword0) {
        int i = scrollOffset;
        int j;
        for(j = 0; j < entries.length && entries[j][0] != null; j++)
            if(i < 64 + (lineBlockHeight() + 2<<1))
                i += 12;
            else if(i >= 140)
                break;
            else
            {
                drawTextLine( graphics,entries[j][0], 20, i, 20);
                i += 12;
                drawTextLine( graphics,entries[j][1], 136, i, 24);
                i += 12;
            }

        
        entryCount = (byte)j;
        int k = 0;



        int l = 64 + (lineBlockHeight() + 2<<1) +  ((220 - (64 + (lineBlockHeight() + 2<<1)) - 54) / (lineBlockHeight() + 2) * (lineBlockHeight() + 2))
				- (lineBlockHeight() + 2);
        
        int i1;
        if(backBuffer3 == null)
            i1 = 64 + (lineBlockHeight() + 2<<1) + 13;
        else
            i1 = 64 + (lineBlockHeight() + 2<<1) - 12;
        graphics.setClip(0, 0, 176, 220);

        if(  scrollOffset < 64 + (lineBlockHeight() + 2<<1))
            drawIcon( graphics,161, i1 - 4, 0, 250, 250, 250);
        if((entryCount != maxEntries))
            drawIcon( graphics,161, l - 4, 1, 250, 250, 250);

    }

    /**
     * Moves 12 pixels per press; stops when the last entry is shown or at the top.
     */
    private static final void scrollEntries( short[] aword0, int i, int j)
    {
        if(j != 0)
        {
            if(j ==  1 && (entryCount == maxEntries) ||  j == -1
					&& (scrollOffset == 64 + (lineBlockHeight() + 2<<1)))
                return;
            scrollOffset -= j * 12;
        }
    }

    /**
     * Lists only entries with a positive score.
     */
    private static final void buildEntryList( short[] aword0)
    {
        if(inputMode !=  1)
		{
			exitCode = 6;
			inputMode = 1;
		}
        loadHighScores();
        scrollOffset = 64 + (lineBlockHeight() + 2<<1);
        listSpacing *= 12;
        entries = new byte[highScores.length][2][];
        int i;
        for(i = 0; i < highScores.length && highScores[i] > 0; i++)
        {
            String s = new StringBuffer().append(String.valueOf(i + 1)).append(" : ").append(highScoreNames[i]).toString();
            entries[i][0] = encodeText( s);
            entries[i][1] = encodeText( String.valueOf(highScores[i]));
            System.gc();
        }

        maxEntries = (byte)i;
    }



    /**
     * Leaving the list after a game takes the round score back off the total and goes to screen
     * 25; otherwise to screen 0.
     */
    private static final void clearEntryList( short[] aword0)
    {
        clearHighScores();
        for(int i = 0; i < entries.length; i++)
        {
            entries[i][0] = null;
            entries[i][1] = null;
        }

        entries = (byte[][][])null;
        System.gc();
        if(hasDialog)
        {
			bestScore -= charSpacing;
            loadLevel( 25);
            hasDialog = false;
        } else
        {
            loadLevel( 0);
            startWipeOut(0xE3C07C);
        }
    }

    /**
     * Three letters 12 pixels apart from x 70, with the underscore under the current one.
     */
    private static final void drawNameEditor( Graphics graphics,short[] aword0)
    {
        int i = 70 ;
        drawGlyph( graphics,keyDownCode, 70+ letterIndex * 12, 136);
        for(int j = 0; j < 3; j++)
        {
            drawGlyph( graphics,nameChars[j], i, 134);
            i += 12;
        }

    }

    /**
     * Editing steps through glyph slots, so A-Z and 0-9 must each occupy consecutive slots in the
     * font.
     */
    private static final void initNameEditor( short[] aword0)
    {
        keyDownCode = encodeText("_")[0];
        if (inputMode != 1) {
			exitCode = 6;
			inputMode = 1;
		}
        keyUpCode = encodeText("A")[0];
        letterZChar = encodeText("Z")[0];
        digit0Char = encodeText("0")[0];
        digit9Char = encodeText("9")[0];
        nameChars = new byte[3];
        for(int i = 0; i < 3; i++)
            nameChars[i] = keyUpCode;

        letterIndex = 0;
    }

    /**
     * Left and right move the cursor with wrap over 3 letters; up steps the letter forward through
     * A-Z then 0-9 and back to A, down steps backward.
     */
    private static final void changeLetter( short[] aword0, int i, int j)
    {
        if(i != 0)
        {
            letterIndex += i;
            if(letterIndex ==  3)
                letterIndex = 0;
            else if(letterIndex < 0)
            {
                letterIndex = 3 ;
                letterIndex--;
            }
        }
        byte byte0 = nameChars[letterIndex];
        if(j != 0)
        {
            if(j ==  1)
                if(byte0 ==  digit0Char)
                    byte0 = letterZChar;
                else
                if(byte0 ==  keyUpCode)
                    byte0 = digit9Char;
                else
                    byte0--;
            else
            if(byte0 ==  digit9Char)
                byte0 = keyUpCode;
            else
            if(byte0 ==  letterZChar)
                byte0 = digit0Char;
            else
                byte0++;
        }
        nameChars[letterIndex] = byte0;
    }

    /**
     * Stores the name at the rank found earlier, saves, and shows screen 1.
     */
    private static final void saveName( short[] aword0) {
        String s = decodeText(nameChars);
        insertHighScore(lastInputIndex, s, bestScore);
        saveHighScores();
        loadLevel( 1);
    }


    /**
     * Title y: 110 over play, 64 in the scene style, otherwise centred on 103; screens 7 and 22
     * over play show no title.
     */
    private static final void drawTitle( Graphics graphics,short[] i) {
        int j ;
        if(fadeIn)
        {
            if(screenId == 7 || screenId ==   22 )
                return;
            j = 110;
        } else
        if(inputMode ==  1)
            j = 64;
        else
            j = 103 - lineBlockHeight() / 2;
        drawTextBlock( graphics,shakeX, 22, j, 132, 120, 0, 17);
    }

    private static final void setTitleIndex( short[] i)
    {
        shakeX = i[2];
    }

    

    /**
     * Draws the selected entry's text from x 22 with arrows at its sides, or at the screen edges
     * when it is 132 pixels or wider. Example: text 60 wide puts the arrows at x 42 and 116.
     */
    private static final void drawCenteredText( Graphics graphics,short[] aword0) {
        int i = 88;
        int k;
        
        k = 0;
		short[] aword1 = dialogData[currentListIndex];
        for (int l = 0; l < dialogData[currentListIndex].length; l++)
            k += glyphWidth(aword1[l]);

        int l1;
        int i2;
        if (k < 132) {
            int i1 = i;
            int j1 = (k >> 1);
            i1-=j1;
            i1 -= 12;
            l1 =   i1-4;
            i1 = i + (k >> 1);
            i1 += 12;
            i2 =   i1 - 14;
        } else {
            l1 =   6;
            i2 = 158;
        }
        int j2;
        if (screenId ==   14 || screenId ==  3 ) {
            j2 =  168 ;
        } else {
            if (inputMode !=   0 && screenId ==  25 && (gameMode == 3 || gameMode ==  1) )
                j2 = 110;
            else
                j2 = 158;
        }
        drawSidePanels(graphics,l1, i2, j2);
        drawTextBlock( graphics,currentListIndex, 22, j2, 132, 220 - j2, 0, 3);
    }

    /**
     * Left and right arrows for a selector at row k.
     */
    private static final void drawSidePanels( Graphics graphics,int i, int  j, int k) {
        graphics.setClip(i - 10, k - 10, 50, 50);
        drawIcon( graphics,i - 4, (k + 2) - 2, 2, 250, 250, 250);
        graphics.setClip(j - 10, k - 10, 50, 50);
        drawIcon( graphics,j + 6 - 4,   (k + 2) - 2, 3, 250, 250, 250);
    }





    /**
     * Entries are triples from index 2: text id, target screen and action (0 or more runs it).
     * Slot [1] is the selected entry; screen 2 preselects the second once progress exists.
     */
    private static final void loadSelection( short[] aword0)
    {
        if(!fadeIn)
            if(inputMode !=  0  && screenId!= 25 )
		{
			exitCode = 6;
			inputMode = 0;
		}
        defaultCount = aword0.length;
        defaultCount -= 2;
        defaultCount /= 3;
        if(screenId == 2  &&  fontSize > 0)
            aword0[1] = 1;
        int i = aword0[1];
        int j = i * 3;
        j += 2;
        currentListIndex = aword0[j];
    }

   /**
    * Left and right change the entry with wrap; screens 2, 12, 13 and 14 limit the count by
    * progress. Up and down only tilt the 3D model.
    */
   private static final void moveSelection(short[] items, int dx, int dy) {
      addInput(dx, dy);
      if (dx == 0) {
         return;
      }

      short index = (short)(items[1] + dx);
      short count = (short)defaultCount;
      switch(screenId) {
      case 2:
         count = fontSize > 0 ? (short)2 : (short)1;
         break;
      case 9:
         // In state 9, entry 1 is skipped in the direction of travel unless gameMode2 is 3. The
         // skip can land past the end, which then wraps to 0.
         if (gameMode2 != 3 && index == 1) {
            if (dx == 1) {
               ++index;
            } else {
               --index;
            }
         }
         break;
      case 12:
         count = (short)maxStage;
         break;
      case 13:
         count = (short)((cursorFlags >> 2) + 1);
         break;
      case 14:
         count = (short)(cursorFlags & 3);
         break;
      default:
         break;
      }

      if (count == 0) {
         ++count;
      }

      if (index < 0) {
         index = (short)(count - 1);
      } else if (index >= count) {
         index = 0;
      }

      items[1] = index;
      currentListIndex = items[(short)(index * 3 + 2)];
   }

   /**
    * An entry with an action runs it, then some screens move on: 2 to intro 21, first-run 16 to
    * 15, and 15 once to 0. Otherwise the entry's target screen is entered, with a wipe for screens
    * 1, 6 and 7 outside play.
    */
   private static synchronized void activateItem(short[] items) {
      short selected = items[1];
      if (items[selected * 3 + 2 + 2] >= 0) {
         runMenuAction(items[selected * 3 + 2 + 2]);
         if (screenId == 2) {
            loadLevel(21);
            startWipeOut(14925948);
            return;
         }

         if (screenId == 16 && firstRun) {
            firstRun = false;
            loadLevel(15);
            return;
         }

         if (screenId == 15 && returnToStart) {
            returnToStart = false;
            loadLevel(0);
            return;
         }
      } else {
         loadLevel(items[selected * 3 + 2 + 1]);
         if (!fadeIn && (items[selected * 3 + 2 + 1] == 1 || items[selected * 3 + 2 + 1] == 6 || items[selected * 3 + 2 + 1] == 7)) {
            startWipeOut(10070698);
         }
      }

   }

   /**
    * The picked digit glyph centred on 88 with arrows at its sides.
    */
   private static final void drawNavArrows(Graphics g, short[] items) {
      int width;
      int leftX;
      int rightX;
      if ((width = frameTable[selectedIndex2 + inputPriority][0] + 2) < 132) {
         leftX = 88 - (width >> 1) - 12 - 4;
         rightX = 88 + (width >> 1) + 12 - 7 - 2;
      } else {
         leftX = 6;
         rightX = 158;
      }

      drawGlyph(g, selectedIndex2 + inputPriority, 88 - (width >> 1), 162);
      if (coinImage != null) {
         g.setClip(leftX, 158, 12, 6);
         g.drawImage(coinImage, leftX, 158, 0);
         g.setClip(rightX, 158, 12, 6);
         g.drawImage(iconImage4, rightX, 158, 0);
         return;
      }

      // no arrow images available: draw them directly
      drawSidePanels(g, leftX, rightX, 158);
   }

   /**
    * Starts the digit selector at 1.
    */
   private static final void resetMenu(short[] items) {
      selectedIndex2 = 1;
      inputPriority = encodeText("0")[0];
   }

   /**
    * Left and right step the number 1 to 9 with wrap.
    */
   private static final void cycleIndex(short[] items, int dx, int dy) {
      if (dx != 0) {
         selectedIndex2 += dx;
         if (selectedIndex2 == 10) {
            selectedIndex2 = 1;
         } else if (selectedIndex2 == 0) {
            selectedIndex2 = 9;
         }
      }
   }

   private static final void refreshScreen(short[] items) {
      startSelectedGame();
   }

   /**
    * Example: 1 gold, 2 silver and 40 s give 2000 + 3000 - 400 = 4600; never below 0.
    */
   private static final int computeScore() {
      int score;
      // the elapsed-time penalty does not apply for effects 4 and 7
      if (effectId != 4 && effectId != 7) {
         score = goldCount * 2000 + silverCount * 1500 + bronzeCount * 1000 - (int)(elapsedTime2 / 1000L) * 10;
      } else {
         score = goldCount * 2000 + silverCount * 1500 + bronzeCount * 1000;
      }

      if (score < 0) {
         score = 0;
      }

      return score;
   }

   /**
    * Loaded once until clearHighScores; a missing record seeds defaults and saves them. Record 3
    * holds ten int and UTF pairs.
    */
   private static final void loadHighScores() {
      if (!highScoresLoaded) {
         try {
            highScores = new int[10];
            highScoreNames = new String[10];
            ByteArrayInputStream stream = readRecord(3);
            if (stream == null) {
               highScores[0] = 75000;
               highScoreNames[0] = "RED";
               highScores[1] = 40000;
               highScoreNames[1] = "EU";
               highScores[2] = 10000;
               highScoreNames[2] = "FH";

               for(int i = 3; i < 10; ++i) {
                  highScores[i] = 0;
                  highScoreNames[i] = "DAD";
               }

               saveHighScores();
               ByteArrayInputStream savedStream = readRecord(3);
               savedStream.close();
               System.gc();
            } else {
               DataInputStream input = new DataInputStream(stream);

               for(int i = 0; i < 10; ++i) {
                  highScores[i] = input.readInt();
                  highScoreNames[i] = input.readUTF();
               }

               input.close();
               stream.close();
               System.gc();
            }
         } catch (Exception e) {
            ;
         }

         highScoresLoaded = true;
      }

   }

   /**
    * First rank whose score the new one equals or beats, so ties go above the old entry; -1 for 0
    * or less or below all ten.
    */
   private static final int findRank(int score, long unused) {
      if (score <= 0) {
         return -1;
      } else {
         for(int i = 0; i < 10; ++i) {
            if (score >= highScores[i]) {
               return i;
            }
         }

         return -1;
      }
   }

   /**
    * Moves entries at rank and below down one, dropping the tenth.
    */
   private static final void insertHighScore(int rank, String name, int score) {
      int target = 9;

      for(int source = 8; target > rank; --source) {
         highScoreNames[target] = highScoreNames[source];
         highScores[target] = highScores[source];
         target = source;
      }

      highScores[rank] = score;
      highScoreNames[rank] = name;
   }

   /**
    * Frees the table; the next loadHighScores reads it again.
    */
   private static final void clearHighScores() {
      highScores = null;

      for(int i = 0; i < highScoreNames.length; ++i) {
         highScoreNames[i] = null;
      }

      highScoreNames = null;
      System.gc();
      highScoresLoaded = false;
   }

   /**
    * Writes record 3 in the layout loadHighScores reads.
    */
   private static final void saveHighScores() {
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(stream);

         for(int i = 0; i < 10; ++i) {
            output.writeInt(highScores[i]);
            output.writeUTF(highScoreNames[i]);
         }

         output.flush();
         writeRecord(3, stream);
         output.close();
         stream.close();
         System.gc();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Record 2 layout: four bytes (language, fontSize, maxStage, cursorFlags), then bestScore and
    * bestScore2 as ints. It must match saveSettings. A missing record means first run and writes
    * defaults.
    */
   private static final void loadSettings() {
      try {
         ByteArrayInputStream stream = readRecord(2);
         if (stream == null) {
            firstRun = true;
            language = 0;
            fontSize = 0;
            maxStage = 1;
            cursorFlags = 1;
            saveSettings();
         } else {
            firstRun = false;
            DataInputStream input = new DataInputStream(stream);
            language = input.readByte();
            fontSize = input.readByte();
            maxStage = input.readByte();
            cursorFlags = input.readByte();
            bestScore = input.readInt();
            bestScore2 = input.readInt();
            input.close();
            stream.close();
            System.gc();
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Writes record 2 in the layout loadSettings reads; each byte field keeps only its low 8 bits.
    */
   private static final void saveSettings() {
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(stream);
         output.writeByte(language);
         output.writeByte(fontSize);
         output.writeByte(maxStage);
         output.writeByte(cursorFlags);
         output.writeInt(bestScore);
         output.writeInt(bestScore2);
         output.flush();
         writeRecord(2, stream);
         output.close();
         stream.close();
         System.gc();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * View 2 gets a 60-degree field for the menu model, placed between the title and the selector
    * row.
    */
   private static final void initScene() {
      configureView(2, 245760, 1280);
      int previousView = setActiveView(2);
      cache = Scene3D.create(3);
      cache.setPosition(88, 100 + lineBlockHeight() + (158 - (100 + lineBlockHeight()) >> 1) + 2);
      cache.setBackgroundColor(7782);
      setActiveView(previousView);
   }

   /**
    * Showing resets the rotation, switches to view 2 and remembers the previous view; hiding
    * restores it. A repeated call with the same value does nothing.
    */
   private static final void setSceneActive(boolean active) {
      if (active) {
         if (sceneActive) {
            return;
         }

         sceneActive = true;
         savedView = setActiveView(2);
         angleZ = 0;
         angleY = 0;
         angleX = 0;
         verticalTarget = 0;
         horizontalTarget = 0;
         verticalInput = false;
         horizontalInput = false;
         verticalIdle = 0;
         horizontalIdle = 0;
         horizontalSpeed = 184320;
         verticalSpeed = 184320;
         firstRotationFrame = true;
         Transformable root = cache.currentScene;
         root.setOrientation(225.0F, 0.0F, 1.0F, 0.0F);
         root.preRotate(295.0F, 1.0F, 0.0F, 0.0F);
      } else {
         if (!sceneActive) {
            return;
         }

         sceneActive = false;
         setActiveView(savedView);
      }

   }

   // Angles and speeds are fixed point with 12 fractional bits.
   private static final void updateRotation(long elapsed) {
      // The model tilts up to 20 degrees toward the last direction pressed, at 45 degrees per
      // second, and spins about y at -90 degrees per second. After idling it eases back at 10.
      // Example: a 50 ms frame is step 204 and spins 4.5 degrees.
      if (sceneActive) {
         if (firstRotationFrame) {
            firstRotationFrame = false;
            elapsed = 0L;
         }

         int step = (int)(elapsed << 12) / 1000;
         if (horizontalInput) {
            horizontalIdle = 0;
            horizontalSpeed = 184320;
         } else {
            horizontalIdle += step;
         }

         // without input for half a second, ease back to the rest position
         if (horizontalIdle >= 2048) {
            horizontalTarget = 0;
            horizontalIdle = 0;
            horizontalSpeed = 40960;
         }

         int target = horizontalTarget * 81920;
         int diff = target - angleZ;
         int direction = diff == 0 ? 0 : (diff > 0 ? 1 : -1);
         angleZ += direction * (int)((long)horizontalSpeed * step >> 12);
         if (direction > 0 && angleZ > target || direction < 0 && angleZ < target) {
            angleZ = target;
         }

         if (verticalInput) {
            verticalIdle = 0;
            verticalSpeed = 184320;
         } else {
            verticalIdle += step;
         }

         if (verticalIdle >= 2048) {
            verticalTarget = 0;
            verticalIdle = 0;
            verticalSpeed = 40960;
         }

         target = verticalTarget * 81920;
         diff = target - angleX;
         direction = diff == 0 ? 0 : (diff > 0 ? 1 : -1);
         angleX += direction * (int)((long)verticalSpeed * step >> 12);
         if (direction > 0 && angleX > target || direction < 0 && angleX < target) {
            angleX = target;
         }

         angleY += (int)(-368640L * step >> 12);

         while(angleY < 0) {
            angleY += 1474560;
         }

         while(angleY >= 1474560) {
            angleY -= 1474560;
         }

         Transformable root = cache.currentScene;
         root.setOrientation(angleZ / 4096.0F, 0.0F, 0.0F, 1.0F);
         root.preRotate(angleX / 4096.0F, 1.0F, 0.0F, 0.0F);
         // At zero angles this is the same pose setSceneActive starts with: 225 degrees about y
         // after the 295-degree tilt about x.
         root.preRotate((921600 + angleY) / 4096.0F, 0.0F, 1.0F, 0.0F);
         root.preRotate(295.0F, 1.0F, 0.0F, 0.0F);
         horizontalInput = false;
         verticalInput = false;
      }
   }

   /**
    * Horizontal input is mirrored; pressing the opposite way while tilted returns the target to 0
    * rather than flipping it.
    */
   private static final void addInput(int dx, int dy) {
      if (sceneActive) {
         int horizontal = -dx;
         if (horizontal != 0) {
            horizontalInput = true;
            horizontalTarget = horizontalTarget != 0 && horizontalTarget != horizontal ? 0 : horizontal;
         }

         if (dy != 0) {
            verticalInput = true;
            verticalTarget = verticalTarget != 0 && verticalTarget != dy ? 0 : dy;
         }

      }
   }

   /**
    * The model is shown only outside play.
    */
   private static final void drawScene3(Graphics g) {
      if (sceneActive && !fadeIn) {
         cache.render(g);
         renderActiveView(g);
      }
   }

   /**
    * Restarts music that stopped when the device was lost.
    */
   private static final void onDeviceAvailable() {
      if (soundEnabled && deviceLost && resumeMusic) {
         playCurrentMusic();
      }

      deviceLost = false;
      resumeMusic = false;
   }

   // Hidden: the music stops, and whether it was playing is kept for handleResume.
   private static final void updateLoading() {
      // Effects stop as well.
      if (musicPlaying) {
         resumeMusic = true;
      }

      stopCurrentMusic();
      stopAllSound();
   }

   // Shown again: the music comes back if it was playing.
   private static final void handleResume() {
      // Music comes back only if sound is on.
      if (soundEnabled && resumeMusic) {
         playCurrentMusic();
      }

      resumeMusic = false;
   }

   /**
    * Runs once until the device returns; effects are stopped only while play is on screen.
    */
   private static final void onDeviceUnavailable() {
      if (!deviceLost) {
         deviceLost = true;
         if (musicPlaying) {
            resumeMusic = true;
         }

         stopCurrentMusic();
         if (fadeIn) {
            stopAllSound();
         }

      }
   }

   /**
    * Opens the menu music in slot 0 once; later calls only restart it.
    */
   private static final void startMusic() {
      if (!midiLoaded) {
         releaseMusic();
         playMidi(0, "/a.mid");
         midiLoaded = true;
      }

      musicIndex = 0;
      playCurrentMusic();
   }

   /**
    * Starts the current music when sound is on.
    */
   private static final void playCurrentMusic() {
      if (soundEnabled && musicIndex != -1) {
         startPlayer(musicIndex);
         musicPlaying = true;
      }

   }

   private static final void stopCurrentMusic() {
      if (soundEnabled && musicIndex != -1) {
         stopPlayer(musicIndex);
         musicPlaying = false;
      }

   }

   /**
    * Frees the music player and its slot.
    */
   public static final void releaseMusic() {
      if (musicIndex != -1) {
         players[musicIndex].deallocate();
         releasePlayer(musicIndex);
         musicIndex = -1;
         midiLoaded = false;
      }

   }

   /**
    * Tune after a won round.
    */
   private static final void playMenuMusic() {
      playTrack(0, "/k.mid");
   }

   /**
    * Tune after a lost round.
    */
   private static final void playGameMusic() {
      playTrack(0, "/j.mid");
   }

   /**
    * Replaces all sound with one non-looping tune in slot index.
    */
   private static final void playTrack(int index, String path) {
      stopAllSound();
      stopAllSfx();
      releaseMusic();
      playMusic(index, path, false);
      musicIndex = index;
      playCurrentMusic();
   }

   /**
    * Slots 0 and 2 loop, 1 and 3 play once.
    */
   private static final void loadAllSounds() {
      playAmr(0, "/b.amr", true);
      playAmr(2, "/o.amr", true);
      playAmr(1, "/c.amr", false);
      playAmr(3, "/n.amr", false);
   }

   private static final void stopAllSfx() {
      releasePlayer(0);
      releasePlayer(2);
      releasePlayer(1);
      releasePlayer(3);
   }

   /**
    * Starts the looping walk effect unless an effect holds the channel; after stopSfx it ends at
    * its end of media.
    */
   public static final void playWalkSound() {
      if (soundEnabled && !sfxPlaying && !clickSfxActive) {
         resumePlayer(0);
         sfxIndex = 0;
         sfxPlaying = true;
         clickSfxActive = true;
      }

   }

   /**
    * Climbing drops the walk loop's claim; the climb loop starts only when no effect is marked
    * playing.
    */
   public static final void playClimbSound() {
      if (soundEnabled) {
         if (clickSfxActive) {
            stopSfx();
         }

         if (!sfxPlaying && !secondSfxActive) {
            resumePlayer(2);
            sfxIndex = 2;
            sfxPlaying = true;
            secondSfxActive = true;
         }

      }
   }

   /**
    * Rewinds and restarts the one-shot effect in slot 3.
    */
   public static final void playAttackSound() {
      if (soundEnabled && !sfxPlaying) {
         rewindPlayer(3);
         stopPlayer(3);
         startPlayer(3);
         sfxIndex = 3;
         sfxPlaying = true;
      }

   }

   /**
    * Rewinds and restarts the one-shot effect in slot 1.
    */
   public static final void playHurtSound() {
      if (soundEnabled && !sfxPlaying) {
         rewindPlayer(1);
         stopPlayer(1);
         startPlayer(1);
         sfxIndex = 1;
         sfxPlaying = true;
      }

   }

   /**
    * Media events from any player. At end of media the music restarts if it loops and the game is
    * not paused; a looping effect restarts, otherwise the effect channel is freed.
    */
   public final void playerUpdate(Player player, String event, Object data) {
      if (event.equals("deviceAvailable")) {
         onDeviceAvailable();
      } else if (event.equals("deviceUnavailable")) {
         onDeviceUnavailable();
      } else if (event.equals("endOfMedia")) {
         if (musicPlaying) {
            musicPlaying = false;
         }

         if (musicIndex != -1 && looping[musicIndex] && !paused) {
            resumePlayer(musicIndex);
            musicPlaying = true;
         }

         if (sfxIndex != -1 && looping[sfxIndex]) {
            resumePlayer(sfxIndex);
            return;
         }

         sfxPlaying = false;
         sfxIndex = -1;
      }

   }

   /**
    * Clears the loop claims so a looping effect ends at its end of media.
    */
   public static final void stopSfx() {
      if (clickSfxActive) {
         clickSfxActive = false;
         sfxIndex = -1;
      }

      if (secondSfxActive) {
         secondSfxActive = false;
         sfxIndex = -1;
      }

   }

   /**
    * Stops the effect playing and frees the effect channel.
    */
   public static final void stopAllSound() {
      if (soundEnabled) {
         sfxPlaying = false;
         if (sfxIndex != -1) {
            rewindPlayer(sfxIndex);
            stopPlayer(sfxIndex);
            sfxIndex = -1;
         }

         stopSfx();
      }

   }

   /**
    * Stores itself in instance for the media listener and goes full screen.
    */
   public GameCanvas(Display display) {
      instance = this;
      this.setFullScreenMode(true);
      running = true;
   }

   /**
    * Makes the next frame measure from now.
    */
   public static final void resetTimer() {
      lastTime = System.currentTimeMillis();
   }

   /**
    * While paused it sleeps in 100 ms steps and keeps lastTime current, so the pause is not
    * counted. Each frame measures the time since the last, updates, then repaints and waits for
    * the paint; there is no sleep between frames.
    */
   public final void run() {
      while(running) {
         while(paused) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
               ;
            }

            lastTime = System.currentTimeMillis();
         }

         long currentTime = System.currentTimeMillis();
         if (lastTime == 0L) {
            lastTime = currentTime;
         }

         long elapsed = currentTime - lastTime;
         lastTime = currentTime;
         updateState(elapsed);
         if (running && repaintEnabled) {
            this.repaint();
            this.serviceRepaints();
         }
      }

   }

   /**
    * Paints at once during long loads; skipped while hidden.
    */
   private static final void requestRepaint() {
      if (!paused) {
         ((Canvas)M.canvas).repaint();
         ((Canvas)M.canvas).serviceRepaints();
      }
   }

   public static final void stopRunning() {
      running = false;
   }

   /**
    * Coming back marks the resume for updateState.
    */
   public final void showNotify() {
      if (paused) {
         skipIntro();
         paused = false;
      }

   }

   /**
    * Hiding stops music and remembers whether it was playing.
    */
   public final void hideNotify() {
      if (!paused) {
         updateLoading();
         paused = true;
      }

   }

   // Draws the actors in play layer by layer at the map scroll; the player is skipped on the blink's off phase.
   private static final void paintActors(Graphics g) {
       // Layer 0 first, so higher layers draw on top.
       for (int layer = 0; layer < 7; layer++) {
           ActorList list = actorLists[layer];
           int count = list.size();
           list.reset();
           for (int i = 0; i < count; i++) {
               Actor actor = list.next();
               if (actor != player || !blinkOn) {
                   actor.paint(g, offsetX, coinCount);
               }
           }
       }
   }

   // Draws what the current state shows; the wipes go over everything.
   private static final void paintState(Graphics g) {
      // States 2, 11-14, 4, 8 and 7 have their own views; any other state is a loading screen.
      switch (exitCode) {
         case 2:
            drawIntro(g);
            break;
         case 11:
         case 13:
         case 14:
            renderScene(g);
            break;
         case 4:
            paintGame(g);
            break;
         case 8:
            paintGame(g);
            if (messageId != -1) {
               g.setClip(0, 0, 176, 220);
               drawDialogFrame(g, messageId, 8, 90, 160, 40);
            }
            break;
         case 7:
            drawScene(g);
            break;
         default:
            // Loading. While the wipe-out runs, its bars grow over the last frame; then the screen
            // takes the wipe's colour, and the bar. Play shows only once state 5 has passed.
            if (fadePhase != 2) {
               g.setClip(0, 0, 176, 220);
               g.setColor(getFadeOutColor());
               g.fillRect(0, 0, 176, 220);
               drawProgressBar(g);
            }
      }

      drawFadeIn(g);
      drawFadeOut(g);
   }

   // The play view: the scrolled map, the actors layer by layer and the particles, and the clock
   // when the level is timed.
   private static final void paintGame(Graphics g) {
      // The clock shows whole seconds centred at the top (anchor 17, TOP|HCENTER).
      paintBuffer(g);
      paintActors(g);
      drawParticles(g);
      if (timerVisible) {
         g.setClip(0, 0, 176, 220);
         drawNumber(g, (int)(elapsedTime2 / 1000L), 88, 4, 17);
      }
   }

   /**
    * Draws nothing while stopped or hidden.
    */
   public final void paint(Graphics g) {
      if (running && !paused) {
         paintState(g);
      }

   }
}
