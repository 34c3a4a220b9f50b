import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.World;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas
      implements Runnable, PlayerListener {

   private static byte[][] byteTables;
   private static short shortValue;
   private static short[][] shortTables;
   private static short[][] cellIds;
   private static short[][] cellPatterns;
   private static int cellCount;
   private static int altCellCount;
   private static int[] tripleValues = {0, 0, 0};
   private static short[][][] keyframeData;
   private static byte byteState = -1;
   private static int currentImage;
   private static byte[][] byteRows;
   private static Image[] digitImages;
   private static int fontIndex = -1;
   private static int progressMax = 1;
   private static int[] intPair = new int[2];
   private static int sceneId;
   private static boolean advanceEnabled;
   private static byte[] byteQuad = new byte[4];
   private static short[][] dialogData;
   private static int[] viewport = {0, 0, 176, 220};
   private static World world;
   private static boolean enabledFlag = false;
   private static boolean toggleFlag;
   public static int[] colorTable;
   private static Controller controller;
   private static int auxValue;
   private static int auxCount;
   private static int auxIndex;
   private static int auxOffset;
   private static int auxLimit;
   private static int auxTimer;
   private static int auxStep;
   private static int auxMode;
   private static byte fadePhase;
   private static int fadeTimer;
   private static int fadeLevel;
   private static boolean fadeBack;
   private static int comboCount;
   private static int backgroundColor;
   private static boolean fadeLoop;
   private static Image cachedImage;
   private static int endTimer;
   private static int barWidth;
   private static int barHeight;
   private static int aiLevel;
   private static short[] remap;
   private static short[] ignoredKeys;
   private static byte gameMode2;
   private static int waitCount;
   private static boolean fadeIn;
   private static Image backBuffer3;
   private static Image hudImage;
   private static Image heartImage;
   private static Image atlas5009;
   private static Image atlas5007;
   private static int inputMode;
   private static boolean gcDone;
   private static boolean isTextShown;
   private static Image atlas5004;
   private static Image atlas;

   /**
    * Advances the fade by dms and returns true while a fade is still running. Phase 1 shrinks the
    * bars and phase 2 grows them, both over 500 time units. When the timer runs out, one extra
    * call draws level 0 (fadeBack set) before the phase drops to 0.
    */
   private static final boolean updateFade(long dms) {
      switch (fadePhase) {
        case 1:
          fadeTimer -= dms;
          if (fadeTimer <= 0) {
           if (fadeBack) { fadePhase = 0; return false; }
           fadeBack = true; fadeTimer = 0;
         }
         // Scales the remaining time to a 0..16 bar height. For example, fadeTimer 250 gives
         // (16*250)/500 = 8.
         fadeLevel = (16 * fadeTimer) / 500;
          break;
        case 2:
          fadeTimer -= dms;
          if (fadeTimer <= 0) {
           if (fadeBack) {
             // With fadeLoop set, a finished phase 2 restarts as a full phase 1, so the bars grow
             // and then shrink again without stopping.
             if (fadeLoop) { fadeBack = false; fadeTimer = 500; fadePhase = 1; return true; }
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
   
   
   private static final boolean drawFadeOut(Graphics g) {
      if (fadePhase != 2) return false;
      return drawFadeBars(g);
   }
   
   private static final boolean drawFadeIn(Graphics g) {
      if (fadePhase != 1) return false;
      return drawFadeBars(g);
   }
   
   /**
    * Draws one bar per 16-pixel band, fadeLevel pixels tall, so level 16 covers the whole 176x220
    * screen. The clip is left at the last band, so callers reset it before drawing more.
    */
   private static final boolean drawFadeBars(Graphics g) {
     if (fadePhase == 0) return false;
     if (fadeLevel == 0) return true; // fade running but bars have no height yet
     int y, barH;
     if (fadePhase == 1) {
      g.setColor(comboCount);
      // Phase 1 bars sit at the bottom of each band and phase 2 bars at the top.
      barH = fadeLevel; y = 16 - fadeLevel;
     } else {
      g.setColor(backgroundColor);
      barH = fadeLevel; y = 0;
     }
     int w = 176;
     while (y < 220) {
      int h = barH;
      // 220 is not a multiple of 16, so the last band starting at 208 is cut to 12 pixels.
      if (y + h > 220) h = 220 - y;
      g.setClip(0, y, w, h);
      g.fillRect(0, y, w, h);
      y += 16;
     }
     return true;
   }
   
   private static final int getFadeOutColor() { return backgroundColor; }
   
   // --- PNG loading bar (row 107) ------------------------------------------
   

   private static final void loadCursorImage() {
      try {
         cachedImage = Image.createImage("/r.png");
         // Counts how many cursor tiles fit in 117 pixels. A 9-pixel-wide image gives 13 tiles,
         // barWidth 2 + 117 = 119, and x = 88 - 59 = 29, which centres the bar on the 176-pixel
         // screen.
         endTimer = 117 / cachedImage.getWidth();
         barWidth = 2 + endTimer * cachedImage.getWidth();
         barHeight = 2 + cachedImage.getHeight();
         aiLevel = (88 - (barWidth >> 1));
      } catch (Exception e) { /* no png: dessin classique conservé */ }
   }
   
   private static final void drawProgressBar(Graphics g) {
      g.setClip(0, 0, 176, 220);
      if (cachedImage == null) { drawProgress(g); return; }
      // A negative fontIndex means no progress is running, so only the caption is drawn.
      if (fontIndex >= 0) {
         int x = aiLevel, y = 107;
         g.setColor(0xFFFFFF);
         g.drawRect(x, y, barWidth, barHeight);
         g.setColor(0x788282);
         g.fillRect(x + 1, y + 1, barWidth - 2, barHeight - 2);
         // Scales progress to whole tiles. With 13 tiles, fontIndex 2 and progressMax 5, this
         // gives 26/5 = 5 tiles.
         int filled = (endTimer * fontIndex) / progressMax;
         int ix = x + 1;
         // Anchor 20 is TOP|LEFT, so the tiles are laid out left to right from the inner edge of
         // the outline.
         for (int i = 0; i < filled; ++i) { g.drawImage(cachedImage, ix, y + 1, 20); ix += cachedImage.getWidth(); }
      }
      if (dialogData != null && dialogData[1] != null && digitImages != null && digitImages[currentImage] != null)
         drawLineAt(g, 1, 88, 107 + barHeight + 5, 17);
   }
   
   // For each base cell, finds the alternate cell (among the last altCellCount) with the same id.
   private static final void buildRemap() {
      int e0 = cellCount;
      int n  = (e0 - altCellCount);
      remap = new short[n];
      for (int i = 0; i < n; i++) {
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
    * Needs buildRemap to have run first. Cells already holding an alternate id (at or above
    * remap.length) are left alone.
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
    * Only the first short of each 3-short group in the pattern is checked against ignoredKeys.
    */
   private static final boolean isProtected(short[] ce) {
      for (int i = 0; i < ce.length; i += 3) {
         for (int e = 0; e < (ignoredKeys.length - 1); e++) {
            if (ignoredKeys[e] == ce[i]) return true;
         }
      }
      return false;
   }

   private static final void loadCore()       { loadFontLines(0); loadFontLines(1); }
   /**
    * Runs its loads and the collection only once, because gcDone stays set after the first call.
    */
   private static final void releaseAssets()  { if (!gcDone) { loadFontLines(0); loadFontLines(6); loadFontLines(3); System.gc(); gcDone = true; } }
   private static final void loadAssetsForStage() {
      loadFontLines(0); loadFontLines(5);
      if (gameMode2 == 3) loadFontLines(2);
      loadFontLines(3);
   }

   /**
    * Each tile is drawn by clipping to the target rectangle and offsetting the atlas so the wanted
    * region falls inside that clip. Anchor 0 is treated as top-left.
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
      setBackgroundMode(false);
   }
   private static final void reloadScene() {
      try {
         // Starts a progress bar only if none is running, so a caller's bar keeps counting through
         // this load.
         if (fontIndex == -1) startProgress(3);
         // References are dropped and the heap collected before the new images are created, so old
         // and new images are never held at the same time.
         atlas = null; atlas5007 = null; atlas5009 = null; heartImage = null; hudImage = null; backBuffer3 = null;
         System.gc(); tickProgress();
         resetScene(); init(6275);
         loadSection(0, 9);
         resetScene(); init(2100);
         System.gc();
         if (!fadeIn) releaseAssets();
         if (isTextShown) { loadFontLines(0); loadFontLines(4); loadFontLines(2); isTextShown = false; }
         tickProgress();
         atlas = Image.createImage("/n.png"); backBuffer3 = Image.createImage(176, 220); drawBackground(backBuffer3.getGraphics());
         startMusic(); tickProgress();
      } catch (Exception e) { /* keep current atlas */ }
   }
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

      // Both 24x24 corner images are crops of the finished back buffer at (144,188), the same spot
      // drawScene2 pastes them to. hudImage also gets part of the atlas drawn on top.
      heartImage = Image.createImage(24, 24); g = heartImage.getGraphics();
      g.setClip(0, 0, 24, 24); g.drawImage(backBuffer3, -144, -188, 0);
      hudImage = Image.createImage(24, 24); g = hudImage.getGraphics();
      g.setClip(0, 0, 24, 24); g.drawImage(backBuffer3, -144, -188, 0); g.drawImage(atlas, -128, -128, 0);
      setBackgroundMode(true);
   }
   private static final void reloadArena() {
      try {
         if (fontIndex == -1) startProgress(5);
         atlas = null; resetScene(); init(6275);
         loadSection(0, 11);
         resetScene();
         tickProgress();
         init(2100);
         atlas5007 = null; atlas5009 = null; heartImage = null; hudImage = null; backBuffer3 = null; atlas5004 = null;
         System.gc(); tickProgress();
         releaseAssets();
         tickProgress();
         atlas5004 = Image.createImage("/o.png"); atlas = Image.createImage("/m.png"); tickProgress();
         // The atlas is released only after drawArena, because hudImage still draws from it.
         backBuffer3 = Image.createImage(176, 220); drawArena(backBuffer3.getGraphics()); atlas = null;
         tickProgress();
         startMusic(); tickProgress();
      } catch (Exception e) { /* keep current atlas */ }
   }
   private static final void drawScene2(Graphics g) {
      // Frees the full-screen buffer for scene 9 to save heap.
      if (sceneId == 9 && backBuffer3 != null) { backBuffer3 = null; System.gc(); }
      if (fadeIn) {
         paintGame(g);
         g.setClip(0, 0, 176, 220);
         drawBox(g, 0, 83, 176, 110);
         drawCircleIcon(g, 17, 183, 1);
         switch (sceneId) {
            // These scenes show no advance icon and disable advancing.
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
            switch (sceneId) {
               case 25: case 20: case 19: case 18: case 16: case 15: case 9: case 3: case 0: img = heartImage; advanceEnabled = false; break;
               default: img = hudImage; advanceEnabled = true; break;
            }
            g.setClip(144, 188, 24, 24);
            g.drawImage(img, 144, 188, 0);
         }
      }

      drawScene3(g);
   }
   private static final void drawBox(Graphics g, int x, int y, int w, int h) {
      g.setStrokeStyle(0); g.setColor(0, 0, 0); g.drawRect(x, y, w, h);
      // drawRect covers w+1 by h+1 pixels, so a w-1 by h-1 fill starting one pixel in stays inside
      // the outline.
      g.setColor(158, 176, 169); g.fillRect(x + 1, y + 1, w - 1, h - 1);
   }

   /**
    * Outlines an 8x8 triangle around (cx,cy): o 0 points up, 1 down, 2 left and any other value
    * right. i, c and cc are the red, green and blue values.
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
      int x1 = 11, x2 = 3, x3 = 1, x4 = 0;
      int y1 = 0, y2 = 0, y3 = 1, y4 = 2;
      int w1, h1, w2, h2, w3, h3;

      // o 0 and 1 use the tall layout and every other value the wide one. The switch below mirrors
      // o 1 vertically and o 3 horizontally.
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
}
