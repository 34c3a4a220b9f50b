import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    // Palette chunks (PLTE data followed by its CRC), loaded from "/e"
    private static byte[][] palettes;
    // Colour swap tables, loaded from "/f": entry 0 holds the source colours, the others the replacements
    private static byte[][][] paletteSwaps;
    private static byte[] pngBuffer;
    private static byte[] imageData;
    private static int pngPos;
    private static int chunkStart;
    private static int[] crcTable;
    public static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    public static byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    public static short originalPalette = -1;

    //------------------------------------------------------------------
    //----- Graphics
    //------------------------------------------------------------------
    private static int bgColor;
    private static Image backBuffer;
    private static Graphics backBuffer2;
    private static short bufferWidth;
    private static short bufferHeight;
    private static short stageIndex2;
    private static short cameraY;
    private static boolean paused;
    private static int pendingDx;

    private static int levelIndex;
    private static int lives;

    //----- Sprite System
    private static short blockShapes[][];
    private static Image tileImages[];
    private static short cellIds[][];
    private static short cellPatterns[][];
    private static int offsetX2;
    private static int colCount;

    // --- Battle Engine --------------------------------------------------
    private static int              activeView;
    private static Graphics3D       graphics3D;
    private static World[]          worlds                      = new World[3];
    private static Camera[]         cameras                     = new Camera[3];
    private static Background[]     backgrounds                 = new Background[3];
    private static Light[][]        lights                      = new Light[3][];
    private static int[]            cameraAngles                = new int[3];
    private static int[]            cameraDistances             = new int[3];
    private static int[]            cameraHeights               = new int[3];
    private static int[]            cameraFov                   = new int[3];
    private static int[]            aspectRatios                = new int[3];
    private static int[]            halfViewWidths              = new int[3];
    private static int[]            animFrames                  = new int[3];
    private static int[]            animSpeeds                  = new int[3];
    private static int[]            animOffsets                 = new int[3];
    private static int[]            animTargets                 = new int[3];
    private static int[]            animSteps                   = new int[]{0,0,0};
    private static short[][][]      keyframeData;
    private static byte             currentScene;
    private static byte             mapCols;

    public static int  offsetX;
    public static int coinCount;
    public static int viewX = 0;
    public static int viewY = 0;
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    private static int drawX = 0;
    private static int drawY= 0;
    private static int clipWidth= 176;
    private static int baseY= 220;
    private static byte emptyTileIndex= -1;
    private static char[] asciiMap;
    private static int currentImage;
    private static int hudX;
    private static int frameTimer;
    private static int charCount;
    private static int hudH;
    private static byte[][] frameTable;
    private static Image[] digitImages;
    private static int lineAscent;
    private static int frameCounter;
    private static boolean messageVisible;
    private static int fontIndex = -1;
    private static int progressMax = 1;
    public static int[][] keyBindings;
    private static int[] cursorPos = new int[2];
    private static int eventCount;
    private static boolean busy = false;
    private static boolean levelLoaded = false;
    private static boolean swallowKeyPress = false;
	private static short[][][] levelData2;
	private static short focusIndex;
	private static short[] enemyList;
	private static short[] itemList;
    private static short[][] spawnTable;
    private static int stateCounter;
    private static int lastSound;
    private static boolean actionEnabled;
    private static boolean advanceEnabled;
    private static int currentIndex = -1;
    private static int hoverIndex = -1;
    private static int pendingScreen = -1;
    private static Player[] players = new Player[4];
    private static boolean[] playerLoaded = new boolean[4];
    private static byte[] playerStates = new byte[4];
    private static int currentPlayer = -1;
    private static long lastSoundTime = 0L;
    private static Image splashImage = null;
    private static short loadedSplashId = -1;
    private static String[] logoFiles = {"/v.png", "/w.png", "/u.png"};
    private static char[] punctuation = {'.', ',', ';', ':', '?', '!'};
    private static char currentChar;
    private static char previousChar;
    private static short[][] textLayout;
    private static int textLineCount;
    private static byte[][] textBytes;
    private static byte[] textBuffer;
    private static byte textIndex;
    private static byte[][] menuTexts;
    private static byte[] menuBuffer;
    private static byte menuIndex;
    private static byte[][] stringTable;
    private static int textScroll;
    private static int textScrollMax;
    private static boolean textDirty;
    private static boolean textWaiting;
    private static long textTime;
    private static boolean[][] solidTiles = new boolean[6][6];
    private static boolean[][] visitedTiles = new boolean[6][6];
    private static short[] singleSwap = new short[1];
    private static Graphics3D sharedGraphics3D = Graphics3D.getInstance();
    private static int[] viewport = {0, 0, 176, 220};
    private static World world;
    private static boolean worldLoaded = false;
    private static boolean worldVisible = false;
    private static boolean worldPaused = false;
    private static int worldTime;
    private static int worldStep;
    private static int worldAnim = -1;
    private static byte[] stageTypes = {0, 1, 1, 1, 1, 1};
    private static byte[] modeTypes = {0, 0, 0, 0, 2, 0, 0, 1, 1};
    private static long lastTick;
    private static int tickCount = 0;
    public static short selectedItem = -1;
    private static boolean keyHeld;
    private static boolean keyReleased;
    public static int[] levelValues;
    public static int levelValue;
    private static int[][] levelTable;
    private static boolean initialized;
    private static Level level;
    private static int posX;
    private static int posY;
    private static int velX;
    private static int velY;
    private static int targetX;
    private static int targetY;
    private static boolean moving;
    private static boolean jumping;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static boolean scrolling;
    private static byte fadeLevel;
    private static int fadeStep;
    private static int fadeTarget;
    private static boolean fading;
    private static int fadeAlpha;
    private static int fadeColor;
    private static boolean flashOn;
    private static Image fadeImage;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static short[] soundIds;
    private static short[] frameIds;
    public static short[][][] animations;
    private static int animationCount;
    private static boolean vibrationEnabled;
    private static boolean soundEnabled;
    private static long vibrationTime;
    private static int menuSelection;
    private static int menuOffset;
    private static byte difficulty;
    public static int difficultyLevel;
    private static byte musicVolumeStep;
    public static int musicVolume;
    private static byte effectsVolumeStep;
    public static int effectsVolume;
    private static int maxVolume;
    private static int[] speedOptions;
    private static int speedIndex;
    private static int lastKey;
    private static int repeatKey;
    public static boolean gameOver;
    private static Image arrowUpImage;
    private static Image arrowDownImage;
    private static Image arrowLeftImage;
    private static Image arrowRightImage;
    private static Image cursorImage;
    private static int cursorX;
    private static int cursorY;
    private static long startTime;
    private static long elapsedTime;
    public static int score;
    public static int bonus;
    public static int highScore;
    public static boolean newRecord;
    public static boolean levelCleared;
    private static int resultTimer;
    private static boolean resultShown;
    public static boolean demoMode;
    private static int minColumns;
    private static int maxColumns;
    private static int minRows;
    private static int maxRows;
    public static Menu menu;
    public static int menuX;
    public static int menuY;
    private static Sprite[] sprites;
    public static Sprite playerSprite;
    public static Sprite enemySprite;
    public static Sprite itemSprite;
    public static Sprite effectSprite;
    public static Sprite cursorSprite;
    public static Sprite bossSprite;
    private static Random random;
    public static GameCanvas instance;
    private static int loadStep;
    private static boolean loading;
    private static boolean firstFrame;
    private static boolean needsRepaint;
    private static long loadStartTime;
    private static boolean keyLocked;
    private static boolean softKeysVisible;
    private static Image leftSoftKeyImage;
    private static Image rightSoftKeyImage;
    private static Image okImage;
    private static Image backImage;
    private static Image pauseImage;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean firePressed;
    private static int pressedKey;
    private static int releasedKey;
    private static boolean keyRepeat;
    private static boolean pointerDown;
    private static byte gridColumns;
    private static byte gridRows;
    private static byte gridIndex;
    private static byte gridPage;
    private static boolean gridLocked;
    private static boolean gridChanged;
    private static int bonusCounter;
    private static boolean showHints;
    public static int hintIndex;
    public static int hintDelay;
    public static int hintX;
    public static int hintY;
    public static int hintWidth;
    private static boolean shaking;
    // Cosine of 0..90 degrees in 2 degree steps, scaled by 1000
    private static short[] cosTable;
    private static int[][] keyMapGame;
    private static int[][] keyMapMenu;
    private static int[] charMap;
    private static int[][] keyMapText;
    private static Effect[] effects;
    private static int[][] effectParams;
    private static int effectX;
    private static int effectY;
    private static int effectFrame;
    private static int effectCount;
    private static short[][] bonusTable;
    private static int bonusIndex;
    private static boolean bonusActive;
    private static boolean bonusShown;
    private static Image bonusImage;
    private static Image bonusIconImage;
    private static int bonusX;
    private static int bonusY;
    private static int bonusWidth;
    private static int bonusHeight;
    private static boolean bonusFlash;
    private static int[] stats;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static byte saveSlot;
    private static String playerName;
    private static byte[][][] levelRecords;
    private static byte recordLevel;
    private static byte recordStage;
    private static int recordScore;
    private static byte[] unlockFlags;
    private static byte unlockedLevel;
    private static byte unlockedStage;
    private static byte currentWorld;
    private static byte currentStage;
    private static byte currentMode;
    private static int totalStars;
    private static byte tutorialStep;
    private static String[] messages;
    private static int[] messageOffsets;
    private static int messageIndex;
    private static boolean messageShown;
    private static boolean exitRequested;

    static
    {
        int[] pair = {0, 0};
        levelValues = new int[]{0, 0, 40960, 40960, 40960, 40960, 40960};
        initialized = false;
        fadeLevel = 0;
        // 0xFFFFFF, white.
        fadeColor = 16777215;
        fadeImage = null;
        frameIds = new short[]{35, 36, 47, 63, 64, 71, 88, 87, 89, 90, 92, 80, 82, 83, 129, 130, 131, 132, 133, 134, 135,
                136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 97, 98, 99, -1};
        difficultyLevel = 3;
        musicVolume = 0;
        effectsVolume = 0;
        maxVolume = 5;
        speedOptions = new int[]{1, 2, 3};
        lastKey = -1;
        repeatKey = -1;
        score = 0;
        bonus = 0;
        highScore = 0;
        minColumns = 1;
        maxColumns = 2;
        minRows = 1;
        maxRows = 2;
        sprites = new Sprite[7];
        random = new Random();
        firstFrame = true;
        needsRepaint = true;
        keyLocked = false;
        softKeysVisible = false;
        leftSoftKeyImage = null;
        rightSoftKeyImage = null;
        okImage = null;
        backImage = null;
        pauseImage = null;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        pressedKey = -1;
        releasedKey = -1;
        keyRepeat = false;
        gridColumns = 1;
        gridRows = 1;
        gridPage = 0;
        gridLocked = false;
        bonusCounter = 0;
        showHints = true;
        hintIndex = -1;
        hintDelay = 20;
        shaking = false;
        cosTable = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829,
                809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
                207, 173, 139, 104, 69, 34, 0};
        keyMapGame = new int[][]{{2, 52, -3}, {3, 54, -4}, {0, 50, -1}, {1, 56, -2}, {6, 49, -6, 53, 53, -5}, {7, 51, -7}};
        keyMapMenu = new int[][]{{1, 52, -3}, {2, 54, -4}, {19, 50, -1}, {15, 51}, {17, 55}, {18, 57}, {25, 56, -2},
                {16, 49, 53, 53, -5}, {21, 42, -6, -7}};
        charMap = new int[]{35, 0, 48, 0, 53, 1, 36, 0, 49, 0, 55, 1, 37, 0, 51, 0, 46, 1, 42, 0, 52, 1, 41, 0, 56, 1, 40,
                0, 58, 1, 38, 0, 57, 0, 47, 1, 43, 0, 50, 0, 54, 0, 62, 1, 39, 0, 60, 0, 45, 0, 44, 1, 33, 0, 50, 0, 45,
                0, 54, 0, 62, 1, 34, 0, 52, 0, 44};
        keyMapText = new int[][]{{0, -6, 53, 35, 42}};
        effects = new Effect[3];
        effectParams = new int[3][8];
        bonusTable = new short[][]{{88, 98, 206, 24834}, {92, 99, 207, 24835}, {21, -1, 208, 24837}, {82, -1, 209, 24838}};
        bonusActive = false;
        bonusShown = false;
        bonusX = 0;
        bonusY = 0;
        stats = new int[7];
        tutorialStep = 0;
        messageIndex = -1;
        messageShown = false;
        exitRequested = false;
    }

    /**
     * Builds the byte-wise lookup table for the reflected CRC-32 that PNG chunk checksums use. It
     * is built once and kept until release() drops it.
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
     * Reads "/e": a count byte, then for each palette a big-endian short length and that many
     * bytes. Read errors are swallowed, and once the outer array exists a failure part way leaves
     * it in place, so later calls do not retry.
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
	            int j = 0;
	            for(int l = length; (j = stream.read(palettes[i], j, l)) < l; l -= j);
	        }
	        stream.close();
        }catch(Exception _ex) { }
    }

    /**
     * Reads "/f": a count byte, then for each set a table-count byte and one length byte shared by
     * every table in that set, so entry 0 and any replacement line up triple for triple.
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
	                int k1 = 0;
	                int l1 = tableLength;
					paletteSwaps[i][j1] = new byte[l1];
	                for(; (k1 = stream.read(paletteSwaps[i][j1], k1, l1)) < l1; l1 -= k1);
	            }
	        }
	        stream.close();
        }catch(Exception _ex) { }
    }

    // Each swap is (table << 8) | entry; colours found in entry 0 of the table are replaced by that entry
    private static byte[] swapPalette(byte byte0, short ai[])
    {
        // The last 4 bytes of a stored palette are its CRC; they are left out because the swapped
        // data needs a new one.
        byte abyte0[] = new byte[palettes[byte0].length - 4];
        for (int i = abyte0.length; --i >= 0; abyte0[i] = palettes[byte0][i]);
        for (int j = 0; j < ai.length; j++)
        {
            // Example: a swap of 0x0203 uses set 2 and replaces each colour of its entry 0 with
            // the colour at the same offset in entry 3. The mask keeps the sign bits of a negative
            // short out of the set number.
            int k = (ai[j] >>> 8) & 0xff;
            int l = ai[j] & 0xff;
            byte abyte1[] = paletteSwaps[k][0];
            byte abyte2[] = paletteSwaps[k][l];
            // Swaps apply in order to the already changed palette, so a colour written by one
            // source triple or one swap can be matched and replaced again by a later one.
            for (int i1 = 0; i1 < abyte1.length; i1 += 3)
            {
                for (int j1 = 0; j1 < abyte0.length; j1 += 3)
                {
                    if (abyte0[j1] == abyte1[i1] && abyte0[j1 + 1] == abyte1[i1 + 1] && abyte0[j1 + 2] == abyte1[i1 + 2])
                    {
                        // Every palette entry equal to the source triple is replaced, not just the
                        // first.
                        System.arraycopy(abyte2, i1, abyte0, j1, 3);
                    }
                }
            }
        }
        return abyte0;
    }
    /**
     * Writes the low 32 bits of l big-endian at pngPos and advances pngPos by 4, as PNG lengths
     * and CRCs require.
     */
    private static final void writeIntBE(long l)
    {
        pngBuffer[pngPos++] = (byte)(int)((l >>> 24) & 0xff);
        pngBuffer[pngPos++] = (byte)(int)((l >>> 16) & 0xff);
        pngBuffer[pngPos++] = (byte)(int)((l >>> 8) & 0xff);
        pngBuffer[pngPos++] = (byte)(int)(l & 0xff);
    }

    /**
     * CRC-32 of length bytes from offset, with the usual all-ones start and final inversion,
     * returned unsigned in a long. initCrcTable must have run first.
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
        int width = imageData[0] & 0xff;
        int height = imageData[1] & 0xff;
        // -1 asks for the palette the image names itself.
        if (byte2 == -1)
        {
            byte2 = imageData[2];
        }
        // When originalPalette is set and the image already uses it, the requested palette and any
        // swaps are ignored.
        if (originalPalette != -1 && imageData[2] == originalPalette)
        {
            byte2 = imageData[2];
            ai = null;
        }
        int i1 = 0;
        int j1 = 0;
        // Palette data length without its trailing CRC, which is also the PLTE chunk length.
        int k1 = palettes[byte2].length - 4;
        int l1 = 0;
        // The header template is copied fresh on each call, so only the low bytes of width and
        // height need setting. Offsets 19 and 23 end the IHDR width and height fields, which
        // limits both to 255.
        System.arraycopy(pngHeader, 0, pngBuffer, 0, pngHeader.length);
        pngBuffer[19] = (byte)width;
        pngBuffer[23] = (byte)height;
        pngPos = 29;
        // The IHDR CRC covers its 4 type bytes and 13 data bytes, offsets 12 to 28.
        writeIntBE(crc32(pngBuffer, 12, 17));
        writeIntBE(k1);
        chunkStart = pngPos;
        writeIntBE(1347179589L); //PLTE
        if(ai == null)
        {
            // An unchanged palette is copied together with its stored CRC.
            System.arraycopy(palettes[byte2], 0, pngBuffer, pngPos, k1 + 4);
            pngPos += k1 + 4;
        } else
        {
            System.arraycopy(swapPalette(byte2, ai), 0, pngBuffer, pngPos, k1);
            pngPos += k1;
            // A swapped palette needs a CRC computed over the PLTE type and the new data.
            writeIntBE(crc32(pngBuffer, chunkStart, pngPos - chunkStart));
        }
        writeIntBE(1L);
        chunkStart = pngPos;
        writeIntBE(1951551059L); //tRNS
        int i2 = 0;
        // A single tRNS entry of 0 makes palette index 0 fully transparent, and all other indices
        // stay opaque.
        pngBuffer[pngPos++] = 0;
        writeIntBE(crc32(pngBuffer, chunkStart, pngPos - chunkStart));
        // Each row is one filter byte of 0 plus width index bytes. Example: 16 by 8 gives 17 * 8 =
        // 136 raw bytes and an IDAT length of 147: 2 zlib header bytes, 5 stored-block header
        // bytes, 136 data bytes and 4 Adler-32 bytes.
        int rawLength = (width + 1) * height;
        writeIntBE(rawLength + 11);
        chunkStart = pngPos;
        writeIntBE(1229209940L); //IDAT, one stored deflate block
        pngBuffer[pngPos++] = 120;
        pngBuffer[pngPos++] = -38;
        // Final stored block, followed by LEN low byte first. A stored block holds at most 65535
        // bytes, and the largest image, 255 by 255, needs 256 * 255 = 65280.
        pngBuffer[pngPos++] = 1;
        pngBuffer[pngPos++] = (byte)(rawLength & 0xff);
        pngBuffer[pngPos++] = (byte)(rawLength >>> 8 & 0xff);
        // NLEN is the one's complement of LEN byte for byte, and the byte two back is the matching
        // LEN byte. For LEN 136 this writes 0x77 then 0xFF.
        pngBuffer[pngPos] = (byte)~pngBuffer[pngPos - 2];
        pngPos++;
        pngBuffer[pngPos] = (byte)~pngBuffer[pngPos - 2];
        pngPos++;
        int k2 = 0;
        int src = 4;
        for(int row = 0; row < height; row++)
        {
            // imageData stores rows without filter bytes, so one is inserted before each row.
            pngBuffer[pngPos++] = 0;
            System.arraycopy(imageData, src, pngBuffer, pngPos, width);
            pngPos += width;
            src += width;
        }

        // The Adler-32 and IDAT CRC come precomputed from the resource, so the zlib header, block
        // header and filter bytes written here must stay exactly as they are or the stored
        // checksums no longer match.
        System.arraycopy(imageData, src, pngBuffer, pngPos, 8);
        pngPos += 8;
        System.arraycopy(pngTrailer, 0, pngBuffer, pngPos, pngTrailer.length);
        pngPos += pngTrailer.length;
        return Image.createImage(pngBuffer, 0, pngPos);
    }

    /**
     * Two swap lists match when both are null or hold the same values in the same order; a null
     * and an empty list do not match.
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
     * The copy is kept as the cache key in loadImages, so the key does not change if the caller
     * later reuses its array.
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
     * byte1 is the size of imageData, which must hold the largest record read: 4 header bytes,
     * width * height pixels and 8 checksum bytes. The 861 extra bytes are the fixed PNG parts with
     * a full 768-byte palette: 33 for signature and IHDR, 780 PLTE, 13 tRNS, 15 IDAT framing, 8
     * Adler-32 and CRC, and 12 IEND. Buffers are allocated only on the first call after release(),
     * so a later, larger byte1 is ignored until then.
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
     * Drops all buffers and tables, so init must run again before any image is loaded.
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
     * s holds the resource number in its high byte and the record index in its low byte. Example:
     * 0x0305 reads record 5 of "/03".
     */
    public static final Image loadImage(short s, byte byte1, short as[])
    {
        int a = (s >>> 8) & 0xff;
        int b = s & 0xff;
        try
        {
            String s3;
            // Numbers 1 to 9 get a leading zero; 0 and numbers of 10 and above do not, so 0 opens
            // "/0".
            if(a > 0 && a < 10)
        		s3 = "/0" + a + "";
        	else
        		s3 = "/" + a + "";
            DataInputStream datainputstream;
            // Skips the leading byte and b earlier table entries to reach the big-endian offset of
            // record b, measured from the file start. k counts the bytes consumed so the second
            // skip lands on that offset.
            int k = (int)(datainputstream = new DataInputStream(Class.forName("M").getResourceAsStream(s3))).skip(1 + 2 * b);
            short i1 = datainputstream.readShort();
            k += 2;
            datainputstream.skip(i1 - k);
            short length = datainputstream.readShort();
            int l = 0;
            for(int remaining = length; (l = datainputstream.read(imageData, l, remaining)) < remaining; remaining -= l);
            datainputstream.close();
        }
        catch(Exception _ex) { }
        // Read errors are swallowed and an image is still built from whatever imageData holds,
        // which can be the previous record.
        return buildImage(byte1, as);
    }

    /**
     * Fills atmg for each block id in as, skipping -1 and blocks already loaded. as1[block] gives
     * the record index at [0] and a swap set and entry at [2] and [3], with 255 meaning none;
     * those are used only when as2 is null. If reading fails, atmg is returned partly filled.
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
            datainputstream.skip(1L);
            // The first offset table entry points at record 0, and 3 bytes have been read so far.
            // From there records follow one after another, each prefixed by its length.
            datainputstream.skip(datainputstream.readShort() - 3);
            int cur = 0;
            short lastBlkIdx = -1;
            Image img = null;
            short abyte1[] = null;
            // The stream only moves forward, so the record indices reached through as must not
            // decrease.
            for(int j1 = 0; j1 < as.length; j1++)
            {
            	short blkIdx = as[j1];
                if(blkIdx != -1 && atmg[blkIdx] == null)
                {
                	short idx = as1[blkIdx][0];
                	short abyte2[] = as2;
                    if(as2 == null && as1[blkIdx][2] != 255 && as1[blkIdx][3] != 255)
                    {
                    	abyte2 = new short[1];
                        // Packed as (set << 8) + entry, the form swapPalette reads.
                        abyte2[0] = (short)((as1[blkIdx][2] << 8) + as1[blkIdx][3]);
                    }
                    // Only the last built image and its swaps are remembered, so an image is
                    // shared only when consecutive loaded blocks use the same record and the same
                    // swaps.
                    if(idx == lastBlkIdx && sameSwaps(abyte2, abyte1))//same
                        atmg[blkIdx] = img;
                    else
                    if(idx == lastBlkIdx && !sameSwaps(abyte2, abyte1))//same index, diff color, have to create.
                    {
                        // imageData still holds this record, so it is rebuilt with new colours
                        // without reading again.
                        atmg[blkIdx] = buildImage(byte1, abyte2);
                        img = atmg[blkIdx];
                        abyte1 = copySwaps(abyte2);
                    } else
                    if(idx != lastBlkIdx)//diff index, have to create
                    {
                        lastBlkIdx = idx;
                        // Skips whole records until cur reaches idx.
                        for(; cur != idx; cur++)
                        	datainputstream.skip(datainputstream.readShort());

                        short length = datainputstream.readShort();
                        int k = 0;
                        for(int remaining = length; (k = datainputstream.read(imageData, k, remaining)) < remaining; remaining -= k);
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
}
