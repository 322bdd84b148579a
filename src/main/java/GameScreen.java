import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
    private static final int SCREEN_CENTER = 120; // 屏幕中心位置x坐标

    // 文字行数据
    static int frameTimer;
    static short[][] aTileData;
    static int menuSelection = 0;
    static Font proportionalFont = Font.getFont(64, 0, 8);
    static int animTick = 0;

    //=================================================================================================================
    // 精灵表与精灵
    //=================================================================================================================
    static SpriteSheet bgLoader;
    static SpriteSheet backdrop;
    static Sprite downloadSprite;
    static SpriteSheet htSheet;
    static Sprite htActor;
    static SpriteSheet dialogPanel;
    static Sprite dialogHeader;
    static Sprite dialogBody;
    static Sprite dialogBox;
    static SpriteSheet hudSheet;
    static Sprite hudActorA;
    static Sprite hudActorB;
    static SpriteSheet menuSheet;//主菜单图像
    static Sprite cursorSprite;
    static Sprite menuItemB;
    static Sprite frameSprite;
    static SpriteSheet cacheLoader;
    static Sprite cgActor;
    static SpriteSheet keyPanel;
    static Sprite statusSprite;
    static Sprite buttonSprite;
    static Sprite infoLabelA;
    static Sprite characterSprites;
    static Sprite drawMenuTransition;
    static Sprite handleMenuInput;
    static Sprite barSprite;
    static Sprite[] popups = new Sprite[10];
    static SpriteSheet handleStartMenuInput;
    static Sprite sceneActor;
    static SpriteSheet handleMainMenuInput;
    static SpriteSheet altPanelFrame;
    static Sprite board;
    static SpriteSheet bottomPanel;
    static Sprite actorSprite;
    static SpriteSheet[] bannerPanels = new SpriteSheet[3];
    static Sprite[] faceBustActors = new Sprite[3];
    static SpriteSheet actorPanelA;
    static SpriteSheet actorPanelB;
    static SpriteSheet actorPanelC;
    static SpriteSheet actorPanelD;
    static SpriteSheet actorPanelE;
    static SpriteSheet actorPanelF;
    static SpriteSheet actorPanelG;
    static SpriteSheet actorPanelH;
    static SpriteSheet actorPanelI;
    static SpriteSheet actorPanelJ;
    static Sprite[] tileSprites = new Sprite[15 * 6 * 5];
    static SpriteSheet buttonPanelH;
    static SpriteSheet buttonPanelI;
    static SpriteSheet buttonPanelJ;
    static SpriteSheet effectPanelD;
    static SpriteSheet effectPanelE;
    static SpriteSheet effectPanelF;
    static SpriteSheet effectPanelG;
    static SpriteSheet buttonPanelK;
    static SpriteSheet bgSheet;
    static SpriteSheet buttonPanelM;
    static Sprite[] bullets = new Sprite[10];
    static SpriteSheet buttonFrame;
    static Sprite[] bullets2 = new Sprite[10];
    static SpriteSheet background;
    static Sprite anchor;
    static Sprite barrelActor1;
    static Sprite barrelActor2;
    static Sprite barrelActor3;
    static Image[] layerImages = new Image[4];
    static Image[] maskImages = new Image[4];
    static Image imgSpring;
    static Image titleImage;
    static Image logoImage;
    static Image backgroundImage;
    static Image overlayImage;
    static Image bufferImage;
    static int[] fadePalette = new int[33];

    //=================================================================================================================
    // 数据成员：字段
    //=================================================================================================================
    static int hitCount = 0;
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
     * Snapshot of keyState taken at the end of each rendered frame. The key helpers read only this
     * copy, so game logic sees the same values for a whole frame.
     */
    static byte[] flags2;
    /**
     * Per-slot key counter shared with the key callbacks: 0 means up, a positive value counts
     * frames held (1 on the frame of the press), and a negative value marks a release the game has
     * not seen yet. Counts stop at 126 so the byte never wraps into the negative "released" range.
     */
    static byte[] keyState;
    static boolean paused = false;
    static long lastFrameTime;
    static boolean isAnimating = false;
    static long[] stageTimes = new long[33];

    //---------------------------------------------------------------------------------------------------------------------------------------------
    // FPS counter variables
    //---------------------------------------------------------------------------------------------------------------------------------------------
    static int frameCounter = 0;
    static int frameDelta = 0;//每帧所花费的时间(ms)

    private static long lastTime = System.currentTimeMillis();
    static long keyState2 = 0L;
    private static boolean showDebug = false;
    static short introTimer = -1;

    static int currentSound = 0;
    static int currentLoops = -1;

    static long fpsWindowStart = 0L;
    static int fpsCounter = 0;
    static int fps = 0;
    static int state;
    static int nextState;
    static int lastState;
    static int lastMode;
    static byte backgroundPhase;
    static boolean needsRedraw;
    static boolean canPause;
    static boolean saveFlag;
    static boolean pendingRedraw;
    static int[] counters;
    static boolean[] flags3;
    static int chosenOption = 1;
    static int loadStep;
    static int stageWait;
    static int pauseFlag;

    //=================================================================================================================
    // 静态游戏变量
    //=================================================================================================================
    static int initStep = 0;
    static byte[] frameData;
    static short[] glyphMap = new short[64];
    static short frameCount;
    static byte[] spriteSheetIds;
    static byte[] spriteSheetFlags;
    static short[] spriteSheetOffsets;
    static byte[] frameSizes;
    static short[] frameParts;
    static short[] frameOffsets;
    static SpriteSheet frameSprites;
    static Font textFont;

    //=================================================================================================================
    // Fields used commonly throughout the source code
    //=================================================================================================================
    public static int chosenCharacter = 0;
    public static int drawnCount = 0;
    public static int pageIndex = 0;
    static boolean recordBusy = false;
    public static boolean soundOn = false;
    public static boolean forceReload = false;
    static int clipOffsetX = 0;
    static int clipOffsetY = 0;
    static int[] inputState = new int[24];
    public static boolean stateEntered = false;
    static int playSeconds = 0;
    static int[] scoreTable;
    static boolean soundEnabled = true;
    static int[] screenSizes = {240, 480};
    static boolean vibrationEnabled = false;
    static boolean firstLaunch = true;
    static int menuIndex = 0;
    static int menuScroll = 0;
    static int menuTimer = 0;
    static long menuStartTime = 0L;
    static boolean showHints = true;
    static final int[] MENU_ROW_Y = {201, 208, 215};
    static int blinkCounter = 0;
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
    public static int spawnX = GameConstants.SPAWN_X[1];
    public static int spawnY = GameConstants.SPAWN_Y[0];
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
    public static int difficulty = 1;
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
    public static int stageSetting = GameConstants.STAGE_DATA[0][1];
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
    static boolean gameStarted = false;
    static byte saveVersion = 7;
    static int textOffset = 178;
    static int[] savedFlags = new int[6];
    static int animFrame = 0;
    static byte[][] soundData;
    static Player player;
    static int currentTrack;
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
        ((Canvas) this).setFullScreenMode(true);
        // 15 slots, matching the 0 to 14 range returned by mapKeyCode.
        flags2 = new byte[15];
        keyState = new byte[15];
        // setState records the initial state 0 as lastState. The two lines below reset both
        // history fields to -1, so no previous state or target exists yet.
        setState(1);
        lastState = -1;
        lastMode = -1;
        needsRedraw = true;
    }

    public final void hideNotify() {
        pauseGame();
        stopMusic();
    }

    public final void showNotify() {
        // A negative state ends the run loop, so the application exits.
        if (linkOpened) {
            setState(-1);
        }
        // Coming back from the background in any state from 2 to 32, other than 4, 5, 19 and 20,
        // goes to state 25 instead of resuming directly.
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
        // Keys held when the screen is hidden may never get a keyReleased, so all slots are
        // zeroed.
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
        // Restarting the frame clock keeps the time spent paused out of the first frameDelta after
        // resuming.
        lastTime = System.currentTimeMillis();
        paused = false;
    }

    static void exitGame() {
        state = -1;// 负状态结束主循环
    }

    public final void run() {
        ((Displayable) this).setCommandListener(null);
        ((Canvas) this).setFullScreenMode(true);
        isAnimating = true;

        // exitGame sets state to -1, which ends this loop; the MIDlet is destroyed after it.
        while (state >= 0) {
            frameStart = System.currentTimeMillis();

            if (!paused) {
                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();
                // clockTicks advances only in states 4 and 5.
                if (state == 4 || state == 5) {
                    clockTicks++;
                }
                fpsCounter++;
                // The window closes once more than 1000 ms have passed, so fps holds the number of
                // frames drawn in roughly the last second.
                if (System.currentTimeMillis() - fpsWindowStart > 1000L) {
                    fpsWindowStart = System.currentTimeMillis();
                    fps = fpsCounter;
                    fpsCounter = 0;
                }
            }
            // Spins with yield until at least FRAME_DELAY ms have passed since the frame began,
            // capping the loop at about 20 frames per second. While paused the loop keeps this
            // pace but draws nothing.
            while (System.currentTimeMillis() - frameStart < FRAME_DELAY) {
                Thread.yield();
            }
        }
        cMidlet.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        renderFrame(graphics);
    }

    private void renderFrame(Graphics graphics) {
        // isAnimating is set only in run, so paint calls before the loop starts do no work.
        if (!isAnimating) {
            return;
        }
        if (paused) {
            return;
        }
        lastFrameTime = System.currentTimeMillis();

        frameDelta = (int) (lastFrameTime - lastTime);// elapsed msecs between frames

        lastTime = lastFrameTime;
        // keyState2 accumulates elapsed milliseconds across all drawn frames.
        keyState2 += (long) frameDelta;
        frameCounter++;
        screenGraphics = graphics;

        tickState();
        System.currentTimeMillis();
        // Slot 12 is the pound key. Pressing it switches the overlay off.
        if (flags2[12] == 1) {
            showDebug = false;
        }
        if (showDebug) {

            screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            screenGraphics.setColor(0, 0, 0);

            screenGraphics.fillRect(0, 0, SCREEN_WIDTH, screenGraphics.getFont().getHeight());
            screenGraphics.setColor(255, 255, 255);

            int sumDelta;
            // A zero delta would divide by zero, so 2 is used instead. A 50 ms delta shows fps:20.
            if ((sumDelta = frameDelta) == 0) {
                sumDelta = 2;
            }
            System.gc();
            screenGraphics.drawString("fps:" + (1000 / sumDelta) + " mem:" + Runtime.getRuntime().freeMemory() / 1024L, 1, 0, 20);
        }
        // This runs after tickState, so a frame's logic reads the key snapshot taken at the end of
        // the previous frame.
        updateKeyStates();
        // canPause is true only from resumeGame until the first drawn frame after it.
        canPause = false;
        saveFlag = pendingRedraw;
        pendingRedraw = false;
    }


    protected final void keyPressed(int keyCode) {
        byte slot = mapKeyCode(keyCode);
        // A press that arrives while the slot already counts as held is ignored, so repeated or
        // duplicate events do not reset the hold count.
        if (keyState[slot] > 0) {
            return;
        }
        // A release the game has not consumed yet is dropped, so the new press starts again at 1
        // and reads as "just pressed".
        if (keyState[slot] < 0) {
            keyState[slot] = 0;
        }
        if (keyState[slot] < 126) {
            keyState[slot]++;
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        byte slot = mapKeyCode(keyCode);
        // Only a held slot is flipped negative. The magnitude keeps the hold length until
        // updateKeyStates clears it on the next frame.
        if (keyState[slot] > 0) {
            keyState[slot] *= -1;
        }
    }

    private static byte mapKeyCode(int keyCode) {// 按键映射
        int abs;
        // Math.abs lets negative and positive key codes share one mapping. Unknown codes fall into
        // slot 0, which isAnyKeyReleased skips.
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
        // 35, 42 and 48 to 57 are the Canvas KEY_POUND, KEY_STAR and KEY_NUM0 to KEY_NUM9 codes.
        // Keypad 2, 8, 4, 6 and 5 reuse slots 1, 2, 3, 4 and 5, so they act like the keys with
        // codes 1 to 5.
        if (abs == 35) {
            return 12;
        }
        if (abs == 42) {
            return 11;
        }
        if (abs == 48) {
            return 6;
        }
        if (abs == 49) {
            return 7;
        }
        if (abs == 50) {
            return 1;
        }
        if (abs == 51) {
            return 8;
        }
        if (abs == 52) {
            return 3;
        }
        if (abs == 53) {
            return 5;
        }
        if (abs == 54) {
            return 4;
        }
        if (abs == 55) {
            return 9;
        }
        if (abs == 56) {
            return 2;
        }
        if (abs == 57) {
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
        return 0;
    }

    private static void updateKeyStates() {///更新按键状态
        // The snapshot is copied first and the counter advanced after. A slot seen negative this
        // frame is zeroed and a held slot grows by one, so a press reads 1 for exactly one frame.
        for (int i = 0; i < 15; i++) {
            flags2[i] = keyState[i];
            if (keyState[i] != 0) {
                if (keyState[i] < 0) {
                    keyState[i] = 0;
                } else if (keyState[i] < 126) {
                    keyState[i]++;
                    // Slots 13 and 14 are turned into a release right after their first frame.
                    // They behave as one-shot presses whether or not keyReleased ever arrives.
                    if (i >= 13) {
                        keyState[i] *= -1;
                    }
                }
            }
        }
    }

    private static void clearKeyStates() {///清理按键状态
        for (int i = 0; i < 15; i++) {
            flags2[i] = 0;
            keyState[i] = 0;
        }
    }

    private static boolean isAnyKeyReleased() {///是否有按键被释放
        // Slot 0 collects unmapped key codes and is excluded.
        for (int i = 1; i < 15; i++) {
            if (flags2[i] < 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isKeyJustPressed(int keyIndex) {///按键是否刚按下
        if (flags2[keyIndex] == 1) {
            return true;
        }
        return false;
    }

    private static boolean isKeyHeld(int keyIndex) {///按键是否按住
        if (flags2[keyIndex] > 0) {
            return true;
        }
        return false;
    }


    private static void setState(int newState) {///切换状态
        // Input is wiped on every state change so a key pressed in the old state is not acted on
        // in the new one.
        clearKeyStates();
        // Entering state 25 saves the state to return to in nextState. A second switch to 25 while
        // already there keeps the saved state instead of overwriting it with 25.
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
        backgroundPhase = 0;
        needsRedraw = true;
        // At the end of the next rendered frame pendingRedraw is copied into saveFlag. saveFlag is
        // therefore true for the one frame that follows a state change.
        pendingRedraw = true;
        System.out.println("State:" + state);
    }

    private static void setStateWithTarget(int newState, int target) {
        setState(newState);
        lastMode = target;
        System.out.println("State:" + state);
    }

    /**
     * This only makes sense after setStateWithTarget. With lastMode still -1 from the constructor,
     * it switches to -1 and ends the main loop.
     */
    private static void restoreTargetState() {
        setState(lastMode);
    }

    //分步加载资源
    private static void loadAssetsStep() {
        // Each call does one step, spreading loading across frames. initStep grows on every call,
        // so step 6 and steps above 7 do nothing, and step 7 moves to state 10.
        switch (initStep) {
            // Steps 0 and 1 use screenGraphics, so this must run after paint has set it.
            case 0:
                initFontMetrics();
                try {
                    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
                    Sprite.animFrames = new short[37][];
                    Sprite.animOffsetsX = new short[37][];
                    Sprite.animOffsetsY = new short[37][];
                    Sprite.animDurations = new short[37][];
                    Sprite.animFlags = new byte[37][];
                    Sprite.animLoops = new byte[37][];
                    Sprite.animEvents = new byte[37][];
                    // Entries are read until readTileData returns false. The animation tables hold
                    // 37 slots.
                    while (readTileData(stream)) {
                    }
                    stream.close();
                } catch (IOException e) {
                    // On a read error, loading goes on to the next step with whatever was read.
                    Throwable error = e;
                    e.printStackTrace();
                    String message = error.getMessage();
                }
                break;
            case 1:
                initCounters();
                screenGraphics.setFont(defaultFont);
                syncSaveSlot(false);
                syncCommonSave(false);
                break;
            case 2:
                try {
                    DataInputStream stream;
                    // /cti layout: a short row count, then one unsigned length byte per row (0 to
                    // 255), then each row's shorts in row order.
                    frameTimer = (stream = new DataInputStream("".getClass().getResourceAsStream("/cti"))).readShort();
                    aTileData = new short[frameTimer][];
                    for (int i = 0; i < frameTimer; i++) {
                        // 行长度按无符号字节读取
                        aTileData[i] = new short[stream.readByte() & 0xFF];
                    }
                    for (int i = 0; i < frameTimer; i++) {
                        for (int j = 0; j < aTileData[i].length; j++) {
                            aTileData[i][j] = stream.readShort();
                        }
                    }
                    stream.close();
                } catch (IOException e) {
                    Throwable error = e;
                    e.printStackTrace();
                    String message = error.getMessage();
                }
                break;
            case 3:
                initSoundSlots();
                loadCreditsSheet();
                break;
            case 4:
                // The null check keeps a repeated step from loading the sheet a second time.
                if (hudSheet == null) {
                    hudSheet = new SpriteSheet();
                    hudSheet.load("/LG");
                    hudSheet.buildImages(0, 0);
                    hudActorA = new Sprite(-1, -1, 2, 5, hudSheet, true);
                    hudActorB = new Sprite(-1, -1, 2, 0, hudSheet, true);
                }
                break;
            case 5:
                // Same guard as the HUD sheet: the menu sheet and its sprites are built once.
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
            case 7:
                setState(10);
                break;
            default:
                break;
        }
        initStep++;
    }

    private static void loadFontAssets() {
        frameSprites = new SpriteSheet();
        frameSprites.load("/cfp");
        frameSprites.buildImages(0, 100);
        frameSprites.setRowOffsets(-1, 0, 1);
        for (int i = 0; i < 64; i++) {
            // -1 marks an empty glyph slot.
            glyphMap[i] = -1;
        }
        try {
            Object placeholder = null;
            DataInputStream stream;
            (stream = new DataInputStream("".getClass().getResourceAsStream("/cf"))).readByte();
            int available;
            frameData = new byte[available = stream.available()];
            stream.readFully(frameData);
            stream.close();
            DataInputStream stream1;
            // /cfi layout: a short entry count, one size byte per entry, then all entries' shorts
            // back to back.
            frameCount = (stream1 = new DataInputStream("".getClass().getResourceAsStream("/cfi"))).readShort();
            frameSizes = new byte[frameCount];
            frameOffsets = new short[frameCount];
            stream1.readFully(frameSizes);
            short offset = 0;
            // Offsets are running totals of the sizes. Sizes 3, 5, 2 give offsets 0, 3, 8 and 10
            // parts in all. Sizes are read as signed bytes and the total is held in a short.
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
            Throwable error = e;
            e.printStackTrace();
            String message = error.getMessage();
        }
    }

    //=================================================================================================================
    // Game helper subroutines
    //=================================================================================================================
    private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Edges are inclusive, so rectangles that only touch count as overlapping. A rectangle at
        // x 0 with width 10 and one at x 10 overlap.
        if (by + bh >= ay && by <= ay + ah && bx + bw >= ax && bx <= ax + aw) {
            return true;
        }
        else return false;
    }

    private static void initFontMetrics() {
        textFont = Font.getFont(0, 4, 8);
        screenGraphics.setFont(textFont);
        // The measured values are not stored; these calls only query the font.
        getFontCharWidth();
        getFontHeight();
    }

    private static int getFontCharWidth() {
        // This is the width of one CJK ideograph in the text font.
        return textFont.charWidth('\u6676');
    }

    private static int getFontHeight() {
        return textFont.getHeight();
    }

    private static void drawRowCentered(Graphics graphics, int row, int centerX, int y, int perLine, int flags) {
        // Flags pass through unchanged, so the row is centred only when bit 0x1 is set.
        drawRowText(graphics, row, centerX, y, perLine, flags);
    }

    // 按对齐标志逐字绘制一行文字，perLine 个字后换行
    private static void drawRowText(Graphics graphics, int row, int centerX, int y, int perLine, int flags) {
        // The clip is reset to the full screen first, so the clip values read next are always 0,
        // 0, 240, 320.
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int frameHeight = bgLoader.getFrameHeight(0);
        int length = aTileData[row].length;
        int penX = 0;
        int spareA = 0;
        int spareB = 0;
        // Zero or negative means no wrapping. 1024 exceeds any row length, which is at most 255.
        if (perLine <= 0) {
            perLine = 1024;
        }
        // Bit 0x2 raises the row 7 px and bit 0x20 raises it 14 px. Both together raise it 21 px.
        if ((flags & 0x2) != 0) {
            y -= 7;
        }
        if ((flags & 0x20) != 0) {
            y -= 14;
        }

        for (int idx = 0; idx < length; idx++) {
            // At the start of each line the widths of its tiles are summed to place the pen. Bit
            // 0x1 centres on centerX, bit 0x8 right-aligns and wins over 0x1, and otherwise the
            // line starts at centerX. For example, tiles 10, 12 and 10 wide with bit 0x1 and
            // centerX 120 start at x 104.
            if (idx % perLine == 0) {
                int lineWidth = 0;
                for (int j = idx; j < Math.min(length, idx + perLine); j++) {
                    lineWidth += bgLoader.getFrameWidth(aTileData[row][j]);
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
            short tile = aTileData[row][idx];
            int tileWidth = bgLoader.getFrameWidth(tile);
            // Tiles outside the clip are skipped but still advance the pen.
            if (rectsOverlap(clipX, clipY, clipWidth, clipHeight, penX, y, tileWidth, frameHeight)) {
                bgLoader.drawFrame(graphics, tile, penX, y, 0);
            }

            penX += tileWidth;
            // Lines are 15 px apart.
            if (perLine != 0 && (idx + 1) % perLine == 0) {
                y += 15;
            }
        }
    }

    // 逐字显示当前文字页，翻页完成后返回 true
    private static boolean drawFrameAnimation(Graphics graphics, int loopLimit, int offsetX, int startY, int columns, int rows) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Glyph cells are 14 px wide and 15 px high, and the block of columns cells is centred on
        // x 120. With 14 columns the block is 196 px wide and starts at x 22 plus offsetX.
        int baseX = SCREEN_CENTER - (14 * columns >> 1) + offsetX;
        int baseY = startY;
        byte total = frameSizes[spriteSheetOffsets[chosenCharacter]];
        short base = frameOffsets[spriteSheetOffsets[chosenCharacter]];
        int lastRow = (total - 1) / columns;
        int startIdx = columns * pageIndex;
        // Each call reveals one more glyph. Keys 13 or 5 reveal the rest at once.
        if (drawnCount < total) {
            drawnCount++;
        }
        if (isKeyJustPressed(13) || isKeyJustPressed(5)) {
            drawnCount = total;
        }
        // pageIndex counts rows and steps by rows. Each page is shifted up 15 px per earlier row,
        // so its first row sits at startY. Only pageIndex 0, rows and 2*rows match a branch, so at
        // most three pages show.
        for (int slot = startIdx; slot < drawnCount; slot++) {
            if (slot / columns < rows * 1 && pageIndex == 0) {
                frameSprites.drawFrame(graphics, frameParts[base + slot], baseX + 14 * (slot % columns), baseY + 15 * (slot / columns), 0);
            } else if (slot / columns < rows * 2 && pageIndex == rows) {
                frameSprites.drawFrame(graphics, frameParts[base + slot], baseX + 14 * (slot % columns), baseY - 15 * rows + 15 * (slot / columns), 0);
            } else if (slot / columns < rows * 3 && pageIndex == rows * 2) {
                frameSprites.drawFrame(graphics, frameParts[base + slot], baseX + 14 * (slot % columns), baseY - 15 * (rows + rows) + 15 * (slot / columns), 0);
            }
        }
        if (drawnCount >= total) {
            showPanel(htActor, 225, 287, false);
            if (isKeyJustPressed(13) || isKeyJustPressed(5)) {
                // Example with 10 columns, 2 rows and 45 glyphs: lastRow is 4, so pages start at
                // rows 0, 2 and 4. Each new page restarts the reveal at glyph columns * pageIndex.
                if (lastRow > pageIndex + (rows - 1) && lastRow != rows - 1) {
                    pageIndex += rows;
                    int index;
                    drawnCount = index = columns * pageIndex;
                } else {
                    // When the entry at index loopLimit finishes, all three counters reset to 0
                    // and true is returned. Otherwise the next entry starts from its first page.
                    if (chosenCharacter >= loopLimit) {
                        chosenCharacter = 0;
                        drawnCount = 0;
                        pageIndex = 0;
                        return true;
                    }
                    chosenCharacter++;
                    pageIndex = 0;
                    drawnCount = 0;
                    updateSelectedSprite();
                }
            }
        }
        return false;
    }

}
