import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏主画面类
 * 继承自Canvas并实现Runnable接口
 * 处理游戏的主要功能，包括图形渲染、音频播放、用户输入等
 * 这是游戏的核心类
 */
public final class GameScreen extends Canvas implements Runnable, GameConstants {

    // 常量定义
    private static final int FRAME_DELAY = 50; // 帧之间的最短间隔(ms)
    private static final int SCREEN_WIDTH = 240; // 屏幕宽度
    private static final int SCREEN_HEIGHT = 320; // 屏幕高度
    /**
     * Half of SCREEN_WIDTH. Passed as the x of centered drawing, and as the point drawRowText
     * centers a line on when flag 0x1 is set.
     */
    private static final int SCREEN_CENTER = 120; // 屏幕中心位置x坐标

    // Values that Sprite writes while it moves visitors and mugs; only Sprite reads them
    static int unitPrice, unitBonus, cameraOffset;
    static boolean spawnFlag, pendingReset, spawnPending;

    // 文字行数据
    static int textRowCount;
    /**
     * Text rows from /cti, filled in loadAssetsStep step 2. textRows[r] lists the textTileSheet
     * frame numbers of row r, which drawRowText draws left to right, so screens refer to a piece
     * of text only by its row number.
     */
    static short[][] textRows;
    static int menuIndex = 0;
    /**
     * Face 64, style 0 and size 8 are the MIDP constants FACE_PROPORTIONAL, STYLE_PLAIN and
     * SIZE_SMALL. drawOutlinedText selects this font before drawing.
     */
    static Font uiFont = Font.getFont(64, 0, 8);
    /**
     * 1 after startNewGame and 2 after startChallengeGame. Loading, scoring, saving and the HUD
     * branch on it: mode 1 plays numbered levels with results and a shop between them, mode 2 runs
     * one session that ends on reserveCoins and records bestScore.
     */
    static int gameMode = 0;

    //=================================================================================================================
    // 精灵表与精灵
    //=================================================================================================================
    static SpriteSheet textTileSheet;
    static SpriteSheet backdrop;
    static Sprite downloadSprite;
    static SpriteSheet htSheet;
    static Sprite htActor;
    static SpriteSheet dialogPanel;
    static Sprite dialogHeader;
    static Sprite dialogBody;
    static Sprite dialogBox;
    static SpriteSheet logoSheet;
    static Sprite logoActor;
    static Sprite soundPromptActor;
    static SpriteSheet menuSheet;//主菜单图像
    static Sprite cursorSprite;
    static Sprite menuItemB;
    static Sprite frameSprite;
    static SpriteSheet cgSheet;
    static Sprite cgActor;
    static SpriteSheet uiSheet;
    static Sprite digitSprite;
    static Sprite buttonSprite;
    static Sprite infoLabelA;
    static Sprite characterSprites;
    static Sprite introOverlayA;
    static Sprite introOverlayB;
    static Sprite barSprite;
    /**
     * Pool of ten score popups built by loadUiSheet. An active value of -1 marks a free entry;
     * drawPopups skips those and returns an entry to -1 twenty frames after its hitFlag is set.
     */
    static Sprite[] popups = new Sprite[10];
    static SpriteSheet sceneSheet;
    static Sprite sceneActor;
    static SpriteSheet scene0Sheet;
    static SpriteSheet scene1Sheet;
    static Sprite board;
    static SpriteSheet playerSheet;
    static Sprite actorSprite;
    static SpriteSheet[] faceBustSheets = new SpriteSheet[3];
    static Sprite[] faceBustActors = new Sprite[3];
    static SpriteSheet visitorSheet0;
    static SpriteSheet visitorSheet1;
    static SpriteSheet visitorSheet2;
    static SpriteSheet visitorSheet3;
    static SpriteSheet visitorSheet4;
    static SpriteSheet visitorSheet5;
    static SpriteSheet visitorSheet6;
    static SpriteSheet visitorSheet7;
    static SpriteSheet visitorSheet8;
    static SpriteSheet visitorSheet9;
    /**
     * 15 * 6 * 5 = 450 visitor sprites. runLoadStep step 6 creates them before play, updateSprites
     * only touches indices 0..lastVisitorIndex, and removeSprite nulls an entry when given a
     * sprite whose mode is 1, which hasReachedTile then counts as empty.
     */
    static Sprite[] visitors = new Sprite[15 * 6 * 5];
    static SpriteSheet visitorFaceSheet0;
    static SpriteSheet visitorFaceSheet1;
    static SpriteSheet visitorFaceSheet2;
    static SpriteSheet visitorFaceSheet3;
    static SpriteSheet visitorFaceSheet4;
    static SpriteSheet visitorFaceSheet5;
    static SpriteSheet visitorFaceSheet6;
    static SpriteSheet visitorFaceSheet7;
    static SpriteSheet visitorFaceSheet8;
    static SpriteSheet visitorFaceSheet9;
    /**
     * One face sprite per FaceVisitor sheet, entry i using frame base 26 + i. drawHud shows
     * visitorFaces[effectIndex] for 30 frames while effectActive is set.
     */
    static Sprite[] visitorFaces = new Sprite[10];
    static SpriteSheet mugSheet;
    /**
     * Ten mug sprites made in runLoadStep step 4. Entries stay allocated; a mug is free when its
     * active value is -1, which updateMugs skips and findFreeMug looks for.
     */
    static Sprite[] mugs = new Sprite[10];
    static SpriteSheet barrelSheet;
    static Sprite barrelActor0;
    static Sprite barrelActor1;
    static Sprite barrelActor2;
    static Sprite barrelActor3;
    /**
     * Four chunks of /fengmian, loaded by runSceneStep step 7. drawMainMenu and drawIntroScene lay
     * them out as a 2x2 grid, using the first image's width and height as the offsets.
     */
    static Image[] backgroundImages = new Image[4];
    /**
     * Four chunks of /end, loaded by loadEndFrames. drawPictureScreen shows them instead of the
     * dialog background while endingPlaying is set.
     */
    static Image[] endImages = new Image[4];
    static Image imgSpring;
    static Image titleImage;
    static Image logoImage;
    static Image backgroundImage;
    static Image overlayImage;
    static Image bufferImage;
    /**
     * 33 entries, one per state number. runSceneStep step 6 fills them with blends of two colours,
     * and tickState writes white into the current state's entry every frame before using it as the
     * draw colour.
     */
    static int[] fadePalette = new int[33];

    //=================================================================================================================
    // 数据成员：字段
    //=================================================================================================================
    static int visitorLimit = 0;
    static int scrollX = 0;
    static int scrollY = 0;
    static Font defaultFont = Font.getFont(0, 0, 8);

    //=================================================================================
    // Common variables
    //=================================================================================
    static long clockTicks = 0L;

    //=================================================================================
    // Static game variables
    //=================================================================================
    static Graphics screenGraphics = null;
    static long frameStart;
    /**
     * Per-frame copy of keyState, taken by updateKeyStates at the end of a frame. The input
     * helpers read it: 1 means pressed since the last frame, above 1 held, negative released.
     */
    static byte[] keySnapshot;
    /**
     * Written by the key callbacks: a positive value counts the frames a key has been down, and a
     * negative value marks a release that updateKeyStates has not yet seen. Slots come from
     * mapKeyCode, 0..14.
     */
    static byte[] keyState;
    static boolean paused = false;
    static long lastFrameTime;
    /**
     * Set by run; renderFrame returns at once until then, so a paint requested before the loop
     * starts draws nothing.
     */
    static boolean isAnimating = false;
    /**
     * Milliseconds spent in each state, added to by tickState from frameDelta; one entry per state
     * number.
     */
    static long[] stateTimes = new long[33];

    //---------------------------------------------------------------------------------------------------------------------------------------------
    // FPS counter variables
    //---------------------------------------------------------------------------------------------------------------------------------------------
    static int frameCounter = 0;
    static int frameDelta = 0;//每帧所花费的时间(ms)

    /**
     * Time of the previous drawn frame. resumeGame resets it so the time spent paused does not
     * appear as one long frameDelta.
     */
    private static long lastTime = System.currentTimeMillis();
    static long elapsedMillis = 0L;
    private static boolean showDebug = false;
    /**
     * A short shared by several timed screens: drawPictureScreen, drawSplash, drawLevelResults and
     * the closing path of updateDialog. Each resets it to 0 before leaving, so the next screen
     * starts its own timeline from the beginning.
     */
    static short introTimer = -1;

    /**
     * Slot and loop count of the last sound playMidi started. showNotify and the resume prompt
     * (state 25) use them to restart the same music.
     */
    static int currentSound = 0;
    static int currentLoops = -1;

    /**
     * fpsCounter counts frames; run copies it into fps and restarts it whenever more than 1000 ms
     * have passed since fpsWindowStart.
     */
    static long fpsWindowStart = 0L;
    static int fpsCounter = 0;
    static int fps = 0;
    /**
     * Current state number. tickState dispatches on it, and run keeps looping while it is 0 or
     * higher, so any negative value ends the program.
     */
    static int state;
    /**
     * State to return to from the resume prompt, state 25. setState stores it when entering 25 and
     * clears it to -1 when the prompt returns there.
     */
    static int nextState;
    /**
     * Previous state, recorded by setState for ordinary transitions. Back and cancel paths, such
     * as the two-choice prompt, the notice screen and the help page, branch on it or return to it.
     */
    static int lastState;
    /**
     * Destination for restoreTargetState. setStateWithTarget sets it, and pausing from states 4 or
     * 5 stores the play state here so resuming returns to it.
     */
    static int lastMode;
    /**
     * Sub-step within a state, reset to 0 by setState. saveAndExit and updateLogoScreen advance it
     * one call per frame.
     */
    static byte statePhase;
    /**
     * Set by setState. Many draw methods test it on entry for one-time setup, such as drawing the
     * frozen game under a pause menu, and then clear it.
     */
    static boolean needsRedraw;
    /**
     * True only from resumeGame to the end of the next drawn frame. tickState uses it to send
     * states 4 and 5 to the pause menu after the game returns from the background.
     */
    static boolean canPause;
    static boolean stateJustEntered;
    static boolean stateChanged;
    /**
     * Ten counters and ten flags created by initCounters in loadAssetsStep step 1; resetCounters
     * clears all of them.
     */
    static int[] counters;
    static boolean[] flags3;
    /**
     * 1 means music off, and playMidi then returns at once. The sound prompt, the sound setting
     * and the pause confirm set it to 0 or 1.
     */
    static int chosenOption = 1;
    /**
     * Step number of whichever loader is running, runSceneStep in state 9 or runLoadStep in state
     * 7. drawLoading reads it for the bar, the percentage and the choice of tip rows.
     */
    static int loadStep;
    /**
     * Frames waited at a holding step of runSceneStep; steps 2, 4 and 5 each hold for 12 extra
     * frames.
     */
    static int stageWait;
    static int pauseFlag;

    //=================================================================================================================
    // 静态游戏变量
    //=================================================================================================================
    static int initStep = 0;
    static byte[] frameData;
    static short[] glyphMap = new short[64];
    /**
     * Number of glyph strings in /cfi. frameSizes[k] is the glyph count of string k and
     * frameOffsets[k] its first index in frameParts; lineTextIds picks k for each dialogue line.
     */
    static short frameCount;
    /**
     * Per dialogue line, from /ss: the 1-based face bust id, a flag byte and the glyph string
     * number. revealTextPage, drawSpeakerBust and restartSpeakerBust index these with
     * dialogueLine.
     */
    static byte[] lineFaceIds;
    static byte[] lineFlags;
    static short[] lineTextIds;
    static byte[] frameSizes;
    static short[] frameParts;
    static short[] frameOffsets;
    static SpriteSheet glyphSheet;
    static Font textFont;

    //=================================================================================================================
    // Fields used commonly throughout the source code
    //=================================================================================================================
    public static int dialogueLine = 0;
    public static int drawnCount = 0;
    public static int pageIndex = 0;
    /**
     * True while syncSaveSlot or syncCommonSave runs; saveAndExit ends the program only once it is
     * false.
     */
    static boolean recordBusy = false;
    /**
     * Kept in byte 4 of the shared save record.
     */
    public static boolean soundOn = false;
    /**
     * When true, the next read of a slot sets its score to 0 and takes the stored level even if
     * lower. resetSaveData sets it and a read clears it.
     */
    public static boolean forceReload = false;
    /**
     * Subtracted from x and y by setClipRect.
     */
    static int renderOffsetX = 0;
    static int renderOffsetY = 0;
    /**
     * Menu selections, one entry per screen: 7 level list, 9 exit confirm, 10 main menu, 11 sound
     * setting, 12 pause menu, 13 the two-choice prompts. cycleMenuIndex updates the entry it is
     * given.
     */
    static int[] inputState = new int[24];
    public static boolean sceneInitialized = false;
    /**
     * Read from bytes 17..20 of the active slot's record, little-endian.
     */
    static int playSeconds = 0;
    static int[] scoreTable;
    static boolean soundEnabled = true;
    /**
     * x positions of the two face busts on the character carousel. drawCarousel slides them 40 px
     * per frame and resetCarousel puts them back at 240 and 480, past the right edge.
     */
    static int[] carouselX = {240, 480};
    static boolean vibrationEnabled = false;
    static boolean firstLaunch = true;
    static int menuScroll = 0;
    static int menuTimer = 0;
    static long menuStartTime = 0L;
    static boolean showHints = true;
    /**
     * First text row of each tips page; handleTipsPageInput picks one through menuIndex and
     * drawTipsPage draws seven rows from it.
     */
    static final int[] tipsPageRows = {201, 208, 215};
    static int blinkCounter = 0;
    /**
     * Set just before platformRequest on the link screen; when the canvas is shown again,
     * showNotify ends the loop through setState(-1).
     */
    static boolean linkOpened = false;
    static boolean exitRequested = false;
    public static int playerX = 0;
    public static int playerY = 0;
    public static int playerSpeedX = 0;
    public static int playerSpeedY = 0;
    public static int playerHealth = 0;
    public static int playerMaxHealth = 0;
    public static int playerPower = 0;
    public static int playerLevel = 0;
    public static int playerExp = 0;
    public static int playerGold = 0;
    public static int playerScore = 0;
    public static int playerLives = 0;
    public static boolean playerDead = false;
    public static int groundLevel = 156;
    public static int spawnX = GameConstants.barRowYs[1];
    public static int spawnY = GameConstants.stepDurations[0];
    public static int facing = 0;
    public static int targetIndex = -1;
    public static int lockedTarget = -1;
    public static boolean isJumping = false;
    public static boolean isAttacking = false;
    public static boolean isGuarding = false;
    public static boolean isHurt = false;
    public static boolean isDashing = false;
    public static boolean isFalling = false;
    public static boolean isInvincible = false;
    public static long invincibleUntil = 0L;
    public static int comboCount = 0;
    public static int comboWindow = 20;
    public static int attackFrame = 0;
    public static int currentSkill = -1;
    public static int queuedSkill = -1;
    public static boolean skillReady = false;
    public static boolean skillActive = false;
    public static int skillTimer = 0;
    public static int difficulty = 0;
    public static boolean bossActive = false;
    public static int bossHealth = 0;
    public static int bossMaxHealth = 0;
    public static int bossPhase = 0;
    public static boolean cameraLocked = false;
    public static boolean shakeActive = false;
    public static boolean flashActive = false;
    public static boolean slowMotion = false;
    public static int dialogIndex = -1;
    public static boolean dialogOpen = false;
    public static boolean dialogFinished = false;
    public static boolean tutorialShown = false;
    public static boolean cutscenePlaying = false;
    public static int timeLimit = 300;
    public static int timeElapsed = 0;
    public static int stageSetting = GameConstants.pairs[0][1];
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int cameraTargetX = 0;
    public static int cameraTargetY = 0;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int enemyCount = 0;
    public static int enemiesDefeated = 0;
    public static int itemCount = 0;
    public static int itemsCollected = 0;
    public static int waveIndex = 0;
    public static int waveTimer = 0;
    public static int spawnTimer = 0;
    public static int spawnIndex = 0;
    public static int effectTimer = 0;
    public static int effectX = 0;
    public static int effectY = 0;
    public static int shakeTimer = 0;
    public static int shakeAmount = 0;
    public static int flashTimer = 0;
    public static int fadeLevel = 0;
    public static int fadeSpeed = 0;
    public static int resultScore = 0;
    public static int resultRank = 0;
    public static boolean stageCleared = false;
    public static boolean stageFailed = false;
    public static boolean resultShown = false;
    public static boolean rankSaved = false;
    public static boolean bonusGiven = false;
    public static boolean musicChanged = false;
    public static boolean pauseMenuOpen = false;
    public static boolean confirmOpen = false;
    public static int pauseIndex = 0;
    public static int confirmIndex = 0;
    public static boolean loadingDone = false;
    public static int loadProgress = 0;
    public static int loadTotal = 0;
    public static boolean saveDirty = false;
    public static boolean saveFailed = false;
    static int creditsScroll = 0;
    static int introTicks = 0;
    static boolean endingPlaying = false;
    static byte saveVersion = 7;
    static int textOffset = 178;
    static int[] savedFlags = new int[6];
    static int animFrame = 0;
    static byte[][] soundData;
    static Player player;
    static DataInputStream dataStream;
    static int[] chunkSizes;
    static long bytesRead = 0L;
    static int chunkCount;
    static String resourceName;

    //=================================================================================================================
    // Application specific static fields
    //=================================================================================================================
    static Random random = new Random();

    //=================================================================================================================
    // Constructors
    //=================================================================================================================
    GameScreen() {
        setFullScreenMode(true);
        keySnapshot = new byte[15];
        keyState = new byte[15];
        // The canvas starts in state 1, the step loader. setState has just recorded the initial
        // state 0 as lastState, so lastState is set to -1 afterwards.
        setState(1);
        lastState = -1;
        lastMode = -1;
        needsRedraw = true;
    }

    /**
     * Called when the canvas is hidden: the game pauses, keys are cleared and music stops.
     */
    public final void hideNotify() {
        pauseGame();
        stopMusic();
    }

    /**
     * Called when the canvas is shown again. After the link screen opened an external request the
     * program ends. Otherwise most screens go to the resume prompt, state 25, which returns to
     * them on a key release; play states 4 and 5 are left to tickState, which can move them to the
     * pause menu because resumeGame sets canPause, and the pause screens 19 and 20 stay as they
     * are. Entering 25 while already in 25 keeps the saved nextState.
     */
    public final void showNotify() {
        if (linkOpened) {
            setState(-1);
        }
        if (state > 1 && state < 33 && state != 4 && state != 5 && state != 19 && state != 20
                && state != -1) {
            setState(25);
        }
        resumeGame();
        if (state == 22 || state == 26 || state == 21) {
            playMidi(currentSound, currentLoops);
        }
    }

    //=================================================================================================================
    // Static methods
    //=================================================================================================================
    static void pauseGame() {
        accumulateTime();
        paused = true;
        clearKeyStates();
        stopMusic();
    }

    //=================================================================================================================
    // Static methods - game engine
    //=================================================================================================================
    static void resumeGame() {
        accumulateTime();
        needsRedraw = true;
        canPause = true;
        clearKeyStates();
        // Restarting the frame clock here keeps the paused time out of the next frameDelta;
        // otherwise elapsedMillis and stateTimes would jump by the whole pause.
        lastTime = System.currentTimeMillis();
        paused = false;
    }

    static void exitGame() {
        state = -1;// 负状态结束主循环
    }

    /**
     * Main loop on its own thread. Each pass repaints and waits for paint to finish, counts play
     * ticks and frames, then yields until at least 50 ms have passed since the pass began, giving
     * about 20 frames a second at most. When state turns negative the loop ends and the MIDlet is
     * destroyed.
     */
    public final void run() {
        setCommandListener(null);
        setFullScreenMode(true);
        isAnimating = true;

        while (state >= 0) {
            frameStart = System.currentTimeMillis();

            if (!paused) {
                repaint();
                // serviceRepaints blocks until paint has run, so all game logic for this frame,
                // which lives in paint, is finished before the pacing wait starts.
                serviceRepaints();
                if (state == 4 || state == 5) {
                    clockTicks++;
                }
                fpsCounter++;
                if (System.currentTimeMillis() - fpsWindowStart > 1000L) {
                    fpsWindowStart = System.currentTimeMillis();
                    fps = fpsCounter;
                    fpsCounter = 0;
                }
            }
            // Busy wait with yields rather than a sleep; a frame that already took 50 ms or more
            // gets no wait.
            while (System.currentTimeMillis() - frameStart < FRAME_DELAY) {
                Thread.yield();
            }
        }
        cMidlet.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        renderFrame(graphics);
    }

