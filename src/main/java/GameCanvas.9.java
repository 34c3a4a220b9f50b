import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Menu selection, high-score and settings storage, the rotating 3D scene, music and sound-effect playback,
// and the game loop with its paint and notification hooks.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

   private static byte[][] textData;
   private static int textOffset;
   private static int textLength;
   private static short menuId;
   private static short[][] menus;
   private static World[] worlds = new World[3];
   private static int[] viewFlags = new int[3];
   private static int[] viewX = new int[3];
   private static int[] viewY = new int[3];
   private static int[] viewWidth = new int[3];
   private static int[] viewHeight = new int[3];
   private static int[] viewOffsets = {0, 0, 0};
   private static byte[][] textLines;
   private static int[] coords = new int[2];
   private static int gameState;
   private static int nextState;
   private static int previousState = -1;
   private static Player[] players = new Player[4];
   private static boolean[] looping = new boolean[4];
   private static byte[] buffer;
   private static int[] clipRect = {0, 0, 176, 220};
   private static boolean initialized = false;
   private static boolean loaded;
   private static boolean started;
   private static boolean sceneActive;
   private static Scene3D cache;
   private static int angleX;
   private static int angleY;
   private static int angleZ;
   private static int savedView;
   private static int horizontalTarget;
   private static int verticalTarget;
   private static boolean horizontalInput;
   private static boolean verticalInput;
   private static int horizontalSpeed;
   private static int verticalSpeed;
   private static int horizontalIdle;
   private static int verticalIdle;
   private static boolean firstRotationFrame;
   private static int cursorX;
   private static int cursorY;
   private static int scrollX;
   private static int scrollY;
   private static int offsetX;
   private static int offsetY;
   private static int targetX;
   private static int targetY;
   private static byte gameMode;
   private static byte effectId;
   private static int posX;
   private static int posY;
   private static int velX;
   private static int velY;
   private static int accX;
   private static int accY;
   private static long playTime;
   public static int goldCount;
   public static int silverCount;
   public static int bronzeCount;
   private static int menuX;
   private static int menuY;
   public static GameCanvas instance;
   private static boolean fadeIn;
   private static boolean running;
   private static boolean repaintEnabled;
   private static long lastTime;
   private static boolean paused;
   private static Image leftArrow;
   private static Image rightArrow;
   private static boolean soundEnabled;
   private static boolean musicPlaying;
   private static boolean sfxPlaying;
   private static boolean clickSfxActive;
   private static boolean secondSfxActive;
   private static int musicIndex;
   private static int sfxIndex;
   private static boolean midiLoaded;
   private static boolean resumeMusic;
   private static byte maxStage;
   private static byte cursorFlags;
   private static byte selectedIndex2;
   private static byte fontSize;
   private static boolean firstRun;
   private static int language;
   private static boolean returnToStart;
   public static int savedScore;
   public static int savedTime;
   private static int currentListIndex;
   private static int menuItemCount;
   private static byte inputPriority;
   private static String[] highScoreNames;
   private static int[] highScores;
   private static boolean highScoresLoaded;
   private static boolean deviceLost;

   /**
    * Items layout: items[1] is the selected index, and each entry takes three shorts starting at
    * 2: list index, target state, action. The selection wraps at both ends.
    */
   private static final void moveSelection(short[] items, int dx, int dy) {
      addInput(dx, dy);
      if (dx == 0) {
         return;
      }

      short index = (short)(items[1] + dx);
      short count = (short)menuItemCount;
      switch(gameState) {
      case 2:
         count = fontSize > 0 ? (short)2 : (short)1;
         break;
      case 9:
         // In state 9, entry 1 is skipped in the direction of travel unless gameMode is 3. The
         // skip can land past the end, which then wraps to 0.
         if (gameMode != 3 && index == 1) {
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
         // The low two bits of cursorFlags give 0..3 entries. Zero is bumped to 1 below so the
         // wrap never yields -1.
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

   private static synchronized void activateItem(short[] items) {
      short selected = items[1];
      // A non-negative action runs that action. Otherwise the entry switches to its target state.
      if (items[selected * 3 + 2 + 2] >= 0) {
         runMenuAction(items[selected * 3 + 2 + 2]);
         if (gameState == 2) {
            setGameState(21);
            startWipeOut(14925948);
            return;
         }

         if (gameState == 16 && firstRun) {
            firstRun = false;
            setGameState(15);
            return;
         }

         if (gameState == 15 && returnToStart) {
            returnToStart = false;
            setGameState(0);
            return;
         }
      } else {
         setGameState(items[selected * 3 + 2 + 1]);
         // The wipe runs only for target states 1, 6 and 7, and not while a fade is already in
         // progress.
         if (!fadeIn && (items[selected * 3 + 2 + 1] == 1 || items[selected * 3 + 2 + 1] == 6 || items[selected * 3 + 2 + 1] == 7)) {
            startWipeOut(10070698);
         }
      }

   }

   private static final void drawNavArrows(Graphics g, short[] items) {
      int width;
      int leftX;
      int rightX;
      // The first byte of a text line is used as its width. Narrow text gets arrows 12 px beside
      // it. Wider text pins them to the screen edges at 6 and 158. Width 40 gives leftX 52 and
      // rightX 111.
      if ((width = textLines[selectedIndex2 + inputPriority][0] + 2) < 132) {
         leftX = 88 - (width >> 1) - 12 - 4;
         rightX = 88 + (width >> 1) + 12 - 7 - 2;
      } else {
         leftX = 6;
         rightX = 158;
      }

      drawGlyph(g, selectedIndex2 + inputPriority, 88 - (width >> 1), 162);
      if (leftArrow != null) {
         g.setClip(leftX, 158, 12, 6);
         g.drawImage(leftArrow, leftX, 158, 0);
         g.setClip(rightX, 158, 12, 6);
         g.drawImage(rightArrow, rightX, 158, 0);
         return;
      }

      // no arrow images available: draw them directly
      drawArrowShapes(g, leftX, rightX, 158);
   }

   private static final void resetMenu(short[] items) {
      selectedIndex2 = 1;
      // Added to selectedIndex2 to choose the text line drawn between the arrows.
      inputPriority = encodeText("0")[0];
   }

   private static final void cycleIndex(short[] items, int dx, int dy) {
      if (dx != 0) {
         selectedIndex2 += dx;
         // Cycles through 1..9 in both directions.
         if (selectedIndex2 == 10) {
            selectedIndex2 = 1;
         } else if (selectedIndex2 == 0) {
            selectedIndex2 = 9;
         }
      }
   }

   private static final void refreshScreen(short[] items) {
      loadLevel();
   }

   private static final int computeScore() {
      int score;
      // the elapsed-time penalty does not apply for effects 4 and 7
      if (effectId != 4 && effectId != 7) {
         // Weights are 2000, 1500 and 1000, minus 10 per whole second. 2 gold, 1 silver and 65 s
         // give 4000 + 1500 - 650 = 4850.
         score = goldCount * 2000 + silverCount * 1500 + bronzeCount * 1000 - (int)(playTime / 1000L) * 10;
      } else {
         score = goldCount * 2000 + silverCount * 1500 + bronzeCount * 1000;
      }

      // A long play time can make the score negative, so it is floored at zero.
      if (score < 0) {
         score = 0;
      }

      return score;
   }

   /**
    * Record 3 holds ten (int, UTF) pairs in rank order, the same order saveHighScores writes. A
    * missing record is seeded with defaults and written back. Any exception is swallowed, and the
    * loaded flag is still set.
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

   private static final int findRank(int score, long unused) {
      if (score <= 0) {
         return -1;
      } else {
         for(int i = 0; i < 10; ++i) {
            // >= places a new score ahead of an equal existing one. Scores of 0 or less never
            // rank.
            if (score >= highScores[i]) {
               return i;
            }
         }

         return -1;
      }
   }

   /**
    * rank must be 0..9. Entries below rank shift down one slot and the last entry is dropped.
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
    * Requires the tables to be loaded, since highScoreNames is dereferenced. Clearing the flag
    * makes the next load re-read the record.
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

   private static final void saveHighScores() {
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(stream);

         for(int i = 0; i < 10; ++i) {
            output.writeInt(highScores[i]);
            output.writeUTF(highScoreNames[i]);
         }

         // Flush before writeRecord so every buffered byte is in the stream that gets stored.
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
    * Record 2 layout: four bytes (language, fontSize, maxStage, cursorFlags), then savedScore and
    * savedTime as ints. It must match saveSettings. A missing record means first run and writes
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
            savedScore = input.readInt();
            savedTime = input.readInt();
            input.close();
            stream.close();
            System.gc();
         }
      } catch (Exception e) {
         ;
      }

   }

   private static final void saveSettings() {
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(stream);
         // writeByte keeps only the low 8 bits of each value.
         output.writeByte(language);
         output.writeByte(fontSize);
         output.writeByte(maxStage);
         output.writeByte(cursorFlags);
         output.writeInt(savedScore);
         output.writeInt(savedTime);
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
    * Sets up view 2 and the 3D scene in it, then restores whichever view was active before. The
    * scene is centred horizontally at 88, half of the 176-pixel width.
    */
   private static final void initScene() {
      configureView(2, 245760, 1280);
      int previousView = setActiveView(2);
      cache = Scene3D.create(3);
      // Vertically the scene sits midway between the bottom of the text block (100 +
      // lineBlockHeight()) and row 158, plus 2. With a block height of 20: 120 + (38 >> 1) + 2 =
      // 141.
      cache.setPosition(88, 100 + lineBlockHeight() + (158 - (100 + lineBlockHeight()) >> 1) + 2);
      cache.setBackgroundColor(7782);
      setActiveView(previousView);
   }

   /**
    * Repeated calls with the same value do nothing. The view saved on activation is restored on
    * deactivation.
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
         // This start pose equals what updateRotation produces with all angles at zero, since
         // 921600 / 4096 = 225 degrees.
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
      if (sceneActive) {
         // The first frame after activation moves nothing, so time spent before the scene was
         // shown does not cause a jump.
         if (firstRotationFrame) {
            firstRotationFrame = false;
            elapsed = 0L;
         }

         int step = (int)(elapsed << 12) / 1000;
         if (horizontalInput) {
            horizontalIdle = 0;
            // Under input the speed is 184320 / 4096 = 45 degrees per second. At step 204 that
            // moves (184320 * 204) >> 12 = 9180, about 2.2 degrees.
            horizontalSpeed = 184320;
         } else {
            horizontalIdle += step;
         }

         // without input for half a second, ease back to the rest position
         if (horizontalIdle >= 2048) {
            horizontalTarget = 0;
            horizontalIdle = 0;
            // Returning to rest is slower, at 10 degrees per second.
            horizontalSpeed = 40960;
         }

         // A target of -1, 0 or 1 becomes -20, 0 or 20 degrees.
         int target = horizontalTarget * 81920;
         int diff = target - angleZ;
         int direction = diff == 0 ? 0 : (diff > 0 ? 1 : -1);
         // The product is taken as a long so that long frames cannot overflow it.
         angleZ += direction * (int)((long)horizontalSpeed * step >> 12);
         // Clamp so a large step cannot overshoot the target and make it oscillate.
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

         // The Y axis spins continuously at 90 degrees per second. It is kept within 0..360
         // degrees (1474560) so the value never overflows.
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
         root.preRotate((921600 + angleY) / 4096.0F, 0.0F, 1.0F, 0.0F);
         root.preRotate(295.0F, 1.0F, 0.0F, 0.0F);
         // Input flags are cleared every frame, so a direction counts as held only while addInput
         // keeps being called.
         horizontalInput = false;
         verticalInput = false;
      }
   }

   private static final void addInput(int dx, int dy) {
      if (sceneActive) {
         int horizontal = -dx;
         if (horizontal != 0) {
            horizontalInput = true;
            // Pushing opposite to the current target goes back to centre first. It takes a second
            // push to reach the other side.
            horizontalTarget = horizontalTarget != 0 && horizontalTarget != horizontal ? 0 : horizontal;
         }

         if (dy != 0) {
            verticalInput = true;
            verticalTarget = verticalTarget != 0 && verticalTarget != dy ? 0 : dy;
         }

      }
   }

   private static final void drawScene3(Graphics g) {
      if (sceneActive && !fadeIn) {
         cache.render(g);
         renderActiveView(g);
      }
   }

   private static final void onDeviceAvailable() {
      // Music restarts only if it was playing when the device was lost.
      if (soundEnabled && deviceLost && resumeMusic) {
         playCurrentMusic();
      }

      deviceLost = false;
      resumeMusic = false;
   }

   private static final void onDeviceUnavailable() {
      // The guard makes repeated unavailable events harmless. The only thing remembered is whether
      // music was playing, so it can be resumed later.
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

   private static final void startMusic() {
      if (!midiLoaded) {
         releaseMusic();
         playMidi(0, "/a.mid");
         midiLoaded = true;
      }

      musicIndex = 0;
      playCurrentMusic();
   }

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

   public static final void releaseMusic() {
      // musicIndex -1 means no music is loaded. playCurrentMusic and stopCurrentMusic check for
      // it.
      if (musicIndex != -1) {
         players[musicIndex].deallocate();
         releasePlayer(musicIndex);
         musicIndex = -1;
         midiLoaded = false;
      }

   }

   private static final void playMenuMusic() {
      playTrack(0, "/k.mid");
   }

   private static final void playGameMusic() {
      playTrack(0, "/j.mid");
   }

   /**
    * Everything is stopped and released before the new track is loaded. musicIndex is set only
    * after loading.
    */
   private static final void playTrack(int index, String path) {
      stopAllSound();
      stopAllSfx();
      releaseMusic();
      playMusic(index, path, false);
      musicIndex = index;
      playCurrentMusic();
   }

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

   public static final void playClickSound() {
      // Only one effect plays at a time. sfxPlaying stays true until end of media or stopAllSound.
      if (soundEnabled && !sfxPlaying && !clickSfxActive) {
         resumePlayer(0);
         sfxIndex = 0;
         sfxPlaying = true;
         clickSfxActive = true;
      }

   }

   public static final void playSfxTwo() {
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

   public static final void playSfxThree() {
      if (soundEnabled && !sfxPlaying) {
         rewindPlayer(3);
         stopPlayer(3);
         startPlayer(3);
         sfxIndex = 3;
         sfxPlaying = true;
      }

   }

   public static final void playSfxFour() {
      if (soundEnabled && !sfxPlaying) {
         rewindPlayer(3);
         stopPlayer(1);
         startPlayer(1);
         sfxIndex = 1;
         sfxPlaying = true;
      }

   }

   private static final void onPlayerEvent(Player player, String event, Object data) {
      // These strings are the PlayerListener event constants for device available, device
      // unavailable and end of media.
      if (event.equals("deviceAvailable")) {
         onDeviceAvailable();
      } else if (event.equals("deviceUnavailable")) {
         onDeviceUnavailable();
      } else if (event.equals("endOfMedia")) {
         if (musicPlaying) {
            musicPlaying = false;
         }

         // Looping music restarts at its end unless the canvas is paused.
         if (musicIndex != -1 && looping[musicIndex] && !paused) {
            resumePlayer(musicIndex);
            musicPlaying = true;
         }

         // A looping effect restarts and keeps sfxPlaying set.
         if (sfxIndex != -1 && looping[sfxIndex]) {
            resumePlayer(sfxIndex);
            return;
         }

         sfxPlaying = false;
         sfxIndex = -1;
      }

   }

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

   public static final void stopAllSound() {
      if (soundEnabled) {
         sfxPlaying = false;
         if (sfxIndex != -1) {
            // Rewind before stopping so the next start plays from the beginning.
            rewindPlayer(sfxIndex);
            stopPlayer(sfxIndex);
            sfxIndex = -1;
         }

         stopSfx();
      }

   }

   public GameCanvas(Display display) {
      instance = this;
      this.setFullScreenMode(true);
      running = true;
   }

   public static final void resetTimer() {
      lastTime = System.currentTimeMillis();
   }

   public final void run() {
      while(running) {
         // lastTime is refreshed while paused, so the first frame after resuming does not see the
         // whole pause as elapsed time.
         while(paused) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
               ;
            }

            lastTime = System.currentTimeMillis();
         }

         long currentTime = System.currentTimeMillis();
         // A lastTime of zero means there was no previous frame, so the first update gets elapsed
         // 0.
         if (lastTime == 0L) {
            lastTime = currentTime;
         }

         long elapsed = currentTime - lastTime;
         lastTime = currentTime;
         updateState(elapsed);
         if (running && repaintEnabled) {
            this.repaint();
            // serviceRepaints blocks until paint finishes, which keeps it to one update per
            // painted frame.
            this.serviceRepaints();
         }
      }

   }

   private static final void requestRepaint() {
      if (!paused) {
         ((Canvas)M.canvas).repaint();
         ((Canvas)M.canvas).serviceRepaints();
      }
   }

   public static final void stopRunning() {
      running = false;
   }

   public final void showNotify() {
      if (paused) {
         resumeAudio();
         paused = false;
      }

   }

   public final void hideNotify() {
      // Pause is entered only once, and showNotify leaves it.
      if (!paused) {
         updateLoading();
         paused = true;
      }

   }

   public final void paint(Graphics g) {
      // Nothing is painted while paused or after stopRunning.
      if (running && !paused) {
         paintState(g);
      }

   }
}
