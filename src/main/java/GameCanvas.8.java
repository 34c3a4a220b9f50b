import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
            
{

    private static byte[][] byteRows;
    private static byte[][][] byteRowSets;
    private static int tickCounter;
    private static Graphics bufferGraphics;
    private static short currentCode;
    private static int cursorX;
    private static int cursorY;
    private static int cursorStep;
    private static short[][] shortTables;
    private static int viewX;
    private static int viewY;
    private static int[] slotValues = new int[3];
    private static int[] slotTimers = new int[3];
    private static int[] slotStates = new int[3];
    private static byte activeSlot;
    private static byte slotCount;
    private static byte[][] frameTable;
    private static int lineAscent;
    private static int rowCount;
    private static int columnCount;
    private static short focusIndex;
    private static short[] enemyList;
    private static int screenId;
    private static int pendingIndex = -1;
    private static short[][] dialogData;
    private static byte[] byteBuffer;
    private static boolean isMenuOpen;
    private static boolean isPaused = false;
    private static boolean needsRepaint;
    private static int tickStart;
    private static int tickEnd;
    private static int offsetX;
    private static int offsetY;
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;
    private static int frameIndex;
    private static int frameDelay;
    private static int animStep;
    private static int animLimit;
    private static byte gameMode2;
    public static int gameMode;
    private static byte effectId;
    public static int currentLevel;
    private static byte currentSpeed;
    public static int difficulty;
    private static int[] stageParams;
    private static int startStage;
    private static int fixedStage;
    private static int fixedStageParam;
    private static long elapsedTime2;
    private static int elapsedTicks;
    private static int exitCode;
    private static boolean fadeIn;
    private static Image backBuffer3;
    private static Image hudImage;
    private static Image heartImage;
    private static Image coinImage;
    private static Image iconImage4;
    private static boolean isBossDefeated;
    private static byte maxStage;
    private static byte cursorFlags;
    private static byte selectedIndex2;
    private static byte fontSize;
    private static boolean hasDialog;
    private static boolean firstRun;
    private static int currentMode;
    public static int charSpacing;
    public static int bestScore;
    public static int bestScore2;
    private static int[][] buttonMapping;
    private static int[][] keyMapping;
    private static int[] iconIds;
    private static int inputMode;
    private static boolean gcDone;
    private static boolean isTextShown;
    private static Image atlas;
    private static int shakeX;
    private static int currentListIndex;
    private static int scrollOffset;
    private static int listSpacing;
    private static boolean isShakeActive;
    private static int[] menuIds;
    private static byte[] entryText;
    private static boolean autoAim;
    private static byte saveSlot;
    private static String saveFileName;
    private static byte[][][] entries;
    private static byte entryCount;
    private static byte maxEntries;
    private static int letterIndex;
    private static byte[] nameChars;
    private static byte keyDownCode;
    private static byte keyUpCode;
    private static byte letterZChar;
    private static byte digit0Char;
    private static byte digit9Char;
    private static int defaultCount;
    private static String[] entryNames;
    private static int[] entryScores;
    private static int lastInputIndex;


    private static final void drawDialogFrame( Graphics graphics,int i, int  j,int  k,int l,int i1) {
        // Counts wrapped lines with 4 px of padding on each side. Text height is lines *
        // lineBlockHeight plus a 2 px gap per line, minus the trailing gap. For example, 3 lines
        // of height 10 give 30 + 6 - 2 = 34.
        int j1 =   countLines(i, l - 8) + 1;
        int k1= (j1 * lineBlockHeight() + (j1 << 1)) - 2;
        // Centres the text vertically. A box at y 100, height 60, holding that 34 px text starts
        // the text at 100 + 30 - 17 = 113. Text taller than the box raises the box top and grows
        // its height so the text fits with 4 px to spare.
        int l1 = (k + (i1 >> 1)) - (k1 >> 1);
        if(l1 < k)
            k = l1 - 4;
        if(k1 >= i1 - 4 )
            i1 = k1 + 4 ;
        drawBox(graphics,j, k,l, i1);
        drawTextBlock(graphics, i,j + 4, l1,l - 8,k1, 0, 17);
    }

    private static final void drawCrossIcon( Graphics graphics,int i, int  j,int  k) {
        // Clamps the scale to at least 1 so the clip and rectangles keep a positive size.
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
        // The red cross is drawn after the white one so the white shows only as an outline.
        graphics.setColor(255,0,0);
        graphics.fillRect(i - k, j - 6 * k,2 * k,12 * k);
        graphics.fillRect(i - 6 * k, j - k,12 * k,2 * k);
        graphics.fillRect(i - 2 * k, j - 7 * k,4 * k,k);
        graphics.fillRect(i + 6 * k, j - 2 * k, k,4 * k);
        graphics.fillRect(i - 2 * k, j + 6 * k,4 * k,k);
        graphics.fillRect(i - 7 * k, j - 2 * k,k,4 * k);
    }

    private static final void drawCircleIcon( Graphics graphics,int i, int  j,int  k) {
        // Resets the clip to the whole 176x220 screen, since drawCrossIcon leaves a smaller clip.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(28, 154, 4);
        graphics.fillArc(i - 8 * k, j - 8 * k,16 * k,16 * k,0, 360);
        graphics.setColor(255,255,255);
        graphics.fillArc(i - 4 * k, j - 4 * k,8 * k,8 * k,0, 360);
        graphics.setColor(28, 154, 4);
        graphics.fillArc(i - k, j - k,2 * k,2 * k,0, 360);
    }

 

    private static final void startNewRound()
    {
        exitCode = 4;
        requestRecenter();
        setKeyBindings(keyMapping);
        setSceneActive(false);
    }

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

    private static final void advanceLevel()
    {
        loadSettings();
        // fontSize is capped at 8. At that stage the score restarts from the total stored in
        // bestScore2.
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

   
    private static final void restartOrReset()
    {
        if(fontSize > 0)
            loadLevel( 3);
        else
            resetGame2();
      
    }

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
            startStage = 0;
            fixedStage = selectedIndex2;
            // In mode 2 selectedIndex2 must be at least 3, because stageParams is indexed from
            // selectedIndex2 - 3.
            fixedStageParam = stageParams[selectedIndex2 - 3];
        } else
        {
            startStage = selectedIndex2;
            fixedStage = -1;
        }
        exitCode = 3;
        // Drops the reference before System.gc() so the image's memory can be reclaimed.
        backBuffer3 = null;
        System.gc();
        startWipeOut(0x99AAAA);
    }

 
    private static final void toggleMusic(boolean flag )
    {
        // enemyList is treated as a ring of eight. From index 0 the previous slot is 7, and the
        // step back wraps to 6. enemyList needs at least 8 elements.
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
            isBossDefeated = false;
            return;
        }
        isBossDefeated = true;
        if(!fadeIn)
            playCurrentMusic();
    }

  
  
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
        currentMode = i;
        saveSettings();
        tickProgress();
        if(!firstRun)
        {
			// Steps back two with the same wrap of eight: focusIndex 1 becomes -1, then 7.
			focusIndex -= 2;
            if(focusIndex < 0)
                focusIndex =(short) (8 + focusIndex);
            loadLevel(8);
        }
        tickProgress();
    }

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

    public static final void returnToMenu()
    {
        loadAssets();
        exitCode = 3;
        backBuffer3 = null;
        System.gc();
        startWipeOut(0x99AAAA);
    }
   
    public static final void showHelp()
    {
        stopSfx();
        setKeyBindings(buttonMapping);
        exitCode = 7;
        loadLevel( 9);
    }

 
    
 
  
    private static final void setMode2( int i)
    {
        // The cast stores only the low eight bits of i.
        gameMode2 = (byte)i;
        loadLevel( 12);
    }

    private static final void setLevel2( int i)
    {
        effectId = (byte)i;
        loadLevel( 13);
    }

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

        // Mode 2 and mode 0 each go to another screen after the speed is chosen, while mode 1
        // starts straight away.
        if(gameMode2 == 1)
            startSelectedGame();
    }

    private static final void setStage( int i)
    {
        selectedIndex2 = (byte)i;
        startSelectedGame();
    }

 
   
   
    private static final void advanceMove()
    {
        if(fontSize > maxStage)
        {
            menuIds[0] = 6;
            switch(fontSize)
            {
			case 5:
			case 8:
				// Adds one to the field above the low two bits and keeps the low two bits. For
				// cursorFlags 5 (binary 101), 5>>2 is 1, plus one is 2, shifted left is 8, and OR
				// 1 gives 9. The + binds tighter than <<.
				cursorFlags = (byte) (((cursorFlags >> 2) + 1 << 2) | (cursorFlags & 3));
				menuIds[1] = 2;
				menuIds[2] = fontSize == 5 ? 7 : 8;
				menuIds[3] = -1;
				break;
			case 6:
			case 9:
				// Adds one to the low two bits and keeps the higher bits. When the low bits are
				// already 3, the sum 4 lands in bit 2, so cursorFlags 3 becomes 4.
				cursorFlags = (byte) ((cursorFlags & 0xFFFFFFFC) | ((cursorFlags & 3) + 1));
				menuIds[1] = 2;
				menuIds[2] = 9;
				menuIds[3] = -1;
				break;
			default:
				menuIds[1] = -1;
            }  

            loadLevel( 5);
			// maxStage grows only after stage 1, so stages 0 and 1 keep returning here.
			if (fontSize > 1) {
				maxStage++;
			}

        } else
       
        	if(fontSize == 9 )
            loadLevel( 4);
              else
            loadLevel( 23);
    }




 

   
    private static final void drawMenuPanel( Graphics graphics,short[] ai) {
        
        // The shift applies to (lineBlockHeight() + 2), since + binds tighter than <<. With a line
        // height of 10: yStart = 64 + 24 = 88, and the space is 220 - 88 - 54 = 78.
        int yStart = 64 + (lineBlockHeight() + 2<<1);
        int menuHeight = (220 - yStart - 54);
        // Rounds down to whole 12 px rows and drops one row: 78 becomes 72, then 60.
        menuHeight = (menuHeight / (lineBlockHeight() + 2) * (lineBlockHeight()+ 2)) - (lineBlockHeight() + 2);

        if(fadeIn)
        {
            yStart = 83 + (lineBlockHeight() + 2 );
            // With a line height of 10: yStart is 95 and the height is (110 / 12 - 4) * 12 = 60.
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
            
            // Screen 21 scrolls on its own each draw while isMenuOpen holds. Once the block
            // reports its end, autoAim stops that scrolling and enables manual scrolling.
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

            // The up arrow appears when scrolled from the top, and the down arrow appears while
            // more text remains. On screen 21 both arrows wait until the automatic scroll has
            // finished.
            if( (screenId != 21  ||  screenId ==  21 && autoAim) && scrollOffset != 0 )
                drawIcon( graphics,161, j - 4, 0, 250, 250, 250);
            if((screenId ==  21  &&  autoAim && !isShakeActive ) ||  screenId !=  21 && !isShakeActive )
                drawIcon( graphics,161, k - 4, 1, 250, 250, 250);
  
        }
    }

    private static final void initMenu( short[] aword0)
    {
        if(screenId == 6)
            saveFileName = ((MIDlet)GameMidlet.midlet).getAppProperty("MIDlet-Version");
        if(screenId == 6)
            saveSlot = encodeText("V")[0];
        autoAim = false;
        // Sets exitCode 6 only when the input mode actually changes.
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
            // Uses two consecutive text ids per fontSize: fontSize 3 gives 74 and 75.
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
            charSpacing = computeScore();
            // Accumulates this round's score. In mode 3, the total at fontSize 8 is kept in
            // bestScore2, which advanceLevel restores.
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

  
    private static final void adjustScroll( short[] aword0, int i, int j)
    {
        // Manual scrolling on screen 21 is ignored until the automatic scroll has ended.
        if(screenId ==  21  && !autoAim)
            return;
        // Scrolls down only while text remains below and up only while the offset is positive, so
        // the offset never goes negative.
        if(j > 0 && !isShakeActive || j < 0 && scrollOffset > 0)
            scrollOffset += j;
    }



  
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

        case 21: // '\025'
            exitCode = 3;
            currentLevel = effectId = fontSize;
            gameMode2 = 3; gameMode = 3;
            difficulty = currentSpeed = 0;
            // Releases every image before System.gc() so the memory is free for the load that
            // follows.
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
            handleTap(0, 11);
            release();
            init(2100);
            break;

        case 22: // '\026'
            loadLevel( -1);
            break;

        case 23: // '\027'
            if(gameMode == 3 && fontSize < 9)
                loadLevel( 21);
            else 
            	if(gameMode == 1 || gameMode == 3 && fontSize == 9  )
			{
				
				loadHighScores();
				// A result of -1 means the score does not rank, so the name entry screen is
				// skipped.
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

    private static final void drawEntryList( Graphics graphics,short[] aword0) {
        int i = scrollOffset;
        int j;
        // scrollOffset is the y of the first entry. Entries above the list top are skipped, and
        // drawing stops at y 140. Null rows mark the end of the filled entries.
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

        
        // The count of entries reached before stopping. The down arrow shows while it is below
        // maxEntries.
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

    private static final void scrollEntries( short[] aword0, int i, int j)
    {
        if(j != 0)
        {
            // Blocks scrolling past the last entry and above the initial top offset. Each step
            // moves 12 px.
            if(j ==  1 && (entryCount == maxEntries) ||  j == -1
					&& (scrollOffset == 64 + (lineBlockHeight() + 2<<1)))
                return;
            scrollOffset -= j * 12;
        }
    }

    private static final void buildEntryList( short[] aword0)
    {
        if(inputMode !=  1)
		{
			exitCode = 6;
			inputMode = 1;
		}
        loadHighScores();
        // Starts the list at its top row, the same bound scrollEntries checks.
        scrollOffset = 64 + (lineBlockHeight() + 2<<1);
        listSpacing *= 12;
        entries = new byte[entryScores.length][2][];
        int i;
        // Stops at the first score that is not positive, so maxEntries counts only the filled
        // ranks.
        for(i = 0; i < entryScores.length && entryScores[i] > 0; i++)
        {
            // Each row reads "rank : name", with the rank counted from 1.
            String s = new StringBuffer().append(String.valueOf(i + 1)).append(" : ").append(entryNames[i]).toString();
            entries[i][0] = encodeText( s);
            entries[i][1] = encodeText( String.valueOf(entryScores[i]));
            System.gc();
        }

        maxEntries = (byte)i;
    }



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
			// Takes back the amount added to bestScore when screen 23 was set up.
			bestScore -= charSpacing;
            loadLevel( 25);
            hasDialog = false;
        } else
        {
            loadLevel( 0);
            startWipeOut(0xE3C07C);
        }
    }

    private static final void drawNameEditor( Graphics graphics,short[] aword0)
    {
        int i = 70 ;
        // The underscore cursor sits 2 px below the letters and moves 12 px per letter from x 70.
        drawGlyph( graphics,keyDownCode, 70+ letterIndex * 12, 136);
        for(int j = 0; j < 3; j++)
        {
            drawGlyph( graphics,nameChars[j], i, 134);
            i += 12;
        }

    }

    private static final void initNameEditor( short[] aword0)
    {
        // Only the first encoded byte of each string is kept as its glyph code.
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

    private static final void changeLetter( short[] aword0, int i, int j)
    {
        if(i != 0)
        {
            // Wraps the cursor over the three name slots. Going past 2 gives 0, and going below 0
            // gives 3 - 1 = 2.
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
            // A value of 1 steps backwards through A..Z then 0..9: '0' goes to 'Z' and 'A' goes to
            // '9'. The other direction runs '9' to 'A' and 'Z' to '0'. Stepping by one between
            // these ends relies on each range having consecutive codes.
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

    private static final void saveName( short[] aword0) {
        String s = decodeText(nameChars);
        insertHighScore(lastInputIndex, s, bestScore);
        saveHighScores();
        loadLevel( 1);
    }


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

    private static final void drawSidePanels( Graphics graphics,int i, int  j, int k) {
        graphics.setClip(i - 10, k - 10, 50, 50);
        drawIcon( graphics,i - 4, (k + 2) - 2, 2, 250, 250, 250);
        graphics.setClip(j - 10, k - 10, 50, 50);
        drawIcon( graphics,j + 6 - 4,   (k + 2) - 2, 3, 250, 250, 250);
    }





    private static final void loadSelection( short[] aword0)
    {
        if(!fadeIn)
            if(inputMode !=  0  && screenId!= 25 )
		{
			exitCode = 6;
			inputMode = 0;
		}
        // Layout is two header shorts followed by three shorts per entry. A length of 11 gives (11
        // - 2) / 3 = 3 entries. aword0[1] holds the selection, and its text id sits at 2 + 3 *
        // selection, so selection 1 reads index 5.
        defaultCount = aword0.length;
        defaultCount -= 2;
        defaultCount /= 3;
        // Writing into aword0 keeps this forced selection for later reads of the same array.
        if(screenId == 2  &&  fontSize > 0)
            aword0[1] = 1;
        int i = aword0[1];
        int j = i * 3;
        j += 2;
        currentListIndex = aword0[j];
    }

   
}
