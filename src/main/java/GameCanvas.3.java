import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas whose state is all static: bitmap text, a progress bar, a two-slot key queue,
 * script-driven scenes, record storage and reference-counted sound players.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private static Graphics backBuffer2;

    private static int baseY = 220;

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
    private static int[] pendingKeys = new int[2];
    private static int eventCount;
    private static boolean busy = false;
    private static boolean levelLoaded = false;
    private static boolean swallowKeyPress = false;

    private static short stageIndex2;
    private static short[][] blockShapes;

    private static Image[] tileImages;
    private static short[][][] levelData2;
    private static byte[][] levelBytes;
    private static short focusIndex;
    private static short[] enemyList;
    private static short[] itemList;
    private static int activeView;
    private static int[] cameraDistances = new int[3];
    private static int[] halfViewWidths = new int[3];
    private static int[] cameraHeights = new int[3];
    private static int[] cameraFov = new int[3];
    private static int[] animFrames = new int[3];
    private static short[][] spawnTable;
    private static int[] animSpeeds = new int[3];
    private static int worldIndex;
    private static int[] animOffsets = new int[3];
    private static int[] animTargets = new int[3];
    private static int spawnIndex;
    private static boolean actionEnabled;
    private static boolean advanceEnabled;
    private static int currentIndex = -1;
    private static int hoverIndex = -1;
    private static int pendingScreen = -1;

    private static final int MAX_SOUNDS = 4;

    private static Player[] players = new Player[MAX_SOUNDS];

    private static boolean[] playerActive = new boolean[MAX_SOUNDS];
    private static byte[] headerBytes = new byte[MAX_SOUNDS];

    private static int activePlayer = -1;

    private static int[] scratch = new int[3];

    private static World[] worlds = new World[3];

    private static int anchorY;
    private static int anchorZ;
    private static boolean finished;
    private static boolean gameOver = false;
    private static byte[] moveDeltaX = { 0, 1, 1, 1, 1, 1 };
    private static int minDifficulty;

    private static int exitCode;
    private static Graphics3D graphics3D;
    public static GameCanvas instance;

    // Maps a screen position and depth into view space of the active view; the depth is passed through unchanged.
    public static final void projectToScreen(int x, int y, int z, int[] out) {
        int view = activeView;
        // Values are 12-bit fixed point with 4096 as 1.0; x of 0 maps to -4096,
        // halfViewWidths[view] to 0 and twice that to 4096. The long cast keeps the shift from
        // overflowing.
        x = (int) (((long)x << 12) / halfViewWidths[view]) - 4096;
        // y is flipped: 0 maps to 4096 and animFrames[view] to 0.
        y = 4096 - (int) (((long)y << 12) / animFrames[view]);
        // Depth is measured from cameraFov[view]; a point at exactly that z collapses to 0 on both
        // axes.
        int depth = cameraFov[view] - z;
        // Each multiply is shifted back by 12 to stay in fixed point; e.g. x 2048 (0.5), depth
        // 4096 and cameraHeights 8192 give 8192, then 2048*8192>>12 = 4096.
        x = (int) ((long)x * (int) ((long)depth * cameraHeights[view] >> 12) >> 12);
        y = (int) ((long)y * (int) ((long)depth * cameraDistances[view] >> 12) >> 12);
        // Output order is x, z, -y: depth goes to the second slot and the vertical axis is negated
        // into the third.
        out[0] = x;
        out[1] = z;
        out[2] = -y;
    }

    public static final void projectWorldPoint(int x, int y, int z, int[] out) {
        // Goes through the shared static scratch array, so concurrent calls would overwrite each
        // other's intermediate point.
        screenToWorld(x, y, z, scratch);
        worldToScreen(scratch[0], scratch[1], scratch[2], out);
    }

    private static final void allocateGlyphs() {
        frameTable = new byte[hudH][5];
        if (digitImages == null) {
            // The single image slot is created once and kept across font loads.
            digitImages = new Image[1];
        }
    }

    private static final void loadGlyphImage(int w, int h, int index) {
        if (digitImages[index] == null) {
            try {
                digitImages[index] = loadImage((short)w, (byte)h, (short[]) null);
                // The size last loaded is kept so reloadGlyph can skip reloading the same height.
                hudX = h;
                frameTimer = w;
            } catch (Exception ie) {
            }
        }
    }

    private static final void readGlyphTable(int w, int h, int index, DataInputStream stream) {
        int slot;
        try {
            // The file stores the glyph count minus one.
            hudH = stream.readShort() + 1;
            // Must run before the loop because it sizes frameTable and asciiMap from hudH.
            resetGlyphs();
            for (int i = 0; i < hudH; i++) {
                // Each record is a char, then five bytes: width, height, sheet x, sheet y and
                // baseline offset, as drawGlyph reads them.
                slot = charIndex(stream.readChar());
                for (int j = 0; j < 5; j++) {
                    frameTable[slot][j] = stream.readByte();
                }
            }
        } catch (IOException ioe) {
        }
        loadGlyphImage(w, h, index);
    }

    private static final void drawGlyph(Graphics g, int glyph, int x, int y) {
        int px = x;
        // Raising by the baseline offset lets glyphs of different heights share one baseline.
        int py = y - frameTable[glyph][4];
        byte w = frameTable[glyph][0];
        byte h = frameTable[glyph][1];
        // Sheet offsets are read unsigned, so they can reach 255.
        int ox = (int)(frameTable[glyph][2] & 0xFF);
        int oy = (int)(frameTable[glyph][3] & 0xFF);
        // The clip limits drawing to one glyph cell while the whole sheet is drawn shifted; the
        // caller's clip is replaced, not restored.
        g.setClip(px, py, w, h);
        try {
            g.drawImage(digitImages[currentImage], px - ox, py - oy, Graphics.LEFT | Graphics.TOP);
        } catch (Exception ie) {
        }
    }

    private static final void initCharTable() {
        asciiMap = new char[hudH];
        if (hudH >= 10) {
            for (int i = 0; i < 10; i++) {
                // Slots 0 to 9 hold '0' to '9', so a digit value is also its glyph index.
                asciiMap[i] = (char)(48 + i);
            }
            charCount = 10;
        }
    }

    private static final int charIndex(char c) {
        for (int i = 0; i < charCount; i++) {
            if (asciiMap[i] == c) {
                return i;
            }
        }
        // An unseen character takes the next free slot; the table has room for hudH characters.
        asciiMap[charCount] = c;
        charCount++;
        return charCount - 1;
    }

    private static final void resetGlyphs() {
        if (hudH != 0) {
            allocateGlyphs();
            initCharTable();
            currentImage = 0;
            // -1 makes the next size comparison always differ.
            hudX = -1;
            frameTimer = -1;
        }
    }

    private static final void loadFont(String resource, int w, int h, int index) {
        try {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream(resource));
            // The first header byte is skipped; the next two are the line ascent and the space
            // width.
            stream.readByte();
            byte lineA = stream.readByte();
            byte space = stream.readByte();
            lineAscent = (int)lineA;
            readGlyphTable(w, h, index, stream);
            // The space glyph is found or added after the table is read and gets the width from
            // the header.
            int spaceSlot = charIndex(' ');
            frameTable[spaceSlot][0] = space;
            stream.close();
        } catch (Exception ie) {
        }
    }

    private static final void reloadGlyph(int index, int h) {
        // Reloads only when the height changed, reusing the last width.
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
        int px = x;
        int py = y;
        int baseLine = py + lineAscent;
        int i;
        for (i = 0; i < glyphs.length; i++) {
            // Mode 1 draws only while anchorY is below anchorZ, mode 2 never draws, and any other
            // mode draws every glyph.
            if (mode != 2 && mode != 1 || mode == 1 && anchorY < anchorZ) {
                drawGlyph(g, (int)glyphs[i], px, baseLine);
            }
            if (mode == 2 || (mode == 1)) {
                anchorY++;
                // Reaching anchorZ marks the message as shown and stops early, which leaves
                // finished false even on the last glyph.
                if (anchorY >= anchorZ) {
                    messageVisible = true;
                    break;
                }
            }
            // The advance is glyph width plus 2 pixels, the same rule measureText uses, so
            // alignment matches what is drawn.
            px += frameTable[(int)glyphs[i]][0] + 2;
        }
        finished = i == glyphs.length;
    }

    private static final void drawTextLine(Graphics g, byte[] text, int x, int y, int mode) {
        drawTextWithFlags(g, text, x, y, mode, 0);
    }

    private static final void drawTextWithFlags(Graphics g, byte[] text, int x, int y, int flags, int mode) {
        int px = x;
        int py = y;
        // Vertical flags apply in this priority: 0x40 raises by the ascent, 0x20 by the full line
        // height, 0x2 by half of it.
        if ((flags & 0x40) != 0) {
            py -= lineAscent;
        } else if ((flags & 0x20) != 0) {
            py -= lineBlockHeight();
        } else if ((flags & 0x2) != 0) {
            py -= lineBlockHeight() >> 1;
        }
        // 0x1 centres and 0x8 right-aligns; a 40-pixel-wide text with 0x1 starts at x - 20.
        if ((flags & 0x1) != 0) {
            px -= measureText(text) >> 1;
        } else if ((flags & 0x8) != 0) {
            px -= measureText(text);
        }
        drawText(g, text, px, py, mode);
    }

    private static final void drawNumber(Graphics g, int value, int x, int y, int mode) {
        byte[] digits;
        if (value == 0) {
            digits = new byte[1];
            digits[0] = 0;
        } else {
            // Negative values give an empty array and draw nothing; zero is handled apart because
            // this loop would count no digits.
            int count = 0;
            for (int v = value; v > 0; v /= 10) {
                count++;
            }
            digits = new byte[count];
            int v = value;
            for (int k = count - 1; k >= 0; k--) {
                // Digits are stored most significant first and used directly as glyph indices.
                digits[k] = (byte)(v % 10);
                v /= 10;
            }
        }
        drawTextLine(g, digits, x, y, mode);
    }

    private static final void drawString(Graphics g, String str, int x, int y, int mode) {
        byte[] encoded = encodeText(str);
        drawTextLine(g, encoded, x, y, mode);
    }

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

    private static final int lineBlockHeight() {
        return lineAscent + frameCounter;
    }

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
                // One character missing from the table makes the whole result null.
                return null;
            }
        }
        return out;
    }

    private static final String decodeText(byte[] data) {
        int length = data.length;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = asciiMap[(int)data[i]];
        }
        String result = new String(chars);
        return result;
    }

    private static final boolean equalBytes(byte[] left, byte[] right) {
        boolean same = false;
        // A null on either side compares as unequal, even when both are null.
        if (left == null || right == null) {
            return false;
        }
        int length;
        if ((length = left.length) == right.length) {
            same = true;
            // Setting i to -1 ends the backward scan at the first difference.
            for (int i = length - 1; i >= 0; i--) {
                if (left[i] != right[i]) {
                    same = false;
                    i = -1;
                }
            }
        }
        return same;
    }

    private static final void drawProgressBar(Graphics g, boolean flag, int value, int max, int x, int y, int w, int h, short style) {
        // A non-positive max draws nothing, which also avoids dividing by zero.
        if (max <= 0) {
            return;
        }
        int fillW = w;
        int fillH = h;
        int bx = x;
        int by = y;
        g.setStrokeStyle(Graphics.SOLID);
        // Every style except 2 gets a black one-pixel border with the fill inset by one.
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
            // With drawProgress's width 117, the border and this step leave 115, so 50 of 100
            // fills 57 pixels.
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

        // Horizontal bars shade from black to white; vertical bars grow from the bottom and shade
        // from red to yellow.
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

    private static final void startProgress(int max) {
        progressMax = max;
        fontIndex = 0;
        requestRepaint();
    }

    private static final boolean tickProgress() {
        return advanceProgressBy(1);
    }

    public static final boolean advanceProgressBy(int amount) {
        boolean done = false;
        // fontIndex -1 means no bar; the call that reaches progressMax hides it and is the only
        // one to return true.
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

    private static final void drawProgress(Graphics g) {
        if (fontIndex != -1) {
            drawProgressBar(g, true, fontIndex, progressMax, 30, 107, 117, 7, (short)1);
        }
    }

    private static final void pushPendingKey(int key) {
        int limit = 2;
        // At most two actions are held; a third press is dropped and a repeated action is not
        // queued twice.
        if (eventCount < limit) {
            int found = 0;
            for (int i = 0; i < eventCount && found == 0; i++) {
                if (pendingKeys[i] == key) {
                    found = 1;
                }
            }
            if (found == 0) {
                pendingKeys[eventCount] = key;
                eventCount++;
            }
        }
    }

    private static final void removePendingKey(int key) {
        for (int i = 0; i < eventCount; i++) {
            if (pendingKeys[i] == key) {
                int tail = eventCount - 1 - i;
                System.arraycopy(pendingKeys, i + 1, pendingKeys, i, tail);
                if (eventCount > 0) {
                    eventCount--;
                }
                // Stepping back rechecks the slot that just received the shifted tail.
                i--;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // A pending swallow, then a level-loaded flag, each consume one press before bindings are
        // looked up.
        if (swallowKeyPress) {
            swallowKeyPress = false;
            return;
        }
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
            // Each binding row holds the action at index 0 and key codes after it; the first
            // matching row wins.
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

    public final void keyReleased(int keyCode) {
        // Releases ignore the one-shot flags checked on press.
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

    private static final void advanceScene(int delta) {
        // currentIndex remembers where the search started; -1 means no search is in progress.
        if (currentIndex == -1) {
            currentIndex = spawnIndex;
        }
        spawnIndex += delta;
        spawnIndex %= spawnTable.length;
        // Java's % keeps the sign of the dividend, so a negative step is wrapped back into range
        // here.
        if (spawnIndex < 0) {
            spawnIndex += spawnTable.length;
        }
        // Entries whose type maps to 0 in moveDeltaX cannot hold the selection and are skipped; a
        // type outside 0..5 throws here.
        if (moveDeltaX[(int)spawnTable[spawnIndex][0]] == 0) {
            // Coming back to the start means nothing is selectable; one more call with delta 0
            // stops on the start entry instead of looping forever.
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

    private static final void loadScripts(String resource) {
        try {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream(resource));
            short count = stream.readShort();
            // Layout: a count, then per script a link short, a command count and commands as tag,
            // length and that many shorts.
            levelData2 = new short[(int)count][][];
            itemList = new short[(int)count];
            focusIndex = -1;
            // enemyList is an 8-slot ring of visited script indices, -1 marking empty, with
            // focusIndex on the newest.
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
                    // Each command gets two leading slots, the tag and a field starting at 0, with
                    // data from index 2.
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

    private static final void updateFrame(long dt) {
        processPendingKeys();
    }

    private static final void drawScene(Graphics g) {
        drawScene2(g);
        for (int i = 0; i < spawnTable.length; i++) {
            drawCommand(g, spawnTable[i]);
        }
    }

    private static final void loadLevel(int index) {
        if (index < 0) {
            // -1 steps back through the history; any other negative value sets exitCode to 4 and
            // loads nothing.
            if (index != -1) {
                exitCode = 4;
                return;
            }
            if (focusIndex < 0) {
                return;
            }
            // The current entry is cleared before stepping back, wrapping from slot 0 to 7; an
            // empty previous slot ends the history.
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
            // Index 0 restarts the history at slot 0; other indices go after the newest,
            // overwriting the oldest once eight are stored.
            if (index == 0) {
                focusIndex = 0;
            } else if (++focusIndex == enemyList.length) {
                focusIndex = 0;
            }
            enemyList[(int)focusIndex] = (short)index;
        }
        spawnTable = levelData2[index];
        worldIndex = index;
        // Every command runs once on load with spawnIndex pointing at it, then selection moves to
        // the first selectable entry.
        for (int i = 0; i < spawnTable.length; i++) {
            spawnIndex = i;
            runScriptCommand(spawnTable[i]);
        }
        spawnIndex = -1;
        advanceScene(1);
    }

    private static final void processPendingKeys() {
        for (int i = 0; i < eventCount; i++) {
            int key;
            if ((key = pendingKeys[i]) == 0) {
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
            // Actions 6 and 7 empty the queue, which also ends this loop, so later queued actions
            // are dropped.
            if (key == 6) {
                performAction();
                eventCount = 0;
            }
            if (key == 7) {
                useLevelLink();
                eventCount = 0;
            }
        }
        // The queue is emptied every frame, so a press acts once however long it is held.
        eventCount = 0;
    }

    private static final void moveInScene(int dx, int dy) {
        runScriptTick(spawnTable[spawnIndex], dx, dy);
        System.gc();
    }

    private static final void performAction() {
        if (actionEnabled) {
            runDelayedCommand(spawnTable[spawnIndex]);
        }
        System.gc();
    }

    private static final void useLevelLink() {
        if (!advanceEnabled) {
            return;
        }
        // A link below -1 clears the history instead of loading; -1 goes back through loadLevel.
        if (itemList[worldIndex] < -1) {
            focusIndex = -1;
            updateEntities();
        } else {
            loadLevel((int)itemList[worldIndex]);
        }
        System.gc();
    }

    private static final ByteArrayInputStream readRecord(int id) {
        ByteArrayInputStream stream = null;
        String[] stores = null;
        try {
            // Listing first means the store is only opened with create false when it exists.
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
                        // The result is null if the store or record is missing, the record holds
                        // no data, or any step fails.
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

    private static final boolean writeRecord(int id, ByteArrayOutputStream out) {
        boolean ok = false;
        RecordStore store = null;
        byte[] bytes = null;
        try {
            bytes = out.toByteArray();
            store = RecordStore.openRecordStore("RedBaronRMS", true);
            // A new store gets four empty records so ids 1 to 4 exist, since setRecord cannot
            // create an id.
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
        }
        return ok;
    }

    private static final void playMidi(int id, String path) {
        playMusic(id, path, true);
    }

    private static final void playMusic(int id, String path, boolean loop) {
        openPlayer(id, path, "audio/midi", loop);
        // The first music id is kept in hoverIndex and a second in pendingScreen; releasePlayer
        // clears whichever matches.
        if (hoverIndex == -1) {
            hoverIndex = id;
        } else if (pendingScreen == -1) {
            pendingScreen = id;
        }
    }

    private static final void playAmr(int id, String path, boolean loop) {
        openPlayer(id, path, "audio/amr", loop);
        waitForPlayer(id);
    }

    private static final void releasePlayer(int id) {
        // headerBytes counts opens per id; the player is closed only when the count drops to zero.
        if (headerBytes[id] > 0) {
            headerBytes[id]--;
            if (headerBytes[id] == 0) {
                try {
                    players[id].close();
                    players[id] = null;
                } catch (Exception ie) {
                }
                playerActive[id] = false;
            }
            if (id == hoverIndex) {
                hoverIndex = -1;
            } else if (pendingScreen == id) {
                pendingScreen = -1;
            }
        }
    }

    private static final void startPlayer(int id) {
        // 400 is Player.STARTED, so a playing player, an empty slot, -1 and the id in activePlayer
        // are skipped.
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
        // activePlayer is cleared whatever id was stopped.
        activePlayer = -1;
    }

    private static final void openPlayer(int id, String path, String mime, boolean loop) {
        try {
            // Only the first open creates and realizes a player; later opens just raise the count.
            if (headerBytes[id] == 0) {
                playerActive[id] = loop;
                InputStream stream = Class.forName("M").getClass().getResourceAsStream(path);
                players[id] = Manager.createPlayer(stream, mime);
                players[id].realize();
                while (players[id].getState() != Player.REALIZED) {
                    Thread.currentThread();
                    Thread.yield();
                }
                VolumeControl vc = (VolumeControl)((Controllable)players[id]).getControl("VolumeControl");
                vc.setLevel(100);
                // instance must be set before any sound is opened, since it receives the player
                // events.
                players[id].addPlayerListener((PlayerListener)instance);
            }
            headerBytes[id]++;
        } catch (Exception ie) {
        }
    }
}