    /**
     * Frame body: measure the time since the last frame, run the current state through tickState,
     * then turn keyState into the next keySnapshot. Because the snapshot is taken after tickState,
     * a key pressed between frames is first seen by tickState one frame later.
     */
    private void renderFrame(Graphics graphics) {
        if (!isAnimating) {
            return;
        }
        if (paused) {
            return;
        }
        lastFrameTime = System.currentTimeMillis();

        frameDelta = (int) (lastFrameTime - lastTime);// elapsed msecs between frames

        lastTime = lastFrameTime;
        // elapsedMillis accumulates elapsed milliseconds across all drawn frames.
        elapsedMillis += frameDelta;
        frameCounter++;
        screenGraphics = graphics;

        tickState();
        // Key slot 12, the pound key, switches the debug line off.
        if (keySnapshot[12] == 1) {
            showDebug = false;
        }
        // Debug line: frames per second from this frame's delta, with 2 ms used instead of 0 to
        // avoid dividing by zero, and free memory in KB after a gc; a 50 ms frame shows fps:20.
        if (showDebug) {

            screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            screenGraphics.setColor(0, 0, 0);

            screenGraphics.fillRect(0, 0, SCREEN_WIDTH, screenGraphics.getFont().getHeight());
            screenGraphics.setColor(255, 255, 255);

            int sumDelta;
            if ((sumDelta = frameDelta) == 0) {
                sumDelta = 2;
            }
            System.gc();
            screenGraphics.drawString("fps:" + (1000 / sumDelta) + " mem:" + Runtime.getRuntime().freeMemory() / 1024L, 1, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Must come after tickState: it publishes keyState into keySnapshot for the next frame and
        // ages every slot.
        updateKeyStates();
        // canPause lasts only for the one drawn frame after resumeGame.
        canPause = false;
        stateJustEntered = stateChanged;
        stateChanged = false;
    }


    /**
     * A slot that is already positive is left alone, so a repeated press event does not reset the
     * hold count. A pending release (negative value) is replaced, so press, release and press
     * again between two frames still reads as a fresh press with value 1.
     */
    protected final void keyPressed(int keyCode) {
        byte slot = mapKeyCode(keyCode);
        if (keyState[slot] > 0) {
            return;
        }
        if (keyState[slot] < 0) {
            keyState[slot] = 0;
        }
        if (keyState[slot] < 126) {
            keyState[slot]++;
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    /**
     * Negating the hold count records the release: a key held for 7 frames becomes -7.
     * updateKeyStates copies that into keySnapshot once and then zeroes the slot.
     */
    protected final void keyReleased(int keyCode) {
        byte slot = mapKeyCode(keyCode);
        if (keyState[slot] > 0) {
            keyState[slot] *= -1;
        }
    }

    /**
     * Folds key codes into 15 slots. Math.abs makes a negative code and its positive match share a
     * slot, so -6 and 6 both give slot 13. Codes 1..5 and keypad 2, 8, 4, 6 and 5 share slots
     * 1..5; keypad 0, 1, 3, 7 and 9 get 6..10, star 11, pound 12, codes 6 and 7 get 13 and 14, and
     * every other key slot 0.
     */
    private static byte mapKeyCode(int keyCode) {// 按键映射
        int abs;
        if ((abs = Math.abs(keyCode)) == 1) {
            return 1;
        }
        if (abs == 3) {
            return 3;
        }
        if (abs == 4) {
            return 4;
        }
        if (abs == 2) {
            return 2;
        }
        // Keypad 2, 8, 4, 6 and 5 reuse slots 1, 2, 3, 4 and 5, so they act like the keys with
        // codes 1 to 5.
        if (abs == KEY_POUND) {
            return 12;
        }
        if (abs == KEY_STAR) {
            return 11;
        }
        if (abs == KEY_NUM0) {
            return 6;
        }
        if (abs == KEY_NUM1) {
            return 7;
        }
        if (abs == KEY_NUM2) {
            return 1;
        }
        if (abs == KEY_NUM3) {
            return 8;
        }
        if (abs == KEY_NUM4) {
            return 3;
        }
        if (abs == KEY_NUM5) {
            return 5;
        }
        if (abs == KEY_NUM6) {
            return 4;
        }
        if (abs == KEY_NUM7) {
            return 9;
        }
        if (abs == KEY_NUM8) {
            return 2;
        }
        if (abs == KEY_NUM9) {
            return 10;
        }
        if (abs == 6) {
            return 13;
        }
        if (abs == 7) {
            return 14;
        }
        if (abs == 5) {
            return 5;
        }
        // Slot 0 collects every unmapped key; isAnyKeyReleased starts at slot 1, so these keys
        // never count as a release.
        return 0;
    }

    /**
     * Example for a normal key: a press between frames gives keyState 1; this pass copies 1 into
     * keySnapshot (just pressed) and raises keyState to 2, so the next frame reads 2 (held). A
     * release value such as -5 is copied once and then reset to 0. Hold counts stop at 126 so the
     * signed byte never overflows.
     */
    private static void updateKeyStates() {///更新按键状态
        for (int i = 0; i < 15; i++) {
            keySnapshot[i] = keyState[i];
            if (keyState[i] != 0) {
                if (keyState[i] < 0) {
                    keyState[i] = 0;
                } else if (keyState[i] < 126) {
                    keyState[i]++;
                    // Slots 13 and 14 are made negative after their first frame, so the following
                    // frame reads them as released even if the key is still down: a press gives 1,
                    // then -2, then 0. Each press of these two keys therefore acts once.
                    if (i >= 13) {
                        keyState[i] *= -1;
                    }
                }
            }
        }
    }

    /**
     * Zeroing both arrays drops pending presses and releases, so the key that caused a state
     * change is not seen again by the next screen; setState calls this on every transition.
     */
    private static void clearKeyStates() {///清理按键状态
        for (int i = 0; i < 15; i++) {
            keySnapshot[i] = 0;
            keyState[i] = 0;
        }
    }

    /**
     * True when any mapped slot was released since the last frame; the screens that wait for any
     * key wait for a release rather than a press.
     */
    private static boolean isAnyKeyReleased() {///是否有按键被释放
        for (int i = 1; i < 15; i++) {
            if (keySnapshot[i] < 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isKeyJustPressed(int keyIndex) {///按键是否刚按下
        if (keySnapshot[keyIndex] == 1) {
            return true;
        }
        return false;
    }

    private static boolean isKeyHeld(int keyIndex) {///按键是否按住
        if (keySnapshot[keyIndex] > 0) {
            return true;
        }
        return false;
    }


    /**
     * Example: from the menu, state 12, setState(25) stores nextState 12; the later setState(12)
     * from the prompt matches nextState, clears it to -1 and leaves lastState untouched, so back
     * navigation recorded before the interruption still works.
     */
    private static void setState(int newState) {///切换状态
        clearKeyStates();
        if (newState == 25) {
            if (state != 25) {
                nextState = state;
            }
        } else if (newState == nextState) {
            nextState = -1;
        } else {
            lastState = state;
        }
        state = newState;
        statePhase = 0;
        needsRedraw = true;
        // At the end of the next rendered frame stateChanged is copied into stateJustEntered, which
        // is therefore true for the one frame that follows a state change.
        stateChanged = true;
        System.out.println("State:" + state);
    }

    /**
     * Two-stage transitions: setStateWithTarget(9, 12) runs the scene loader in state 9, and when
     * it finishes tickState calls restoreTargetState, which enters 12, the main menu.
     */
    private static void setStateWithTarget(int newState, int target) {
        setState(newState);
        lastMode = target;
        System.out.println("State:" + state);
    }

    /**
     * Enters lastMode. The pause menu also uses it to resume play, since pausing stored the play
     * state there.
     */
    private static void restoreTargetState() {
        setState(lastMode);
    }

    //分步加载资源
    private static void loadAssetsStep() {
        // One loading step per frame while state is 1: animation tables; counters and both saves;
        // text rows; sound slots and text tiles; the logo sheet; the menu sheet; then step 7
        // switches to the sound prompt, state 10. Step 6 has no case and only spends a frame.
        // Steps 0 and 1 use screenGraphics, so this must run from paint.
        switch (initStep) {
            case 0:
                initFontMetrics();
                try {
                    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
                    // readAnimBlock writes the slot named by the first byte of each block, so
                    // block ids in anim.bin must lie within these tables.
                    Sprite.imageRegions = new short[37][];
                    Sprite.frameParts = new short[37][];
                    Sprite.frameStarts = new short[37][];
                    Sprite.animStarts = new short[37][];
                    Sprite.frameIndices = new byte[37][];
                    Sprite.frameDurations = new byte[37][];
                    Sprite.frameOffsets = new byte[37][];
                    // Entries are read until readAnimBlock returns false. The animation tables hold
                    // 37 slots.
                    while (readAnimBlock(stream)) {
                    }
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                initCounters();
                screenGraphics.setFont(defaultFont);
                // Reads the slot of playerVariant 0 and the shared record at startup, so bestScore
                // and soundOn are known before any menu is drawn.
                syncSaveSlot(false);
                syncCommonSave(false);
                break;
            case 2:
                try {
                    DataInputStream stream;
                    // /cti layout: a short row count, then one unsigned length byte per row, then
                    // every row's shorts in row order. With 2 rows of lengths 3 and 1, four shorts
                    // follow the lengths, the first three belonging to row 0.
                    textRowCount = (stream = new DataInputStream("".getClass().getResourceAsStream("/cti"))).readShort();
                    textRows = new short[textRowCount][];
                    for (int i = 0; i < textRowCount; i++) {
                        // 行长度按无符号字节读取
                        textRows[i] = new short[stream.readByte() & 0xFF];
                    }
                    for (int i = 0; i < textRowCount; i++) {
                        for (int j = 0; j < textRows[i].length; j++) {
                            textRows[i][j] = stream.readShort();
                        }
                    }
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                initSoundSlots();
                loadTextTileSheet();
                break;
            case 4:
                // The logo sheet is built only when missing, and soundPromptActor shares it with
                // logoActor.
                if (logoSheet == null) {
                    logoSheet = new SpriteSheet();
                    logoSheet.load("/LG");
                    logoSheet.buildImages(0, 0);
                    logoActor = new Sprite(-1, -1, 2, 5, logoSheet, true);
                    soundPromptActor = new Sprite(-1, -1, 2, 0, logoSheet, true);
                }
                break;
            case 5:
                // Same guard as the logo sheet: the menu sheet and its sprites are built once.
                if (menuSheet == null) {
                    menuSheet = new SpriteSheet();
                    menuSheet.load("/MainMenu");
                    menuSheet.buildImages(0, 0);
                    cursorSprite = new Sprite(-1, -1, 3, 0, menuSheet, true);
                    menuItemB = new Sprite(-1, -1, 3, 0, menuSheet, true);
                    frameSprite = new Sprite(-1, -1, 3, 2, menuSheet, true);
                    menuItemB.setAnimation(1);
                }
                break;
            // Step 7 leaves state 1, so initStep stops advancing after it.
            case 7:
                setState(10);
                break;
            default:
                break;
        }
        initStep++;
    }

    /**
     * Loads the dialogue glyphs: the glyph sheet /cfp, the bytes of /cf after its first byte, and
     * the string index /cfi that revealTextPage reads through frameSizes, frameOffsets and
     * frameParts. All 64 glyphMap entries start at -1.
     */
    private static void loadFontAssets() {
        glyphSheet = new SpriteSheet();
        glyphSheet.load("/cfp");
        glyphSheet.buildImages(0, 100);
        glyphSheet.setGradientColors(-1, 0, 1);
        for (int i = 0; i < 64; i++) {
            glyphMap[i] = -1;
        }
        try {
            DataInputStream stream;
            (stream = new DataInputStream("".getClass().getResourceAsStream("/cf"))).readByte();
            frameData = new byte[stream.available()];
            stream.readFully(frameData);
            stream.close();
            DataInputStream stream1;
            // /cfi layout: a short string count, one size byte per string, then the glyph numbers
            // of all strings as shorts in order. Sizes are read as signed bytes, so a string holds
            // at most 127 glyphs.
            frameCount = (stream1 = new DataInputStream("".getClass().getResourceAsStream("/cfi"))).readShort();
            frameSizes = new byte[frameCount];
            frameOffsets = new short[frameCount];
            stream1.readFully(frameSizes);
            // A running sum turns sizes into start offsets: sizes 3, 5 and 2 give offsets 0, 3 and
            // 8 and a total of 10 glyph shorts to read. The total is kept in a short and must stay
            // below 32768.
            short offset = 0;
            for (int i = 0; i < frameCount; i++) {
                frameOffsets[i] = offset;
                offset += frameSizes[i];
            }
            frameParts = new short[offset];
            for (int i = 0; i < offset; i++) {
                frameParts[i] = stream1.readShort();
            }
            stream1.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //=================================================================================================================
    // Game helper subroutines
    //=================================================================================================================
    private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (by + bh >= ay && by <= ay + ah && bx + bw >= ax && bx <= ax + aw) {
            return true;
        }
        else return false;
    }

    private static void initFontMetrics() {
        textFont = Font.getFont(0, 4, 8);
        screenGraphics.setFont(textFont);
        getFontCharWidth();
        getFontHeight();
    }

    private static int getFontCharWidth() {
        return textFont.charWidth('\u6676');
    }

    private static int getFontHeight() {
        return textFont.getHeight();
    }

    private static void drawRowCentered(Graphics graphics, int row, int centerX, int y, int perLine, int flags) {
        drawRowText(graphics, row, centerX, y, perLine, flags);
    }

    // 按对齐标志逐字绘制一行文字，perLine 个字后换行
    private static void drawRowText(Graphics graphics, int row, int centerX, int y, int perLine, int flags) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int frameHeight = textTileSheet.getFrameHeight(0);
        int length = textRows[row].length;
        int penX = 0;
        if (perLine <= 0) {
            perLine = 1024;
        }
        if ((flags & 0x2) != 0) {
            y -= 7;
        }
        if ((flags & 0x20) != 0) {
            y -= 14;
        }

        for (int idx = 0; idx < length; idx++) {
            if (idx % perLine == 0) {
                int lineWidth = 0;
                for (int j = idx; j < Math.min(length, idx + perLine); j++) {
                    lineWidth += textTileSheet.getFrameWidth(textRows[row][j]);
                }
                if ((flags & 0x1) != 0) {
                    penX = centerX - (lineWidth >> 1);
                } else {
                    penX = centerX;
                }
                if ((flags & 0x8) != 0) {
                    penX = centerX - lineWidth;
                }
            }
            short tile = textRows[row][idx];
            int tileWidth = textTileSheet.getFrameWidth(tile);
            if (rectsOverlap(clipX, clipY, clipWidth, clipHeight, penX, y, tileWidth, frameHeight)) {
                textTileSheet.drawFrame(graphics, tile, penX, y, 0);
            }

            penX += tileWidth;
            if (perLine != 0 && (idx + 1) % perLine == 0) {
                y += 15;
            }
        }
    }

    // 逐字显示当前文字页，翻页完成后返回 true
    private static boolean revealTextPage(Graphics graphics, int loopLimit, int offsetX, int startY, int columns, int rows) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int baseX = SCREEN_CENTER - (14 * columns >> 1) + offsetX;
        int baseY = startY;
        byte total = frameSizes[lineTextIds[dialogueLine]];
        short base = frameOffsets[lineTextIds[dialogueLine]];
        int lastRow = (total - 1) / columns;
        int startIdx = columns * pageIndex;
        // Each call reveals one more glyph. Keys 13 or 5 reveal the rest at once, and turn the page
        // only once it was fully shown before this call.
        boolean revealing = drawnCount < total;
        if (revealing) {
            drawnCount++;
        }
        if (isKeyJustPressed(13) || isKeyJustPressed(5)) {
            drawnCount = total;
        }
        for (int slot = startIdx; slot < drawnCount; slot++) {
            if (slot / columns < rows * 1 && pageIndex == 0) {
                glyphSheet.drawFrame(graphics, frameParts[base + slot], baseX + 14 * (slot % columns), baseY + 15 * (slot / columns), 0);
            } else if (slot / columns < rows * 2 && pageIndex == rows) {
                glyphSheet.drawFrame(graphics, frameParts[base + slot], baseX + 14 * (slot % columns), baseY - 15 * rows + 15 * (slot / columns), 0);
            } else if (slot / columns < rows * 3 && pageIndex == rows * 2) {
                glyphSheet.drawFrame(graphics, frameParts[base + slot], baseX + 14 * (slot % columns), baseY - 15 * (rows + rows) + 15 * (slot / columns), 0);
            }
        }
        if (drawnCount >= total) {
            showPanel(htActor, 225, 287, false);
            if (!revealing && (isKeyJustPressed(13) || isKeyJustPressed(5))) {
                if (lastRow > pageIndex + (rows - 1) && lastRow != rows - 1) {
                    pageIndex += rows;
                    drawnCount = columns * pageIndex;
                } else {
                    if (dialogueLine >= loopLimit) {
                        dialogueLine = 0;
                        drawnCount = 0;
                        pageIndex = 0;
                        return true;
                    }
                    dialogueLine++;
                    pageIndex = 0;
                    drawnCount = 0;
                    restartSpeakerBust();
                }
            }
        }
        return false;
    }

    static Image backgroundImage2;
    static Image exitImage;
    static Image fontImage;
    static Image frameImage;
    //当前所选择人物
    static int playerVariant = 0;

    public static int levelIndex = 0;
    public static int slot1Level = 0;
    public static int slot0Level = 0;
    public static int cursorTop = 156;
    public static int cursorRow = barRowYs[1];
    public static int stageCounter = 0;
    public static int actionType = -1;
    public static int actionSubtype = -1;
    public static boolean dragging = false;
    public static boolean lockInput = false;
    public static boolean actionChosen = false;
    public static boolean levelEndFlag = false;
    public static boolean isMovingUp = false;
    public static boolean isMovingDown = false;
    public static boolean clockStarted = false;
    public static int lastVisitorIndex = 0;
    public static int levelGoal = -1;
    public static int chapterIndex = 1;
    public static int bestScore = 0;
    public static int score = 0;
    public static boolean initDone = false;
    public static boolean dialogClosing = false;
    public static int animStep = -1;
    public static boolean isBusy = false;
    public static boolean targetReached = false;
    public static boolean inputReady = false;
    public static boolean forceAdvance = false;

    //存档变量
    public static int bonusScore = 0;
    public static int coinScore = 0;
    public static int stageBonus = 0;
    public static int penalty = 0;
    public static int levelTotal = 0;
    public static int clearTicks = 0;
    public static int visitorsServed = 0;
    public static int reserveCoins = 0;

    public static int accumulatedScore = 0;
    public static int slot0Score = 0;
    public static int slot1Score = 0;
    public static int difficulty2 = 0;
    public static int savedCatC = 0;
    public static int savedCatD = 0;
    public static int slot0CatA = 0;
    public static int slot0CatB = 0;
    public static int slot0CatC = 0;
    public static int slot0CatD = 0;
    public static int slot1CatA = 0;
    public static int slot1CatB = 0;
    public static int slot1CatC = 0;
    public static int slot1CatD = 0;

    public static boolean introDone = false;

    public static boolean initialized = false;

    public static boolean effectActive = false;
    public static boolean blinkActive = false;

    /**
     * Reads or writes the 45-byte save of the current playerVariant, each variant in its own
     * record store. Layout: byte 3 saveVersion, bytes 6..9 accumulatedScore little-endian, byte 10
     * the level, bytes 23..26 the four category values. Returns false if the store can't be
     * opened or read, and recordBusy stays true for the whole call.
     */
    private static boolean syncSaveSlot(boolean isWrite) {

        RecordStore _rs = null;
        RecordEnumeration _re = null;
        recordBusy = true;
        byte[] bytes = new byte[45];
        try {
            if (playerVariant == 0) {
                _rs = RecordStore.openRecordStore("BAR1_F", true);
            } else {
                _rs = RecordStore.openRecordStore("BAR1_M", true);
            }
            _re = _rs.enumerateRecords(null, null, false);

        } catch (Exception e) {
        }

        try {
            if (isWrite) {
                System.out.println("存档");
                bytes[3] = saveVersion;
                //存总分
                for (int c = 0; c < 4; c++) {
                    bytes[6 + c] = (byte) ((accumulatedScore >> c * 8) & 0xFF);
                }
                if (playerVariant == 0) {
                    if (slot0Level < levelIndex) {
                        bytes[10] = (byte) levelIndex;
                    } else {
                        bytes[10] = (byte) slot0Level;
                    }
                } else {
                    if (slot1Level < levelIndex) {
                        bytes[10] = (byte) levelIndex;
                    } else {
                        bytes[10] = (byte) slot1Level;
                    }
                }
                bytes[23] = (byte) difficulty;
                bytes[24] = (byte) difficulty2;
                bytes[25] = (byte) savedCatC;
                bytes[26] = (byte) savedCatD;

                if (_re.hasNextElement()) {
                    _rs.setRecord(_re.nextRecordId(), bytes, 0, bytes.length);
                } else {
                    _rs.addRecord(bytes, 0, bytes.length);
                }
            } else {
                System.out.println("读档");
                byte[] byteTemp = _rs.getRecord(1);
                _rs.closeRecordStore();
                _rs = null;

                if (saveVersion == 0) {
                    saveVersion = 1;
                }

                if (playerVariant == 0) {
                    slot0Score = 0;
                    for (int i = 0; i < 4; i++) {
                        slot0Score = (slot0Score << 8);
                        slot0Score += (byteTemp[9 - i] & 255);
                    }

                    if (slot0Score < 0 || forceReload) {
                        slot0Score = 0;
                    }
                    if (slot0Score > 999999) {
                        slot0Score = 999999;
                    }

                    if (slot0Level < byteTemp[10] || forceReload) {
                        slot0Level = byteTemp[10];
                    }
                    slot0CatA = byteTemp[23];
                    slot0CatB = byteTemp[24];
                    slot0CatC = byteTemp[25];
                    slot0CatD = byteTemp[26];

                } else {
                    slot1Score = 0;
                    for (int i = 0; i < 4; i++) {
                        slot1Score = (slot1Score << 8);
                        slot1Score = (slot1Score + (byteTemp[9 - i] & 255));
                    }

                    if (slot1Score < 0 || forceReload) {
                        slot1Score = 0;
                    }
                    if (slot1Score > 999999) {
                        slot1Score = 999999;
                    }

                    if (slot1Level < byteTemp[10] || forceReload) {
                        slot1Level = byteTemp[10];
                    }

                    slot1CatA = byteTemp[23];
                    slot1CatB = byteTemp[24];
                    slot1CatC = byteTemp[25];
                    slot1CatD = byteTemp[26];

                }

                for (int i = 0; i < 4; i++) {
                    playSeconds = (playSeconds << 8);
                    playSeconds += (byteTemp[20 - i] & 255);
                }

                for (int i1 = 0; i1 < 6; i1++) {
                    savedFlags[i1] = byteTemp[22 + i1];
                }

                forceReload = false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on both success and failure. It destroys the enumeration, closes the store if
            // it is still open, and then clears recordBusy, which saveAndExit waits on.
            if (_re != null) {
                _re.destroy();
            }
            if (_rs != null) {
                try {
                    _rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            System.gc();
            recordBusy = false;
        }
        return true;
    }

    /**
     * Same single-record scheme for data shared by both variants, in store "BAR1_COMMON".
     * bestScore goes into bytes 0..3 little-endian, and the sound flag into byte 4.
     */
    private static boolean syncCommonSave(boolean isWrite) {
        RecordStore _rs = null;
        RecordEnumeration _re = null;
        recordBusy = true;
        byte[] bytes = new byte[5];

        try {

            _rs = RecordStore.openRecordStore("BAR1_COMMON", true);
            _re = _rs.enumerateRecords(null, null, false);
        } catch (Exception e) {
        }

        try {
            if (isWrite) {//写档
                System.out.println("存档_COMMON");
                for (int c = 0; c < 4; c++) {
                    bytes[0 + c] = (byte) ((bestScore >> c * 8) & 0xFF);
                }
                bytes[4] = soundOn ? (byte) 1 : (byte) 0;

                if (_re.hasNextElement()) {
                    _rs.setRecord(_re.nextRecordId(), bytes, 0, bytes.length);
                } else {
                    _rs.addRecord(bytes, 0, bytes.length);
                }

            } else {//读档
                System.out.println("读档_COMMON");
                byte[] record = _rs.getRecord(1);
                _rs.closeRecordStore();
                _rs = null;
                //总最高分
                for (int i = 0; i < 4; i++) {
                    bestScore = (bestScore << 8);
                    bestScore += (record[3 - i] & 255);
                }
                soundOn = record[4] == 1;

                forceReload = false;
            }

        } catch (Exception e) {
            return false;
        } finally {
            if (_re != null) {
                _re.destroy();
            }
            if (_rs != null) {
                try {
                    _rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            System.gc();
            recordBusy = false;
        }
        return true;
    }

    /**
     * 获得当前角色下的总分和等级
     */
    private static void selectActiveSlot() {
        levelIndex = (playerVariant == 0) ? slot0Level : slot1Level;
        accumulatedScore = (playerVariant == 0) ? slot0Score : slot1Score;
        difficulty = (playerVariant == 0) ? slot0CatA : slot1CatA;
        difficulty2 = (playerVariant == 0) ? slot0CatB : slot1CatB;
        savedCatC = (playerVariant == 0) ? slot0CatC : slot1CatC;
        savedCatD = (playerVariant == 0) ? slot0CatD : slot1CatD;
    }

    /**
     * 清空档案
     */
    private static void resetSaveData() {
        accumulatedScore = 0;
        levelIndex = 0;
        difficulty = 0;
        difficulty2 = 0;
        savedCatC = 0;
        savedCatD = 0;
        bestScore = 0;
        if (playerVariant == 0) {
            slot0Level = 0;
            slot0Score = 0;
            slot0CatA = 0;
            slot0CatB = 0;
            slot0CatC = 0;
            slot0CatD = 0;
        } else if (playerVariant == 1) {
            slot1Level = 0;
            slot1Score = 0;
            slot1CatA = 0;
            slot1CatB = 0;
            slot1CatC = 0;
            slot1CatD = 0;

        }
        //执行游戏存储
        forceReload = true;
        syncSaveSlot(true);
    }

    private static void saveAndExit() {
        if (statePhase == 0) {
            fillClipRect(0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            statePhase++;
            return;
        }
        if (statePhase == 1) {//存储
            syncSaveSlot(true);
            statePhase++;
            return;
        }
        if (!recordBusy) {
            setState(-1);
        }
    }

    private static int blendColor(int source, int target, int weight) {
        int blend = 0xFF0000;
        int tempColor = 0xFF000000;

        //直接返回
        if (weight <= 0) {
            return target;
        }
        if (weight >= 256) {
            return source;
        }

        for (int c = 0; c < 3; c++) {
            tempColor = tempColor
                    | ((source & blend) * weight + (target & blend) * (256 - weight) >> 8)
                    & blend;
            blend >>= 8;
        }
        return tempColor;
    }

    private static int readNumber(DataInputStream dataInputStream, int type) {
        int m = -1;
        try {
            if (type == 0) {
                return dataInputStream.readByte();
            } else if (type == 1) {
                return dataInputStream.readShort();
            } else if (type == 2) {
                return dataInputStream.readInt();
            } else if (type == 3) {
                m = dataInputStream.readUnsignedByte();
            } else {
                m = dataInputStream.readUnsignedShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return m;
    }

    private static byte[] readBytes(DataInputStream dataInputStream, int length) {
        byte[] bytes = new byte[length];
        try {
            dataInputStream.readFully(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    private static short[] readShorts(DataInputStream dataInputStream, int length) {
        short[] shorts = new short[length];
        try {
            for (int i = 0; i < length; i++) {
                shorts[i] = dataInputStream.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shorts;
    }


    private static boolean readAnimBlock(DataInputStream dis) {
        try {
            if (dis.available() <= 0) {
                return false;
            }
            int count = 0;

            //0xff 为结束标记
            int imgBlockCount = readNumber(dis, 3);
            if (imgBlockCount == 0xff) {
                return false;

            }

            int tileCount = readNumber(dis, 4);

            Sprite.imageRegions[imgBlockCount] = readShorts(dis, tileCount << 2);

            int totalFrames = readNumber(dis, 3);
            Sprite.frameStarts[imgBlockCount] = new short[totalFrames + 1];

            for (int i = 1; i <= totalFrames; i++) {
                count += (readNumber(dis, 3) << 2);
                Sprite.frameStarts[imgBlockCount][i] = (short) count;
            }

            Sprite.frameParts[imgBlockCount] = readShorts(dis, count);

            //回收
            System.gc();

            count = 0;
            totalFrames = readNumber(dis, 3);
            Sprite.animStarts[imgBlockCount] = new short[totalFrames + 1];
            for (int i = 1; i <= totalFrames; i++) {
                count += readNumber(dis, 3);
                Sprite.animStarts[imgBlockCount][i] = (short) count;
            }

            Sprite.frameIndices[imgBlockCount] = readBytes(dis, count);
            Sprite.frameDurations[imgBlockCount] = readBytes(dis, count);
            Sprite.frameOffsets[imgBlockCount] = readBytes(dis, count << 1);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 分步加载资源，全部完成时返回true
     */
    private static boolean runSceneStep() {
        if (loadStep == 1) {
            //关卡初始化
            releaseSceneSheets();
            resetGameState();
            releaseAssets();
            System.gc();
            stageWait = 0;
            isBusy = false;
        } else if (loadStep == 2) {
            if (stageWait < 12) {
                loadStep--;
                stageWait++;
            }
        } else if (loadStep == 3) {
            buildShadeBuffer(5);
            stageWait = 0;
        } else if (loadStep == 4) {
            if (stageWait < 12) {
                loadStep--;
                stageWait++;
            } else
                stageWait = 0;
        } else if (loadStep == 5) {
            if (stageWait < 12) {
                loadStep--;
                stageWait++;
            } else {
                stageWait = 0;
            }
        } else if (loadStep == 6) {
            //渐变色
            for (int i = 0; i < fadePalette.length; i++) {
                fadePalette[i] = blendColor(0x00FF0000, 0x00FFFFFF, 128 + i);
            }
        } else if (loadStep == 7) {
            for (int i = 0; i < backgroundImages.length; i++) {
                try {
                    openChunkFile("/fengmian");
                    byte[] bytes = readChunk(i);
                    backgroundImages[i] = Image.createImage(bytes, 0, bytes.length);
                    closeStream();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (loadStep == 8) {
            if (htSheet == null) {
                htSheet = new SpriteSheet();
                htSheet.load("/ht");
                htSheet.buildImages(0, 0);
                htActor = new Sprite(0, 1, 0, htSheet, true);
            }
        } else if (loadStep == 9) {
            loadUiSheet();

        } else if (loadStep == 10) {
            if (sceneSheet == null) {
                sceneSheet = new SpriteSheet();
                sceneSheet.load("/Scene");
                sceneSheet.buildImages(0, 0);
                sceneActor = new Sprite(-1, -1, 24, 0, sceneSheet, true);
            }
        } else if (loadStep == 11) {
            for (int j = 0; j < 3; j++) {//加载人物精灵表
                faceBustSheets[j] = new SpriteSheet();
                faceBustSheets[j].load("/FaceBustPlayer_" + ("0" + j));
                faceBustSheets[j].buildImages(0, 0);
                faceBustActors[j] = new Sprite(-1, -1, 18 + j, animFrame, faceBustSheets[j], false);
            }
        } else if (loadStep == 12) {
            loadTextTileSheet();
        } else if (loadStep == 13) {
            //加载CG
            loadCgSheet();

        } else if (loadStep == 25) {
            if (exitImage == null) {
                openChunkFile(("/Exit"));
                byte[] bytes = readChunk(0);
                exitImage = Image.createImage(bytes, 0, bytes.length);
                closeStream();
            }

        } else if (loadStep == 26) {
            //主菜单
            if (menuSheet == null) {
                menuSheet = new SpriteSheet();
                menuSheet.load("/MainMenu");
                menuSheet.buildImages(0, 0);
                cursorSprite = new Sprite(-1, -1, 3, 0, menuSheet, true);
                menuItemB = new Sprite(-1, -1, 3, 0, menuSheet, true);
                frameSprite = new Sprite(-1, -1, 3, 2, menuSheet, true);
                menuItemB.setAnimation(1);
            }
        } else {
            if (loadStep == 27) {
                loadSound(0);

            } else {
                if (loadStep == 28) {
                    return true;
                }
            }
        }
        loadStep++;
        return false;
    }

    private static void loadUiSheet() {
        // The null check makes repeat calls do nothing until releaseSceneSheets clears uiSheet.
        if (uiSheet == null) {
            uiSheet = new SpriteSheet();
            uiSheet.load("/UI");
            uiSheet.buildImages(0, 0);
            digitSprite = new Sprite(-1, -1, 21, 0, uiSheet, false);
            buttonSprite = new Sprite(-1, -1, 21, 0, uiSheet, true);
            infoLabelA = new Sprite(-1, -1, 21, 1, uiSheet, true);
            characterSprites = new Sprite(-1, -1, 21, 2, uiSheet, true);
            introOverlayA = new Sprite(-1, -1, 21, 3, uiSheet, true);
            introOverlayB = new Sprite(-1, -1, 21, 6, uiSheet, true);
            for (int i3 = 0; i3 < popups.length; ++i3) {
                popups[i3] = new Sprite(3, -1, 21, 0, uiSheet, false);
                popups[i3].setPosition(-100, -100);
                popups[i3].active = -1;
            }

            barSprite = new Sprite(4, -1, 21, 0, uiSheet, false);
            barSprite.setPosition(-100, -100);
        }
    }

    /**
     * Frees the player, board, Scene_0, Scene_1 and barrel sheets before loading the dialog
     * background, so only one large set is held at a time.
     */
    private static void loadDialogBg() {
        if (playerSheet != null) {
            playerSheet.release();
            playerSheet.data = null;
            playerSheet = null;
            actorSprite = null;
        }
        if (scene0Sheet != null) {
            scene0Sheet.release();
            scene0Sheet.data = null;
            scene0Sheet = null;
            board = null;
        }

        if (scene1Sheet != null) {
            scene1Sheet.release();
            scene1Sheet.data = null;
            scene1Sheet = null;
            // board is cleared by both the scene0Sheet branch and the scene1Sheet branch.
            board = null;
        }

        if (barrelSheet != null) {
            barrelSheet.release();
            barrelSheet.data = null;
            barrelSheet = null;
            barrelActor0 = null;
            barrelActor1 = null;
            barrelActor2 = null;
            barrelActor3 = null;
        }
        if (backgroundImage2 == null) {
            try {
                openChunkFile(("/dialogBG"));
                byte[] bytes = readChunk(1);
                backgroundImage2 = Image.createImage(bytes, 0, bytes.length);
                closeStream();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private static void loadEndFrames() {
        if (playerSheet != null) {
            playerSheet.release();
            playerSheet.data = null;
            playerSheet = null;
            actorSprite = null;
        }
        if (scene0Sheet != null) {
            scene0Sheet.release();
            scene0Sheet.data = null;
            scene0Sheet = null;
            board = null;
        }

        if (scene1Sheet != null) {
            scene1Sheet.release();
            scene1Sheet.data = null;
            scene1Sheet = null;
            board = null;
        }

        if (barrelSheet != null) {
            barrelSheet.release();
            barrelSheet.data = null;
            barrelSheet = null;
            barrelActor0 = null;
            barrelActor1 = null;
            barrelActor2 = null;
            barrelActor3 = null;
        }
        for (int i = 0; i < endImages.length; i++) {
            if (endImages[i] == null) {
                try {
                    openChunkFile("/end");
                    byte[] bytes = readChunk(i);
                    endImages[i] = Image.createImage(bytes, 0, bytes.length);
                    closeStream();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void loadTextTileSheet() {
        if (textTileSheet == null) {
            textTileSheet = new SpriteSheet();
            textTileSheet.load("/ct");
            textTileSheet.buildImages(0, 200);
            textTileSheet.setGradientColors(-1, 0, 1);
        }
    }

    private static void loadFaceBusts() {
        if (playerSheet != null) {
            playerSheet.release();
            playerSheet.data = null;
            playerSheet = null;
            actorSprite = null;
        }
        if (scene0Sheet != null) {
            scene0Sheet.release();
            scene0Sheet.data = null;
            scene0Sheet = null;
            board = null;
        }

        if (scene1Sheet != null) {
            scene1Sheet.release();
            scene1Sheet.data = null;
            scene1Sheet = null;
            board = null;
        }

        if (barrelSheet != null) {
            barrelSheet.release();
            barrelSheet.data = null;
            barrelSheet = null;
            barrelActor0 = null;
            barrelActor1 = null;
            barrelActor2 = null;
            barrelActor3 = null;
        }
        if (backgroundImage == null) {
            try {
                openChunkFile(("/dialogBG"));
                byte[] bytes = readChunk(0);
                backgroundImage = Image.createImage(bytes, 0, bytes.length);
                closeStream();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (playerVariant == 0) {
            if (faceBustSheets[1] == null) {
                faceBustSheets[1] = new SpriteSheet();
                faceBustSheets[1].load("/FaceBustPlayer_01");
                faceBustSheets[1].buildImages(0, 0);
                faceBustActors[1] = new Sprite(-1, -1, 19, animFrame, faceBustSheets[1], false);
            }
        }
        if (playerVariant == 1) {
            if (faceBustSheets[0] == null) {
                faceBustSheets[0] = new SpriteSheet();
                faceBustSheets[0].load("/FaceBustPlayer_00");
                faceBustSheets[0].buildImages(0, 0);
                faceBustActors[0] = new Sprite(-1, -1, 18, animFrame, faceBustSheets[0], false);
            }
        }
        if (faceBustSheets[2] == null) {
            faceBustSheets[2] = new SpriteSheet();
            faceBustSheets[2].load("/FaceBustPlayer_02");
            faceBustSheets[2].buildImages(0, 0);
            faceBustActors[2] = new Sprite(-1, -1, 20, animFrame, faceBustSheets[2], false);
        }
    }

    private static void loadCgSheet() {
        if (cgSheet == null) {
            cgSheet = new SpriteSheet();
            cgSheet.load("/Dialog_CG");
            cgSheet.buildImages(0, 0);
            cgActor = new Sprite(-1, -1, 36, -1, cgSheet, false);
        }
    }

    private static void releaseDialogBg() {
        if (backgroundImage2 != null) {
            backgroundImage2 = null;
        }
    }

    private static void releaseFaceBusts() {
        if (backgroundImage != null) {
            backgroundImage = null;
        }

        if (playerVariant == 0) {
            if (faceBustSheets[1] != null) {
                faceBustSheets[1].release();
                faceBustSheets[1].data = null;
                faceBustSheets[1] = null;
                faceBustActors[1] = null;
            }
        }
        if (playerVariant == 1) {
            if (faceBustSheets[0] != null) {
                faceBustSheets[0].release();
                faceBustSheets[0].data = null;
                faceBustSheets[0] = null;
                faceBustActors[0] = null;

            }
        }
        if (faceBustSheets[2] != null) {
            faceBustSheets[2].release();
            faceBustSheets[2].data = null;
            faceBustSheets[2] = null;
            faceBustActors[2] = null;
        }
    }

    private static void releaseCgSheet() {
        if (cgSheet != null) {
            cgSheet.release();
            cgSheet.data = null;
            cgSheet = null;
            cgActor = null;
        }
    }

    private static void resetGameState() {
        stageCounter = 0;
        lastVisitorIndex = 0;
        chapterIndex = 1;
        clockStarted = false;

        initDone = false;
        dragging = false;
        lockInput = false;
        actionChosen = false;
        levelEndFlag = false;
        isMovingUp = false;
        isMovingDown = false;
        effectActive = false;
        blinkActive = false;
        flashActive = false;
        initialized = false;
        introDone = false;
        cursorTop = 156;
        cursorRow = barRowYs[1];
        actionType = -1;
        actionSubtype = -1;
        comboCount = 0;
        bonusScore = 0;
        coinScore = 0;
        stageBonus = 0;
        penalty = 0;
        levelTotal = 0;
        clearTicks = 0;
        visitorsServed = 0;
        reserveCoins = 0;
        score = 0;
        clockTicks = 0;
        dialogClosing = false;
        dialogOpen = false;
        animStep = -1;
        targetReached = false;
        inputReady = false;
        forceAdvance = false;
        levelGoal = -1;
        endingPlaying = false;
        startMovement();
    }

    /**
     * 释放场景资源
     */
    private static void releaseSceneSheets() {
        if (fontImage != null) {
            fontImage = null;
        }
        if (frameImage != null) {
            frameImage = null;
        }
        if (imgSpring != null) {
            imgSpring = null;
        }
        if (exitImage != null) {
            exitImage = null;
        }
        if (backgroundImages[0] != null) {
            for (int i = 0; i < backgroundImages.length; i++) {
                backgroundImages[i] = null;
            }
        }

        if (logoSheet != null) {
            logoSheet.release();
            logoSheet.data = null;
            logoActor = null;
            soundPromptActor = null;
        }

        if (htSheet != null) {
            htSheet.release();
            htSheet.data = null;
            htSheet = null;
            htActor = null;
        }

        if (uiSheet != null) {
            uiSheet.release();
            uiSheet.data = null;
            uiSheet = null;
            digitSprite = null;
            buttonSprite = null;
            infoLabelA = null;
            characterSprites = null;
            introOverlayA = null;
            introOverlayB = null;
            barSprite = null;
            for (int i3 = 0; i3 < popups.length; ++i3) {
                popups[i3] = null;
            }
        }

        if (sceneSheet != null) {
            sceneSheet.release();
            sceneSheet.data = null;
            sceneSheet = null;
            sceneActor = null;
        }
        if (faceBustSheets[0] != null) {
            faceBustSheets[0].release();
            faceBustSheets[0].data = null;
            faceBustSheets[0] = null;
        }
        if (faceBustSheets[1] != null) {
            faceBustSheets[1].release();
            faceBustSheets[1].data = null;
            faceBustSheets[1] = null;
        }
        if (faceBustSheets[2] != null) {
            faceBustSheets[2].release();
            faceBustSheets[2].data = null;
            faceBustSheets[2] = null;
        }
        for (int i = 0; i < faceBustActors.length; i++) {
            faceBustActors[i] = null;
        }

        if (menuSheet != null) {
            menuSheet.release();
            menuSheet.data = null;
            menuSheet = null;
            cursorSprite = null;
            menuItemB = null;
            frameSprite = null;
        }

        startMovement();

        unloadSound(0);
    }

    static long            lastTickTime = 0L;
    static int             shadeBuffer[];
    static int             pauseMode = 0;
    static long            elapsedTime = 0L;
    static boolean         timerRunning = true;
    public static int      sceneMusic = 0;

    // --- 资源加载 ---

    /**
     * 释放所有资源
     * Release all loaded assets.
     */
    private static void releaseAssets()
    {
        stopMusic();
        for(int i = 1; i <= 2; i++)
            unloadSound(i);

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
        if(scene0Sheet != null)
        {
            scene0Sheet.release();
            scene0Sheet.data = null;
            scene0Sheet = null;
            board = null;
        }
        if(scene1Sheet != null)
        {
            scene1Sheet.release();
            scene1Sheet.data = null;
            scene1Sheet = null;
            board = null;
        }
        if(htSheet != null)
        {
            htSheet.release();
            htSheet.data = null;
            htSheet = null;
            htActor = null;
        }
        if(faceBustSheets[0] != null)
        {
            faceBustSheets[0].release();
            faceBustSheets[0].data = null;
            faceBustSheets[0] = null;
        }
        if(faceBustSheets[1] != null)
        {
            faceBustSheets[1].release();
            faceBustSheets[1].data = null;
            faceBustSheets[1] = null;
        }
        if(faceBustSheets[2] != null)
        {
            faceBustSheets[2].release();
            faceBustSheets[2].data = null;
            faceBustSheets[2] = null;
        }
        for(int i = 0; i < faceBustActors.length; i++)
            faceBustActors[i] = null;

        if(uiSheet != null)
        {
            uiSheet.release();
            uiSheet.data = null;
            uiSheet = null;
            digitSprite = null;
            buttonSprite = null;
            infoLabelA = null;
            characterSprites = null;
            introOverlayA = null;
            introOverlayB = null;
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
        if(sceneSheet != null)
        {
            sceneSheet.release();
            sceneSheet.data = null;
            sceneSheet = null;
            sceneActor = null;
        }
        if(visitorFaceSheet0 != null)
        {
            visitorFaceSheet0.release();
            visitorFaceSheet0.data = null;
            visitorFaceSheet0 = null;
        }
        if(visitorFaceSheet1 != null)
        {
            visitorFaceSheet1.release();
            visitorFaceSheet1.data = null;
            visitorFaceSheet1 = null;
        }
        if(visitorFaceSheet2 != null)
        {
            visitorFaceSheet2.release();
            visitorFaceSheet2.data = null;
            visitorFaceSheet2 = null;
        }
        if(visitorFaceSheet3 != null)
        {
            visitorFaceSheet3.release();
            visitorFaceSheet3.data = null;
            visitorFaceSheet3 = null;
        }
        if(visitorFaceSheet4 != null)
        {
            visitorFaceSheet4.release();
            visitorFaceSheet4.data = null;
            visitorFaceSheet4 = null;
        }
        if(visitorFaceSheet5 != null)
        {
            visitorFaceSheet5.release();
            visitorFaceSheet5.data = null;
            visitorFaceSheet5 = null;
        }
        if(visitorFaceSheet6 != null)
        {
            visitorFaceSheet6.release();
            visitorFaceSheet6.data = null;
            visitorFaceSheet6 = null;
        }
        if(visitorFaceSheet7 != null)
        {
            visitorFaceSheet7.release();
            visitorFaceSheet7.data = null;
            visitorFaceSheet7 = null;
        }
        if(visitorFaceSheet8 != null)
        {
            visitorFaceSheet8.release();
            visitorFaceSheet8.data = null;
            visitorFaceSheet8 = null;
        }
        if(visitorFaceSheet9 != null)
        {
            visitorFaceSheet9.release();
            visitorFaceSheet9.data = null;
            visitorFaceSheet9 = null;
        }
        for(int i = 0; i < visitorFaces.length; i++)
            visitorFaces[i] = null;

        if(visitorSheet0 != null)
        {
            visitorSheet0.release();
            visitorSheet0.data = null;
            visitorSheet0 = null;
        }
        if(visitorSheet1 != null)
        {
            visitorSheet1.release();
            visitorSheet1.data = null;
            visitorSheet1 = null;
        }
        if(visitorSheet2 != null)
        {
            visitorSheet2.release();
            visitorSheet2.data = null;
            visitorSheet2 = null;
        }
        if(visitorSheet3 != null)
        {
            visitorSheet3.release();
            visitorSheet3.data = null;
            visitorSheet3 = null;
        }
        if(visitorSheet4 != null)
        {
            visitorSheet4.release();
            visitorSheet4.data = null;
            visitorSheet4 = null;
        }
        if(visitorSheet5 != null)
        {
            visitorSheet5.release();
            visitorSheet5.data = null;
            visitorSheet5 = null;
        }
        if(visitorSheet6 != null)
        {
            visitorSheet6.release();
            visitorSheet6.data = null;
            visitorSheet6 = null;
        }
        if(visitorSheet7 != null)
        {
            visitorSheet7.release();
            visitorSheet7.data = null;
            visitorSheet7 = null;
        }
        if(visitorSheet8 != null)
        {
            visitorSheet8.release();
            visitorSheet8.data = null;
            visitorSheet8 = null;
        }
        if(visitorSheet9 != null)
        {
            visitorSheet9.release();
            visitorSheet9.data = null;
            visitorSheet9 = null;
        }
        for(int i = 0; i < visitors.length; i++)
            visitors[i] = null;

        if(barrelSheet != null)
        {
            barrelSheet.release();
            barrelSheet.data = null;
            barrelSheet = null;
            barrelActor0 = null;
            barrelActor1 = null;
            barrelActor2 = null;
            barrelActor3 = null;
        }
        if(mugSheet != null)
        {
            mugSheet.release();
            mugSheet.data = null;
            mugSheet = null;
            for(int i = 0; i < mugs.length; i++)
                mugs[i] = null;

        }
        if(playerSheet != null)
        {
            playerSheet.release();
            playerSheet.data = null;
            playerSheet = null;
            actorSprite = null;
        }
    }

    /**
     * 设置绘制剪裁区域
     * Set the clip rectangle relative to rendering offset.
     */
    private static void setClipRect(int x, int y, int w, int h)
    {
        screenGraphics.setClip(x - renderOffsetX, y - renderOffsetY, w, h);
    }

    /**
     * 绘制带描边的文本
     * Draw text multiple times as outline, then draw actual color.
     */
    private static void drawOutlinedText(int fillColor, int outlineColor, String text, int x, int y, int anchor)
    {
        if(state != 1)
        {
            screenGraphics.setFont(uiFont);
            screenGraphics.setColor(outlineColor);
            screenGraphics.drawString(text, x - 1, y, anchor);
            screenGraphics.drawString(text, x + 1, y, anchor);
            screenGraphics.drawString(text, x, y - 1, anchor);
            screenGraphics.drawString(text, x, y + 1, anchor);
            screenGraphics.setColor(fillColor);
            screenGraphics.drawString(text, x, y, anchor);
        }
    }

    /**
     * 游戏计时器
     * Accumulate elapsed time since start timestamp.
     */
    private static void accumulateTime()
    {
        if(timerRunning && state > 2)
            elapsedTime = System.currentTimeMillis() - elapsedTime;
    }

    /**
     * 初始化计数器
     * Initialize counter arrays.
     */
    private static void initCounters()
    {
        counters = new int[10];
        flags3 = new boolean[10];
    }

    /**
     * 重置计数器
     * Reset counter values.
     */
    private static void resetCounters(int index)
    {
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
        if((state == 4 || state == 5) && pauseFlag != 1 && pauseMode != 1 && canPause)
        {
            accumulateTime();
            lastMode = state;
            setState(19);
            clearKeyStates();
        }
        // stateTimes and fadePalette both hold 33 entries, so state must stay within 0 to 32 or
        // these writes throw.
        stateTimes[state] += frameDelta;
        fadePalette[state] = 0xffffff;
        screenGraphics.setColor(fadePalette[state]);
        switch(state)
        {
        case 0:
            saveAndExit();
            break;

        case 1:
            loadAssetsStep();
            break;

        case 2:
            updateLogoScreen();
            break;

        case 24:
            drawPictureScreen();
            break;

        case 26:
            drawYesNoPrompt();
            handleYesNoInput();
            break;

        case 3:
            drawLinkScreen();
            break;

        case 4:
            updateLevelState();
            break;

        case 5:
            updateChallengeMode();
            break;

        case 6:
            drawChallengeRules();
            break;

        case 7:
            runLoadStep();
            break;

        case 8:
            drawScoreScreen();
            break;

        case 9:
            if(needsRedraw)
            {
                releaseSceneSheets();
                System.gc();
                loadStep = 0;
                needsRedraw = false;
            }
            fillClipRect(0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawLoading(28);
            if(runSceneStep())
            {
                loadSound(0);
                playMusic(0);
                clearKeyStates();
                restoreTargetState();
            }
            break;

        case 10:
            drawSoundPrompt();
            break;

        case 11:
            drawIntroScene();
            break;

        case 12:
            drawMainMenu();
            handleMainMenuInput();
            break;

        case 13:
            drawExitConfirm();
            handleExitConfirmInput();
            break;

        case 14:
            drawSoundSetting();
            handleSettingsInput();
            break;

        case 15:
            drawHelpPage();
            handleHelpPageInput();
            break;

        case 16:
            drawAboutPage();
            handleAboutPageInput();
            break;

        case 17:
            drawLevelList();
            handleLevelListInput();
            break;

        case 18:
            drawTipsPage();
            handleTipsPageInput();
            break;

        case 19:
            drawPauseMenu();
            handlePauseMenuInput();
            break;

        case 20:
            drawPauseConfirm();
            handlePauseConfirmInput();
            break;

        case 21:
            drawSplash();
            break;

        case 29:
            drawStoryScreen();
            break;

        case 27:
            drawLevelResults();
            break;

        case 28:
            drawShopScreen();
            break;

        case 30:
            drawNoticeScreen();
            handleNoticeInput();
            break;

        case 31:
            updateDialog();
            break;

        case 32:
            break;

        case 23:
            drawCarousel();
            handleCarouselInput();
            break;

        case 25:
            {
                String text = "\u6309\u4efb\u610f\u952e\u8fd4\u56de\u6e38\u620f";
                fillScreenRect(screenGraphics, 0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawOutlinedText(0xffffff, 0xff7a2d, text, SCREEN_CENTER, 160, Graphics.BOTTOM | Graphics.HCENTER);
                if(isAnyKeyReleased())
                {
                    setState(nextState);
                    playMidi(currentSound, currentLoops);
                    needsRedraw = true;
                }
            }
            break;
        }
    }

    private static void drawLevelList()
    {
        clearAndDrawFrame();
        drawShade(40, 24, 160, 250);
        for(int i = 0; i < levelIndex + 2; i++)
            if(i < 20)
                drawRowCentered(screenGraphics, 224 + i, SCREEN_CENTER, 40 + i * 15, 99, 0x10 | 0x1);
            else
                drawRowCentered(screenGraphics, 224 + i, SCREEN_CENTER, 40 + (i - 20) * 15, 99, 0x10 | 0x1);

        if(inputState[7] < 20)
            showPanel(buttonSprite, 80, 48 + inputState[7] * 15, false);
        else
            showPanel(buttonSprite, 160, 48 + (inputState[7] - 20) * 15, false);
    }

    private static void handleLevelListInput()
    {
        cycleMenuIndex(7, levelIndex + 2, 2, 1, 13);

        if(isKeyJustPressed(13) || isKeyJustPressed(5))
        {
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
        drawShade(4, 87, 231, 133);
        drawRowCentered(screenGraphics, 29, 80, 150, 17, 33);
        drawRowCentered(screenGraphics, 30, 80, 170, 17, 33);
        drawNumber(digitSprite, score, 120, 146, false, 24, 7);
        drawNumber(digitSprite, bestScore, 120, 166, false, 24, 7);
        drawSoftkeyLabels(-1, 4);
        if(isKeyJustPressed(13))
            setStateWithTarget(9, 12);
    }

    private static void drawChallengeRules()
    {
        clearAndDrawFrame();
        drawShade(4, 87, 231, 133);

        for(int i = 0; i < 7; i++)
            drawRowCentered(screenGraphics, 0x81 + i, SCREEN_CENTER, 100 + i * 15, 99, 0x10 | 0x1);

        drawSoftkeyLabels(0, 4);

        if(isKeyJustPressed(13) || isKeyJustPressed(5))
            restoreTargetState();
        else if(isKeyJustPressed(14))
        {
            loadSound(0);
            playMusic(0);
            setState(12);
        }
    }

    private static void drawPictureScreen()
    {
        if(needsRedraw)
        {
             loadSound(3);
             playMusic(3);
             needsRedraw = false;
        }
        int videoWidth = 0;
        int videoHeight = 0;
        // The ending shows the /end frames that loadEndFrames reads into endImages.
        Image[] pictures = endingPlaying ? endImages : backgroundImages;
        if(pictures[0] != null)
        {
            videoWidth = pictures[0].getWidth();
            videoHeight = pictures[0].getHeight();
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
        // Phase 1 (introTimer up to 50): each frame adds 2, so (introTimer>>1) rises by 1 and
        // each black bar grows 8 px. At 40 the top bar reaches y 160 and the bottom bar starts at
        // 160, so the screen is fully covered.
        if(introTimer <= 50)
        {
            fillScreenRect(screenGraphics, 0, 0, 0, SCREEN_WIDTH, (introTimer >> 1) * 8);
            fillScreenRect(screenGraphics, 0, 0, 160 + (20 - (introTimer >> 1)) * 8, SCREEN_WIDTH, SCREEN_HEIGHT);
            introTimer += 2;
        }
        else
        if(introTimer <= 60)
        {
            fillScreenRect(screenGraphics, 0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            introTimer++;
        }
        else
        if(introTimer > 60 && introTimer <= 100)
        {
            int t = 160 - ((introTimer - 60) >> 1) * 8;

            screenGraphics.setClip(0, t, SCREEN_WIDTH, SCREEN_HEIGHT - (t << 1));
            if(endingPlaying)
            {
                for(int i = 0; i < pictures.length; i++)
                    screenGraphics.drawImage(pictures[i], offsets[i][0] + 120, offsets[i][1], Graphics.TOP | Graphics.RIGHT);

            }
            else
            {
                drawBackground();
            }
            introTimer += 2;
        }
        else
        {
            fillScreenRect(screenGraphics, 0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if(endingPlaying)
            {
                for(int i = 0; i < pictures.length; i++)
                    screenGraphics.drawImage(pictures[i], offsets[i][0] + 120, offsets[i][1], Graphics.TOP | Graphics.RIGHT);

            }
            else
            {
                drawBackground();
            }
            introTimer++;
            if(introTimer > 120)
            {
                drawRowCentered(screenGraphics, 0, SCREEN_CENTER, endingPlaying ? 260 : 280, 99, 0x10 | 0x1);
                if(isAnyKeyReleased())
                {
                    // gameMode 2 goes to the score screen. A started game resets and loads level
                    // selection. Otherwise control returns to the yes/no prompt, state 26. In every case
                    // the dialog background is released afterwards.
                    if(gameMode == 2)
                    {
                        setState(8);
                    }
                    else
                    if(endingPlaying)
                    {
                        introTimer = 0;
                        resetGameState();
                        setStateWithTarget(9, 12);
                    }
                    else
                    {
                        isBusy = false;
                        setState(26);
                    }
                    releaseDialogBg();
                }
            }
        }
    }
    private static void drawBackground()
    {
        screenGraphics.drawImage(backgroundImage2, SCREEN_CENTER, 0, Graphics.TOP | Graphics.HCENTER);
    }

    private static void updateDialog()
    {
        if(dialogOpen)
            showPanel(dialogBox, SCREEN_CENTER, 160, false);

        // dialogBox must be loaded whenever dialogOpen is set, because its stopped flag is read
        // here.
        if((dialogOpen && dialogBox.stopped) || dialogClosing)
            if(dialogClosing)
            {
                // Closing waits 60 frames, then resets introTimer to 0 so the intro in state 24
                // starts its bar animation from the beginning.
                introTimer++;
                if(introTimer > 60)
                {
                    introTimer = 0;
                    if(gameMode == 1)
                        syncSaveSlot(true);
                    loadDialogBg();
                    setState(24);
                }
            }
            else
            {

                if(levelIndex == 13 && gameMode == 1)
                {
                    dialogueLine = ranges[levelIndex][0];
                    loadSound(3);
                    playMusic(3);
                    setStateWithTarget(27, 29);
                }
                else
                {
                    setStateWithTarget(27, 28);
                }
                shadeScreen();
            }

    }

    private static void fillScreenRect(Graphics graphics, int color, int x, int y, int w, int h)
    {
        graphics.setColor(color);
        graphics.setClip(x, y, w, h);
        graphics.fillRect(x, y, w, h);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private static void handleYesNoInput()
    {
        int prevIndex = inputState[9];
        int selection = cycleMenuIndex(13, 2, 2, 1, 5);

        if(prevIndex != inputState[9])
            needsRedraw = true;

        if(selection >= 0 && !isKeyJustPressed(13))
            return;

        if(inputState[13] == 1)
        {
            switch(lastState)
            {
            case 17:
                resetSaveData();
                setState(30);

                break;

            case 4:
                forceAdvance = true;
                setState(4);
                break;

            case 24:
            {
                if(!isPrologueOrEnding() && !isSpecialStage())
                {
                    gameMode = 1;
                    setState(7);
                    break;
                }
                dialogueLine = ranges[levelIndex][0];
                loadSound(4);
                playMusic(4);
                loadFaceBusts();
                // lineFaceIds values are 1-based against faceBustActors, so id 1 uses element
                // 0. loadFaceBusts must run first so the element exists.
                faceBustActors[lineFaceIds[dialogueLine] - 1].setAnimation(animFrame);
                setState(29);
                break;
            }

            case 29:
                dialogueLine = 0;
                drawnCount = 0;
                pageIndex = 0;
                if(levelIndex == 13 && gameMode == 1)
                {
                    endingPlaying = true;
                    introTimer = 0;
                    releaseFaceBusts();
                    loadEndFrames();
                    setState(24);
                    break;
                }
                isBusy = true;
                gameMode = 1;
                setState(7);
                break;
            }

            inputState[13] = 0;
        }
        else
        {
            switch(lastState)
            {
            case 4:
                switch(sceneMusic)
                {
                case 1:
                    loadSound(1);
                    playMusic(1);
                    break;

                case 2:
                    loadSound(2);
                    playMusic(2);
                    break;
                }
                setState(lastState);
                break;

            case 17:
                loadSound(3);
                playMusic(3);
                setState(lastState);
                break;

            case 24:
                introTimer = 0;
                resetGameState();
                setStateWithTarget(9, 12);
                break;

            case 29:
                if(levelIndex == 13 && gameMode == 1)
                {
                    loadSound(3);
                    playMusic(3);
                }
                else
                {
                    loadSound(4);
                    playMusic(4);
                }
                setState(lastState);
                break;

            default:
                setState(lastState);
                break;
            }
        }
        // Clearing this makes the yes/no prompt repaint its backdrop the next time it is shown.
        sceneInitialized = false;
    }

    private static void drawYesNoPrompt()
    {
                if(needsRedraw)
                {
                    if(lastState == 4)
                        renderFrame();
                    else
                    if(lastState == 29)
                    {
                        sceneInitialized = false;
                        drawStoryScreen();
                    }
                    stopMusic();
                    needsRedraw = false;
                }

                if(!sceneInitialized)
                {
                    drawShade(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    sceneInitialized = true;
                }
        drawCharacterPanel(SCREEN_CENTER, 130, 1);
        setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawRowCentered(screenGraphics, 18, SCREEN_CENTER, 136, 13, 3);
        drawRowCentered(screenGraphics, 0x13, SCREEN_CENTER, 159, 13, 3);
        int menuLabel = -1;
        switch(lastState)
        {
        case 4:
            menuLabel = 20;
            break;

        case 17:
            menuLabel = 25;
            break;

        case 24:
            menuLabel = 27;
            break;

        case 29:
            menuLabel = 20;
            break;

        }
        drawRowCentered(screenGraphics, menuLabel, SCREEN_CENTER, 112, 13, 3);
        showPanel(buttonSprite, 87, 137 + ((inputState[13] != 1 ? 1 : 0) * 22), false);
        drawSoftkeyLabels(-1, 4);

    }

    private static void handleNoticeInput()
    {
        if(isKeyJustPressed(5))
        {
            switch(lastState)
            {
            case 26:
                loadSound(3);
                playMusic(3);
                setState(23);
                return;
            }
            setState(lastState);
        }
    }

    private static void drawNoticeScreen()
    {
        drawCharacterPanel(SCREEN_CENTER, 130, 1);
        setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawRowCentered(screenGraphics, 4, SCREEN_CENTER, 160, 13, 3);
        int promptId = -1;
        switch(lastState)
        {
        case 23:
            promptId = 21;
            break;

        case 26:
            promptId = 26;
            break;
        }
        drawRowCentered(screenGraphics, promptId, SCREEN_CENTER, 125, 13, 3);
        drawSoftkeyLabels(-1, -1);

    }

    private static void drawCharacterPanel(int x, int y, int type)
    {
        if(type == 1)
        {
            fillScreenRect(screenGraphics, 0xcc6655, x + 38 - 120, y + 132 - 160, 170, 65);
            characterSprites.draw(screenGraphics, x, y, 18);
        }
        else
        {
            fillScreenRect(screenGraphics, 0xcc6655, x + 9 - 120, y + 106 - 160, 220, 110);
            characterSprites.draw(screenGraphics, x, y, 3);
        }

    }

    private static void shadeScreen()
    {
        drawShade(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private static void drawShade(int x, int y, int w, int h)
    {
        screenGraphics.setClip(x, y, w, h);
        // Ten strips of 32 rows cover the 320-pixel height from the one 240x32 buffer, with
        // per-pixel alpha, so the clip limits them to the given rectangle. buildShadeBuffer
        // must run first.
        for(int i = 0; i < 10; i++)
            screenGraphics.drawRGB(shadeBuffer, 0, SCREEN_WIDTH, 0, i * 0x20, SCREEN_WIDTH, 0x20, true);

    }

    private static void buildShadeBuffer(int level)
    {
        shadeBuffer = null;
        shadeBuffer = new int[SCREEN_WIDTH * 0x20];
        int palette[] = {
            0x0, 0x07000000, 0x32000000, 0x4c000000, 0x65000000, 0x7f000000, 0x98000000, 0xb1000000
        };
        for(int i = 0; i < shadeBuffer.length; i++)
            shadeBuffer[i] = palette[level];

    }

    private static void drawSoftkeyLabels(int leftLabel, int rightLabel)
    {
        if(rightLabel >= 0)
        {
            htActor.drawFrame(screenGraphics, 25, 306, 8, 0);
            htActor.draw(screenGraphics, 25, 307, rightLabel);
        }
        if(leftLabel >= 0)
        {
            htActor.drawFrame(screenGraphics, 216, 306, 8, 0);
            htActor.draw(screenGraphics, 216, 307, leftLabel);
        }
    }

    private static void fillClipRect(int color, int x, int y, int w, int h)
    {
        screenGraphics.setColor(color);
        setClipRect(x, y, w, h);
        screenGraphics.fillRect(x, y, w, h);
    }

    private static void clearAndDrawFrame()
    {
        screenGraphics.setColor(0x99dd44);
        screenGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        showPanel(sceneActor, 0, 0, false);
    }

    static boolean carouselInit = true;
    static boolean carouselMoving = false;
    static boolean carouselDirRight = true;
    static int carouselIndex = 0;
    static int redirectStep = 0;
    static boolean showHint = false;
    static public int beatInterval = 20;
    static public boolean animDone = false;
    static public boolean stageAdvanced = false;
    static public boolean levelCleared = false;
    static public int penaltyRate = GameConstants.pairs[0][1];

    private static void drawCarousel() {
        clearAndDrawFrame();
        if (carouselInit) {
            faceBustActors[0].draw(screenGraphics, carouselX[0] > 120 ? carouselX[0] -= 40 : carouselX[0], 205, 0);
            faceBustActors[1].draw(screenGraphics, carouselX[1] > 360 ? carouselX[1] -= 40 : carouselX[1], 205, 0);
            drawCharacterPanel(SCREEN_CENTER, 263, 0);
            faceBustActors[carouselIndex].draw(screenGraphics, 48, 206, 2);
        } else if (carouselMoving) {
            int leftTarget = carouselDirRight ? -120 : 120;
            int rightTarget = carouselDirRight ? 120 : -120;
            faceBustActors[0].draw(screenGraphics, carouselX[0] > leftTarget ? carouselX[0] -= 40 : carouselX[0], 205, 0);
            faceBustActors[1].draw(screenGraphics, carouselX[1] > rightTarget ? carouselX[1] -= 40 : carouselX[1], 205, 0);
            drawCharacterPanel(SCREEN_CENTER, 263, 0);
            faceBustActors[carouselIndex].draw(screenGraphics, 48, 206, 2);
        } else {
            int leftTarget = carouselDirRight ? 120 : 360;
            int rightTarget = carouselDirRight ? 360 : 120;
            faceBustActors[0].draw(screenGraphics, carouselX[0] < leftTarget ? carouselX[0] += 40 : carouselX[0], 205, 0);
            faceBustActors[1].draw(screenGraphics, carouselX[1] < rightTarget ? carouselX[1] += 40 : carouselX[1], 205, 0);
            drawCharacterPanel(SCREEN_CENTER, 263, 0);
            faceBustActors[carouselIndex].draw(screenGraphics, 48, 206, 2);
        }
        switch (carouselIndex) {
            case 0:
                drawRowCentered(screenGraphics, 123, 25, 246, 14, 6);
                break;
            case 1:
                drawRowCentered(screenGraphics, 124, 25, 246, 14, 6);
                break;
        }
        showPanel(infoLabelA, SCREEN_CENTER, 160, false);
        drawSoftkeyLabels(0, 4);
    }
    private static void handleCarouselInput() {
        if (carouselInit && carouselX[0] > 120
                || carouselMoving && carouselX[0] > (carouselDirRight ? -120 : 120)
                || !carouselMoving && carouselX[0] < (carouselDirRight ? 105 : 360)) {
            clearKeyStates();
        }
        if (isKeyJustPressed(4)) {
            carouselInit = false;
            carouselMoving = true;
            if (carouselX[0] <= -120) carouselX[0] = 360;
            if (carouselX[1] <= -120) carouselX[1] = 360;
            carouselDirRight = carouselX[0] < carouselX[1];
            carouselIndex += carouselIndex < 1 ? 1 : -carouselIndex;
        } else if (isKeyJustPressed(3)) {
            carouselInit = false;
            carouselMoving = false;
            if (carouselX[0] >= 360) carouselX[0] = -120;
            if (carouselX[1] >= 360) carouselX[1] = -120;
            carouselDirRight = carouselX[0] < carouselX[1];
            carouselIndex -= carouselIndex > 0 ? 1 : -1;
        } else if (isKeyJustPressed(13) || isKeyJustPressed(5)) {
            playerVariant = carouselIndex;
            resetCarousel();
            syncSaveSlot(false);
            syncCommonSave(false);
            selectActiveSlot();
            System.out.println("s_level " + levelIndex);
            switch (gameMode) {
                case 1:
                    if (levelIndex != 0) {
                        setState(17);
                        inputState[7] = 1;
                    } else {
                        setState(7);
                    }
                    break;
                case 2:
                    setState(7);
                    break;
            }
        } else if (isKeyJustPressed(14)) {
            switch (gameMode) {
                case 1:
                    playMusic(0);
                    resetCounters(0);
                    resetCarousel();
                    setState(12);
                    break;
                case 2:
                    playMusic(3);
                    resetCounters(3);
                    resetCarousel();
                    setState(6);
                    break;
            }
        }
    }
    private static void resetCarousel() {
        carouselIndex = 0;
        carouselX[0] = 240;
        carouselX[1] = 480;
        carouselDirRight = true;
        carouselInit = true;
        carouselMoving = false;
    }
    private static void drawSplash() {
        screenGraphics.setFont(Font.getFont(0, 0, 8));
        if (introTimer <= 40) {
            renderFrame();
            fillScreenRect(screenGraphics, 0, 0, 0, SCREEN_WIDTH, (40 - introTimer >> 1) * 8);
            fillScreenRect(screenGraphics, 0, 0, 160 + (introTimer >> 1 << 3), SCREEN_WIDTH, SCREEN_HEIGHT);
            introTimer += 2;
            if (levelIndex > 0 && gameMode == 1) {
                dialogHeader.draw(screenGraphics, SCREEN_CENTER, 160, 55 + levelIndex - 1);
            }
        } else if (introTimer <= 65) {
            renderFrame();
            showPanel(dialogHeader, SCREEN_CENTER, 160, false);
            introTimer++;
        } else if (introTimer > 65 && introTimer <= 65 + 22) {
            renderFrame();
            showPanel(dialogBody, SCREEN_CENTER, 160, false);
            introTimer++;
        } else switch (gameMode) {
            case 1:
                introTimer = 0;
                setState(4);
                break;
            case 2:
                introTimer = 0;
                // Mode 2 admits up to 450 visitors, the length of the visitors array.
                visitorLimit = 450;
                setState(5);
                break;
        }
    }
    private static void handlePauseConfirmInput() {
        flags3[1] = false;
        if (cycleMenuIndex(13, 2, 2, 1, 5) >= 0 && !isKeyJustPressed(13)) return;
        switch (inputState[13]) {
            case 0:
                switch (inputState[12]) {
                    case 1:
                        chosenOption = 1;
                        stopMusic();
                        break;
                }
                setState(19);
                break;
            case 1:
                switch (inputState[12]) {
                    case 1:
                        chosenOption = 0;
                        setState(19);
                        break;
                    case 3:
                        setStateWithTarget(9, 12);
                        break;
                    case 4:
                        redirectStep = 13;
                        setState(3);
                        break;
                }
                break;
        }
        inputState[13] = 0;
    }
    private static void drawPauseConfirm() {
        if (needsRedraw) {
            renderFrame();
            drawShade(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            needsRedraw = false;
            stopMusic();
            counters[1] = 0;
            flags3[1] = true;
            needsRedraw = false;
        }
        drawCharacterPanel(SCREEN_CENTER, 130, 1);
        setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawRowCentered(screenGraphics, 18, SCREEN_CENTER, 136, 13, 3);
        drawRowCentered(screenGraphics, 19, SCREEN_CENTER, 159, 13, 3);
        int index = -1;
        switch (inputState[12]) {
            case 1:
                index = 11;
                break;
            case 3:
                index = 23;
                break;
            case 4:
                index = 24;
                break;
        }
        drawRowCentered(screenGraphics, index, SCREEN_CENTER, 112, 13, 3);
        showPanel(buttonSprite, 87, 137 + (inputState[13] == 1 ? 0 : 1) * 22, false);
        drawSoftkeyLabels(-1, 4);
    }
    private static void handlePauseMenuInput() {
        if (cycleMenuIndex(12, 5, 2, 1, 5) >= 0 && !isKeyJustPressed(13)) return;
        switch (inputState[12]) {
            case 0:
                restoreTargetState();
                clearKeyStates();
                // Music follows sceneMusic only in modes 1 and 2. Level 12 forces track 0, and -1
                // is passed otherwise.
                int index = (gameMode == 1 || gameMode == 2 ? sceneMusic : -1);
                if (levelIndex == 12) index = 0;
                accumulateTime();
                playMidi(index, -1);
                break;
            case 2:
                setState(15);
                break;
            case 1:
            case 3:
            case 4:
                setState(20);
                break;
        }
    }
    private static void drawPauseMenu() {
        if (needsRedraw) {
            renderFrame();
            drawShade(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            counters[0] = 0;
            flags3[0] = true;
            menuIndex = 0;
            needsRedraw = false;
            stopMusic();
        }
        fillScreenRect(screenGraphics, 0xcc6655, 44, 87, 166, 155);
        digitSprite.draw(screenGraphics, SCREEN_CENTER, 160, 15);
        showPanel(buttonSprite, 70, 118 + inputState[12] * 22, false);
        drawSoftkeyLabels(-1, 4);
    }
    private static void handleTipsPageInput() {
        if (isKeyJustPressed(14)) {
            setState(12);
            menuIndex = 0;
        } else if (isKeyJustPressed(13)) {
            // Cycles 0, 1, 2, 0 over the three tipsPageRows pages.
            menuIndex += menuIndex >= tipsPageRows.length - 1 ? -(tipsPageRows.length - 1) : 1;
        }
    }
    private static void drawTipsPage() {
        clearAndDrawFrame();
        drawShade(0, 35, SCREEN_WIDTH, 259);
        if (needsRedraw) {
            menuIndex = 0;
            if (stateJustEntered) counters[0] = 0;
            flags3[0] = true;
            needsRedraw = false;
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawRowCentered(screenGraphics, 200, SCREEN_CENTER, 50, 99, 3);
        // The tipsPageRows bases are 7 apart, so each page of 7 rows is distinct. Page 1 draws rows
        // 208..214.
        for (int index = 0; index < 7; index++) drawRowCentered(screenGraphics, tipsPageRows[menuIndex] + index, 5, 45 + index * 23 + 46, 99, 6);
        drawSoftkeyLabels(0, 1);
    }
    private static void handleAboutPageInput() {
        if (isKeyJustPressed(14)) setState(12);
        if (isKeyJustPressed(13) || isKeyJustPressed(5) || isKeyJustPressed(5)) {
            menuIndex = (menuIndex + 1) % 1;
        }
    }
    private static void drawAboutPage() {
        clearAndDrawFrame();
        drawShade(0, 35, SCREEN_WIDTH, 259);
        if (needsRedraw) {
            menuIndex = 0;
            if (stateJustEntered) counters[0] = 0;
            flags3[0] = true;
            needsRedraw = false;
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawRowCentered(screenGraphics, 95, SCREEN_CENTER, 50, 99, 3);
        for (int index = 0; index < 13; index++) {
            if (96 + menuIndex * 13 + index <= 109) {
                drawRowCentered(screenGraphics, 96 + menuIndex * 13 + index, SCREEN_CENTER, 45 + index * 15 + 30, 99, 3);
            }
        }
        drawSoftkeyLabels(0, -1);
    }
    private static void handleHelpPageInput() {
        if (isKeyJustPressed(14)) setState(lastState);
        if (isKeyJustPressed(13) || isKeyJustPressed(5) || isKeyJustPressed(5)) {
            menuIndex = (menuIndex + 1) % 2;
        }
    }
    private static void drawHelpPage() {
        clearAndDrawFrame();
        drawShade(0, 35, SCREEN_WIDTH, 259);
        if (needsRedraw) {
            menuIndex = 0;
            if (stateJustEntered) counters[0] = 0;
            flags3[0] = true;
            needsRedraw = false;
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawRowCentered(screenGraphics, 44, SCREEN_CENTER, 50, 99, 3);
        for (int index = 0; index < 13; index++) {
            if (45 + menuIndex * 13 + index <= 69) {
                drawRowCentered(screenGraphics, 45 + menuIndex * 13 + index, 5, 45 + index * 15 + 40, 99, 20);
            }
        }
        drawSoftkeyLabels(0, 1);
    }
    private static void handleSettingsInput() {
        int before = inputState[11];
        int result = cycleMenuIndex(11, 2, 1, 2, 5);
        if (before != inputState[11]) needsRedraw = true;
        if (result < 0 || isKeyJustPressed(13)) {
            switch (inputState[11]) {
                case 0:
                    chosenOption = 1;
                    stopMusic();
                    setState(12);
                    break;
                case 1:
                    chosenOption = 0;
                    resetCounters(0);
                    setState(12);
                    break;
            }
            inputState[11] = 0;
        }
        if (isKeyJustPressed(14)) {
            setState(12);
        }
    }
    private static void drawLinkScreen() {
        fillClipRect(0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        screenGraphics.drawImage(exitImage, SCREEN_CENTER, 160, Graphics.VCENTER | Graphics.HCENTER);
        switch (redirectStep) {
            case 12:
                drawRowCentered(screenGraphics, 13, SCREEN_CENTER, 160, 10, 33);
                drawSoftkeyLabels(0, 4);
                break;
            case 13:
                for (int index = 0; index < 3; index++) drawRowCentered(screenGraphics, 14 + index, SCREEN_CENTER, 160 + 20 * index, 99, 33);
                drawSoftkeyLabels(3, 4);
                break;
        }
        if (isKeyJustPressed(13)) {
            try {
                linkOpened = true;
                cMidlet.instance.platformRequest("http://games.example/go");
                stopMusic();
                cMidlet.instance.notifyDestroyed();
                setState(-1);
            } catch (Exception ignored) {
            }
        } else if (isKeyJustPressed(14)) {
            switch (redirectStep) {
                case 12:
                    setState(12);
                    break;
                case 13:
                    stopMusic();
                    setState(-1);
                    break;
            }
        }
    }
    private static void drawSoundSetting() {
        screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        clearAndDrawFrame();
        drawCharacterPanel(SCREEN_CENTER, 160, 1);
        drawRowCentered(screenGraphics, 11, SCREEN_CENTER, 142, 13, 3);
        drawRowCentered(screenGraphics, 18, SCREEN_CENTER, 166, 13, 3);
        drawRowCentered(screenGraphics, 19, SCREEN_CENTER, 189, 13, 3);
        showPanel(buttonSprite, 87, 167 + (inputState[11] == 1 ? 0 : 1) * 22, false);
        drawSoftkeyLabels(0, 4);
    }
    private static void handleExitConfirmInput() {
        int before = inputState[9];
        int result = cycleMenuIndex(9, 2, 1, 2, 5);
        if (before != inputState[9]) needsRedraw = true;
        if (result >= 0 && !isKeyJustPressed(13) && !isKeyJustPressed(5)) {
            if (isKeyJustPressed(14)) {
                setState(12);
                inputState[9] = 0;
            }
            return;
        }
        if (inputState[9] == 1) {
            redirectStep = 13;
            setState(3);
        } else {
            setState(12);
        }
    }
    private static void drawExitConfirm() {
        if (needsRedraw && counters[1] >= 2) counters[1] = 0;
        clearAndDrawFrame();
        drawCharacterPanel(SCREEN_CENTER, 160, 1);
        drawRowCentered(screenGraphics, 24, SCREEN_CENTER, 142, 13, 3);
        drawRowCentered(screenGraphics, 18, SCREEN_CENTER, 166, 13, 3);
        drawRowCentered(screenGraphics, 19, SCREEN_CENTER, 189, 13, 3);
        showPanel(buttonSprite, 87, 167 + (inputState[9] == 1 ? 0 : 1) * 22, false);
        drawSoftkeyLabels(0, 4);
    }
    private static void handleMainMenuInput() {
        if (cycleMenuIndex(10, 8, 4, 3, 5) >= 0 && !isKeyJustPressed(13) && !isKeyJustPressed(5)) return;
        switch (inputState[10]) {
            case 0:
                startNewGame();
                break;
            case 1:
                startChallengeGame();
                break;
            case 2:
                setState(18);
                break;
            case 3:
                redirectStep = 12;
                setState(3);
                break;
            case 4:
                setState(14);
                break;
            case 5:
                setState(15);
                break;
            case 6:
                setState(16);
                break;
            case 7:
                setState(13);
                break;
        }
        inputState[10] = 0;
    }
    private static void startNewGame() {
        playMusic(3);
        resetCounters(3);
        gameMode = 1;
        setState(23);
    }
    private static void startChallengeGame() {
        playMusic(3);
        resetCounters(3);
        gameMode = 2;
        setStateWithTarget(6, 23);
    }
    private static void drawMainMenu() {
        if (needsRedraw) {
            resetCounters(0);
            needsRedraw = false;
            statePhase = 0;
        }
        fillScreenRect(screenGraphics, 0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int[][] offsets = {
                {0, 0},
                {backgroundImages[0].getWidth(), 0},
                {0, backgroundImages[0].getHeight()},
                {backgroundImages[0].getWidth(), backgroundImages[0].getHeight()}
        };
        for (int index = 0; index < backgroundImages.length; index++) {
            screenGraphics.drawImage(backgroundImages[index], offsets[index][0], offsets[index][1], 0);
        }
        for (int index = 0; index < 8; index++) {
            if (index == inputState[10]) {
                cursorSprite.draw(screenGraphics, 60, 280, index);
            }
        }
        showPanel(cursorSprite, 60, 280, false);
        showPanel(frameSprite, 0, 0, false);
        showPanel(menuItemB, 0, 0, false);
        screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSoftkeyLabels(-1, 4);
        if (showHint) {
            cursorSprite.draw(screenGraphics, 0, 0, 37);
        }
    }

    private static void updateChallengeMode() {
        if (secondsOf((int) clockTicks) == 59 && !stageAdvanced) {
            chapterIndex++;
            stageAdvanced = true;
        } else if (secondsOf((int) clockTicks) != 59) {
            stageAdvanced = false;
        }
        // Capped at 13, so accelSteps and bases need at least 14 entries.
        if (chapterIndex >= 13) chapterIndex = 13;
        if (!initDone) {
            lastVisitorIndex = GameConstants.counts[1] - 1;
            initDone = true;
        }
        Sprite.accelStep = GameConstants.accelSteps[chapterIndex];
        beatInterval = GameConstants.bases[chapterIndex];
        // A difficulty2 outside 0..5 keeps the previous penaltyRate.
        switch (difficulty2) {
            case 0:
                penaltyRate = GameConstants.pairs[0][1];
                break;
            case 1:
                penaltyRate = GameConstants.pairs[1][1];
                break;
            case 2:
                penaltyRate = GameConstants.pairs[2][1];
                break;
            case 3:
                penaltyRate = GameConstants.pairs[3][1];
                break;
            case 4:
                penaltyRate = GameConstants.pairs[4][1];
                break;
            case 5:
                penaltyRate = GameConstants.pairs[5][1];
                break;
        }
        updateGame();
        if (reserveCoins >= 20) {
            dialogClosing = true;
        }
        if (dialogClosing) {
            stopMovement();
            clearKeyStates();
        }
        if (dialogClosing) {
            if (score > bestScore) {
                bestScore = score;
                syncCommonSave(true);
            }
            updateDialog();
        }
    }

    private static void updateLevelState() {
        // Reset every frame, so only startMovement or loadLevel in this same call can set it.
        levelCleared = false;
        if (!dialogClosing && !dialogOpen) {
            startMovement();
            loadLevel();
        } else {
            stopMovement();
            clearKeyStates();
        }
        if (GameConstants.limits[levelIndex] <= levelGoal + 1
                && animDone
                && !levelEndFlag
                || forceAdvance
                || levelCleared) {
            actorSprite.setAnimation(39);
            levelIndex++;
            clearTicks = (int) clockTicks;
            levelEndFlag = true;
            dialogOpen = true;
            forceAdvance = false;
        } else {
            updateGame();
        }

        if (actorSprite.state == 39 || dialogOpen) {
            clearKeyStates();
        }
        if (actorSprite.state == 39 && actorSprite.stopped || dialogClosing) {
            updateDialog();
        }
    }

	static Sprite menuSprite;
	static SpriteSheet fontSheet;
	static SpriteSheet actorSheet;
	static SpriteSheet tileSheet;
	static SpriteSheet coinSheet;
	static SpriteSheet numberSheet;
	static SpriteSheet popupSheet;
	static SpriteSheet cursorSheet;
	static SpriteSheet effectSheet;
	static Image splashImage;
	static Image menuImage;
	static Image helpImage;
	static Image pauseImage;
	static Image gameOverImage;
	static int[] keyStates = new int[33];
	static int scrollOffset = 0;
	static long[] keyPressTimes = new long[33];
	public static int barrelType0 = 0;
	public static int barrelType1 = 0;
	public static int barrelType2 = 0;
	public static int barrelType3 = 0;
	public static int cupSlot0 = 0;
	public static int cupSlot1 = 0;
	public static int cupSlot2 = 0;
	public static int cupSlot3 = 0;
	public static boolean showBanner = false;
	public static long startTime = 0L;
	public static boolean advancedThisBeat = false;

	private static void updateGame() {
		if (!clockStarted) {
			startTime = System.currentTimeMillis();
			clockStarted = true;
			clockTicks = 0L;
		}

		clearCanvas();
		if (levelIndex == 0 && gameMode == 1) runStageScript();

		// --------------------- INPUT BLOCK ---------------------
		if (isOnLane()) {
			if (isKeyJustPressed(4) && isAtSlotRow() && !lockInput && comboCount < 3
					&& (getSlotValue() == actionType || actionType == -1)) {
				// actionChosen latches, so a press is counted once and chooseAction runs once until
				// the flag is cleared. comboCount caps a combo at three picks.
				if (!actionChosen) {
					comboCount++;
					chooseAction();
					actionChosen = true;
				}
			}
			else if (isKeyJustPressed(4) && getSlotValue() != actionType && !lockInput && comboCount < 3) {
				// wrong slot: show the warning banner
				showBanner = true;
			}
			else if (isFillingMug() && actorSprite.stopped) {
				actionChosen = false;
				dragging = false;
			}

			if (!isKeyJustPressed(5) && !isKeyJustPressed(3)) {
				if (isNotServingMug()) {
					lockInput = false;
					actionChosen = false;
				}
				else if ((isServingMug() || actorSprite.state == 0) && actorSprite.stopped) {
					actionType = -1;
					actionSubtype = -1;
					dragging = false;
					lockInput = false;
					actionChosen = false;
				}
			} else if (!lockInput) {
				setServeAnimation();
				lockInput = true;
			}

			// at high step counts holding the key keeps moving, otherwise one move per press
			if (GameConstants.stepDurations[difficulty] >= 4) {
				if (isKeyHeld(1) && isNotOnTopLane() && !lockInput) {
					if (!isMovingUp) {
						isMovingUp = true;
						setMoveUpAnimation();
					}
				} else isMovingUp = false;
			} else {
				if (isKeyJustPressed(1) && isNotOnTopLane() && !lockInput) {
					if (!isMovingUp) {
						isMovingUp = true;
						setMoveUpAnimation();
					}
				} else isMovingUp = false;
			}

			if (GameConstants.stepDurations[difficulty] >= 4) {
				if (isKeyHeld(2) && isNotOnBottomLane() && !lockInput) {
					if (!isMovingDown) {
						isMovingDown = true;
						setMoveDownAnimation();
					}
				} else isMovingDown = false;
			} else {
				if (isKeyJustPressed(2) && isNotOnBottomLane() && !lockInput) {
					if (!isMovingDown) {
						isMovingDown = true;
						setMoveDownAnimation();
					}
				} else isMovingDown = false;
			}
		}

		if (isMoving()) {
			dragging = false;
			lockInput = false;
			actionChosen = false;
		}
		// -------------------------------------------------------

		if (!dialogOpen) {
			if (isMovingUp) {
				isMovingDown = false;
				stepRising();
			} else if (isMovingDown) {
				isMovingUp = false;
				stepFalling();
			} else {
				if (!dragging) {
					if (stepDurations[difficulty] >= 4) {
						// With holding enabled, the idle state starts only when neither direction
						// key is held, or the player is on the top or the bottom bar.
						if (!isKeyHeld(1) && !isKeyHeld(2) || !isNotOnTopLane() || !isNotOnBottomLane()) {
							setIdleAnimation();
							dragging = true;
						}
					} else {
						setIdleAnimation();
						dragging = true;
					}
				}
			}
		}

		if (isServingMug() && actorSprite.frameIndex == 3) {
			mugs[findFreeMug()] = new Sprite(2, -1, 16, 0, mugSheet, true);
			setMugAnimation();

			mugs[findFreeMug()].setPosition(laneStarts[laneIndex()][0] + 120, laneStarts[laneIndex()][1] + 6);
			mugs[findFreeMug()].active = 1;
			comboCount = 0;
		}

		if (lastVisitorIndex == levelGoal + 1 && levelIndex != 0 && gameMode == 1 || lastVisitorIndex == levelGoal + 1 && gameMode == 2) {
			// The jump never passes visitorLimit - 1. With visitorLimit 10, lastVisitorIndex 8 stays
			// put, 7 becomes 8, and 5 becomes 7.
			if (lastVisitorIndex + 2 == visitorLimit) {
				lastVisitorIndex++;
				advancedThisBeat = true;
			} else if (lastVisitorIndex + 2 < visitorLimit) {
				lastVisitorIndex += 2;
				advancedThisBeat = true;
			}
		}
		if (hasReachedTile() && actorSprite.state != 39
				&& levelIndex != 0 && gameMode == 1 || hasReachedTile() && actorSprite.state != 39
				&& gameMode == 2) {
			if (lastVisitorIndex + 2 == visitorLimit) {
				lastVisitorIndex++;
				advancedThisBeat = true;
			} else if (lastVisitorIndex + 2 < visitorLimit) {
				lastVisitorIndex += 2;
				advancedThisBeat = true;
			}
		// otherwise advance one tile on the last tick of each beat
		} else if ((int) clockTicks % beatInterval == (beatInterval - 1) && !advancedThisBeat
				&& lastVisitorIndex < 449) {
			if (lastVisitorIndex < visitorLimit - 1) {
				lastVisitorIndex++;
				advancedThisBeat = true;
			}
		} else if ((int) clockTicks % beatInterval != (beatInterval - 1)) {
			advancedThisBeat = false;
		}

		drawCursor();
		updateSprites();
		updateMugs();
		movePlayer(cursorTop, cursorRow);

		drawSlotFrames();

		board.draw(screenGraphics, 0, 0, 1);

		drawPopups();

		if (showBanner) {
			screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			digitSprite.draw(screenGraphics, 0, 0, 22);
			drawRowCentered(screenGraphics, 38, SCREEN_CENTER, 17, 99, 3);
			flashTimer++;
			if (flashTimer >= 30) { flashTimer = 0; showBanner = false; }
		}

		drawHud();

		if (levelIndex == 0 && gameMode == 1) runStageScript();

		if (isKeyJustPressed(13)) {
			accumulateTime();
			lastMode = state;
			setState(19);
			clearKeyStates();
		}
	}

	private static void renderFrame() {
		setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		clearCanvas();

		drawCursor();
		updateSprites();
		movePlayer(cursorTop, cursorRow);
		drawHud();
	}

	private static void clearCanvas() {
		screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		fillClipRect(0xFFCC66, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		board.draw(screenGraphics, 0, 0, 0);
	}

	private static void drawCursor() {
		barrelActor3.drawFrame(screenGraphics, cursorTop, cursorRow - 2, 33, 5);
	}

	private static void drawPopups() {
		for (int i = 0; i < popups.length; i++) {
			if (popups[i].active != -1) {
				if (popups[i].hitFlag) {
					popups[i].hitTimer++;
					if (popups[i].hitTimer >= 20) {
						popups[i].hitTimer = -1;
						popups[i].hitFlag = false;
						popups[i].active = -1;
					}
				}

				if (popups[i].hitTimer != -1) {
					switch (popups[i].lane) {
						case 0:
							drawNumber(digitSprite, popups[i].popupValue, laneStarts[0][0], laneStarts[0][1] - popups[i].hitTimer, false, 44, 7);
							break;
						case 1:
							drawNumber(digitSprite, popups[i].popupValue, laneStarts[1][0], laneStarts[1][1] - popups[i].hitTimer, false, 44, 7);
							break;
						case 2:
							drawNumber(digitSprite, popups[i].popupValue, laneStarts[2][0], laneStarts[2][1] - popups[i].hitTimer, false, 44, 7);
							break;
						case 3:
							drawNumber(digitSprite, popups[i].popupValue, laneStarts[3][0], laneStarts[3][1] - popups[i].hitTimer, false, 44, 7);
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public static int findFreePopup() {
		int freeID = 0;
		for (int i = 0; i < popups.length; i++) { // ค้นหา Sprite ที่ว่าง
			if (popups[i] != null && popups[i].active == -1)
				freeID = i;
		}
		return freeID;
	}

	/**
	 * Tutorial sequence for level 0 of mode 1. Most steps show a text row and wait until
	 * clockTicks % 60 == 59, then zero clockTicks so each wait counts from the start of its step.
	 * Each step zeroes keySnapshot entries every frame; the indices it leaves out keep whatever value
	 * is set elsewhere.
	 */
	private static void runStageScript() {
		digitSprite.draw(screenGraphics, 0, 0, 22);
		switch (animStep) {
			case -1:
				animStep++;
				break;
			case 0:
				drawRowCentered(screenGraphics, 136, SCREEN_CENTER, 17, 17, 3);
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				lastVisitorIndex = 0;
				Sprite.accelStep = 40;
				if ((int) clockTicks % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 1:
				drawRowCentered(screenGraphics, 137, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				if ((int) clockTicks % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 2:
				drawRowCentered(screenGraphics, 138, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[5] = 0;
				if (isFillingMug()) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 3:
				drawRowCentered(screenGraphics, 139, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[4] = 0;
				if (isServingMug()) {
					animStep++;
					clockTicks = 0L;
					startMovement();
				}
				break;
			case 4:

				Sprite.retreatSpeed = 150;
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				if (animDone)
					animStep++;
				break;
			case 5:
				drawRowCentered(screenGraphics, 140, SCREEN_CENTER, 17, 17, 3);
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				lastVisitorIndex = 1;
				Sprite.accelStep = 30;
				if ((int) clockTicks % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 6:
				drawRowCentered(screenGraphics, 141, SCREEN_CENTER, 17, 17, 3);
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				Sprite.accelStep = 30;
				if ((int) clockTicks % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 7:
				drawRowCentered(screenGraphics, 142, SCREEN_CENTER, 17, 17, 3);
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				Sprite.accelStep = 30;
				if ((int) clockTicks % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 8:
				drawRowCentered(screenGraphics, 143, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				if ((int) clockTicks % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 9:
				drawRowCentered(screenGraphics, 144, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[5] = 0;
				if (isFillingMug() && actorSprite.stopped) {
					animStep++;
					clockTicks = 0L;
					clearKeyStates();
				}
				break;
			case 10:
				drawRowCentered(screenGraphics, 145, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[5] = 0;
				if (isFillingMug() && (int) clockTicks % 3 == (3 - 1)) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 11:
				drawRowCentered(screenGraphics, 146, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				if ((int) clockTicks % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 12:
				drawRowCentered(screenGraphics, 147, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				if ((int) clockTicks % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 13:
				drawRowCentered(screenGraphics, 148, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				if ((int) clockTicks % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 14:
				drawRowCentered(screenGraphics, 149, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				// The cursor is snapped to barRowYs[2] so an overshoot does not carry into the next
				// step.
				if (cursorRow >= barRowYs[2]) {
					animStep++;
					clockTicks = 0L;
					cursorRow = barRowYs[2];
				}
				break;
			case 15:
				drawRowCentered(screenGraphics, 150, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[4] = 0;
				if (isServingMug()) {
					animStep++;
					clockTicks = 0L;
					startMovement();
				}
				break;
			case 16:
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				if (targetReached) {
					if ((int) clockTicks % 40 == (40 - 1)) {
						animStep++;
						clockTicks = 0L;
						stopMovement();
						clearKeyStates();
					}
				} else
					clockTicks = 0L;
				break;
			case 17:
				drawRowCentered(screenGraphics, 151, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				if ((int) clockTicks % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 18:
				drawRowCentered(screenGraphics, 152, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				if ((int) clockTicks % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 19:
				drawRowCentered(screenGraphics, 153, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				if ((int) clockTicks % 60 == 59) {
					animStep++;
					clockTicks = 0L;
					Sprite.chargeSpeed = 150;
				}
				break;
			case 20:
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				if (inputReady) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 21:
				drawRowCentered(screenGraphics, 154, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				if ((int) clockTicks % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 22:
				drawRowCentered(screenGraphics, 155, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				if ((int) clockTicks % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 23:
				drawRowCentered(screenGraphics, 156, SCREEN_CENTER, 17, 17, 3);
				stopMovement();
				keySnapshot[1] = 0;
				keySnapshot[2] = 0;
				keySnapshot[3] = 0;
				keySnapshot[4] = 0;
				keySnapshot[5] = 0;
				if ((int) clockTicks % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 24:
				startMovement();
				if (animDone) {
					forceAdvance = true;
				}
				break;
			default:
				break;
			}

		if (isKeyJustPressed(14)) {
			setState(26);
		}
	}

	private static void stopMovement() {
		Sprite.attackSpeed = 0;
		Sprite.chargeSpeed = 0;
		Sprite.accelStep = 0;
		Sprite.retreatSpeed = 0;
	}

	/**
	 * stopMovement zeroes these same four Sprite values; this sets them to their playing values.
	 */
	private static void startMovement() {
		Sprite.attackSpeed = 600;
		Sprite.selectChargeSpeed();
		Sprite.accelStep = 10;
		Sprite.selectRetreatSpeed();
	}

	// Loads the settings of the current level; the starting tile is set only once.
	private static void loadLevel() {
		// The starting tile is taken from counts only on the first load; later loads keep
		// lastVisitorIndex.
		if (!initDone) {
			lastVisitorIndex = counts[levelIndex] - 1;
			initDone = true; 
		}

		Sprite.accelStep = accelSteps[levelIndex];
		visitorLimit = limits[levelIndex];
		beatInterval = bases[levelIndex];
		// A difficulty2 outside 0-5 leaves penaltyRate unchanged.
		switch (difficulty2) {
		case 0:
			penaltyRate = pairs[0][1];
			return;
		case 1:
			penaltyRate = pairs[1][1];
			return;
		case 2:
			penaltyRate = pairs[2][1];
			return;
		case 3:
			penaltyRate = pairs[3][1];
			return;
		case 4:
			penaltyRate = pairs[4][1];
			return;
		case 5:
			penaltyRate = pairs[5][1];
			break;
		default:
			break;
		}
	}

	/**
	 * Same scan as findFreePopup. When no mug is free, index 0 is returned and its sprite is
	 * overwritten.
	 */
	public static int findFreeMug() {
		int freeID = 0;
		for (int i = 0; i < mugs.length; i++) { // ค้นหา Sprite ที่ว่าง
			if (mugs[i] != null && mugs[i].active == -1)
				freeID = i;
		}
		return freeID;
	}

	/**
	 * Counts the null entries in visitors[0..lastVisitorIndex], storing the running count minus one
	 * in levelGoal as a side effect. It returns true once that count minus one equals
	 * lastVisitorIndex. With slots 0 and 1 null and lastVisitorIndex 1, it returns true at i = 1.
	 */
	private static boolean hasReachedTile() {
		int headIndex = -1;
		for (int i = 0; i < lastVisitorIndex + 1; i++) {
			// each empty tile slot moves the goal forward
			if (visitors[i] == null) {
				headIndex++;
				levelGoal = headIndex;
			}
			if (lastVisitorIndex == headIndex) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean isAtSlotRow() {
	    if (cupSlot0 != -1 && cursorRow == barRowYs[cupSlot0]) return true;
	    if (cupSlot1 != -1 && cursorRow == barRowYs[cupSlot1]) return true;
	    if (cupSlot2 != -1 && cursorRow == barRowYs[cupSlot2]) return true;
	    if (cupSlot3 != -1 && cursorRow == barRowYs[cupSlot3]) return true;
	    return false;
	}

	private static int getSlotValue() {
	    if (cupSlot0 != -1 && cursorRow == barRowYs[cupSlot0]) return barrelType0;
	    if (cupSlot1 != -1 && cursorRow == barRowYs[cupSlot1]) return barrelType1;
	    if (cupSlot2 != -1 && cursorRow == barRowYs[cupSlot2]) return barrelType2;
	    if (cupSlot3 != -1 && cursorRow == barRowYs[cupSlot3]) return barrelType3;
	    return -1;
	}

    static int bulletCount = 0;
    public static int stepDuration = stepDurations[0];
    
	/**
	 * Draws each barrel at the position of its slot. Passes run in slot order 0 to 3, so a barrel
	 * in a higher slot is drawn over one in a lower slot. Slot values index barrelXs and barRowYs, so they
	 * must stay within those arrays. A barrel type other than 0, 1 or 2 draws nothing, because no
	 * switch has a default.
	 */
	private static void drawSlotFrames() {
		if(cupSlot0 == 0 || cupSlot1 == 0 || cupSlot2 == 0 || cupSlot3 == 0){
			if(cupSlot0 == 0) {
				switch(barrelType0) {
				case 0:showPanel(barrelActor0, barrelXs[cupSlot0], barRowYs[cupSlot0], false);break;
				case 1:showPanel(barrelActor1, barrelXs[cupSlot0], barRowYs[cupSlot0], false);break;
				case 2:showPanel(barrelActor2, barrelXs[cupSlot0], barRowYs[cupSlot0], false);break;
				}
			}
			if(cupSlot1 == 0) {
				switch(barrelType1) {
				case 0:showPanel(barrelActor0, barrelXs[cupSlot1], barRowYs[cupSlot1], false);break;
				case 1:showPanel(barrelActor1, barrelXs[cupSlot1], barRowYs[cupSlot1], false);break;
				case 2:showPanel(barrelActor2, barrelXs[cupSlot1], barRowYs[cupSlot1], false);break;
				}
			}
			if(cupSlot2 == 0) {
				switch(barrelType2) {
				case 0:showPanel(barrelActor0, barrelXs[cupSlot2], barRowYs[cupSlot2], false);break;
				case 1:showPanel(barrelActor1, barrelXs[cupSlot2], barRowYs[cupSlot2], false);break;
				case 2:showPanel(barrelActor2, barrelXs[cupSlot2], barRowYs[cupSlot2], false);break;
				}
			}
			if(cupSlot3 == 0) {
				switch(barrelType3) {
				case 0:showPanel(barrelActor0, barrelXs[cupSlot3], barRowYs[cupSlot3], false);break;
				case 1:showPanel(barrelActor1, barrelXs[cupSlot3], barRowYs[cupSlot3], false);break;
				case 2:showPanel(barrelActor2, barrelXs[cupSlot3], barRowYs[cupSlot3], false);break;
				}
			}
		}
			
		if(cupSlot0 == 1 || cupSlot1 == 1 || cupSlot2 == 1 || cupSlot3 == 1){
			if(cupSlot0 == 1) {
				switch(barrelType0) {
				case 0:showPanel(barrelActor0, barrelXs[cupSlot0], barRowYs[cupSlot0], false);break;
				case 1:showPanel(barrelActor1, barrelXs[cupSlot0], barRowYs[cupSlot0], false);break;
				case 2:showPanel(barrelActor2, barrelXs[cupSlot0], barRowYs[cupSlot0], false);break;
				}
			}
			if(cupSlot1 == 1) {
				switch(barrelType1) {
				case 0:showPanel(barrelActor0, barrelXs[cupSlot1], barRowYs[cupSlot1], false);break;
				case 1:showPanel(barrelActor1, barrelXs[cupSlot1], barRowYs[cupSlot1], false);break;
				case 2:showPanel(barrelActor2, barrelXs[cupSlot1], barRowYs[cupSlot1], false);break;
				}
			}
			if(cupSlot2 == 1) {
				switch(barrelType2) {
				case 0:showPanel(barrelActor0, barrelXs[cupSlot2], barRowYs[cupSlot2], false);break;
				case 1:showPanel(barrelActor1, barrelXs[cupSlot2], barRowYs[cupSlot2], false);break;
				case 2:showPanel(barrelActor2, barrelXs[cupSlot2], barRowYs[cupSlot2], false);break;
				}
			}
			if(cupSlot3 == 1) {
				switch(barrelType3) {
				case 0:showPanel(barrelActor0, barrelXs[cupSlot3], barRowYs[cupSlot3], false);break;
				case 1:showPanel(barrelActor1, barrelXs[cupSlot3], barRowYs[cupSlot3], false);break;
				case 2:showPanel(barrelActor2, barrelXs[cupSlot3], barRowYs[cupSlot3], false);break;
				}
			}
		}
		
		if(cupSlot0 == 2 || cupSlot1 == 2 || cupSlot2 == 2 || cupSlot3 == 2){
			if(cupSlot0 == 2) {
				switch(barrelType0) {
				case 0:showPanel(barrelActor0, barrelXs[cupSlot0], barRowYs[cupSlot0], false);break;
				case 1:showPanel(barrelActor1, barrelXs[cupSlot0], barRowYs[cupSlot0], false);break;
				case 2:showPanel(barrelActor2, barrelXs[cupSlot0], barRowYs[cupSlot0], false);break;
				}
			}
			if(cupSlot1 == 2) {
				switch(barrelType1) {
				case 0:showPanel(barrelActor0, barrelXs[cupSlot1], barRowYs[cupSlot1], false);break;
				case 1:showPanel(barrelActor1, barrelXs[cupSlot1], barRowYs[cupSlot1], false);break;
				case 2:showPanel(barrelActor2, barrelXs[cupSlot1], barRowYs[cupSlot1], false);break;
				}
			}
			if(cupSlot2 == 2) {
				switch(barrelType2) {
				case 0:showPanel(barrelActor0, barrelXs[cupSlot2], barRowYs[cupSlot2], false);break;
				case 1:showPanel(barrelActor1, barrelXs[cupSlot2], barRowYs[cupSlot2], false);break;
				case 2:showPanel(barrelActor2, barrelXs[cupSlot2], barRowYs[cupSlot2], false);break;
				}
			}
			if(cupSlot3 == 2) {
				switch(barrelType3) {
				case 0:showPanel(barrelActor0, barrelXs[cupSlot3], barRowYs[cupSlot3], false);break;
				case 1:showPanel(barrelActor1, barrelXs[cupSlot3], barRowYs[cupSlot3], false);break;
				case 2:showPanel(barrelActor2, barrelXs[cupSlot3], barRowYs[cupSlot3], false);break;
				}
			}
		}
		
		
		if(cupSlot0 == 3 || cupSlot1 == 3 || cupSlot2 == 3 || cupSlot3 == 3){
			if(cupSlot0 == 3) {
				switch(barrelType0) {
				case 0:showPanel(barrelActor0, barrelXs[cupSlot0], barRowYs[cupSlot0], false);break;
				case 1:showPanel(barrelActor1, barrelXs[cupSlot0], barRowYs[cupSlot0], false);break;
				case 2:showPanel(barrelActor2, barrelXs[cupSlot0], barRowYs[cupSlot0], false);break;
				}
			}
			if(cupSlot1 == 3) {
				switch(barrelType1) {
				case 0:showPanel(barrelActor0, barrelXs[cupSlot1], barRowYs[cupSlot1], false);break;
				case 1:showPanel(barrelActor1, barrelXs[cupSlot1], barRowYs[cupSlot1], false);break;
				case 2:showPanel(barrelActor2, barrelXs[cupSlot1], barRowYs[cupSlot1], false);break;
				}
			}
			if(cupSlot2 == 3) {
				switch(barrelType2) {
				case 0:showPanel(barrelActor0, barrelXs[cupSlot2], barRowYs[cupSlot2], false);break;
				case 1:showPanel(barrelActor1, barrelXs[cupSlot2], barRowYs[cupSlot2], false);break;
				case 2:showPanel(barrelActor2, barrelXs[cupSlot2], barRowYs[cupSlot2], false);break;
				}
			}
			if(cupSlot3 == 3) {
				switch(barrelType3) {
				case -1:break;
				case 0:showPanel(barrelActor0, barrelXs[cupSlot3], barRowYs[cupSlot3], false);break;
				case 1:showPanel(barrelActor1, barrelXs[cupSlot3], barRowYs[cupSlot3], false);break;
				case 2:showPanel(barrelActor2, barrelXs[cupSlot3], barRowYs[cupSlot3], false);break;
				}
			}
		}
	}
	private static void updateSprites() {
		int i, j;

		// This pass updates indices up to and including lastVisitorIndex. The overlap pass below only
		// compares indices under lastVisitorIndex.
		for (i = 0; i < lastVisitorIndex+1; i++) {
			if (visitors[i] == null)
				continue;
			visitors[i].update();
		}

		if (lastVisitorIndex == 0)
			return;

		// Push apart idle tiles that overlap on the same row
		for (i = 0; i < lastVisitorIndex-1; i++) {
			if (visitors[i] == null)
				continue;
			if (visitors[i].state != 0)
				continue;

			for (j = i+1; j < lastVisitorIndex; j++) {
				if (visitors[j] == null)
					continue;
				if (visitors[j].state != 0)
					continue;

				if (Math.abs(visitors[i].posY - visitors[j].posY) != 0)
					continue;
				if (Math.abs(visitors[i].posX - visitors[j].posX) > 2)
					continue;

				if (visitors[i].posX > visitors[j].posX) {
					visitors[i].posX++;
					visitors[j].posX -= 2;
				} else {
					visitors[i].posX--;
					visitors[j].posX += 2;
				}
			}
		}

	}
	private static void updateMugs() {
		int i;

		// Mug slots are never nulled by removeSprite, so an active value of -1 is what marks a
		// free slot here.
		for (i = 0; i < mugs.length; i++) {
			if (mugs[i] == null)
				continue;
			if (mugs[i].active == -1)
				continue;
			mugs[i].update();
		}

	}
	private static void movePlayer(int x, int y) {
		actorSprite.setPosition(x, y);
		actorSprite.update();
	}
	private static void stepRising() {
		switch(difficulty){
			case 0:stepDuration = stepDurations[0];break;
			case 1:stepDuration = stepDurations[1];break;
			case 2:stepDuration = stepDurations[2];break;
			case 3:stepDuration = stepDurations[3];break;
			case 4:stepDuration = stepDurations[4];break;
			case 5:stepDuration = stepDurations[5];break;
		}
		stageCounter += 1;
		int a = (39 * stageCounter) / stepDuration; 
		int b = 0;
		if(stageCounter != 0) b = (39 * (stageCounter - 1)) / stepDuration;
		cursorRow -= (a - b);
		if(stepDuration < 4) {
			cursorTop += 4;
		}else{
			if(stageCounter % (stepDuration / 4) == 0) cursorTop += 1;
		}
		// The step also ends early once the actor enters a filling or a serving state.
		if(stageCounter >= stepDuration || isFillingMug() || isServingMug()){
			stageCounter = 0;
			isMovingUp = false;
		}
	}
	private static void stepFalling() {
		switch(difficulty){
			case 0:stepDuration = stepDurations[0];break;
			case 1:stepDuration = stepDurations[1];break;
			case 2:stepDuration = stepDurations[2];break;
			case 3:stepDuration = stepDurations[3];break;
			case 4:stepDuration = stepDurations[4];break;
			case 5:stepDuration = stepDurations[5];break;
		}
		stageCounter += 1;
		int a = (39 * stageCounter) / stepDuration; 
		int b = 0;
		if(stageCounter != 0) b = (39 * (stageCounter - 1)) / stepDuration;
		cursorRow += (a - b);
		if(stepDuration < 4) {
			cursorTop -= 4;
		}else{
			if(stageCounter % (stepDuration / 4) == 0) cursorTop -= 1;
		}
		if(stageCounter >= stepDuration || isFillingMug() || isServingMug()){
			stageCounter = 0;
			isMovingDown = false;
		}
	}
    private static int laneIndex() {
    	if(cursorRow == barRowYs[0]) 		return 0;
    	else if(cursorRow == barRowYs[1]) return 1;
    	else if(cursorRow == barRowYs[2]) return 2;
    	else if(cursorRow == barRowYs[3]) return 3;
    	else 						return 4;
    }
    private static boolean isOnLane() {
    	if(laneIndex() >= 0 && laneIndex() <= 3) return true;
    	else								  	   return false;
    }
    private static boolean isMoving() {
    	if(isMovingUp || isMovingDown) return true;
    	else						   return false;
    }
    private static boolean isNotOnTopLane(){
    	if(laneIndex() == 0) 	return false;
    	else 					return true;
    }
    private static boolean isNotOnBottomLane(){
    	// Compares cursorRow directly, so this is the same as laneIndex() != 3.
    	if(cursorRow == barRowYs[3]) 	return false;
    	else					return true;
    }
    
    /**
     * Mode 1 resets the tile, clears its array entry and sets animDone, even when the sprite is
     * not found. Mode 2 only resets the mug and keeps it in the pool for reuse. The loop bounds
     * 450 and 10 match the array sizes.
     */
    public static void removeSprite(Sprite s) {
        int i;
        if(s == null) return;
        switch(s.mode){
        case 0:break;
        case 1:for(i = 0; i < 450; i++) {
        			if(visitors[i] == s) {
        				visitors[i].reset();
        				visitors[i] = null;
        				break;
        			}
        		}
        		animDone = true;break;
        case 2:for(i = 0; i < 10; i++) {
					if(mugs[i] == s) {
						mugs[i].reset();
						break;
					}
        		}break;
        }
    }
    private static boolean isFillingMug(){
    	if(actorSprite.state == 30 || actorSprite.state == 31 || actorSprite.state == 32 || actorSprite.state == 33 ||
    	actorSprite.state == 34 || actorSprite.state == 35 || actorSprite.state == 36 || actorSprite.state == 37 ||
    	actorSprite.state == 38) return true;
    	else return false;
    }
    private static boolean isNotServingMug(){
    	if(actorSprite.state == 40 || actorSprite.state == 41 || actorSprite.state == 42 || actorSprite.state == 43 ||
    	actorSprite.state == 44 || actorSprite.state == 45 || actorSprite.state == 46 || actorSprite.state == 47 ||
    	actorSprite.state == 48) return false;
    	else return true;
    }
    /**
     * States 40 to 48 are the animations that setServeAnimation sets.
     */
    private static boolean isServingMug(){
    	if(actorSprite.state == 40 || actorSprite.state == 41 || actorSprite.state == 42 || actorSprite.state == 43 ||
    	actorSprite.state == 44 || actorSprite.state == 45 || actorSprite.state == 46 || actorSprite.state == 47 ||
    	actorSprite.state == 48) return true;
    	else return false;
    }
    /**
     * Starts a mug with animation actionType * 3 + actionSubtype - 1. A subtype of 0 starts
     * nothing. The slot comes from findFreeMug and is used without a check.
     */
    private static void setMugAnimation() {
    	switch(actionType) {
	    	case -1:break;
    		case 0:switch(actionSubtype) {
					case 1:mugs[findFreeMug()].setAnimation(0);break;
					case 2:mugs[findFreeMug()].setAnimation(1);break;
					case 3:mugs[findFreeMug()].setAnimation(2);break;
		    		}break;
    		case 1:switch(actionSubtype) {
					case 1:mugs[findFreeMug()].setAnimation(3);break;
					case 2:mugs[findFreeMug()].setAnimation(4);break;
					case 3:mugs[findFreeMug()].setAnimation(5);break;
					}break;
    		case 2:switch(actionSubtype) {
					case 1:mugs[findFreeMug()].setAnimation(6);break;
					case 2:mugs[findFreeMug()].setAnimation(7);break;
					case 3:mugs[findFreeMug()].setAnimation(8);break;}break;
    	}
    }
    /**
     * The animation is actionType * 3 + actionSubtype, and 0 when there is no action or the
     * subtype is 0. setMoveDownAnimation and setMoveUpAnimation use the same layout offset by 10 and 20.
     */
    private static void setIdleAnimation() {
    	switch(actionType) {
    		case -1:actorSprite.setAnimation(0);break;
    		case 0:switch(actionSubtype) {
					case 0:actorSprite.setAnimation(0);break;
					case 1:actorSprite.setAnimation(1);break;
					case 2:actorSprite.setAnimation(2);break;
					case 3:actorSprite.setAnimation(3);break;}break;
    		case 1:switch(actionSubtype) {
					case 0:actorSprite.setAnimation(0);break;
					case 1:actorSprite.setAnimation(4);break;
					case 2:actorSprite.setAnimation(5);break;
					case 3:actorSprite.setAnimation(6);break;}break;
    		case 2:switch(actionSubtype) {
					case 0:actorSprite.setAnimation(0);break;
					case 1:actorSprite.setAnimation(7);break;
					case 2:actorSprite.setAnimation(8);break;
					case 3:actorSprite.setAnimation(9);break;}break;
    	}
    }
    private static void setMoveDownAnimation() {
    	switch(actionType) {
    		case -1:actorSprite.setAnimation(10);break;
    		case 0:switch(actionSubtype) {
					case 0:actorSprite.setAnimation(10);break;
					case 1:actorSprite.setAnimation(11);break;
					case 2:actorSprite.setAnimation(12);break;
					case 3:actorSprite.setAnimation(13);break;}break;
    		case 1:switch(actionSubtype) {
					case 0:actorSprite.setAnimation(10);break;
					case 1:actorSprite.setAnimation(14);break;
					case 2:actorSprite.setAnimation(15);break;
					case 3:actorSprite.setAnimation(16);break;}break;
    		case 2:switch(actionSubtype) {
					case 0:actorSprite.setAnimation(10);break;
					case 1:actorSprite.setAnimation(17);break;
					case 2:actorSprite.setAnimation(18);break;
					case 3:actorSprite.setAnimation(19);break;}break;
    	}
    }
    private static void setMoveUpAnimation() {
    	switch(actionType) {
    		case -1:actorSprite.setAnimation(20);break;
    		case 0:switch(actionSubtype) {
					case 0:actorSprite.setAnimation(20);break;
					case 1:actorSprite.setAnimation(21);break;
					case 2:actorSprite.setAnimation(22);break;
					case 3:actorSprite.setAnimation(23);break;}break;
    		case 1:switch(actionSubtype) {
					case 0:actorSprite.setAnimation(20);break;
					case 1:actorSprite.setAnimation(24);break;
					case 2:actorSprite.setAnimation(25);break;
					case 3:actorSprite.setAnimation(26);break;}break;
    		case 2:switch(actionSubtype) {
					case 0:actorSprite.setAnimation(20);break;
					case 1:actorSprite.setAnimation(27);break;
					case 2:actorSprite.setAnimation(28);break;
					case 3:actorSprite.setAnimation(29);break;}break;
    	}
    }
    /**
     * The animation is 40 + actionType * 3 + actionSubtype - 1. These are the serving states
     * checked by isServingMug.
     */
    private static void setServeAnimation() {
    	switch(actionType) {
    		case -1:break;
    		case 0:switch(actionSubtype) {
					case 1:actorSprite.setAnimation(40);break;
					case 2:actorSprite.setAnimation(41);break;
					case 3:actorSprite.setAnimation(42);break;}break;
    		case 1:switch(actionSubtype) {
					case 1:actorSprite.setAnimation(43);break;
					case 2:actorSprite.setAnimation(44);break;
					case 3:actorSprite.setAnimation(45);break;}break;
    		case 2:switch(actionSubtype) {
					case 1:actorSprite.setAnimation(46);break;
					case 2:actorSprite.setAnimation(47);break;
					case 3:actorSprite.setAnimation(48);break;}break;
    	}
    }
    /**
     * The slot value selects actionType and comboCount selects the subtype. The filling animation
     * is 30 + type * 3 + cursor - 1. When comboCount is outside 1 to 3, actionType still changes
     * but actionSubtype keeps its old value.
     */
    private static void chooseAction() {
    	switch(getSlotValue()) {
    		case -1:break;
    		case 0:
    			actionType = 0;
    			switch(comboCount) {
    				case 1:actionSubtype = 1;actorSprite.setAnimation(30);break;
    				case 2:actionSubtype = 2;actorSprite.setAnimation(31);break;
    				case 3:actionSubtype = 3;actorSprite.setAnimation(32);break;
    			}break;
    		case 1:
    			actionType = 1;
    			switch(comboCount) {
    				case 1:actionSubtype = 1;actorSprite.setAnimation(33);break;
    				case 2:actionSubtype = 2;actorSprite.setAnimation(34);break;
    				case 3:actionSubtype = 3;actorSprite.setAnimation(35);break;
    			}break;
    		case 2:
    			actionType = 2;
    			switch(comboCount) {
    				case 1:actionSubtype = 1;actorSprite.setAnimation(36);break;
    				case 2:actionSubtype = 2;actorSprite.setAnimation(37);break;
    				case 3:actionSubtype = 3;actorSprite.setAnimation(38);break;
    			}break;
    	}
    }
    // Ticks are counted at 19 per second
    private static int secondsOf(int x) {
        if(fps <= 1) fps = 2;
        return x / 19 % 60;
    }
    private static int minutesOf(int x) {
        if(fps <= 1) fps = 2;
        return x / 19 / 60;
    }
    private static boolean isSpecialStage() {
        if(levelIndex == 1 || levelIndex == 5 ||levelIndex == 6 || levelIndex == 12 || levelIndex == 13) return true;
        else return false;
    }
    private static void drawLevelResults() { 
        if(needsRedraw) {
        	renderFrame();
        	drawShade(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        	needsRedraw = false;
        	stopMusic();
        }
        introTimer++;
        screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        fillClipRect(0x883344, 54, 90, 129, 110);
        digitSprite.draw(screenGraphics, SCREEN_CENTER, 160, 17);
        // levelIndex must be at least 1 to index bases and limits. The 1000 bonus is given only
        // while clearTicks stays under their product.
        if(clearTicks < bases[levelIndex - 1] * limits[levelIndex - 1]) bonusScore = 1000;
        else bonusScore = 0;
        stageBonus = (levelIndex - 1) * 500;
        penalty = reserveCoins * penaltyRate;
        levelTotal = bonusScore + coinScore + stageBonus - penalty;
        // Each score line counts up for five ticks per digit, one after another
        int a = digitCount(bonusScore) * 5;
        int b = digitCount(coinScore) * 5;
        int c = digitCount(stageBonus) * 5;
        int d = digitCount(penalty) * 5;
        int e = digitCount(levelTotal) * 5;
        boolean ia = false;
        boolean ib = false;
        boolean ic = false;
        boolean id = false;
        boolean ie = false;
        if(introTimer < a) drawDigits(digitSprite, bonusScore, 135, 113, 34, 0x7);
        else {ia = true;}
        if(introTimer >= a) {
            if(introTimer - a < b)
                drawDigits(digitSprite, coinScore, 135, 131, 34, 0x7);
            else {ib = true;}
        }
        if(introTimer - a >= b) {
            if(introTimer - a - b < c)
                drawDigits(digitSprite, stageBonus, 135, 149, 34, 0x7);
            else {ic = true;}
        }
        if(introTimer - a - b >= c) {
            if(introTimer - a - b - c < d)
                drawDigits(digitSprite, penalty, 135, 167, 34, 0x7);
            else {id = true;}
        }
        if(introTimer - a - b - c >= d) {
            if(introTimer - a - b - c - d < e)
                drawDigits(digitSprite, levelTotal, 135, 185, 34, 0x7);
            else {ie = true;}
        }
        if(isKeyJustPressed(5)) {
            introTimer = (short)((a + b + c + d + e) + 1);
            ia = true;ib = true;ic = true;id = true;ie = true;
            drawSoftkeyLabels(-1, 4);
        }
        if(ia) {
            drawNumber(digitSprite, bonusScore, 135, 113, false, 34, 0x7);
            if(ib) {
                drawNumber(digitSprite, coinScore, 135, 131, false, 34, 0x7);
                if(ic) {
                    drawNumber(digitSprite, stageBonus, 135, 149, false, 34, 0x7);
                    if(id) {
                        drawNumber(digitSprite, penalty, 135, 167, false, 34, 0x7);
                        if(ie) {
                            drawNumber(digitSprite, levelTotal, 135, 185, false, 34, 0x7);
                            drawSoftkeyLabels(-1, 4);
                        }
                    }
                }
            }
        }
        if(isKeyJustPressed(13) && introTimer >= a + b + c + d + e) {
        	if(levelIndex == 13 && gameMode == 1) loadFaceBusts();
            introTimer = 0;
            accumulatedScore += levelTotal;
            syncSaveSlot(true);
            setState(lastMode);
        }
    }


	public static int shopCursor = 0;
	public static boolean inBuyConfirm = false;
	public static boolean confirmYes = false;
	public static boolean inLeaveConfirm = false;
	public static boolean confirmSelected = false;

	public static boolean notEnoughCoins = false;
	public static boolean maxReached = false;
	public static int effectIndex = 0;
	public static int blinkTimer = 0;
	public static int flashTimer2 = 0;
	static int drawStepCounter = 0;

	private static void drawShopScreen()
	{
		if (!initialized)
		{
			loadSound(3);
			playMusic(3);
			initialized = true;
		}

		screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		fillClipRect(0x99dd44, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		clearAndDrawFrame();
		if (isKeyJustPressed(5) && !introDone)
		{
			introDone = true;
			clearKeyStates();
		}

		if (!introDone)
		{

			fillClipRect(0xcc6655, 34, 130, 176, 67);
			digitSprite.draw(screenGraphics, SCREEN_CENTER, 160, 18);
			screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			drawRowCentered(screenGraphics, 40, SCREEN_CENTER, 120 + 11 * 2, 13, 3);
			drawRowCentered(screenGraphics, 4, SCREEN_CENTER, 190, 13, 3);
			return;
		}
		else
		{
			fillClipRect(0xffcc66, 28, 57, 186, 240);
			fillClipRect(0xcc6655, 103, 74, 106, 136);
			fillClipRect(0xcc6655, 40, 233, 163, 45);
			digitSprite.draw(screenGraphics, SCREEN_CENTER, 160, 6);
			faceBustActors[playerVariant].draw(screenGraphics, 37, 75, 1);

			drawNumber(digitSprite, accumulatedScore, SCREEN_WIDTH - 90, 209, false, 24, 7);
			drawNumber(digitSprite, difficulty, SCREEN_WIDTH - 75, 91, false, 24, 7);
			drawNumber(digitSprite, difficulty2, SCREEN_WIDTH - 75, 121, false, 24, 7);
			drawNumber(digitSprite, savedCatC, SCREEN_WIDTH - 75, 151, false, 24, 7);
			drawNumber(digitSprite, savedCatD, SCREEN_WIDTH - 75, 181, false, 24, 7);

			digitSprite.draw(screenGraphics, 132, 98, 9 + difficulty);
			digitSprite.draw(screenGraphics, 132, 128, 9 + difficulty2);
			digitSprite.draw(screenGraphics, 132, 158, 9 + savedCatC);
			digitSprite.draw(screenGraphics, 132, 188, 9 + savedCatD);

			drawRowCentered(screenGraphics, 125 + shopCursor, 41, 246, 12, 6);
			showPanel(characterSprites, 159, 93 + 30 * shopCursor, false);
			if (notEnoughCoins)
			{
				drawShade(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				fillClipRect(0xcc6655, 34, 130, 176, 67);
				digitSprite.draw(screenGraphics, SCREEN_CENTER, 160, 18);
				screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				drawRowCentered(screenGraphics, 40 + 3, SCREEN_CENTER, 120 + 11 * 2, 13, 3);
				drawRowCentered(screenGraphics, 4, SCREEN_CENTER, 190, 13, 3);
				if (isKeyJustPressed(5))
				{
					notEnoughCoins = false;
					confirmYes = false;
					return;
				}
			}
			if (maxReached)
			{
				drawShade(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				fillClipRect(0xcc6655, 34, 130, 176, 67);
				digitSprite.draw(screenGraphics, SCREEN_CENTER, 160, 18);
				drawRowCentered(screenGraphics, 28, SCREEN_CENTER, 120 + 11 * 2, 13, 3);
				drawRowCentered(screenGraphics, 4, SCREEN_CENTER, 190, 13, 3);
				
				drawSoftkeyLabels(-1, 4);
				if (isKeyJustPressed(5))
				{
					maxReached = false;
					return;
				}
			}

			if (inBuyConfirm)
			{
				drawShade(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				fillClipRect(0xcc6655, 34, 130, 176, 67);
				digitSprite.draw(screenGraphics, SCREEN_CENTER, 160, 18);
				screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				drawRowCentered(screenGraphics, 41, 30, 120 + 11 * 2, 13, 6);

				// upgrade price of the selected item; maxed items show the notice instead
				switch (shopCursor)
				{
				// Level 5 is the maximum. upgradePrices is only indexed with a level below 5, so it needs
				// entries 0..4. A maxed item closes this menu and shows the notice instead.
				case 0:
					if (difficulty < 5)
						drawNumber(digitSprite, upgradePrices[difficulty], 132, 145, false, 24, 7);
					else
					{
						maxReached = true;
						inBuyConfirm = false;
						return;
					}
					break;
				case 1:
					if (difficulty2 < 5)
						drawNumber(digitSprite, upgradePrices[difficulty2], 132, 145, false, 24, 7);
					else
					{
						maxReached = true;
						inBuyConfirm = false;
						return;
					}
					break;
				case 2:
					if (savedCatC < 5)
						drawNumber(digitSprite, upgradePrices[savedCatC], 132, 145, false, 24, 7);
					else
					{
						maxReached = true;
						inBuyConfirm = false;
						return;
					}
					break;
				case 3:
					if (savedCatD < 5)
						drawNumber(digitSprite, upgradePrices[savedCatD], 132, 145, false, 24, 7);
					else
					{
						maxReached = true;
						inBuyConfirm = false;
						return;
					}
					break;
				}
				screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				drawRowCentered(screenGraphics, 42, 164, 120 + 11 * 2, 13, 6);
				drawRowCentered(screenGraphics, 18, SCREEN_CENTER, 166, 13, 3);
				drawRowCentered(screenGraphics, 19, SCREEN_CENTER, 120 + 69, 13, 3);
				showPanel(buttonSprite, 87, confirmYes ? 167 : 189, false);

				drawSoftkeyLabels(-1, 4);

				if (isKeyJustPressed(1))
				{
					if (confirmYes)
						confirmYes = false;
					else
						confirmYes = true;
				}
				else if (isKeyJustPressed(2))
				{
					if (!confirmYes)
						confirmYes = true;
					else
						confirmYes = false;
				}
				else if (isKeyJustPressed(13) || isKeyJustPressed(5))
				{
					if (confirmYes)
						switch (shopCursor)
						{
						case 0:
							if (accumulatedScore >= upgradePrices[difficulty] && difficulty < 5)
							{
								accumulatedScore -= upgradePrices[difficulty];
								if (difficulty < 5)
									difficulty++;
							}
							else
							{
								notEnoughCoins = true;
								inBuyConfirm = false;
								return;
							}
							break;
						case 1:
							if (accumulatedScore >= upgradePrices[difficulty2] && difficulty2 < 5)
							{
								accumulatedScore -= upgradePrices[difficulty2];
								if (difficulty2 < 5)
									difficulty2++;
							}
							else
							{
								notEnoughCoins = true;
								inBuyConfirm = false;
								return;
							}
							break;
						case 2:
							if (accumulatedScore >= upgradePrices[savedCatC] && savedCatC < 5)
							{
								accumulatedScore -= upgradePrices[savedCatC];
								if (savedCatC < 5)
									savedCatC++;
							}
							else
							{
								notEnoughCoins = true;
								inBuyConfirm = false;
								return;
							}
							break;
						case 3:
							if (accumulatedScore >= upgradePrices[savedCatD] && savedCatD < 5)
							{
								accumulatedScore -= upgradePrices[savedCatD];
								if (savedCatD < 5)
									savedCatD++;
							}
							else
							{
								notEnoughCoins = true;
								inBuyConfirm = false;
								return;
							}
							break;
						}
					else
					{
						inBuyConfirm = false;
						return;
					}
					inBuyConfirm = false;
					confirmYes = false;
					return;
				}
			}
			if (inLeaveConfirm)
			{
				drawShade(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				fillClipRect(0xcc6655, 34, 130, 176, 67);
				digitSprite.draw(screenGraphics, SCREEN_CENTER, 160, 18);
				screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				drawRowCentered(screenGraphics, 39, SCREEN_CENTER, 120 + 11 * 2, 13, 3);
				drawRowCentered(screenGraphics, 18, SCREEN_CENTER, 166, 13, 3);
				drawRowCentered(screenGraphics, 19, SCREEN_CENTER, 189, 13, 3);

				showPanel(buttonSprite, 87, confirmSelected ? 167 : 189, false);

				drawSoftkeyLabels(-1, 4);

				if (isKeyJustPressed(1))
				{
					if (confirmSelected)
						confirmSelected = false;
					else
						confirmSelected = true;
				}
				else if (isKeyJustPressed(2))
				{
					if (!confirmSelected)
						confirmSelected = true;
					else
						confirmSelected = false;
				}
				else if (isKeyJustPressed(13) || isKeyJustPressed(5))
				{
					if (!confirmSelected)
					{
						inLeaveConfirm = false;
						return;
					}
					else
					{
						if (isSpecialStage())
						{
							dialogueLine = ranges[levelIndex][0];
							if (levelIndex == 13 && gameMode == 1)
							{
								loadSound(3);
								playMusic(3);
							}
							else
							{
								loadSound(4);
								playMusic(4);
							}
							loadFaceBusts();
							// lineFaceIds holds 1-based ids, and faceBustActors has 3 entries,
							// so an id must be 1..3.
							faceBustActors[lineFaceIds[dialogueLine] - 1].setAnimation(animFrame);
							setState(29);
						}
						else
						{
							gameMode = 1;
							setState(7);
						}
						inLeaveConfirm = false;
						confirmSelected = false;
					}
				}
			}
		}
		if (!inBuyConfirm && !inLeaveConfirm && !notEnoughCoins && !maxReached && state != 7)
		{
			drawSoftkeyLabels(6, 4);
			if (isKeyJustPressed(1))
			{
				if (shopCursor > 0)
					shopCursor--;
				else
					shopCursor = 3;
			}
			else if (isKeyJustPressed(2))
			{
				if (shopCursor < 3)
					shopCursor++;
				else
					shopCursor = 0;
			}
			else if (isKeyJustPressed(5) || isKeyJustPressed(13))
			{
				switch (shopCursor)
				{
				case 0:
					if (difficulty == 5)
						maxReached = true;
					else
						inBuyConfirm = true;
					break;
				case 1:
					if (difficulty2 == 5)
						maxReached = true;
					else
						inBuyConfirm = true;
					break;
				case 2:
					if (savedCatC == 5)
						maxReached = true;
					else
						inBuyConfirm = true;
					break;
				case 3:
					if (savedCatD == 5)
						maxReached = true;
					else
						inBuyConfirm = true;
					break;
				}
			}
			else if (isKeyJustPressed(14))
			{
				inLeaveConfirm = true;
			}
		}

	}

	/**
	 * True for the level 0 prologue in mode 1 until isBusy is set when play starts, and always for
	 * the level 13 ending in mode 1.
	 */
	private static boolean isPrologueOrEnding()
	{
		if ((levelIndex == 0 && (gameMode == 1 && !isBusy)) || (levelIndex == 13 && gameMode == 1))
			return true;
		return false;
	}

	private static void drawStoryScreen()
	{
		if (needsRedraw)
		{
			if (levelIndex == 13 && gameMode == 1)
			{
				loadSound(3);
				playMusic(3);
			}
			needsRedraw = false;
		}
		screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawSpeakerBust();

		fillScreenRect(screenGraphics, 0xcc6655, 6, 233, 226, 55);

		digitSprite.draw(screenGraphics, SCREEN_CENTER, SCREEN_HEIGHT - 46 - 10, 19);
		// A true result means the last page has been shown. The face busts are then reset to
		// state -1 before their animation is restarted.
		if (revealTextPage(screenGraphics, ranges[levelIndex][1], 0, 240, 14, 4))
		{
			for (int i = 0; i < 3; i++)
			{
				faceBustActors[i].state = -1;
				faceBustActors[i].setAnimation(animFrame);
			}
			// Level 13 in mode 1 leads to the ending (state 24). Any other level starts play in
			// state 7 and sets isBusy, so the level 0 prologue is not shown again.
			if (levelIndex == 13 && gameMode == 1)
			{
				endingPlaying = true;
				introTimer = 0;
				releaseFaceBusts();
				loadEndFrames();
				setState(24);
			}
			else
			{
				gameMode = 1;
				setState(7);
				isBusy = true;
			}
		}
		else if (isKeyJustPressed(14))
		{
			setState(26);
		}
		if (state != 26)
		{
			drawSoftkeyLabels(7, 4);
		}
	}

	private static void restartSpeakerBust()
	{
		int actor = lineFaceIds[dialogueLine] - 1;
		faceBustActors[actor].setAnimation(animFrame);

	}

	private static void drawSpeakerBust()
	{
		int spriteToShow = lineFaceIds[dialogueLine] - 1;
		int drawX = spriteToShow == 2 ? 175 : 0;
		showPanel(faceBustActors[spriteToShow], drawX, 227, false);
	}

	private static void drawHud()
	{
		if (accumulatedScore <= 0)
			accumulatedScore = 0;
		fillClipRect(0xcc6655, 240 - 228, 266, 218, 42);
		digitSprite.draw(screenGraphics, SCREEN_CENTER, SCREEN_HEIGHT, 0);
		if (gameMode == 2)
		{
			drawNumber(digitSprite, score, 90 + 12 + 13, 281, false, 24, 7);
		}
		else
		{
			drawNumber(digitSprite, accumulatedScore, 90 + 12 + 13, 281, false, 24, 7);

		}
		drawNumber(digitSprite, reserveCoins, 90 + 12 + 13, 301, false, 34, 7);
		int minutes = minutesOf((int) clockTicks);
		int seconds = secondsOf((int) clockTicks);
		drawNumber(digitSprite, minutes, 189, 290, true, 24, 7);
		drawNumber(digitSprite, seconds, 208, 290, true, 24, 7);
		digitSprite.draw(screenGraphics, 202, 290, 23);
		barSprite.update();
		faceBustActors[playerVariant].draw(screenGraphics, 43, SCREEN_HEIGHT, 3);
		if (flashActive)
		{
			flashTimer2++;
			if (flashTimer2 <= 30)
				faceBustActors[playerVariant].draw(screenGraphics, 43, SCREEN_HEIGHT, 5);
			else
			{
				flashTimer2 = 0;
				flashActive = false;
			}
		}
		if (blinkActive)
		{
			blinkTimer++;
			if (blinkTimer <= 30)
				faceBustActors[playerVariant].draw(screenGraphics, 43, SCREEN_HEIGHT, 4);
			else
			{
				blinkTimer = 0;
				blinkActive = false;
			}
		}
		if (effectActive)
		{
			effectTimer++;
			if (effectTimer <= 30)
				visitorFaces[effectIndex].draw(screenGraphics, 172, 212, 0);
			else
			{
				effectTimer = 0;
				effectActive = false;
			}
		}
		if (state != 21 && !dialogOpen)
		{
			if (state != 19 && state != 20)
			{
				htActor.draw(screenGraphics, 6, SCREEN_HEIGHT, 11);

			}
			if (levelIndex == 0 && gameMode == 1 && state != 26
					&& state != 19 && state != 20)
			{
				drawSoftkeyLabels(7, -1);
			}
		}

	}

	static void drawNumber(Sprite spriteToDraw, int number, int drawX, int drawY, boolean padWithZero, int firstDigitFrame, int glyphSpacing)
	{
		if (number >= 99999999)
		{
			number = 99999999;
		}
		if (number <= 0)
		{
			number = 0;
		}

		int onesDigit = number % 10;
		int tensDigit = number % 100 / 10;
		int hundredsDigit = number % 1000 / 100;
		int thousandsDigit = number % 10000 / 1000;
		int tenThousandsDigit = number % 100000 / 10000;
		int hundredThousandsDigit = number % 1000000 / 100000;
		int millionsDigit = number % 10000000 / 1000000;
		int tenMillionsDigit = number / 10000000;

		if (tenMillionsDigit != 0)
		{
			spriteToDraw.draw(screenGraphics, drawX, drawY, tenMillionsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing, drawY, millionsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 2, drawY, hundredThousandsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 3, drawY, tenThousandsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 4, drawY, thousandsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 5, drawY, hundredsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 6, drawY, tensDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 7, drawY, onesDigit + firstDigitFrame);
		}
		else if (millionsDigit != 0)
		{
			spriteToDraw.draw(screenGraphics, drawX, drawY, millionsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing, drawY, hundredThousandsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 2, drawY, tenThousandsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 3, drawY, thousandsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 4, drawY, hundredsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 5, drawY, tensDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 6, drawY, onesDigit + firstDigitFrame);
		}
		else if (hundredThousandsDigit != 0)
		{
			spriteToDraw.draw(screenGraphics, drawX, drawY, hundredThousandsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing, drawY, tenThousandsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 2, drawY, thousandsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 3, drawY, hundredsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 4, drawY, tensDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 5, drawY, onesDigit + firstDigitFrame);
		}
		else if (tenThousandsDigit != 0)
		{
			spriteToDraw.draw(screenGraphics, drawX, drawY, tenThousandsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing, drawY, thousandsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 2, drawY, hundredsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 3, drawY, tensDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 4, drawY, onesDigit + firstDigitFrame);
		}
		else if (thousandsDigit != 0)
		{
			spriteToDraw.draw(screenGraphics, drawX, drawY, thousandsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing, drawY, hundredsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 2, drawY, tensDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 3, drawY, onesDigit + firstDigitFrame);
		}
		else if (hundredsDigit != 0)
		{
			spriteToDraw.draw(screenGraphics, drawX, drawY, hundredsDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing, drawY, tensDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 2, drawY, onesDigit + firstDigitFrame);
		}
		else if (tensDigit != 0)
		{
			spriteToDraw.draw(screenGraphics, drawX, drawY, tensDigit + firstDigitFrame);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing, drawY, onesDigit + firstDigitFrame);
		}
		else
		{

			// Only reached for values 0..9. With padWithZero the frame at firstDigitFrame (digit
			// 0) is put in front, so 5 is drawn as two glyphs, "05", as the timer needs.
			if (padWithZero)
			{
				spriteToDraw.draw(screenGraphics, drawX, drawY, firstDigitFrame);
				spriteToDraw.draw(screenGraphics, drawX + glyphSpacing, drawY, onesDigit + firstDigitFrame);
			}
			else
			{
				spriteToDraw.draw(screenGraphics, drawX, drawY, onesDigit + firstDigitFrame);
			}
		}
	}

	private static void drawDigits(Sprite sprite, int num, int startX, int startY, int slot, int glyphOffset)
	{
		for (int i = 0; i < digitCount(num); i++)
		{
			if (drawDigitStep(sprite, num, i, startX + i * glyphOffset, startY, slot) && i > digitCount(num) - 1)
			{
				// draw next number
				drawDigitStep(sprite, num, i + 1, startX + (i + 1) * glyphOffset, startY, slot);
			}
		}
	}

	private static boolean drawDigitStep(Sprite sprite, int num, int digit, int drawX, int drawY, int slot)
	{
		int digitToDraw = 0;
		if (drawStepCounter < 4)
		{
			digitToDraw = randomInRange(0, 10); // random digit while flickering
		}
		else
		{
			// digit counts from the left, as drawDigits lays the digits out
			int place = 1;
			for (int k = digitCount(num) - 1; k > digit; k--) place *= 10;
			digitToDraw = num / place % 10;
		}
		if (digitToDraw >= 10)
		{
			digitToDraw = 0;
		}
		else if (digitToDraw < 0)
		{
			digitToDraw = 0;
		}
		sprite.draw(screenGraphics, drawX, drawY, slot + digitToDraw);
		if (drawStepCounter >= 4)
		{
			drawStepCounter = 0;
			return true;
		}
		else
		{
			drawStepCounter++;
			return false;
		}
	}

	private static int digitCount(int num)
	{
		return Integer.toString(num).length();
	}

	// 开场CG
	private static void drawIntroScene()
	{
		introTicks++;
		screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if (introTicks < 280)
			clearAndDrawFrame();
		if (introTicks >= 20 && introTicks <= 59)
		{
			showPanel(faceBustActors[0], 0, 260, false);
			if (faceBustActors[0].stopped)
				cgActor.draw(screenGraphics, 160, 150, 0);
		}

		else if (introTicks >= 60 && introTicks <= 99)
		{
			showPanel(faceBustActors[1], 0, 260, false);

			if (faceBustActors[1].stopped)
				cgActor.draw(screenGraphics, 160, 150, 1);

		}
		else if (introTicks >= 100 && introTicks <= 139)
		{
			showPanel(faceBustActors[2], 175, 260, false);
			faceBustActors[0].setAnimation(animFrame);
			if (faceBustActors[2].stopped)
				cgActor.draw(screenGraphics, 80, 150, 2);
		}
		else if (introTicks >= 140 && introTicks <= 179)
		{
			showPanel(faceBustActors[0], 0, 260, false);
			if (faceBustActors[0].stopped)
				cgActor.draw(screenGraphics, 160, 150, 3);
		}
		else if (introTicks >= 180 && introTicks <= 229)
		{
			fillScreenRect(screenGraphics, 0, 0, 0, SCREEN_WIDTH, (introTicks - 180 >> 1) * 8);	
			fillScreenRect(screenGraphics, 0, 0, 160 + (20 - (introTicks - 180 >> 1)) * 8, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
		else if (introTicks >= 230 && introTicks <= 249)
		{
			fillScreenRect(screenGraphics, 0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
		else if (introTicks >= 250 && introTicks <= 280)
		{

			fillScreenRect(screenGraphics, 0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			int y = 160 - (introTicks - 250) * 8;
			screenGraphics.setClip(0, y, SCREEN_WIDTH, (160 - y) << 1);
			final int[][] tilePositions = { { 0, 0 },
					{ backgroundImages[0].getWidth(), 0 },
					{ 0, backgroundImages[0].getHeight() },
					{ backgroundImages[0].getWidth(), backgroundImages[0].getHeight() }, };

			for (int i = 0; i < backgroundImages.length; i++)
				screenGraphics.drawImage(backgroundImages[i], tilePositions[i][0], tilePositions[i][1], 0);
		}
		else if (introTicks >= 280)
		{
			setState(12);
			releaseCgSheet();
		}
		if (introTicks <= 179)
		{
			showPanel(introOverlayA, 0, 0, false);
			showPanel(introOverlayB, 0, 0, false);
		}
		// The skip prompt blinks: it shows while the low 9 bits of elapsedMillis are 0..255, which is
		// half of every 512-count cycle.
		if ((elapsedMillis & 511) <= 255)
		{
			screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			drawOutlinedText(0xffffff, 0x000000, "按0键跳过", SCREEN_CENTER, SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (isKeyJustPressed(6))
		{
			introTicks = 0;
			setState(12);
			releaseCgSheet();
		}

	}

	private static void drawSoundPrompt()
	{
		if (needsRedraw)
		{
			needsRedraw = false;
			counters[0] = chosenOption;
		}
		fillClipRect(0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		cursorSprite.draw(screenGraphics, 0, 40, 29);

		showPanel(soundPromptActor, SCREEN_CENTER, 160, false);
		// Keys are ignored until soundPromptActor's animation has stopped.
		if (soundPromptActor.stopped)
		{
			drawRowCentered(screenGraphics, 12, SCREEN_CENTER, 266, 13, 3);
			if (isKeyJustPressed(13))
			{
				chosenOption = 0;
				loadSound(5);
				playMidi(5, 1);
				setState(2);
			}
			else if (isKeyJustPressed(14))
			{
				chosenOption = 1;
				setState(2);
			}
		}
	}

	private static void drawLoading(int totalSteps)
	{
		screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		fillClipRect(0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if (loadStep == 0)
		{
			textOffset = 178;
		}
		if (loadStep == 1)
		{
			textOffset += randomInRange(0, 11) * 2;
		}
		if (loadStep > 1)
			for (int i = 0; i < 2; i++)
			{
				drawRowCentered(screenGraphics, textOffset + i, SCREEN_CENTER, 240 + i * 20, 99, 17);
			}

		drawProgressBar(loadStep, totalSteps);

		screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		screenGraphics.setColor(0xffff00);
		screenGraphics.drawString("载入中", SCREEN_CENTER, 160 + fontHeight, Graphics.TOP | Graphics.HCENTER);
		screenGraphics.drawString(loadStep * 100 / totalSteps + "%", SCREEN_CENTER, 160 + (fontHeight << 1), Graphics.TOP | Graphics.HCENTER);
	}

	private static void updateLogoScreen()
	{

		if (needsRedraw)
		{
			needsRedraw = false;

			counters[0] = 1;
		}
		fillClipRect(0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		showPanel(logoActor, SCREEN_CENTER, 160, false);
		// The download sheet is built only on the call where statePhase is 2 and only if
		// backdrop is still null. An exception is printed and the sequence continues.
		switch (statePhase)
		{
		case 2:
			if (backdrop == null)
			{
				try
				{
					backdrop = new SpriteSheet();
					backdrop.load("/dl");
					backdrop.buildImages(0, 0);
					downloadSprite = new Sprite(0, 0, -1, backdrop, true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			break;
		}
		// The first calls with phase 0..3 each advance one phase and return. Only from phase 4 on
		// does the finished logoActor animation lead on to the CG sheet.
		if (statePhase <= 3)
		{
			statePhase++;
			return;
		}
		if (logoActor.stopped)
		{
			loadCgSheet();
			setStateWithTarget(9, 11);
			if (logoSheet != null)
			{
				logoSheet.release();
				logoSheet.data = null;

				logoActor = soundPromptActor = null;
			}
		}
	}

    public static int lastVisitorSlot = -1;

    // Runs one stage of the level loading sequence; each call advances loadStep by one.
    private static void runLoadStep() {
        try {
            stopMusic();
            if (needsRedraw) {
                loadStep = 0;
                needsRedraw = false;
            }
            fillClipRect(0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawLoading(20);
            System.out.println("s_load_step " + loadStep);
            switch (loadStep) {
                case 0:
                    releaseSceneSheets();
                    resetGameState();
                    releaseAssets();
                    System.gc();
                    break;
                case 1:
                    loadFontAssets();
                    break;
                case 2:
                    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/ss"));
                    short count = stream.readShort();
                    lineFaceIds = new byte[count];
                    lineFlags = new byte[count];
                    lineTextIds = new short[count];
                    for (int i = 0; i < count; ++i) {
                        lineTextIds[i] = stream.readShort();
                        lineFlags[i] = stream.readByte();
                        lineFaceIds[i] = stream.readByte();
                    }
                    stream.close();
                    break;
                case 3:
                    if (!isPrologueOrEnding() && playerSheet == null) {
                        if (playerVariant == 0) {
                            playerSheet = new SpriteSheet();
                            playerSheet.load("/Player_00");
                            playerSheet.buildImages(0, 0);
                            actorSprite = new Sprite(0, -1, 4, 0, playerSheet, true);
                        } else {
                            playerSheet = new SpriteSheet();
                            playerSheet.load("/Player_01");
                            playerSheet.buildImages(0, 0);
                            actorSprite = new Sprite(0, -1, 5, 0, playerSheet, true);
                        }
                    }
                    break;
                case 4:
                    if (mugSheet == null) {
                        mugSheet = new SpriteSheet();
                        mugSheet.load("/Cup");
                        mugSheet.buildImages(0, 0);
                        for (int i = 0; i < mugs.length; ++i) {
                            mugs[i] = new Sprite(2, -1, 16, 0, mugSheet, true);
                        }
                    }
                    break;
                case 5:
                    // The barrel and cup shuffle runs only while barrelSheet is null, so the layout
                    // is drawn again only when the Barrel sheet itself has to be reloaded.
                    if (barrelSheet == null) {
                        barrelSheet = new SpriteSheet();
                        barrelSheet.load("/Barrel");
                        barrelSheet.buildImages(0, 0);
                        barrelActor0 = new Sprite(-1, -1, 17, 0, barrelSheet, true);
                        barrelActor1 = new Sprite(-1, -1, 17, 1, barrelSheet, true);
                        barrelActor2 = new Sprite(-1, -1, 17, 2, barrelSheet, true);
                        barrelActor3 = new Sprite(-1, -1, 17, -1, barrelSheet, true);
                        barrelType0 = randomInRange(0, 3);
                        barrelType1 = randomInRange(0, 3);
                        barrelType2 = randomInRange(0, 3);
                        barrelType3 = randomInRange(0, 3);
                        while (barrelType0 == barrelType1) {
                            barrelType1 = randomInRange(0, 3);
                        }
                        while (barrelType0 == barrelType2 || barrelType1 == barrelType2) {
                            barrelType2 = randomInRange(0, 3);
                        }
                        cupSlot0 = randomInRange(0, 4);
                        cupSlot1 = randomInRange(0, 4);
                        cupSlot2 = randomInRange(0, 4);
                        cupSlot3 = randomInRange(0, 4);
                        while (cupSlot0 == cupSlot1) {
                            cupSlot1 = randomInRange(0, 4);
                        }
                        while (cupSlot0 == cupSlot2 || cupSlot1 == cupSlot2) {
                            cupSlot2 = randomInRange(0, 4);
                        }
                        // Three distinct values from 0..3 sum to 6 minus the one left out, so
                        // cupSlot3 becomes the fourth slot. For example, cups 0, 2, 3 sum to 5,
                        // which gives 1. A sum of 6 means 1, 2, 3 were taken, and the else branch
                        // gives 0, which is the same result.
                        if (cupSlot0 + cupSlot1 + cupSlot2 != 6) {
                            cupSlot3 = 6 - (cupSlot0 + cupSlot1 + cupSlot2);
                        } else {
                            cupSlot3 = 0;
                        }
                        // In mode 1, barrelCounts for the level sets how many barrel/cup pairs stay in
                        // use. With 1 only index 0 is kept, with 2 indices 0 and 1, with 3 indices
                        // 0 to 2. Any other value keeps all four. -1 marks an unused entry.
                        if (GameConstants.barrelCounts[levelIndex] == 1 && gameMode == 1) {
                            barrelType1 = -1;
                            cupSlot1 = -1;
                            barrelType2 = -1;
                            cupSlot2 = -1;
                            barrelType3 = -1;
                            cupSlot3 = -1;
                        } else if (GameConstants.barrelCounts[levelIndex] == 2 && gameMode == 1) {
                            barrelType2 = -1;
                            cupSlot2 = -1;
                            barrelType3 = -1;
                            cupSlot3 = -1;
                        } else if (GameConstants.barrelCounts[levelIndex] == 3 && gameMode == 1) {
                            barrelType3 = -1;
                            cupSlot3 = -1;
                        }
                        if (levelIndex == 0 && gameMode == 1) {
                            cupSlot0 = 1;
                        }
                        // Mode 2 always keeps exactly two pairs, whatever barrelCounts says.
                        if (gameMode == 2) {
                            barrelType2 = -1;
                            cupSlot2 = -1;
                            barrelType3 = -1;
                            cupSlot3 = -1;
                        }
                    }
                    break;
                case 6:
                    if (gameMode == 2) {
                        visitorSheet0 = new SpriteSheet();
                        visitorSheet0.load("/Visitor_00");
                        visitorSheet0.buildImages(0, 0);
                        visitorSheet1 = new SpriteSheet();
                        visitorSheet1.load("/Visitor_01");
                        visitorSheet1.buildImages(0, 0);
                        visitorSheet2 = new SpriteSheet();
                        visitorSheet2.load("/Visitor_02");
                        visitorSheet2.buildImages(0, 0);
                        visitorSheet3 = new SpriteSheet();
                        visitorSheet3.load("/Visitor_03");
                        visitorSheet3.buildImages(0, 0);
                        visitorSheet4 = new SpriteSheet();
                        visitorSheet4.load("/Visitor_04");
                        visitorSheet4.buildImages(0, 0);
                        visitorSheet5 = new SpriteSheet();
                        visitorSheet5.load("/Visitor_05");
                        visitorSheet5.buildImages(0, 0);
                        visitorSheet6 = new SpriteSheet();
                        visitorSheet6.load("/Visitor_06");
                        visitorSheet6.buildImages(0, 0);
                        visitorSheet7 = new SpriteSheet();
                        visitorSheet7.load("/Visitor_07");
                        visitorSheet7.buildImages(0, 0);
                        visitorSheet8 = new SpriteSheet();
                        visitorSheet8.load("/Visitor_08");
                        visitorSheet8.buildImages(0, 0);
                        visitorSheet9 = new SpriteSheet();
                        visitorSheet9.load("/Visitor_09");
                        visitorSheet9.buildImages(0, 0);
                        for (int i = 0; i < visitors.length; ++i) {
                            SpriteSheet ss = visitorSheet0;
                            int visitorType = randomInRange(0, 10);
                            int placedSlot = -1;
                            switch (visitorType) {
                                case 0:
                                    ss = visitorSheet0;
                                    break;
                                case 1:
                                    ss = visitorSheet1;
                                    break;
                                case 2:
                                    ss = visitorSheet2;
                                    break;
                                case 3:
                                    ss = visitorSheet3;
                                    break;
                                case 4:
                                    ss = visitorSheet4;
                                    break;
                                case 5:
                                    ss = visitorSheet5;
                                    break;
                                case 6:
                                    ss = visitorSheet6;
                                    break;
                                case 7:
                                    ss = visitorSheet7;
                                    break;
                                case 8:
                                    ss = visitorSheet8;
                                    break;
                                case 9:
                                    ss = visitorSheet9;
                                    break;
                            }
                            visitors[i] = new Sprite(1, visitorType, 6 + visitorType, 0, ss, true);
                            for (placedSlot = randomInRange(0, 4); placedSlot == lastVisitorSlot; placedSlot = randomInRange(0, 4)) {
                            }
                            if (i < 4) {
                                placedSlot = i;
                            }
                            switch (placedSlot) {
                                case 0:
                                    lastVisitorSlot = 0;
                                    visitors[i].setPosition(GameConstants.laneStarts[0][0], GameConstants.laneStarts[0][1]);
                                    if (i < GameConstants.counts[1]) {
                                        visitors[i].setPosition(GameConstants.laneStarts[0][0] + 30, GameConstants.laneStarts[0][1]);
                                    }
                                    break;
                                case 1:
                                    lastVisitorSlot = 1;
                                    visitors[i].setPosition(GameConstants.laneStarts[1][0], GameConstants.laneStarts[1][1]);
                                    if (i < GameConstants.counts[1]) {
                                        visitors[i].setPosition(GameConstants.laneStarts[1][0] + 30, GameConstants.laneStarts[1][1]);
                                    }
                                    break;
                                case 2:
                                    lastVisitorSlot = 2;
                                    visitors[i].setPosition(GameConstants.laneStarts[2][0], GameConstants.laneStarts[2][1]);
                                    if (i < GameConstants.counts[1]) {
                                        visitors[i].setPosition(GameConstants.laneStarts[2][0] + 30, GameConstants.laneStarts[2][1]);
                                    }
                                    break;
                                case 3:
                                    lastVisitorSlot = 3;
                                    visitors[i].setPosition(GameConstants.laneStarts[3][0], GameConstants.laneStarts[3][1]);
                                    if (i < GameConstants.counts[1]) {
                                        visitors[i].setPosition(GameConstants.laneStarts[3][0] + 30, GameConstants.laneStarts[3][1]);
                                    }
                                    break;
                            }
                        }
                    } else if (gameMode == 1) {
                        // Mode 1 loads only the sheets named in the level's levelVisitorKinds row. A -1 entry
                        // matches no case and loads nothing.
                        for (int i = 0; i < GameConstants.levelVisitorKinds[levelIndex].length; ++i) {
                            switch (GameConstants.levelVisitorKinds[levelIndex][i]) {
                                case 0:
                                    visitorSheet0 = new SpriteSheet();
                                    visitorSheet0.load("/Visitor_00");
                                    visitorSheet0.buildImages(0, 0);
                                    break;
                                case 1:
                                    visitorSheet1 = new SpriteSheet();
                                    visitorSheet1.load("/Visitor_01");
                                    visitorSheet1.buildImages(0, 0);
                                    break;
                                case 2:
                                    visitorSheet2 = new SpriteSheet();
                                    visitorSheet2.load("/Visitor_02");
                                    visitorSheet2.buildImages(0, 0);
                                    break;
                                case 3:
                                    visitorSheet3 = new SpriteSheet();
                                    visitorSheet3.load("/Visitor_03");
                                    visitorSheet3.buildImages(0, 0);
                                    break;
                                case 4:
                                    visitorSheet4 = new SpriteSheet();
                                    visitorSheet4.load("/Visitor_04");
                                    visitorSheet4.buildImages(0, 0);
                                    break;
                                case 5:
                                    visitorSheet5 = new SpriteSheet();
                                    visitorSheet5.load("/Visitor_05");
                                    visitorSheet5.buildImages(0, 0);
                                    break;
                                case 6:
                                    visitorSheet6 = new SpriteSheet();
                                    visitorSheet6.load("/Visitor_06");
                                    visitorSheet6.buildImages(0, 0);
                                    break;
                                case 7:
                                    visitorSheet7 = new SpriteSheet();
                                    visitorSheet7.load("/Visitor_07");
                                    visitorSheet7.buildImages(0, 0);
                                    break;
                                case 8:
                                    visitorSheet8 = new SpriteSheet();
                                    visitorSheet8.load("/Visitor_08");
                                    visitorSheet8.buildImages(0, 0);
                                    break;
                                case 9:
                                    visitorSheet9 = new SpriteSheet();
                                    visitorSheet9.load("/Visitor_09");
                                    visitorSheet9.buildImages(0, 0);
                                    break;
                            }
                        }
                        int usedSheetCount = 0;
                        // Counts the row's entries that are not -1. The random pick below ranges
                        // over the first usedSheetCount entries, so the row must list its used sheets
                        // before any -1 padding. Only picks 0 to 3 have a case below.
                        for (int i = 0; i < GameConstants.levelVisitorKinds[levelIndex].length; ++i) {
                            if (GameConstants.levelVisitorKinds[levelIndex][i] != -1) {
                                ++usedSheetCount;
                            }
                        }
                        for (int i = 0; i < visitors.length; ++i) {
                            SpriteSheet ss = visitorSheet0;
                            int tableColumn = randomInRange(0, usedSheetCount);
                            int placedSlot = -1;
                            // This loop body runs once. For level 0 of mode 1 it forces the first
                            // visitor to levelVisitorKinds entry 0 and the second to entry 1. In every other
                            // case it leaves the random pick alone.
                            while (true) {
                                if (levelIndex != 0 || gameMode != 1) {
                                    break;
                                }
                                if (i == 0) {
                                    tableColumn = 0;
                                }
                                if (i != 1) {
                                    break;
                                }
                                tableColumn = 1;
                                break;
                            }
                            switch (tableColumn) {
                                case 0:
                                    // The sheet is chosen from the same levelVisitorKinds entry that drove the
                                    // loading loop above, so it was loaded in this step. If no
                                    // case matches, ss stays at visitorSheet0.
                                    switch (GameConstants.levelVisitorKinds[levelIndex][0]) {
                                        case 0:
                                            ss = visitorSheet0;
                                            break;
                                        case 1:
                                            ss = visitorSheet1;
                                            break;
                                        case 2:
                                            ss = visitorSheet2;
                                            break;
                                        case 3:
                                            ss = visitorSheet3;
                                            break;
                                        case 4:
                                            ss = visitorSheet4;
                                            break;
                                        case 5:
                                            ss = visitorSheet5;
                                            break;
                                        case 6:
                                            ss = visitorSheet6;
                                            break;
                                        case 7:
                                            ss = visitorSheet7;
                                            break;
                                        case 8:
                                            ss = visitorSheet8;
                                            break;
                                        case 9:
                                            ss = visitorSheet9;
                                            break;
                                        default:
                                            break;
                                    }
                                    visitors[i] = new Sprite(1, GameConstants.levelVisitorKinds[levelIndex][0], 6 + GameConstants.levelVisitorKinds[levelIndex][0], 0, ss, true);
                                    break;
                                case 1:
                                    switch (GameConstants.levelVisitorKinds[levelIndex][1]) {
                                        case 0:
                                            ss = visitorSheet0;
                                            break;
                                        case 1:
                                            ss = visitorSheet1;
                                            break;
                                        case 2:
                                            ss = visitorSheet2;
                                            break;
                                        case 3:
                                            ss = visitorSheet3;
                                            break;
                                        case 4:
                                            ss = visitorSheet4;
                                            break;
                                        case 5:
                                            ss = visitorSheet5;
                                            break;
                                        case 6:
                                            ss = visitorSheet6;
                                            break;
                                        case 7:
                                            ss = visitorSheet7;
                                            break;
                                        case 8:
                                            ss = visitorSheet8;
                                            break;
                                        case 9:
                                            ss = visitorSheet9;
                                            break;
                                    }
                                    visitors[i] = new Sprite(1, GameConstants.levelVisitorKinds[levelIndex][1], 6 + GameConstants.levelVisitorKinds[levelIndex][1], 0, ss, true);
                                    break;
                                case 2:
                                    switch (GameConstants.levelVisitorKinds[levelIndex][2]) {
                                        case 0:
                                            ss = visitorSheet0;
                                            break;
                                        case 1:
                                            ss = visitorSheet1;
                                            break;
                                        case 2:
                                            ss = visitorSheet2;
                                            break;
                                        case 3:
                                            ss = visitorSheet3;
                                            break;
                                        case 4:
                                            ss = visitorSheet4;
                                            break;
                                        case 5:
                                            ss = visitorSheet5;
                                            break;
                                        case 6:
                                            ss = visitorSheet6;
                                            break;
                                        case 7:
                                            ss = visitorSheet7;
                                            break;
                                        case 8:
                                            ss = visitorSheet8;
                                            break;
                                        case 9:
                                            ss = visitorSheet9;
                                            break;
                                        default:
                                            break;
                                    }
                                    visitors[i] = new Sprite(1, GameConstants.levelVisitorKinds[levelIndex][2], 6 + GameConstants.levelVisitorKinds[levelIndex][2], 0, ss, true);
                                    break;
                                case 3:
                                    switch (GameConstants.levelVisitorKinds[levelIndex][3]) {
                                        case 0:
                                            ss = visitorSheet0;
                                            break;
                                        case 1:
                                            ss = visitorSheet1;
                                            break;
                                        case 2:
                                            ss = visitorSheet2;
                                            break;
                                        case 3:
                                            ss = visitorSheet3;
                                            break;
                                        case 4:
                                            ss = visitorSheet4;
                                            break;
                                        case 5:
                                            ss = visitorSheet5;
                                            break;
                                        case 6:
                                            ss = visitorSheet6;
                                            break;
                                        case 7:
                                            ss = visitorSheet7;
                                            break;
                                        case 8:
                                            ss = visitorSheet8;
                                            break;
                                        case 9:
                                            ss = visitorSheet9;
                                            break;
                                        default:
                                            break;
                                    }
                                    visitors[i] = new Sprite(1, GameConstants.levelVisitorKinds[levelIndex][3], 6 + GameConstants.levelVisitorKinds[levelIndex][3], 0, ss, true);
                                    break;
                            }
                            for (placedSlot = randomInRange(0, 4); placedSlot == lastVisitorSlot; placedSlot = randomInRange(0, 4)) {
                            }
                            if (i < 4) {
                                placedSlot = i;
                            }
                            if (levelIndex == 0 && gameMode == 1) {
                                if (i == 0) {
                                    placedSlot = 1;
                                }
                                if (i == 1) {
                                    placedSlot = 2;
                                }
                            }
                            switch (placedSlot) {
                                case 0:
                                    lastVisitorSlot = 0;
                                    visitors[i].setPosition(GameConstants.laneStarts[0][0], GameConstants.laneStarts[0][1]);
                                    if (i < GameConstants.counts[levelIndex] && i < 4) {
                                        visitors[i].setPosition(GameConstants.laneStarts[0][0] + 30, GameConstants.laneStarts[0][1]);
                                    }
                                    break;
                                case 1:
                                    lastVisitorSlot = 1;
                                    visitors[i].setPosition(GameConstants.laneStarts[1][0], GameConstants.laneStarts[1][1]);
                                    if (i < GameConstants.counts[levelIndex] && i < 4) {
                                        visitors[i].setPosition(GameConstants.laneStarts[1][0] + 30, GameConstants.laneStarts[1][1]);
                                    }
                                    break;
                                case 2:
                                    lastVisitorSlot = 2;
                                    visitors[i].setPosition(GameConstants.laneStarts[2][0], GameConstants.laneStarts[2][1]);
                                    if (i < GameConstants.counts[levelIndex] && i < 4) {
                                        visitors[i].setPosition(GameConstants.laneStarts[2][0] + 30, GameConstants.laneStarts[2][1]);
                                    }
                                    break;
                                case 3:
                                    lastVisitorSlot = 3;
                                    visitors[i].setPosition(GameConstants.laneStarts[3][0], GameConstants.laneStarts[3][1]);
                                    if (i < GameConstants.counts[levelIndex] && i < 4) {
                                        visitors[i].setPosition(GameConstants.laneStarts[3][0] + 30, GameConstants.laneStarts[3][1]);
                                    }
                                    break;
                            }
                        }
                    }
                    break;
                case 7:
                    if (gameMode == 2) {
                        visitorFaceSheet0 = new SpriteSheet();
                        visitorFaceSheet0.load("/FaceVisitor_00");
                        visitorFaceSheet0.buildImages(0, 0);
                        visitorFaceSheet1 = new SpriteSheet();
                        visitorFaceSheet1.load("/FaceVisitor_01");
                        visitorFaceSheet1.buildImages(0, 0);
                        visitorFaceSheet2 = new SpriteSheet();
                        visitorFaceSheet2.load("/FaceVisitor_02");
                        visitorFaceSheet2.buildImages(0, 0);
                        visitorFaceSheet3 = new SpriteSheet();
                        visitorFaceSheet3.load("/FaceVisitor_03");
                        visitorFaceSheet3.buildImages(0, 0);
                        visitorFaceSheet4 = new SpriteSheet();
                        visitorFaceSheet4.load("/FaceVisitor_04");
                        visitorFaceSheet4.buildImages(0, 0);
                        visitorFaceSheet5 = new SpriteSheet();
                        visitorFaceSheet5.load("/FaceVisitor_05");
                        visitorFaceSheet5.buildImages(0, 0);
                        visitorFaceSheet6 = new SpriteSheet();
                        visitorFaceSheet6.load("/FaceVisitor_06");
                        visitorFaceSheet6.buildImages(0, 0);
                        visitorFaceSheet7 = new SpriteSheet();
                        visitorFaceSheet7.load("/FaceVisitor_07");
                        visitorFaceSheet7.buildImages(0, 0);
                        visitorFaceSheet8 = new SpriteSheet();
                        visitorFaceSheet8.load("/FaceVisitor_08");
                        visitorFaceSheet8.buildImages(0, 0);
                        visitorFaceSheet9 = new SpriteSheet();
                        visitorFaceSheet9.load("/FaceVisitor_09");
                        visitorFaceSheet9.buildImages(0, 0);
                        SpriteSheet ss = visitorFaceSheet0;
                        for (int i = 0; i < visitorFaces.length; ++i) {
                            switch (i) {
                                case 0:
                                    ss = visitorFaceSheet0;
                                    break;
                                case 1:
                                    ss = visitorFaceSheet1;
                                    break;
                                case 2:
                                    ss = visitorFaceSheet2;
                                    break;
                                case 3:
                                    ss = visitorFaceSheet3;
                                    break;
                                case 4:
                                    ss = visitorFaceSheet4;
                                    break;
                                case 5:
                                    ss = visitorFaceSheet5;
                                    break;
                                case 6:
                                    ss = visitorFaceSheet6;
                                    break;
                                case 7:
                                    ss = visitorFaceSheet7;
                                    break;
                                case 8:
                                    ss = visitorFaceSheet8;
                                    break;
                                case 9:
                                    ss = visitorFaceSheet9;
                                    break;
                            }
                            visitorFaces[i] = new Sprite(-1, -1, 26 + i, -1, ss, false);
                        }
                    } else if (gameMode == 1) {
                        for (int i = 0; i < GameConstants.levelVisitorKinds[levelIndex].length; ++i) {
                            switch (GameConstants.levelVisitorKinds[levelIndex][i]) {
                                case 0:
                                    visitorFaceSheet0 = new SpriteSheet();
                                    visitorFaceSheet0.load("/FaceVisitor_00");
                                    visitorFaceSheet0.buildImages(0, 0);
                                    break;
                                case 1:
                                    visitorFaceSheet1 = new SpriteSheet();
                                    visitorFaceSheet1.load("/FaceVisitor_01");
                                    visitorFaceSheet1.buildImages(0, 0);
                                    break;
                                case 2:
                                    visitorFaceSheet2 = new SpriteSheet();
                                    visitorFaceSheet2.load("/FaceVisitor_02");
                                    visitorFaceSheet2.buildImages(0, 0);
                                    break;
                                case 3:
                                    visitorFaceSheet3 = new SpriteSheet();
                                    visitorFaceSheet3.load("/FaceVisitor_03");
                                    visitorFaceSheet3.buildImages(0, 0);
                                    break;
                                case 4:
                                    visitorFaceSheet4 = new SpriteSheet();
                                    visitorFaceSheet4.load("/FaceVisitor_04");
                                    visitorFaceSheet4.buildImages(0, 0);
                                    break;
                                case 5:
                                    visitorFaceSheet5 = new SpriteSheet();
                                    visitorFaceSheet5.load("/FaceVisitor_05");
                                    visitorFaceSheet5.buildImages(0, 0);
                                    break;
                                case 6:
                                    visitorFaceSheet6 = new SpriteSheet();
                                    visitorFaceSheet6.load("/FaceVisitor_06");
                                    visitorFaceSheet6.buildImages(0, 0);
                                    break;
                                case 7:
                                    visitorFaceSheet7 = new SpriteSheet();
                                    visitorFaceSheet7.load("/FaceVisitor_07");
                                    visitorFaceSheet7.buildImages(0, 0);
                                    break;
                                case 8:
                                    visitorFaceSheet8 = new SpriteSheet();
                                    visitorFaceSheet8.load("/FaceVisitor_08");
                                    visitorFaceSheet8.buildImages(0, 0);
                                    break;
                                case 9:
                                    visitorFaceSheet9 = new SpriteSheet();
                                    visitorFaceSheet9.load("/FaceVisitor_09");
                                    visitorFaceSheet9.buildImages(0, 0);
                                    break;
                            }
                        }
                        SpriteSheet ss = visitorFaceSheet0;
                        for (int i = 0; i < visitorFaces.length; ++i) {
                            switch (i) {
                                case 0:
                                    ss = visitorFaceSheet0;
                                    break;
                                case 1:
                                    ss = visitorFaceSheet1;
                                    break;
                                case 2:
                                    ss = visitorFaceSheet2;
                                    break;
                                case 3:
                                    ss = visitorFaceSheet3;
                                    break;
                                case 4:
                                    ss = visitorFaceSheet4;
                                    break;
                                case 5:
                                    ss = visitorFaceSheet5;
                                    break;
                                case 6:
                                    ss = visitorFaceSheet6;
                                    break;
                                case 7:
                                    ss = visitorFaceSheet7;
                                    break;
                                case 8:
                                    ss = visitorFaceSheet8;
                                    break;
                                case 9:
                                    ss = visitorFaceSheet9;
                                    break;
                                case -1:
                                    ss = null;
                                    break;
                            }
                            visitorFaces[i] = new Sprite(-1, -1, 26 + i, -1, ss, false);
                        }
                    }
                    break;
                case 8:
                    if (exitImage == null) {
                        openChunkFile("/Exit");
                        byte[] exitImageData = readChunk(0);
                        exitImage = Image.createImage(exitImageData, 0, exitImageData.length);
                        closeStream();
                    }
                    break;
                case 9:
                    if (sceneSheet == null) {
                        sceneSheet = new SpriteSheet();
                        sceneSheet.load("/Scene");
                        sceneSheet.buildImages(0, 0);
                        sceneActor = new Sprite(-1, -1, 24, 0, sceneSheet, true);
                    }
                    break;
                case 10:
                    if (dialogPanel == null) {
                        dialogPanel = new SpriteSheet();
                        dialogPanel.load("/Ready");
                        dialogPanel.buildImages(0, 0);
                        dialogHeader = new Sprite(-1, -1, 25, 0, dialogPanel, false);
                        dialogBody = new Sprite(-1, -1, 25, 1, dialogPanel, false);
                        dialogBox = new Sprite(-1, -1, 25, 2, dialogPanel, false);
                    }
                    break;
                case 11:
                    loadUiSheet();
                    break;
                case 12:
                    // faceBustSheets and faceBustActors have three entries, so playerVariant must be
                    // 0 to 2. The resource name appends one digit to "_0", giving names such as
                    // "/FaceBustPlayer_02".
                    if (faceBustSheets[playerVariant] == null) {
                        faceBustSheets[playerVariant] = new SpriteSheet();
                        faceBustSheets[playerVariant].load("/FaceBustPlayer_0" + playerVariant);
                        faceBustSheets[playerVariant].buildImages(0, 0);
                        faceBustActors[playerVariant] = new Sprite(-1, -1, 18 + playerVariant, animFrame, faceBustSheets[playerVariant], false);
                    }
                    break;
                case 13:
                    if (htSheet == null) {
                        htSheet = new SpriteSheet();
                        htSheet.load("/ht");
                        htSheet.buildImages(0, 0);
                        htActor = new Sprite(0, 1, 0, htSheet, true);
                    }
                    break;
                case 14:
                    loadTextTileSheet();
                    break;
                case 15:
                    buildShadeBuffer(6);
                    break;
                case 16:
                    // The prologue and the ending use no scene board, so this step does nothing then. Step 3
                    // skips the player sheet for the same reason.
                    if (isPrologueOrEnding()) {
                        break;
                    } else {
                        int sceneVariant = randomInRange(0, 3);
                        if ((levelIndex == 0 && gameMode == 1) || (levelIndex == 1 && gameMode == 1)) {
                            sceneVariant = 0;
                        }
                        if (gameMode == 1) {
                            // In mode 1 the level's flags entry chooses the scene: 1 selects
                            // Scene_1 and records sceneMusic 2, anything else selects Scene_0 and
                            // records sceneMusic 1.
                            if (GameConstants.flags[levelIndex] == 1) {
                                scene1Sheet = new SpriteSheet();
                                scene1Sheet.load("/Scene_1");
                                scene1Sheet.buildImages(sceneVariant, 0);
                                board = new Sprite(-1, -1, 23, -1, scene1Sheet, false);
                                sceneMusic = 2;
                            } else {
                                scene0Sheet = new SpriteSheet();
                                scene0Sheet.load("/Scene_0");
                                scene0Sheet.buildImages(sceneVariant, 0);
                                board = new Sprite(-1, -1, 22, -1, scene0Sheet, false);
                                sceneMusic = 1;
                            }
                        } else if (gameMode == 2) {
                            // Mode 2 picks either scene with a random pick from cases 0 and 1, and
                            // records sceneMusic the same way.
                            switch (randomInRange(0, 2)) {
                                case 0:
                                    scene0Sheet = new SpriteSheet();
                                    scene0Sheet.load("/Scene_0");
                                    scene0Sheet.buildImages(sceneVariant, 0);
                                    board = new Sprite(-1, -1, 22, -1, scene0Sheet, false);
                                    sceneMusic = 1;
                                    break;
                                case 1:
                                    scene1Sheet = new SpriteSheet();
                                    scene1Sheet.load("/Scene_1");
                                    scene1Sheet.buildImages(sceneVariant, 0);
                                    board = new Sprite(-1, -1, 23, -1, scene1Sheet, false);
                                    sceneMusic = 2;
                                    break;
                            }
                        }
                    }
                    break;
                // Steps 17 to 19 match no case, so they only draw the loading screen and advance.
                // Step 20 ends the sequence by switching state: 29 for the story talk, 21 otherwise.
                // loadStep is still incremented after the state change.
                case 20:
                    introTimer = 0;
                    // Level 12 always plays sound 0. Other levels pick the sound from sceneMusic,
                    // which step 16 set from the scene chosen: 1 for Scene_0 and 2 for Scene_1. If
                    // sceneMusic is neither, no sound is started.
                    if (levelIndex == 12) {
                        loadSound(0);
                        playMusic(0);
                    } else {
                        switch (sceneMusic) {
                            case 1:
                                loadSound(1);
                                playMusic(1);
                                break;
                            case 2:
                                loadSound(2);
                                playMusic(2);
                                break;
                        }
                    }
                    if (isPrologueOrEnding()) {
                        // On the story path, the character comes from the first entry of the
                        // level's ranges row. Level 13 also plays sound 3, after sound 4.
                        dialogueLine = GameConstants.ranges[levelIndex][0];
                        loadSound(4);
                        playMusic(4);
                        if (levelIndex == 13) {
                            loadSound(3);
                            playMusic(3);
                        }
                        loadFaceBusts();
                        // lineFaceIds holds 1-based ids, hence the minus 1 when indexing the
                        // three face-bust slots. loadFaceBusts must run first so the slot exists.
                        faceBustActors[lineFaceIds[dialogueLine] - 1].setAnimation(animFrame);
                        setState(29);
                    } else {
                        setState(21);
                    }
                    break;
            }
            ++loadStep;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


	private static void drawProgressBar(int current, int total) {
		screenGraphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
		int fill = 63 * current / total;

		// Draw frame 0 whole, then frame 1 clipped to the part given by the ratio.
		downloadSprite.setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		downloadSprite.draw(screenGraphics, SCREEN_CENTER, 160, 0);
		downloadSprite.setClipRect(95, 97 + fill, 50, 63 - fill);
		downloadSprite.draw(screenGraphics, SCREEN_CENTER, 160, 1);
	}

	/**
	 * Positions, advances, and draws a single sprite-panel on screenGraphics.
	 */
	private static void showPanel(Sprite panel, int x, int y, boolean screenSpace) {
		panel.setPosition(x, y);
		panel.tick();
		panel.drawSprite(screenGraphics, screenSpace);
	}

	private static void initSoundSlots() {
		soundData = new byte[6][];
	}

	private static void loadSound(int index) {
		DataInputStream reader = new DataInputStream("".getClass().getResourceAsStream("/sfx" + index));
		try {
			soundData[index] = new byte[reader.available()];

			reader.readFully(soundData[index]);

			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void unloadSound(int index) {
		soundData[index] = null;
	}

	static void stopMusic() {
		try {
			player.stop();
			player.deallocate();
			player.close();
			player = null;
		} catch (Exception e) {
		}
	}

	private static void playMusic(int slot) {
		playMidi(slot, -1);
	}

	static void playMidi(int slot, int loops) {
		// A negative count, including the -1 from playMusic, becomes 100 loops.
		if (loops < 0) {
			loops = 100;
		}
		if (chosenOption == 1) {
			return;
		}
		try {
			if (player != null) {
				// A playing sound of higher priority is not interrupted.
				if (player.getState() == Player.STARTED && soundPriorities[slot] < soundPriorities[currentSound]) {
					return;
				}
				stopMusic();
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(soundData[slot]);
			player = Manager.createPlayer(bais, "audio/midi");

			player.prefetch();
			((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
			player.setLoopCount(loops);
			player.start();
			currentSound = slot;
			currentLoops = loops;
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Header: one byte chunk count, then each chunk size as a 7-bit variable-length number.
	private static void openChunkFile(String resourcePath) {
		int headerSize = 0;

		bytesRead = 0;

		try {
			dataStream = new DataInputStream("".getClass().getResourceAsStream(resourcePath));
			chunkCount = dataStream.readUnsignedByte();
			bytesRead += 1;
			headerSize++;
			chunkSizes = new int[chunkCount + 1];

			for (int i = 0; i < chunkCount; i++) {
				int sizeByte;
				int shift = 0;
				do {
					sizeByte = dataStream.readUnsignedByte() & 255;
					headerSize++;
					bytesRead += 1;
					chunkSizes[i + 1] += (sizeByte & 127) << 7 * shift;
					shift++;
				} while ((sizeByte & 128) != 0);
			}
			chunkSizes[0] = headerSize;
			resourceName = resourcePath;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] readChunk(int index) {
		if (!seekChunk(index)) {
			return null;
		}
		byte[] chunkData = new byte[chunkSizes[index + 1]];
		try {
			dataStream.readFully(chunkData);

			bytesRead += chunkData.length;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return chunkData;
	}

	private static boolean seekChunk(int index) {
		if (index >= chunkCount) {
			return false;
		}
		long targetOffset = 0;
		for (int i = 0; i < index + 1; i++) {
			targetOffset += chunkSizes[i];
		}
		try {
			if (targetOffset - bytesRead >= 0) {
				long skip = targetOffset - bytesRead;
				dataStream.skip(skip);

				bytesRead += skip;
			} else {
				// Seeking backwards: reopen the resource, which reads the header again, and skip
				// from the end of the header.
				closeStream();
				openChunkFile(resourceName);
				dataStream.skip(targetOffset - bytesRead);

				bytesRead = targetOffset;
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void closeStream() {
		try {
			dataStream.close();
			dataStream = null;
			chunkCount = 0;
			chunkSizes = null;

			System.gc();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static int randomInRange(int min, int max) {
		if (min != max) {
			return min + Math.abs(random.nextInt()) % (max - min);
		}
		return max;
	}
}
