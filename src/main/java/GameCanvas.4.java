import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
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
import javax.microedition.m3g.World;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static byte[][] levelBytes;
    private static int scrollY;
    public static byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
    public static byte[] pngTrailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    public static short selectedIndex = -1;
    private static short bufferHeight;
    private static short stageIndex2;
    private static boolean paused;
    private static Camera[] cameras = new Camera[3];
    private static Background[] backgrounds = new Background[3];
    private static Light[][] lights = new Light[3][];
    private static short[][][] keyframeData;
    private static byte currentScene;
    private static byte mapCols;
    public static int offsetX;
    private static char[] asciiMap;
    private static int frameCounter;
    private static boolean messageVisible;
    private static int fontIndex = -1;
    private static int progressMax = 1;
    public static int[][] keyBindings;
    private static int[] targetIds = new int[2];
    private static int eventCount;
    private static int targetCount;
    private static Player[] players = new Player[4];
    private static long introElapsed = 0L;
    private static Image introImage = null;
    private static short introIndex = -1;
    private static String[] imagePaths = { "/v.png", "/w.png", "/u.png" };
    private static char[] punctuation = { '.', ',', ';', ':', '?', '!' };
    private static char lastKey;
    private static char lineBreakChar;
    private static short[][] dialogData;
    private static int anchorX;
    private static byte[][] textData;
    private static byte[] buffer;
    private static byte spacing;
    private static byte[][] audioData;
    private static byte[] audioBytes;
    private static byte audioIndex;
    private static byte[][] resourceTable;
    private static int anchorY;
    private static int anchorZ;
    private static boolean isMenuOpen;
    private static boolean finished;
    private static long beatTimer;
    private static boolean[][] mergeAllowed = new boolean[6][6];
    private static boolean[][] blockedCells = new boolean[6][6];
    private static short[] mergeBuffer = new short[1];
    private static Graphics3D graphics3D2 = Graphics3D.getInstance();
    /**
     * The default viewport covers the full 176x220 screen.
     */
    private static int[] viewport = { 0, 0, 176, 220 };
    private static World world;
    private static boolean animating = false;
    private static boolean introShown = false;
    private static boolean gameOver = false;
    private static int animDuration, animSpeed;
    private static int animTarget = -1;

    private static final void prefetchPlayer(int index) {
        // 300 is the PREFETCHED state; wait until the player gets there
        if (players[index].getState() != 300) {
            try {
                players[index].prefetch();
            } catch (Exception ex) {
            }
            // Exceptions from prefetch are ignored; the method returns only once the state reads
            // 300.
            while (players[index].getState() != 300) {
                Thread.yield();
            }
        }
    }

    private static final boolean advanceIntro(long frameMs) {
        boolean ranOut;
        introElapsed += frameMs;
        // introIndex -1 means not started, so the first call loads image 0 at once; after that
        // each image stays for 3500 ms.
        if ((introElapsed >= 3500) || (introIndex == -1)) {
            introElapsed = 0;
            introIndex++;
            if (introIndex < imagePaths.length) {
                introImage = null;
                try {
                    introImage = Image.createImage(imagePaths[introIndex]);
                } catch (Exception ex) {
                }
                // Calling again with 3500 skips an image that fails to load and moves straight to
                // the next one.
                if (introImage == null)
                    return advanceIntro(3500L);
                ranOut = false;
            } else {
                // After the last image the index goes back to -1, so the next call starts over;
                // true is returned only on this call.
                introIndex = -1;
                introImage = null;
                ranOut = true;
            }
        } else {
            ranOut = false;
        }
        return ranOut;
    }

    private static final void drawIntro(Graphics g) {
        if (introIndex >= 0) {
            g.setClip(0, 0, 176, 220);
            final int[] introBgColors = { 250, 250, 250, 250, 250, 250, 4, 36, 56 };
            // Three RGB values per image, in the same order as imagePaths.
            g.setColor(introBgColors[introIndex * 3 + 0], introBgColors[introIndex * 3 + 1],
                    introBgColors[introIndex * 3 + 2]);
            g.fillRect(0, 0, 176, 220);
            // Anchor 3 is HCENTER | VCENTER, which centres the image on the 176x220 screen.
            g.drawImage(introImage, 176 / 2, 220 / 2, 3);
        }
    }

    private static final void initFont() {
        byte[] spaceGlyph;
        spaceGlyph = encodeText(" ");
        spacing = (byte) measureText(spaceGlyph);
        textData = new byte[0x365][];
        buffer = new byte[0x365];
        // audioData and audioBytes are indexed like punctuation; mark code m uses entry m - 1, and
        // audioBytes must exist before rebuildWidths fills it.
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
     * Returns a 1-based index so that 0 can mean no mark in the 4-bit field of a word code;
     * returns -1 when ch is not punctuation.
     */
    private static final int findPunctuation(char ch) {
        int grp = -1;
        for (int i = 0; i < punctuation.length; i++) {
            if (punctuation[i] == ch)
                grp = i + 1;
        }
        return grp;
    }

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
     * A word is stored once per content; the returned index has to fit the 10-bit field, and
     * textData's 0x365 slots do (869 < 1024).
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

    /**
     * Returns null on any IOException, end of stream included.
     */
    private static final String readString(DataInputStream in) {
        String value = null;
        try {
            value = in.readUTF();
        } catch (IOException ex) {
        }
        return value;
    }

    private static String[] splitWords(String line) {
        String d = " ";
        int wordLimit = 0;
        // Each counting loop counts matches plus one, so after the decrement wordLimit is spaces +
        // newlines + 1; "a b" gives two tokens, "a " and "b".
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
            // 9999999 marks a missing delimiter; with the +1 below it becomes 10000000, which
            // means take the rest of the line.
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
     * Code 0 means no mark and gives width 0; any other code gives the width of punctuation[word -
     * 1].
     */
    private static final int leftPadOf(int word) {
        byte cx = 0;
        if (word != 0)
            cx = audioBytes[word - 1];
        return cx;
    }

    // word code: low 10 bits glyph index, 0x4000 single character, bits 10-13 trailing punctuation
    private static final int glyphWidth(short w) {
        // A measured width is the text plus any mark plus one space; text 20, mark 3 and spacing 4
        // give 27.
        int cellIndex = w & 0x3FF;
        int i2 = buffer[cellIndex];
        if ((w & 0x4000) != 0) {
            byte[] sp;
            i2 = measureText(sp = loadTileRow(cellIndex));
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
     * Run this again after anything that changes what measureText returns, since it clears the
     * per-glyph cache and remeasures the marks.
     */
    private static final void rebuildWidths() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        for (int i = 0; i < audioBytes.length; i++) {
            audioBytes[i] = (byte) measureText(audioData[i]);
        }
    }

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

    private static final void loadFontLines(int offset) {
        try {
            DataInputStream dis;
            (dis = new DataInputStream(Class.forName("M").getResourceAsStream("/7" + audioIndex))).skip(2 * offset);
            dis.skip(dis.readShort());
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
                    // length-1.
                    if (word.charAt(word.length() - 1) == '\n') {
                        flags = flags | 0x8000;
                    }
                    n = 2;
                    if (i == words.length - 1)
                        n = 1;
                    int mark;
                    // A mark is stored 1-based in bits 10-13 and stripped along with the
                    // delimiter; a middle token "Hi, " gives mark 2, so the code is 0x0800 | the
                    // glyph index of "Hi".
                    if ((mark = findPunctuation(word.charAt(word.length() - n))) != -1) {
                        flags = flags | ((mark << 10) & 0x3C00);
                        word = word.substring(0, word.length() -
                                n);
                    } else
                        word = word.substring(0, word.length() -
                                (n - 1));
                    // A one-character word is coded as 0x4000 plus its character offset and
                    // carries no newline or mark bits.
                    if ((n = singleCharIndex(word)) != -1)
                        n = n | 0x4000;
                    else
                        n = flags | addUniqueGlyph(encodeText(word));
                    // The 0x8000 newline bit makes the stored short negative, so readers take
                    // fields with 0x3FF and 0x3C00 masks rather than comparing the value.
                    dialogData[slot][i] = (short) (n & 0xFFFF);
                }
                slot++;
            }
            dis.close();
            System.gc();
        } catch (Exception err) {
        }
    }

    private static final void setFontVariant(int i) {
        audioIndex = (byte) i;
    }

    /**
     * A word that would overflow starts a new line and is measured again there, so i advances only
     * when the word fits.
     */
    private static final int countLines(int line, int width) {
        int lineLen = 0;
        int i = 0;
        short[] s = dialogData[line];
        int w = 1;
        while (i < s.length) {
            if ((lineLen += glyphWidth(s[i])) > width) {
                w++;
                lineLen = 0;
            } else {
                i++;
            }
        }
        return w;
    }

    private static final void resetBeat() {
        anchorZ = 0;
    }

    /**
     * beatTimer counts down in 80 ms ticks, and one long frame can add several; with 30 ms left,
     * advancing by 200 adds three ticks to anchorZ and leaves 70.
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

    private static final void drawLine(Graphics g, int line, int x, int y, int anchor) {
        drawLineAt(g, line, 0, dialogData[line].length, x, y, anchor);
    }

    private static final void drawLineAt(Graphics g, int line, int from, int to, int x, int y, int anchor) {
        drawGlyphs(g, line, from, to, x, y, anchor, 0);
    }

    private static final void drawGlyphs(Graphics g, int line, int from, int to, int x, int y, int anchor,
            int mode) {
        short[] s = dialogData[line];
        int xPos = x;
        int align = anchor;
        // HCENTER (1) shifts left by half the run's width and RIGHT (8) by all of it; the bit is
        // then cleared and TOP added, because the text is drawn from the computed left edge.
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
                drawTextWithFlags(g, loadTileRow(w), xPos, y, drawAnchor, mode);
                // With a non-zero mode, drawing stops as soon as messageVisible is set.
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
                // The mark is placed one mark-width before the pen, so it ends where the pen
                // stands.
                drawTextWithFlags(g, audioData[mark - 1], xPos - leftPadOf(mark), y, drawAnchor, mode);
                if ((mode != 0) && (messageVisible))
                    return;
                xPos = xPos + spacing;
            }
        }
    }

    private static final boolean drawTextBlock(Graphics g, int line, int x, int y, int width, int height,
            int skipLines, int anchor) {
        return drawTextBlockWrapped(g, line, x, y, width, height, skipLines, anchor, 0);
    }

    private static final boolean drawTextBlockWrapped(Graphics g, int line, int x, int y, int width, int height,
            int skipLines, int anchor, int mode) {
        anchorY = 0;
        // beatTimer restarts at a full 80 ms tick for each block.
        beatTimer = 80L;
        short[] s = dialogData[line];
        int xPos = x;
        // skipLines scrolls the block up; lines that land above y are laid out but not drawn.
        int yPos = y - (skipLines * lineBlockHeight());
        int step = lineBlockHeight() + 2;
        if ((anchor & 1) != 0) {
            xPos += (width >> 1);
        } else if ((anchor & 8) != 0)
            xPos += width;
        int i = 0, sw = 0, li = 0;
        while (i < s.length) {
            if ((sw += glyphWidth(s[i])) > width) {
                if (yPos >= y) {
                    drawGlyphs(g, line, li, i, xPos, yPos, anchor, mode);
                }
                li = i;
                sw = 0;
                yPos += step;
                // Returns false when the next line would not fit in height, and true once the
                // whole text has been laid out.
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

    private static final boolean drawTextBlocks(Graphics g, int[] h2, int x, int y, int width, int height,
            int skipLines, int anchor) {
        return drawTextBlocksWrapped(g, h2, x, y, width, height, skipLines, anchor, 0);
    }

    // h2 holds pairs: line index, then the number of blank lines before the next one; -1 ends the list
    private static final boolean drawTextBlocksWrapped(Graphics g, int[] h2, int x, int y, int width, int height,
            int skipLines, int anchor, int mode) {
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
            // h2[h - 1] is the gap after the previous line; -1 there ends the list early.
            if (h > 0) {
                if (h2[h - 1] == -1)
                    return true;
                yPos += (step * h2[h - 1]);
            }
            // Running out of room returns false; with a non-zero mode and no message shown,
            // isMenuOpen is set as well.
            if (yPos >= y + height) {
                if ((mode != 0) && (!messageVisible))
                    isMenuOpen = true;
                return false;
            }
            while (li < s.length) {
                if ((sw += glyphWidth(s[li])) > width) {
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
                        // Lines above the box still go through drawGlyphs, with mode 2, before
                        // being scrolled past.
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
                if (h + 1 != h2.length)
                    if (h2[h + 1] != -1)
                        return false;
                return finished;
            }
        }
        return finished;
    }

    /**
     * Each active actor of groupA is tested against every other active actor of groupB; body
     * contact needs mergeAllowed for the kind pair and is resolved as type 0.
     */
    private static final void ActorListMerge(ActorList groupA, ActorList groupB) {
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
                            // kind indexes the 6x6 tables, so it must lie in 0..5.
                            if (mergeAllowed[actorA.kind][actorB.kind] == true)
                                if (spritesCollide(actorA, actorB, mergeBuffer) == true)
                                    resolveCollision(actorA, actorB, 0, mergeBuffer);
                            // Only sensor 0 is checked; sensors[k][0] == 1 enables it,
                            // sensors[k][1] is the column looked up in blockedCells, and a hit is
                            // resolved as type k + 1.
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

    /**
     * Longest keyframe sequence, in ms, on the node or any Group descendant; it becomes the clip
     * length.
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

    private static final void attachActiveCamera() {
        if (world == null)
            return;
        Camera activeCam;
        if ((activeCam = world.getActiveCamera()) == null)
            return;
        // The active camera is added only when it is not already somewhere under the world, since
        // render(World) needs its active camera inside it and addChild rejects a node that already
        // has a parent.
        if (containsNode(world, activeCam))
            return;
        ((Group) world).addChild(activeCam);
    }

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
     * A null target falls back to the shared Graphics3D; any pending wait on animTarget is
     * dropped.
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

    public static final void loadScene(String path) {
        Object3D[] objects;
        try {
            // On a load failure the previous world stays in place.
            objects = Loader.load(path);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        world = null;
        // The first World among the loaded roots is used; the other roots are ignored.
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
        // gameOver makes the next updateAnimation pose the world at time 0 without advancing it.
        gameOver = true;
        animSpeed = 0;
        animTarget = -1;
    }

    public static final void clearScene() {
        animating = false;
        animDuration = 0;
        animTarget = -1;
        world = null;
        System.gc();
    }

    public static final Camera getCamera() {
        if (world == null)
            return null;
        return world.getActiveCamera();
    }

    public static final void playAnimation(boolean once, int animId) {
        if (world == null)
            return;
        introShown = once;
        animating = true;
        animSpeed = 0;
        animTarget = animId;
    }

    public static final boolean updateAnimation(long deltaMs) {
        if (world == null)
            return false;
        // While animTarget is listed among the first eventCount targetIds, the animation is held
        // and false is returned.
        if (animTarget != -1) {
            for (int te = 0; te < eventCount; te++) {
                if (targetIds[te] == animTarget)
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
        // Unless introShown is set, time clamps to the last ms and false is returned; with
        // duration 2000, time 1950 plus 100 clamps to 1999, and duration 0 clamps to -1.
        if (animSpeed >= animDuration && !introShown) {
            running = false;
            animSpeed = animDuration - 1;
        }
        ((Object3D) world).animate(animSpeed);
        return running;
    }

    public static final void renderScene(Graphics g) {
        if ((graphics3D2 == null) || (world == null))
            return;
        // The clip keeps 2D drawing inside the viewport; bindTarget and releaseTarget stay paired
        // around render.
        g.setClip(viewport[0], viewport[1], viewport[2], viewport[3]);
        graphics3D2.bindTarget(g);
        graphics3D2.setViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        graphics3D2.render(world);
        graphics3D2.releaseTarget();
    }

    private static final void drawCommand(Graphics g, short[] cmd) {
        // cmd[0] picks the renderer and the whole array is passed on; unknown codes draw nothing.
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
}
