import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that drives the game: every frame tickState updates and draws whatever the
 * current state is, and all resources and state are static, so there is one shared instance.
 */
public final class GameScreen extends Canvas
    implements Runnable, GameConstants
{
    // --- 静态字段：资源 ---
    static short           tableData[][];
    static int             tickCounter = 0;
    static Font            uiFont = Font.getFont(64, 0, 8);
    static int             gameMode = 0;

    static SpriteSheet     auxSheet;
    static Sprite          auxSprite;

    static SpriteSheet     backdrop;
    static Sprite          softkeyIcons;

    static SpriteSheet     dialogPanel;
    static Sprite          dialogHeader;
    static Sprite          dialogBody;
    static Sprite          dialogBox;

    static SpriteSheet     hudSheet;
    static Sprite          hudActorA;
    static Sprite          hudActorB;

    static SpriteSheet     menuSheet;
    static Sprite          cursorSprite;
    static Sprite          menuItemB;
    static Sprite          frameSprite;

    static SpriteSheet     cacheLoader;
    static Sprite          cgActor;
    static SpriteSheet     keyPanel;

    static Sprite          scoreDigits;
    static Sprite          buttonSprite;
    static Sprite          infoLabelA;
    static Sprite          characterSprites;
    static Sprite          drawMenuTransition;
    static Sprite          handleMenuInput;
    static Sprite          barSprite;
    static Sprite          popups[] = new Sprite[10];

    static SpriteSheet     handleStartMenuInput;

    static Sprite          sceneActor;
    static SpriteSheet     handleMainMenuInput;
    static SpriteSheet     altPanelFrame;

    static Sprite          board;
    static SpriteSheet     bottomPanel;
    static Sprite          actorSprite;

    static SpriteSheet     bannerPanels[] = new SpriteSheet[3];
    static Sprite          faceBustActors[] = new Sprite[3];


    static SpriteSheet     actorPanelA;
    static SpriteSheet     actorPanelB;
    static SpriteSheet     actorPanelC;
    static SpriteSheet     actorPanelD;
    static SpriteSheet     actorPanelE;
    static SpriteSheet     actorPanelF;
    static SpriteSheet     actorPanelG;
    static SpriteSheet     actorPanelH;
    static SpriteSheet     actorPanelI;
    static SpriteSheet     actorPanelJ;
    static Sprite          tileSprites[] = new Sprite[450];

    static SpriteSheet     buttonPanelH;
    static SpriteSheet     buttonPanelI;
    static SpriteSheet     buttonPanelJ;
    static SpriteSheet     effectPanelD;
    static SpriteSheet     effectPanelE;
    static SpriteSheet     effectPanelF;
    static SpriteSheet     effectPanelG;
    static SpriteSheet     buttonPanelK;

    static SpriteSheet     bgSheet;

    static SpriteSheet     buttonPanelM;
    static Sprite          bullets[] = new Sprite[10];
    static SpriteSheet     buttonFrame;
    static Sprite          bullets2[] = new Sprite[10];
    static SpriteSheet     background;
    static Sprite          anchor;
    static Sprite          barrelActor1;

    static Sprite          barrelActor2;
    static Sprite          barrelActor3;

    static Image           backgroundImages[] = new Image[4];
    static Image           backgroundImage;
    static Image           backgroundImage2;
    static Image           exitImage;


    // --- 游戏状态 ---
    static int             fadePalette[] = new int[33];
    static Graphics        backbuffer = null;
    static long            startTimestamp;
    static byte            lastKeyState[];
    static byte            keyState[];
    static boolean         initDone = false;
    static long            stageTimes[] = new long[33];
    static int             frameCounter = 0;
    static int             frameDelta = 0;
    static long            lastTickTime = 0L;
    static short           bufferWidth = -1;

    static int             currentSound = 0;
    static int             currentLoops = -1;
    static int             state;
    static int             nextState;
    static int             lastState;
    static int             lastMode;

    static boolean         needsRedraw;
    static boolean         canPause;
    static int             counters[];
    static boolean         flags3[];

    static int             loadStep;
    static int             pauseFlag;

    static byte            spriteSheetIds[];
    public static int      chosenCharacter = 0;
    public static int      drawnCount = 0;
    public static int      pageIndex = 0;
    static int             renderOffsetX = 0;
    static int             renderOffsetY = 0;
    static int             inputState[] = new int[24];
    public static boolean  sceneInitialized = false;
    static int             paletteBuffer[];
    static int             pauseMode = 0;
    static long            elapsedTime = 0L;
    static boolean         timerRunning = true;
    public static int      levelIndex = 0;
    public static int      savedLevel = 0;
    public static int      bestScore = 0;

    public static int      score = 0;

    public static boolean  dialogVisible = false;
    public static boolean  dialogClosing = false;
    public static boolean  redrawScheduled = false;
    public static boolean  forceAdvance = false;
    static boolean         gameStarted = false;
    static int             animFrame = 0;

    // --- 资源加载 ---

    /**
     * 释放所有资源
     * Release all loaded assets.
     */
    private static void releaseAssets()
    {
        // Music is stopped before the sounds are unloaded. Sound slots 1 and 2 are unloaded here,
        // but slot 0 is left.
        stopMusic();
        for(int i = 1; i <= 2; i++)
            unloadSound(i);

        // The whole image array is cleared only when its first element is set.
        if(backgroundImages[0] != null)
        {
            for(int i = 0; i < backgroundImages.length; i++)
                backgroundImages[i] = null;
        }
        if(exitImage != null)
            exitImage = null;
        if(backgroundImage2 != null)
            backgroundImage2 = null;
        if(backgroundImage != null)
            backgroundImage = null;
        // Each sheet is released and has its data dropped before the field is nulled. The sprites
        // cut from it are nulled in the same block so none outlive their sheet. Null checks skip
        // sheets that are already gone, so the method can run again.
        if(handleMainMenuInput != null)
        {
            handleMainMenuInput.release();
            handleMainMenuInput.data = null;
            handleMainMenuInput = null;
            board = null;
        }
        if(altPanelFrame != null)
        {
            altPanelFrame.release();
            altPanelFrame.data = null;
            altPanelFrame = null;
            board = null;
        }
        if(backdrop != null)
        {
            backdrop.release();
            backdrop.data = null;
            backdrop = null;
            softkeyIcons = null;
        }
        if(bannerPanels[0] != null)
        {
            bannerPanels[0].release();
            bannerPanels[0].data = null;
            bannerPanels[0] = null;
        }
        if(bannerPanels[1] != null)
        {
            bannerPanels[1].release();
            bannerPanels[1].data = null;
            bannerPanels[1] = null;
        }
        if(bannerPanels[2] != null)
        {
            bannerPanels[2].release();
            bannerPanels[2].data = null;
            bannerPanels[2] = null;
        }
        for(int i = 0; i < faceBustActors.length; i++)
            faceBustActors[i] = null;

        if(keyPanel != null)
        {
            keyPanel.release();
            keyPanel.data = null;
            keyPanel = null;
            scoreDigits = null;
            buttonSprite = null;
            infoLabelA = null;
            characterSprites = null;
            drawMenuTransition = null;
            handleMenuInput = null;
            barSprite = null;
            for(int i = 0; i < popups.length; i++)
                popups[i] = null;

        }
        if(dialogPanel != null)
        {
            dialogPanel.release();
            dialogPanel.data = null;
            dialogPanel = null;
            dialogHeader = null;
            dialogBody = null;
            dialogBox = null;
        }
        if(handleStartMenuInput != null)
        {
            handleStartMenuInput.release();
            handleStartMenuInput.data = null;
            handleStartMenuInput = null;
            sceneActor = null;
        }
        if(buttonPanelH != null)
        {
            buttonPanelH.release();
            buttonPanelH.data = null;
            buttonPanelH = null;
        }
        if(buttonPanelI != null)
        {
            buttonPanelI.release();
            buttonPanelI.data = null;
            buttonPanelI = null;
        }
        if(buttonPanelJ != null)
        {
            buttonPanelJ.release();
            buttonPanelJ.data = null;
            buttonPanelJ = null;
        }
        if(effectPanelD != null)
        {
            effectPanelD.release();
            effectPanelD.data = null;
            effectPanelD = null;
        }
        if(effectPanelE != null)
        {
            effectPanelE.release();
            effectPanelE.data = null;
            effectPanelE = null;
        }
        if(effectPanelF != null)
        {
            effectPanelF.release();
            effectPanelF.data = null;
            effectPanelF = null;
        }
        if(effectPanelG != null)
        {
            effectPanelG.release();
            effectPanelG.data = null;
            effectPanelG = null;
        }
        if(buttonPanelK != null)
        {
            buttonPanelK.release();
            buttonPanelK.data = null;
            buttonPanelK = null;
        }
        if(bgSheet != null)
        {
            bgSheet.release();
            bgSheet.data = null;
            bgSheet = null;
        }
        if(buttonPanelM != null)
        {
            buttonPanelM.release();
            buttonPanelM.data = null;
            buttonPanelM = null;
        }
        for(int i = 0; i < bullets.length; i++)
            bullets[i] = null;

        if(actorPanelA != null)
        {
            actorPanelA.release();
            actorPanelA.data = null;
            actorPanelA = null;
        }
        if(actorPanelB != null)
        {
            actorPanelB.release();
            actorPanelB.data = null;
            actorPanelB = null;
        }
        if(actorPanelC != null)
        {
            actorPanelC.release();
            actorPanelC.data = null;
            actorPanelC = null;
        }
        if(actorPanelD != null)
        {
            actorPanelD.release();
            actorPanelD.data = null;
            actorPanelD = null;
        }
        if(actorPanelE != null)
        {
            actorPanelE.release();
            actorPanelE.data = null;
            actorPanelE = null;
        }
        if(actorPanelF != null)
        {
            actorPanelF.release();
            actorPanelF.data = null;
            actorPanelF = null;
        }
        if(actorPanelG != null)
        {
            actorPanelG.release();
            actorPanelG.data = null;
            actorPanelG = null;
        }
        if(actorPanelH != null)
        {
            actorPanelH.release();
            actorPanelH.data = null;
            actorPanelH = null;
        }
        if(actorPanelI != null)
        {
            actorPanelI.release();
            actorPanelI.data = null;
            actorPanelI = null;
        }
        if(actorPanelJ != null)
        {
            actorPanelJ.release();
            actorPanelJ.data = null;
            actorPanelJ = null;
        }
        for(int i = 0; i < tileSprites.length; i++)
            tileSprites[i] = null;

        if(background != null)
        {
            background.release();
            background.data = null;
            background = null;
            anchor = null;
            barrelActor1 = null;
            barrelActor2 = null;
            barrelActor3 = null;
        }
        if(buttonFrame != null)
        {
            buttonFrame.release();
            buttonFrame.data = null;
            buttonFrame = null;
            for(int i = 0; i < bullets2.length; i++)
                bullets2[i] = null;

        }
        if(bottomPanel != null)
        {
            bottomPanel.release();
            bottomPanel.data = null;
            bottomPanel = null;
            actorSprite = null;
        }
    }

    /**
     * 设置绘制剪裁区域
     * Set the clip rectangle relative to rendering offset.
     */
    private static void setClipRect(int x, int y, int w, int h)
    {
        // Coordinates are shifted by the current render offset, but width and height are not, so
        // the clip moves with the offset without changing size.
        backbuffer.setClip(x - renderOffsetX, y - renderOffsetY, w, h);
    }

    /**
     * 绘制带描边的文本
     * Draw text multiple times as outline, then draw actual color.
     */
    private static void drawOutlinedText(int fillColor, int outlineColor, String text, int x, int y, int anchor)
    {
        // Nothing is drawn while state is 1 (asset loading), even if a caller asks for text then.
        if(state != 1)
        {
            backbuffer.setFont(uiFont);
            backbuffer.setColor(outlineColor);
            // The four one-pixel offsets make the outline and the fill is drawn last so it sits on
            // top. Each string therefore costs five drawString calls.
            backbuffer.drawString(text, x - 1, y, anchor);
            backbuffer.drawString(text, x + 1, y, anchor);
            backbuffer.drawString(text, x, y - 1, anchor);
            backbuffer.drawString(text, x, y + 1, anchor);
            backbuffer.setColor(fillColor);
            backbuffer.drawString(text, x, y, anchor);
        }
    }

    /**
     * 游戏计时器
     * Accumulate elapsed time since start timestamp.
     */
    private static void accumulateTime()
    {
        // Timing only counts while timerRunning is set and the game is past the boot and loading
        // states (0 to 2).
        if(timerRunning && state > 2)
            elapsedTime = System.currentTimeMillis() - elapsedTime;
    }

    /**
     * 初始化计数器
     * Initialize counter arrays.
     */
    private static void initCounters()
    {
        // Must run before resetCounters, which writes into both arrays and would otherwise hit a
        // null array.
        counters = new int[10];
        flags3 = new boolean[10];
    }

    /**
     * 重置计数器
     * Reset counter values.
     */
    private static void resetCounters(int index)
    {
        // The index argument is ignored and all ten slots are always cleared.
        for(int i = 0; i < 10; i++)
        {
            counters[i] = 0;
            flags3[i] = false;
        }
    }

    /**
     * 菜单选择
     * Cycle the selection stored in the given slot; returns -1 once confirmed.
     */
    private static int cycleMenuIndex(int slot, int count, int nextKey, int prevKey, int confirmKey)
    {
        // Handle next item
        if(keyState[nextKey] < 0)
            inputState[slot] = (byte)((inputState[slot] + 1) % count);

        // Handle previous item
        if(keyState[prevKey] < 0)
            inputState[slot] = (byte)((inputState[slot] + count - 1) % count);

        // Handle confirm action
        if(keyState[confirmKey] < 0)
            return -1; // Selection confirmed

        return inputState[slot]; // Return current selection
    }

    // Per-frame update and drawing, dispatched by the current state
    private static void tickState()
    {
        // Auto-pause: in states 4 and 5, when pausing is allowed and no pause is already active,
        // time is banked, the interrupted state is kept in lastMode, and the game switches to
        // state 19.
        if((state == 4 || state == 5) && pauseFlag != 1 && pauseMode != 1 && canPause)
        {
            accumulateTime();
            lastMode = state;
            setState(19);
            // Keys are cleared so a key still held from state 4 or 5 does not act in state 19 on
            // its first frame.
            clearKeyStates();
        }
        // stageTimes and fadePalette both hold 33 entries, so state must stay within 0 to 32 or
        // these writes throw.
        stageTimes[state] += frameDelta;
        if(needsRedraw)
            ;
        // The entry is overwritten with white every frame, so each state starts drawing in white
        // unless it sets its own color.
        fadePalette[state] = 0xffffff;
        backbuffer.setColor(fadePalette[state]);
        switch(state)
        {
        case 0: // '\0'
            updateInitStage();
            break;

        case 1: // '\001'
            loadAssetsStep();
            break;

        case 2: // '\002'
            updateDownloadScreen();
            break;

        case 24: // '\030'
            drawIntroScreen();
            break;

        case 26: // '\032'
            drawTitleScreen();
            handleMenuSelection();
            break;

        case 3: // '\003'
            drawFaceSelect();
            break;

        case 4: // '\004'
            drawSaveMenu();
            break;

        case 5: // '\005'
            drawLoadMenu();
            break;

        case 6: // '\006'
            drawConfirmScreen();
            break;

        case 7: // '\007'
            runLoadStep();
            break;

        case 8: // '\b'
            drawScoreScreen();
            break;

        case 9: // '\t'
            // The first frame of state 9 frees the scene sheets and resets loadStep. needsRedraw
            // is cleared so this happens once per entry.
            if(needsRedraw)
            {
                releaseSceneSheets();
                System.gc();
                loadStep = 0;
                needsRedraw = false;
            }
            fillClipRect(0, 0, 0, 240, 320);
            drawLoading(28);
            // runSceneStep is called once per frame until it returns true. Only then does sound 0
            // start and control move to the stored target state.
            if(runSceneStep())
            {
                loadSound(0);
                playEffect(0);
                clearKeyStates();
                restoreTargetState();
            }
            break;

        case 10: // '\n'
            drawTitleChoice();
            break;

        case 11: // '\013'
            drawIntroScene();
            break;

        case 12: // '\f'
            drawLevelSelect();
            drawLevelHeader();
            break;

        case 13: // '\r'
            drawCharacterSelect();
            drawCharacterInfo();
            break;

        case 14: // '\016'
            drawShopList();
            drawShopInfo();
            break;

        case 15: // '\017'
            drawFormationGrid();
            drawFormationInfo();
            break;

        case 16: // '\020'
            drawBattleStart();
            drawBattleHud();
            break;

        case 17: // '\021'
            drawOptionList();
            handleOptionInput();
            break;

        case 18: // '\022'
            drawResultBase();
            drawResultDetail();
            break;

        case 19: // '\023'
            drawGameOverBase();
            drawGameOver();
            break;

        case 20: // '\024'
            drawEndingBase();
            drawEndingScene();
            break;

        case 21: // '\025'
            drawWarning();
            break;

        case 29: // '\035'
            drawStartScreen();
            break;

        case 27: // '\033'
            renderFrame2();
            break;

        case 28: // '\034'
            renderStageFrame();
            break;

        case 30: // '\036'
            drawPauseScreen();
            handleConfirmInput();
            break;

        case 31: // '\037'
            updateDialog();
            break;

        case 32: // ' '
            break;

        case 23: // '\027'
            drawTransitionOverlay();
            handleTransitionInput();
            break;

        // A blank screen with a centred outlined prompt that waits for any key release.
        case 25: // '\031'
            {
                String text = "\u6309\u4efb\u610f\u952e\u8fd4\u56de\u6e38\u620f";
                fillScreenRect(backbuffer, 0, 0, 0, 240, 320);
                drawOutlinedText(0xffffff, 0xff7a2d, text, 120, 160, 33);
                if(isAnyKeyReleased())
                {
                    // Returning restores the state saved in nextState and restarts the track and
                    // loop count kept in currentSound and currentLoops. needsRedraw lets the
                    // restored state rebuild its screen.
                    setState(nextState);
                    playMidi(currentSound, currentLoops);
                    needsRedraw = true;
                }
            }
            break;
        }
    }

    private static void drawOptionList()
    {
        clearAndDrawFrame();
        drawClippedTiles(40, 24, 160, 250);
        // There are levelIndex+2 rows at 15-pixel spacing from y 40, so row 3 sits at y 85. From
        // row 20 on, the y position starts again at 40.
        for(int i = 0; i < levelIndex + 2; i++)
            if(i < 20)
                drawRowCentered(backbuffer, 224 + i, 240 / 2, 40 + i * 15, 99, 0x10 | 0x1);
            else
                drawRowCentered(backbuffer, 224 + i, 240 / 2, 40 + (i - 20) * 15, 99, 0x10 | 0x1);

        if(inputState[7] < 20)
            showPanel(buttonSprite, 80, 48 + inputState[7] * 15, false);
        else
            showPanel(buttonSprite, 160, 48 + (inputState[7] - 20) * 15, false);
    }

    private static void handleOptionInput()
    {
        // The return value is unused. Confirmation is read below with isKeyJustPressed, while this
        // call only moves the cursor in slot 7.
        cycleMenuIndex(7, levelIndex + 2, 2, 1, 13);

        if(isKeyJustPressed(13) || isKeyJustPressed(5))
        {
            // Entry 0 goes back to state 26. Entry n starts level n-1, so cursor 3 sets levelIndex
            // 2.
            if(inputState[7] > 0)
            {
                levelIndex = inputState[7] - 1;
                setState(7);
            }
            else
            {
                setState(26);
            }
        }
        else if(isKeyJustPressed(14))
        {
            setState(23);
        }
        else
        {
            drawSoftkeyLabels(0, 4);
        }
    }

    private static void drawScoreScreen()
    {
        clearAndDrawFrame();
        drawClippedTiles(4, 87, 231, 133);
        drawRowCentered(backbuffer, 29, 80, 150, 17, 33);
        drawRowCentered(backbuffer, 30, 80, 170, 17, 33);
        drawNumber(scoreDigits, score, 120, 146, false, 24, 7);
        drawNumber(scoreDigits, bestScore, 120, 166, false, 24, 7);
        drawSoftkeyLabels(-1, 4);
        if(isKeyJustPressed(13))
            setStateWithTarget(9, 12);
    }

    private static void drawConfirmScreen()
    {
        clearAndDrawFrame();
        drawClippedTiles(4, 87, 231, 133);

        for(int i = 0; i < 7; i++)
            drawRowCentered(backbuffer, 0x81 + i, 120, 100 + i * 15, 99, 0x10 | 0x1);

        drawSoftkeyLabels(0, 4);

        // Keys 13 and 5 continue to the stored target state. Key 14 goes back to state 12 and
        // restarts sound 0 first.
        if(isKeyJustPressed(13) || isKeyJustPressed(5))
            restoreTargetState();
        else if(isKeyJustPressed(14))
        {
            loadSound(0);
            playEffect(0);
            setState(12);
        }
    }

    private static void drawIntroScreen()
    {
        // The sound is started only once per entry into state 24, because needsRedraw is cleared
        // right after.
        if(needsRedraw)
        {
             loadSound(3);
             playEffect(3);
             needsRedraw = false;
        }
        int videoWidth = 0;
        int videoHeight = 0;
        if(backgroundImages[0] != null)
        {
            videoWidth = backgroundImages[0].getWidth();
            videoHeight = backgroundImages[0].getHeight();
        }
        // Position each tile based on the size of the first image
        int offsets[][] = {
            {
                0, 0
            }, {
                videoWidth, 0
            }, {
                0, videoHeight
            }, {
                videoWidth, videoHeight
            }
        };
        // Phase 1 (bufferWidth up to 50): each frame adds 2, so (bufferWidth>>1) rises by 1 and
        // each black bar grows 8 px. At 40 the top bar reaches y 160 and the bottom bar starts at
        // 160, so the screen is fully covered.
        if(bufferWidth <= 50)
        {
            fillScreenRect(backbuffer, 0, 0, 0, 240, (bufferWidth >> 1) * 8);
            fillScreenRect(backbuffer, 0, 0, 160 + (20 - (bufferWidth >> 1)) * 8 - 0, 240, 320);
            bufferWidth += 2;
        }
        else
        if(bufferWidth <= 60)
        {
            fillScreenRect(backbuffer, 0, 0, 0, 240, 320);
            bufferWidth++;
        }
        else
        if(bufferWidth > 60 && bufferWidth <= 100)
        {
            // Phase 3 (61 to 100): a band centred on y 160 opens 8 px per side each frame. At 62,
            // t is 152 and the band is 16 px tall; at 100, t is 0 and the full screen is visible.
            int t = 160 - ((bufferWidth - 60) >> 1) * 8;

            backbuffer.setClip(0, t, 240, 320 - (t << 1));
            if(gameStarted)
            {
                for(int i = 0; i < backgroundImages.length; i++)
                    backbuffer.drawImage(backgroundImages[i], offsets[i][0] + 120, offsets[i][1] + 0, 0x10 | 0x8);

            }
            else
            {
                drawBackground();
            }
            bufferWidth += 2;
        }
        else
        {
            fillScreenRect(backbuffer, 0, 0, 0, 240, 320);
            if(gameStarted)
            {
                for(int i = 0; i < backgroundImages.length; i++)
                    backbuffer.drawImage(backgroundImages[i], offsets[i][0] + 120, offsets[i][1] + 0, 0x10 | 0x8);

            }
            else
            {
                drawBackground();
            }
            bufferWidth++;
            // After 120 frames the prompt row appears and a key release leaves the intro. Before
            // that, key presses are ignored.
            if(bufferWidth > 120)
            {
                if(gameStarted)
                    drawRowCentered(backbuffer, 0, 120, gameStarted ? 260 : 280, 99, 0x10 | 0x1);
                else
                    drawRowCentered(backbuffer, 0, 120, gameStarted ? 260 : 280, 99, 0x10 | 0x1);
                if(isAnyKeyReleased())
                {
                    // gameMode 2 goes to the score screen. A started game resets and loads level
                    // selection. Otherwise control returns to the title state 26. In every case
                    // the dialog background is released afterwards.
                    if(gameMode == 2)
                    {
                        setState(8);
                    }
                    else
                    if(gameStarted)
                    {
                        bufferWidth = 0;
                        resetGameState();
                        setStateWithTarget(9, 12);
                    }
                    else
                    {
                        redrawScheduled = false;
                        setState(26);
                    }
                    releaseDialogBg();
                }
            }
        }
    }
    private static void drawBackground()
    {
        backbuffer.drawImage(backgroundImage2, 120, 0, 17);
    }

    private static void updateDialog()
    {
        if(dialogVisible)
            showPanel(dialogBox, 120, 160, false);

        // dialogBox must be loaded whenever dialogVisible is set, because its stopped flag is read
        // here.
        if((dialogVisible && dialogBox.stopped) || dialogClosing)
            if(dialogClosing)
            {
                // Closing waits 60 frames, then resets bufferWidth to 0 so the intro in state 24
                // starts its bar animation from the beginning.
                bufferWidth++;
                if(bufferWidth > 60)
                {
                    bufferWidth = 0;
                    if(gameMode == 1)
                        syncSaveSlot(true);
                    loadDialogBg();
                    setState(24);
                }
            }
            else
            {

                // levelIndex 13 in gameMode 1 takes a separate route through state 27 towards 29
                // instead of 28, with its own sound.
                if(levelIndex == 13 && gameMode == 1)
                {
                    chosenCharacter = ranges[levelIndex][0];
                    loadSound(3);
                    playEffect(3);
                    setStateWithTarget(27, 29);
                }
                else
                {
                    setStateWithTarget(27, 28);
                }
                clearScreen();
            }

    }

    private static void fillScreenRect(Graphics graphics, int color, int x, int y, int w, int h)
    {
        graphics.setColor(color);
        graphics.setClip(x, y, w, h);
        graphics.fillRect(x, y, w, h);
        // The clip is always reset to the full 240x320 screen, so later drawing in the same frame
        // is no longer clipped to this rectangle.
        graphics.setClip(0, 0, 240, 320);
    }

    private static void handleMenuSelection()
    {
        int prevIndex = inputState[9];
        int selection = cycleMenuIndex(13, 2, 2, 1, 5);

        if(prevIndex != inputState[9])
            needsRedraw = true;

        // Returns unless the selection was confirmed (-1) or key 13 was just pressed.
        if(selection >= 0 && !isKeyJustPressed(13))
            return;

        // Slot 13 holds a two-entry cursor. Entry 1 takes the action for the state recorded in
        // lastState, and entry 0 returns to it.
        if(inputState[13] == 1)
        {
            switch(lastState)
            {
            case 17: // '\021'
                resetSaveData();
                setState(30);

                break;

            case 4: // '\004'
                forceAdvance = true;
                setState(4);
                break;

            case 24: // '\030'
            {
                if(!isShopAvailable() && !isSpecialStage())
                {
                    gameMode = 1;
                    setState(7);
                    break;
                }
                chosenCharacter = ranges[levelIndex][0];
                loadSound(4);
                playEffect(4);
                loadFaceBusts();
                // spriteSheetIds values are 1-based against faceBustActors, so id 1 uses element
                // 0. loadFaceBusts must run first so the element exists.
                faceBustActors[spriteSheetIds[chosenCharacter] - 1].setAnimation(animFrame);
                setState(29);
                break;
            }

            case 29: // '\035'
                chosenCharacter = 0;
                drawnCount = 0;
                pageIndex = 0;
                if(levelIndex == 13 && gameMode == 1)
                {
                    gameStarted = true;
                    bufferWidth = 0;
                    releaseFaceBusts();
                    loadEndFrames();
                    setState(24);
                    break;
                }
                redrawScheduled = true;
                gameMode = 1;
                setState(7);
                break;
            }

            // After entry 1 is acted on, the cursor is put back on entry 0 for the next visit.
            inputState[13] = 0;
        }
        else
        {
            switch(lastState)
            {
            case 4: // '\004'
                switch(savedLevel)
                {
                case 1: // '\001'
                    loadSound(1);
                    playEffect(1);
                    break;

                case 2: // '\002'
                    loadSound(2);
                    playEffect(2);
                    break;
                }
                setState(lastState);
                break;

            case 17: // '\021'
                loadSound(3);
                playEffect(3);
                setState(lastState);
                break;

            case 24: // '\030'
                bufferWidth = 0;
                resetGameState();
                setStateWithTarget(9, 12);
                break;

            case 29: // '\035'
                if(levelIndex == 13 && gameMode == 1)
                {
                    loadSound(3);
                    playEffect(3);
                }
                else
                {
                    loadSound(4);
                    playEffect(4);
                }
                setState(lastState);
                break;

            default:
                setState(lastState);
                break;
            }
        }
        // Clearing this makes the title screen repaint its backdrop the next time it is shown.
        sceneInitialized = false;
    }

    private static void drawTitleScreen()
    {
                // Runs once per entry. For a return from state 4 or 29, the previous screen is
                // redrawn underneath before the backdrop is painted.
                if(needsRedraw)
                {
                    if(lastState == 4)
                        renderFrame();
                    else
                    if(lastState == 29)
                    {
                        sceneInitialized = false;
                        drawStartScreen();
                    }
                    stopMusic();
                    needsRedraw = false;
                }

                // The translucent backdrop is painted only once per visit so the layers do not
                // pile up and darken the screen.
                if(!sceneInitialized)
                {
                    drawClippedTiles(0, 0, 240, 320);
                    sceneInitialized = true;
                }
        drawCharacterPanel(120, 130, 1);
        setClipRect(0, 0, 240, 320);
        drawRowCentered(backbuffer, 18, 120, 136, 13, 3);
        drawRowCentered(backbuffer, 0x13, 120, 159, 13, 3);
        // A lastState other than 4, 17, 24 or 29 leaves menuLabel at -1 when it is passed to
        // drawRowCentered.
        int menuLabel = -1;
        switch(lastState)
        {
        case 4: // '\004'
            menuLabel = 20;
            break;

        case 17: // '\021'
            menuLabel = 25;
            break;

        case 24: // '\030'
            menuLabel = 27;
            break;

        case 29: // '\035'
            menuLabel = 20;
            break;

        }
        drawRowCentered(backbuffer, menuLabel, 120, 112, 13, 3);
        // The cursor sits at y 137 on entry 1 and at y 159 on entry 0, matching the two option
        // rows at 136 and 159.
        showPanel(buttonSprite, 87, 137 + ((inputState[13] != 1 ? 1 : 0) * 22), false);
        drawSoftkeyLabels(-1, 4);

    }

    private static void handleConfirmInput()
    {
        int prevIndex;
        if((prevIndex = inputState[9]) != inputState[9])
            needsRedraw = true;

        if(isKeyJustPressed(5))
        {
            switch(lastState)
            {
            case 26: // '\032'
                loadSound(3);
                playEffect(3);
                setState(23);
                return;
            }
            setState(lastState);
        }
    }

    private static void drawPauseScreen()
    {
        drawCharacterPanel(120, 130, 1);
        setClipRect(0, 0, 240, 320);
        drawRowCentered(backbuffer, 4, 120, 160, 13, 3);
        int promptId = -1;
        switch(lastState)
        {
        case 23: // '\027'
            promptId = 21;
            break;

        case 26: // '\032'
            promptId = 26;
            break;
        }
        drawRowCentered(backbuffer, promptId, 120, 125, 13, 3);
        drawSoftkeyLabels(-1, -1);

    }

    private static void drawCharacterPanel(int x, int y, int type)
    {
        if(type == 1)
        {
            // The fill is placed relative to the screen centre (120,160). For (120,130) and type 1
            // it covers 170x65 from (38,102).
            fillScreenRect(backbuffer, 0xcc6655, x + 38 - 120, y + 132 - 160, 170, 65);
            characterSprites.draw(backbuffer, x, y, 18);
        }
        else
        {
            fillScreenRect(backbuffer, 0xcc6655, x + 9 - 120, y + 106 - 160, 220, 110);
            characterSprites.draw(backbuffer, x, y, 3);
        }

    }

    private static void clearScreen()
    {
        drawClippedTiles(0, 0, 240, 320);
    }

    private static void drawClippedTiles(int x, int y, int w, int h)
    {
        backbuffer.setClip(x, y, w, h);
        // Ten strips of 32 rows cover the 320-pixel height from the one 240x32 buffer, with
        // per-pixel alpha, so the clip limits them to the given rectangle. buildGradientBuffer
        // must run first.
        for(int i = 0; i < 10; i++)
            backbuffer.drawRGB(paletteBuffer, 0, 240, 0, i * 0x20, 240, 0x20, true);

    }

    private static void buildGradientBuffer(int level)
    {
        paletteBuffer = null;
        paletteBuffer = new int[240 * 0x20];
        // Each entry is black with the alpha in the top byte. Level 0 is fully transparent and
        // level 7 (0xb1) is the darkest. Levels outside 0 to 7 throw
        // ArrayIndexOutOfBoundsException.
        int palette[] = {
            0x0, 0x07000000, 0x32000000, 0x4c000000, 0x65000000, 0x7f000000, 0x98000000, 0xb1000000
        };
        for(int i = 0; i < paletteBuffer.length; i++)
            paletteBuffer[i] = palette[level];

    }

    private static void drawSoftkeyLabels(int leftLabel, int rightLabel)
    {
        // A negative label leaves that softkey slot blank.
        if(rightLabel >= 0)
        {
            softkeyIcons.drawFrame(backbuffer, 25, 306, 8, 0);
            softkeyIcons.draw(backbuffer, 25, 307, rightLabel);
        }
        if(leftLabel >= 0)
        {
            softkeyIcons.drawFrame(backbuffer, 216, 306, 8, 0);
            softkeyIcons.draw(backbuffer, 216, 307, leftLabel);
        }
    }

    private static void fillClipRect(int color, int x, int y, int w, int h)
    {
        backbuffer.setColor(color);
        // The clip is shifted by the render offset but the fill is not, so this only lines up
        // while both offsets are 0.
        setClipRect(x, y, w, h);
        backbuffer.fillRect(x, y, w, h);
    }

    private static void clearAndDrawFrame()
    {
        backbuffer.setColor(0x99dd44);
        backbuffer.fillRect(0, 0, 240, 320);
        // sceneActor is cleared when its sheet is released, so this screen needs that sheet
        // loaded.
        showPanel(sceneActor, 0, 0, false);
    }
}
