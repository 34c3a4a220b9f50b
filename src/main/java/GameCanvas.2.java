import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static byte[][] levelBytes;
    public static byte[] pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10,
         0, 0, 0, 13, 73, 72, 68, 82,
         0, 0, 0, 0, 0, 0, 0, 0,
         8, 3, 0, 0, 0 };
    public static byte[] pngTrailer = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68,
         -82, 66, 96, -126 };
    public static short selectedIndex = -1;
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
    private static short[][] blockShapes;
    private static Image[] tileImages;
    private static short[][] cellIds;
    private static short[][] cellPatterns;
    private static int tileCount;
    private static int secondSheetCount;
    private static int activeView;
    private static Graphics3D graphics3D;
    /**
     * Each view owns a world, camera, background and two lights. The per-view arrays below share
     * its index.
     */
    private static World[] worlds = new World[3];
    private static Camera[] cameras = new Camera[3];
    private static Background[] backgrounds = new Background[3];
    private static Light[][] lights = new Light[3][];
    private static int[] cameraAngles = new int[3];
    private static int[] cameraDistances = new int[3];
    private static int[] cameraHeights = new int[3];
    private static int[] cameraFov = new int[3];
    private static int[] aspectRatios = new int[3];
    private static int[] halfViewWidths = new int[3];
    private static int[] animFrames = new int[3];
    private static int[] animSpeeds = new int[3];
    private static int[] animOffsets = new int[3];
    private static int[] animTargets = new int[3];
    private static short[][][] keyframeData;
    private static byte colCount;
    private static byte mapCols;
    public static int offsetX;
    public static int coinCount;
    public static int viewX = 0;
    public static int viewY = 0;
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    private static int drawX = 0;
    private static int drawY = 0;
    private static int clipWidth = 176;
    private static int baseY = 220;
    private static byte emptyTileIndex = -1;

    /**
     * Converts a tile's rotation/flip flags (0x01/0x02/0x04/0x08/...)
     * into the Sprite TRANS_* constant.
     */
    public static final int mapTransformCode(int flags) {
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

    private static final void initGraphics() {
        initRenderer3D();
    }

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

    private static final void releaseResources() {
        releaseRenderer3D();
        releaseBackBuffer();
    }

    private static final void createBackBuffer(int w, int h) {
        backBuffer = null;
        // Retries until allocation succeeds. Every exception is swallowed, so w and h must be
        // positive.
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

    private static final void drawBuffer(Graphics g) {
        int _x = stageIndex2;
        int _y = cameraY;
        int w = screenWidth;
        int h = screenHeight;

        g.setClip(viewX, viewY, w, h);
        w = _x + w;
        // Anchor 20 is TOP | LEFT. The buffer is screen-sized and wrapped, so up to four copies
        // are drawn. With viewX 0, screen width 176 and stageIndex2 40, the first copy starts at x
        // -40 and a second at 136 fills the right 40 pixels; the clip hides the rest.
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

    private static final void requestRecenter() {
        paused = true;
    }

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
        if (dx != 0) {
            // A move that crosses the buffer edge is split in two. With bufferWidth 176,
            // stageIndex2 150 and dx 40, it first scrolls 26 to the edge, wraps to 0, then scrolls
            // the remaining 14. This handles only one wrap, so |dx| must stay below bufferWidth,
            // which updateScroll checks.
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
            int _x2, _x3;
            if (dx < 0) {
                // For a leftward scroll the new strip is the left screen edge, which starts at
                // buffer column stageIndex2.
                _x2 = stageIndex2;
                _x3 = -dx;
                _x = stageIndex2;
            } else {
                _x2 = _x;
                _x3 = dx;
                // Screen column p sits at buffer column (p + stageIndex2) mod bufferWidth. For a
                // rightward scroll the new strip is the right screen edge, so the map is shifted
                // left by bufferWidth - stageIndex2, and the modulo turns a full width into 0.
                _x = -((bufferWidth - stageIndex2) % bufferWidth);
            }
            // The map moves opposite to the scroll, and this must happen before drawMap so the
            // strip is drawn at the new position.
            offsetX -= dx;
            drawMap(backBuffer2, _x2, cameraY, _x3, bufferHeight - cameraY, _x, cameraY);
            // When the buffer is also wrapped vertically, the strip is split: buffer rows
            // cameraY..bufferHeight hold the top of the screen and rows 0..cameraY hold the
            // bottom.
            if (cameraY != 0) {
                drawMap(backBuffer2, _x2, 0, _x3, cameraY, _x, cameraY - bufferHeight);
            }
        }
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

    private static final void updateScroll() {
        int dx;
        if (!((pendingDx == 0) && (levelIndex == 0))) {
            dx = 1;
            if (!paused) {
                // Only a move smaller than the buffer on both axes can be drawn strip by strip. A
                // larger one only shifts the map offsets and asks for a full redraw.
                if (Math.abs(pendingDx * dx) < bufferWidth && Math.abs(levelIndex * dx) < bufferHeight) {
                    scrollBuffer(pendingDx * dx, levelIndex * dx);
                } else {
                    offsetX -= pendingDx * dx;
                    coinCount -= levelIndex * dx;
                    requestRecenter();
                }
                // Puts buffer column stageIndex2 and row cameraY at the viewport origin;
                // drawBuffer draws the wrapped parts from these values.
                drawX = viewX - stageIndex2;
                drawY = viewY - cameraY;
                clipWidth = drawX + screenWidth;
                baseY = drawY + screenHeight;
            } else {
                // While a full redraw is pending, strip redraws are skipped and only the offsets
                // move.
                offsetX -= pendingDx * dx;
                coinCount -= levelIndex * dx;
            }
            pendingDx = 0;
            levelIndex = 0;
        }
        // Runs after the offsets are updated, so the full redraw uses the final position.
        if (paused) {
            paused = false;
            recenterBuffer();
        }
    }

    private static final void recenterBuffer() {
        resetBufferScroll();
    }

    private static final void addPendingScroll(int dx, int dy) {
        pendingDx += dx;
        levelIndex += dy;
    }

    private static final int readTileSheets(DataInputStream[] files, int[] sheetCounts,
                                  int[] perSheet) {
        int x = 0;
        try {
            // Sized by lives, the shape count that loadTileInfo sets, so that must run first.
            // Every tile byte other than 255 must be below it.
            boolean[] usedTiles = new boolean[lives];
            if (perSheet == null) {
                perSheet = new int[files.length];
            }
            int idx = 0;
            for (idx = 0; idx < files.length; idx++) {
                perSheet[idx] = files[idx].readUnsignedByte();
                x += perSheet[idx];
            }
            // Allocated only when null, so clearTileData must run between levels or the old sizes
            // stay.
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
            applyTileRemap(usedTiles);
            if (tileImages == null) {
                tileImages = new Image[lives];
            }
            short[] indices;
            i = 0;
            for (idx = 0; idx < lives; idx++) {
                if (!(usedTiles[idx] == true)) {
                    tileImages[idx] = null;
                } else {
                    i++;
                }
            }
            // Lists used tile indices in ascending order, e.g. usedTiles {true, false, true} gives
            // {0, 2}.
            indices = new short[i];
            short index = 0;
            for (short tileIndex = 0; tileIndex < lives;
                 tileIndex++) {
                if (usedTiles[tileIndex] == true) {
                    indices[index] = tileIndex;
                    index++;
                }
            }
            loadImages((byte)0, tileImages, indices, blockShapes, emptyTileIndex, null);
        } catch (IOException ioe) {
        }
        return x;
    }

    private static final void readTileEntries(DataInputStream file, int bytesRead,
                                    int offset, int tileCount1, boolean[] usedTiles) {
        try {
            short tileIndex;
            // Each entry holds a base tile byte (255 for none), two bytes stored as col and row,
            // and a cell count. Three bytes per cell follow: tile (255 for none), x offset and y
            // offset.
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

    private static final void drawTile(int x, int y, int tileIndex, int clipX, int clipY,
                             int clipW, int clipH, Graphics gr) {
        short[] tileData = cellIds[tileIndex];
        // 255 marks no image. The cell parts are drawn after the base, so they overlay it.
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

    private static final void drawMap(Graphics g, int clipX, int clipY, int clipW, int clipH,
                            int drawOffsetX, int drawOffsetY) {
        // Cells are 32 pixels. The left and top limits are widened by one cell so a tile starting
        // just outside the strip still draws its overlapping part.
        int clipX1 = clipX - 32;
        int clipY1 = clipY - 32;
        int clipX2 = clipX + clipW;
        int clipY2 = clipY + clipH;
        g.setColor(bgColor);
        g.setClip(clipX, clipY, clipW, clipH);
        g.fillRect(clipX, clipY, clipW, clipH);
        // The -32 cancels the +32 added at the top of each loop pass, so column c is drawn at
        // drawOffsetX + offsetX + 32 * c.
        int originX = drawOffsetX + offsetX - 32;
        int originY = drawOffsetY + coinCount - 32;
        // Division truncates toward zero, so offsetX -70 gives startCol 2. A positive offset gives
        // a negative start, which is clamped below. The range spans 7 columns and 8 rows, 224 by
        // 256 pixels.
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
        // mapCols is the column count and colCount the row count, matching keyframeData[row][col].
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
                // Setting the loop variables to their limits ends the row loop, and past the right
                // edge it also ends the column loop.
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

    private static final void loadLevel(int levelId, int worldId, int worldId2) {
        // Any exception ends the load silently and keeps whatever was read so far.
        try {
            loadTileInfo();
            DataInputStream dis = new DataInputStream(
                Class.forName("M").getResourceAsStream("/6" + levelId + ""));
            int tileCountA = dis.readByte();
            DataInputStream patternDis = null;
            DataInputStream[] sheets;
            int[] sheetCounts;
            int[] perSheet;
            // The second sheet's entries are numbered after the first sheet's.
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
            tileCount = readTileSheets(sheets, sheetCounts, perSheet);
            advanceProgressBy(1);
            secondSheetCount = worldId2 != -1 ? perSheet[1] : 0;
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
            short[] data = new short[dis.readUnsignedByte()];
            for (int i = 0; i < data.length; i++) {
                data[i] = dis.readShort();
            }
            applyLevelHeader(data);
            dis.close();
            System.gc();
            // Makes the next updateScroll redraw the whole back buffer for the new map.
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

    private static final void readTileLayer(DataInputStream dis, int worldId) {
        try {
            int count = dis.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                short attributes = dis.readShort();
                readEntity(
                    attributes >> 8 & 0xFF,
                    attributes & 0xFF,
                    (short)dis.readByte(),
                    (short)dis.readByte(),
                    dis, worldId);
            }
        } catch (IOException ioe) {
        }
    }

    private static final void readMapHeader(DataInputStream dis) {
        try {
            mapCols = dis.readByte();
            colCount = dis.readByte();
            bgColor = 0;
            for (int i = 0; i < 3; i++) {
                // Three bytes form a big-endian 24-bit RGB value, e.g. 0x12, 0x34, 0x56 gives
                // 0x123456. The mask stops a byte above 127 from going negative.
                bgColor <<= 8;
                bgColor += dis.readByte() & 0xFF;
            }
            keyframeData = new short[colCount][mapCols][4];
            for (int i = 0; i < mapCols; i++) {
                for (int j = 0; j < colCount; j++) {
                    // Columns are stored left to right, each with its rows bottom first, so the
                    // first row read lands at the last row index. The second byte of each cell is
                    // skipped.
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
        // The camera is added before it becomes active, since rendering a World whose active
        // camera is not in it throws.
        worlds[viewIndex].setActiveCamera(cameras[viewIndex]);
        for (int i = 0; i < lights[viewIndex].length; i++) {
            ((Group)worlds[viewIndex]).addChild(
                (Node)lights[viewIndex][i]);
        }
    }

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

    public static final int getHalfExtentX() {
        return animOffsets[activeView];
    }

    public static final int getHalfExtentY() {
        return animTargets[activeView];
    }

    public static final void addNode(int viewIndex, Node n) {
        ((Group)worlds[viewIndex]).addChild(n);
    }

    public static final void removeNode(int viewIndex, Node n) {
        ((Group)worlds[viewIndex]).removeChild(n);
    }

    public static final void configureView(int viewIndex, int fov, int reduce) {
        animSpeeds[viewIndex] = reduce;
        int _x = screenWidth << 12;
        int _y = screenHeight << 12;
        halfViewWidths[viewIndex] = _x >> 1;
        animFrames[viewIndex] = _y >> 1;
        // Fixed point with 4096 as 1.0. For a 176 by 220 screen, halfViewWidths is 88 * 4096 and
        // aspectRatios is 0.8, or 3276.
        aspectRatios[viewIndex] = (int)((((long)_x) << 12) / ((long)_y));
        _x = (int)((((long)_x) * reduce) >> 12);
        _y = (int)((((long)_y) * reduce) >> 12);
        animOffsets[viewIndex] = _x >> 1;
        animTargets[viewIndex] = _y >> 1;
        cameraAngles[viewIndex] = fov;
        // fov is in 4096ths of a degree. This stores tan(fov / 2), e.g. 60 degrees gives 0.577, or
        // 2364.
        cameraDistances[viewIndex] = (int)(4096 * (float)Math.tan(Math.toRadians((double)((cameraAngles[viewIndex] >> 1) / 4096.0f))));
        cameraHeights[viewIndex] = (int)((((long)cameraDistances[viewIndex]) * aspectRatios[viewIndex]) >> 12);
        // Camera height at which the vertical half field of view spans animTargets on the plane y
        // = 0, e.g. 110 / 0.577 ≈ 190.5 units.
        cameraFov[viewIndex] = (int)((((long)_y) << 12) / ((long)(cameraDistances[viewIndex] << 1)));
        // setPerspective takes the vertical field of view, hence the height comes from the y
        // extent. The camera is then turned -90 degrees about x to look straight down, with -z at
        // the top of the screen. Requires initView for this index.
        cameras[viewIndex].setPerspective((float)cameraAngles[viewIndex] / 4096.0f, (float)aspectRatios[viewIndex] / 4096.0f, 1.0f, 1000.0f);
        ((Transformable)cameras[viewIndex]).setTranslation(0.0f, (float)cameraFov[viewIndex] / 4096.0f, 0.0f);
        ((Transformable)cameras[viewIndex]).setOrientation(-90.0f, 1.0f, 0.0f, 0.0f);
        // Colour clearing is off so the 3D scene draws over what is already in the target.
        backgrounds[viewIndex].setColorClearEnable(false);
        // Mode 128 is Light.AMBIENT and 129 is Light.DIRECTIONAL. Integer.MAX_VALUE >> 7 is
        // 0x00FFFFFF, white.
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
     * Returns the previous view so a caller can restore it.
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

    public static final void renderView(Graphics g, int viewIndex) {
        g.setClip(viewX, viewY, screenWidth, screenHeight);
        graphics3D.bindTarget(g);
        graphics3D.setViewport(viewX, viewY, screenWidth, screenHeight);
        graphics3D.render(worlds[viewIndex]);
        graphics3D.releaseTarget();
    }

    public static final void screenToWorld(int screenX, int screenY, int worldY,
                                 int[] worldPos) {
        int viewIndex = activeView;
        int _x = halfViewWidths[viewIndex];
        int _y = animFrames[viewIndex];
        int _x2 = animOffsets[viewIndex];
        int _y2 = animTargets[viewIndex];
        // Viewport-relative x from 0 to 176 maps to -4096..4096 and is scaled by the half extent.
        // y is flipped so the top is positive, and becomes -z.
        int worldX = (int)((((long)((int)((((long)screenX) << 12) / ((long)_x)) - 4096)) * _x2) >> 12);
        screenY = (int)((((long)(4096 - ((int)((((long)screenY) << 12) / ((long)_y))))) * _y2) >> 12);
        worldPos[0] = worldX;
        worldPos[1] = worldY;
        worldPos[2] = -screenY;
    }

    public static final void worldToScreen(int localX, int screenX, int localY,
                                 int[] screenPos) {
        int viewIndex = activeView;
        // Arguments are world x, height and z. Depth is the camera height minus the point's
        // height, and a point at camera height yields (0, 0). On the plane y = 0 this inverts
        // screenToWorld.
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

}
