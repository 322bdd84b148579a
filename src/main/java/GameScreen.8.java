import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose static fields hold every loaded sheet and sprite, plus the per-level layout
 * state. Everything is static, so it persists across loads until the release stage clears it.
 */
public final class GameScreen extends Canvas implements Runnable, GameConstants {
    static int frameTimer;
    /**
     * Small plain proportional font, using the MIDP constants 64, 0 and 8.
     */
    static Font uiFont = Font.getFont(64, 0, 8);
    static int gameMode = 0;
    static SpriteSheet htSheet;
    static Sprite htActor;
    static SpriteSheet dialogPanel;
    static Sprite dialogHeader;
    static Sprite dialogBody;
    static Sprite dialogBox;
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
    /**
     * Queue of 450 visitor sprites, built fresh for each level in stage 6.
     */
    static Sprite[] tileSprites = new Sprite[450];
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
    /**
     * One face sprite per visitor sheet, indexed by sheet number 0 to 9.
     */
    static Sprite[] bullets = new Sprite[10];
    static SpriteSheet buttonFrame;
    static Sprite[] bullets2 = new Sprite[10];
    static SpriteSheet background;
    static Sprite anchor;
    static Sprite barrelActor1;
    static Sprite barrelActor2;
    static Sprite barrelActor3;
    static Image exitImage;
    static byte[] keyState;
    /**
     * Set to 0 when loading finishes.
     */
    static short introTimer = -1;
    static int currentLoops = -1;
    static int lastState;
    static boolean needsRedraw;
    /**
     * Index of the next loading stage to run. It advances by one per successful call.
     */
    static int loadStep;
    static byte[] spriteSheetIds;
    static byte[] spriteSheetFlags;
    static short[] spriteSheetOffsets;
    public static int chosenCharacter = 0;
    static int playerVariant = 0;
    public static int levelIndex = 0;
    /**
     * Barrel types per pair. -1 marks a pair not used by this level.
     */
    public static int barrelType0 = 0;
    public static int barrelType1 = 0;
    public static int barrelType2 = 0;
    public static int barrelType3 = 0;
    public static int cupSlot0 = 0;
    public static int cupSlot1 = 0;
    public static int cupSlot2 = 0;
    public static int bottomSlot = 0;
    /**
     * Scene chosen in stage 16: 1 for Scene_0, 2 for Scene_1. It selects the music in stage 20.
     */
    public static int savedLevel = 0;
    /**
     * Slot given to the most recently placed visitor. -1 means none yet.
     */
    public static int lastVisitorSlot = -1;
    static int animFrame = 0;

    // Runs one stage of the level loading sequence; each call advances loadStep by one.
    private static void runLoadStep() {
        // An IOException skips the increment at the end, so loadStep stays put and the same stage
        // runs again on the next call. Runtime exceptions are not caught here and leave this
        // method.
        try {
            // Music is stopped on every stage, not only the first, so nothing plays during
            // loading.
            stopMusic();
            // A pending restart rewinds the sequence to stage 0 and clears the flag, so the next
            // pass starts from the release stage.
            boolean restart = needsRedraw;
            if (restart) {
                loadStep = 0;
                needsRedraw = false;
            }
            // Clears the 240x320 screen before drawing the loading indicator, once per stage.
            fillClipRect(0, 0, 0, 240, 320);
            drawLoading(20);
            System.out.println(new StringBuffer().append("s_load_step ").append(loadStep).toString());
            switch (loadStep) {
                case 0:
                    // Scene sheets and assets are released and game state is reset before
                    // System.gc(), so the collector can reclaim the old level's images before new
                    // sheets are built.
                    releaseSceneSheets();
                    resetGameState();
                    releaseAssets();
                    System.gc();
                    break;
                case 1:
                    loadFontAssets();
                    break;
                case 2:
                    // Layout of the /ss resource: a big-endian short count, then count records of
                    // 4 bytes each: a short offset, a byte flag and a byte id. The reads must stay
                    // in this order. A negative count makes the array allocation throw a runtime
                    // exception, which is not caught here.
                    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/ss"));
                    short count = stream.readShort();
                    spriteSheetIds = new byte[count];
                    spriteSheetFlags = new byte[count];
                    spriteSheetOffsets = new short[count];
                    for (int i = 0; i < count; ++i) {
                        spriteSheetOffsets[i] = stream.readShort();
                        spriteSheetFlags[i] = stream.readByte();
                        spriteSheetIds[i] = stream.readByte();
                    }
                    stream.close();
                    break;
                case 3:
                    if (!isShopAvailable() && bottomPanel == null) {
                        // playerVariant 0 uses Player_00 with sprite type 4. Any other value uses
                        // Player_01 with sprite type 5.
                        if (playerVariant == 0) {
                            bottomPanel = new SpriteSheet();
                            bottomPanel.load("/Player_00");
                            bottomPanel.buildImages(0, 0);
                            actorSprite = new Sprite(0, -1, 4, 0, bottomPanel, true);
                        } else {
                            bottomPanel = new SpriteSheet();
                            bottomPanel.load("/Player_01");
                            bottomPanel.buildImages(0, 0);
                            actorSprite = new Sprite(0, -1, 5, 0, bottomPanel, true);
                        }
                    }
                    break;
                case 4:
                    if (buttonFrame == null) {
                        buttonFrame = new SpriteSheet();
                        buttonFrame.load("/Cup");
                        buttonFrame.buildImages(0, 0);
                        // All ten cup sprites share the one Cup sheet.
                        for (int i = 0; i < bullets2.length; ++i) {
                            bullets2[i] = new Sprite(2, -1, 16, 0, buttonFrame, true);
                        }
                    }
                    break;
                case 5:
                    // The barrel and cup shuffle runs only while background is null, so the layout
                    // is drawn again only when the Barrel sheet itself has to be reloaded.
                    if (background == null) {
                        background = new SpriteSheet();
                        background.load("/Barrel");
                        background.buildImages(0, 0);
                        // Four barrel sprites share the Barrel sheet, using frames 0, 1, 2 and -1.
                        anchor = new Sprite(-1, -1, 17, 0, background, true);
                        barrelActor1 = new Sprite(-1, -1, 17, 1, background, true);
                        barrelActor2 = new Sprite(-1, -1, 17, 2, background, true);
                        barrelActor3 = new Sprite(-1, -1, 17, -1, background, true);
                        barrelType0 = randomInRange(0, 3);
                        barrelType1 = randomInRange(0, 3);
                        barrelType2 = randomInRange(0, 3);
                        barrelType3 = randomInRange(0, 3);
                        // Rerolls until barrelType1 differs from barrelType0. The next loop then
                        // makes barrelType2 differ from both. barrelType3 is not checked against
                        // the others.
                        while (barrelType0 == barrelType1) {
                            barrelType1 = randomInRange(0, 3);
                        }
                        while (barrelType0 == barrelType2 || barrelType1 == barrelType2) {
                            barrelType2 = randomInRange(0, 3);
                        }
                        cupSlot0 = randomInRange(0, 4);
                        cupSlot1 = randomInRange(0, 4);
                        cupSlot2 = randomInRange(0, 4);
                        bottomSlot = randomInRange(0, 4);
                        // The same distinctness rule applied to cup slots. cupSlot1 must differ
                        // from cupSlot0, and cupSlot2 must differ from both.
                        while (cupSlot0 == cupSlot1) {
                            cupSlot1 = randomInRange(0, 4);
                        }
                        while (cupSlot0 == cupSlot2 || cupSlot1 == cupSlot2) {
                            cupSlot2 = randomInRange(0, 3);
                        }
                        // Three distinct values from 0..3 sum to 6 minus the one left out, so
                        // bottomSlot becomes the fourth slot. For example, cups 0, 2, 3 sum to 5,
                        // which gives 1. A sum of 6 means 1, 2, 3 were taken, and the else branch
                        // gives 0, which is the same result.
                        if (cupSlot0 + cupSlot1 + cupSlot2 != 6) {
                            bottomSlot = 6 - (cupSlot0 + cupSlot1 + cupSlot2);
                        } else {
                            bottomSlot = 0;
                        }
                        // In mode 1, strides for the level sets how many barrel/cup pairs stay in
                        // use. With 1 only index 0 is kept, with 2 indices 0 and 1, with 3 indices
                        // 0 to 2. Any other value keeps all four. -1 marks an unused entry.
                        if (GameConstants.strides[levelIndex] == 1 && gameMode == 1) {
                            barrelType1 = -1;
                            cupSlot1 = -1;
                            barrelType2 = -1;
                            cupSlot2 = -1;
                            barrelType3 = -1;
                            bottomSlot = -1;
                        } else if (GameConstants.strides[levelIndex] == 2 && gameMode == 1) {
                            barrelType2 = -1;
                            cupSlot2 = -1;
                            barrelType3 = -1;
                            bottomSlot = -1;
                        } else if (GameConstants.strides[levelIndex] == 3 && gameMode == 1) {
                            barrelType3 = -1;
                            bottomSlot = -1;
                        }
                        // Level 0 of mode 1 always puts the first cup in slot 1. This is applied
                        // after the distinctness loops.
                        if (levelIndex == 0 && gameMode == 1) {
                            cupSlot0 = 1;
                        }
                        // Mode 2 always keeps exactly two pairs, whatever strides says.
                        if (gameMode == 2) {
                            barrelType2 = -1;
                            cupSlot2 = -1;
                            barrelType3 = -1;
                            bottomSlot = -1;
                        }
                    }
                    break;
                case 6:
                    if (gameMode == 2) {
                        actorPanelA = new SpriteSheet();
                        actorPanelA.load("/Visitor_00");
                        actorPanelA.buildImages(0, 0);
                        actorPanelB = new SpriteSheet();
                        actorPanelB.load("/Visitor_01");
                        actorPanelB.buildImages(0, 0);
                        actorPanelC = new SpriteSheet();
                        actorPanelC.load("/Visitor_02");
                        actorPanelC.buildImages(0, 0);
                        actorPanelD = new SpriteSheet();
                        actorPanelD.load("/Visitor_03");
                        actorPanelD.buildImages(0, 0);
                        actorPanelE = new SpriteSheet();
                        actorPanelE.load("/Visitor_04");
                        actorPanelE.buildImages(0, 0);
                        actorPanelF = new SpriteSheet();
                        actorPanelF.load("/Visitor_05");
                        actorPanelF.buildImages(0, 0);
                        actorPanelG = new SpriteSheet();
                        actorPanelG.load("/Visitor_06");
                        actorPanelG.buildImages(0, 0);
                        actorPanelH = new SpriteSheet();
                        actorPanelH.load("/Visitor_07");
                        actorPanelH.buildImages(0, 0);
                        actorPanelI = new SpriteSheet();
                        actorPanelI.load("/Visitor_08");
                        actorPanelI.buildImages(0, 0);
                        actorPanelJ = new SpriteSheet();
                        actorPanelJ.load("/Visitor_09");
                        actorPanelJ.buildImages(0, 0);
                        // Mode 2 loads all ten visitor sheets. Each of the 450 queued visitors
                        // then gets a random sheet, with sprite type 6 plus the sheet number.
                        int _curLevel = 0;
                        for (int i = 0; i < tileSprites.length; ++i) {
                            SpriteSheet ss = actorPanelA;
                            int randomInRange = randomInRange(0, 10);
                            int placedSlot = -1;
                            switch (randomInRange) {
                                case 0:
                                    ss = actorPanelA;
                                    break;
                                case 1:
                                    ss = actorPanelB;
                                    break;
                                case 2:
                                    ss = actorPanelC;
                                    break;
                                case 3:
                                    ss = actorPanelD;
                                    break;
                                case 4:
                                    ss = actorPanelE;
                                    break;
                                case 5:
                                    ss = actorPanelF;
                                    break;
                                case 6:
                                    ss = actorPanelG;
                                    break;
                                case 7:
                                    ss = actorPanelH;
                                    break;
                                case 8:
                                    ss = actorPanelI;
                                    break;
                                case 9:
                                    ss = actorPanelJ;
                                    break;
                            }
                            tileSprites[i] = new Sprite(1, randomInRange, 6 + randomInRange, 0, ss, true);
                            // Rerolls until this visitor's slot differs from the previous
                            // visitor's slot, so two visitors in a row never share a slot.
                            // lastVisitorSlot is static and is not reset here, so the rule also
                            // carries over from the previous load.
                            for (placedSlot = randomInRange(0, 4); placedSlot == lastVisitorSlot; placedSlot = randomInRange(0, 4)) {
                            }
                            // The first four visitors are forced into slots 0 to 3, one each,
                            // overriding the reroll. lastVisitorSlot still records the forced
                            // slot.
                            if (i < 4) {
                                placedSlot = i;
                            }
                            switch (placedSlot) {
                                case 0:
                                    lastVisitorSlot = 0;
                                    tileSprites[i].setPosition(GameConstants.points[0][0], GameConstants.points[0][1]);
                                    // Visitors whose index is below counts[1] are shifted 30
                                    // pixels right of the slot point. In mode 2 this always uses
                                    // entry 1 of counts, not the current level's entry.
                                    if (i < GameConstants.counts[1]) {
                                        tileSprites[i].setPosition(GameConstants.points[0][0] + 30, GameConstants.points[0][1]);
                                    }
                                    break;
                                case 1:
                                    lastVisitorSlot = 1;
                                    tileSprites[i].setPosition(GameConstants.points[1][0], GameConstants.points[1][1]);
                                    if (i < GameConstants.counts[1]) {
                                        tileSprites[i].setPosition(GameConstants.points[1][0] + 30, GameConstants.points[1][1]);
                                    }
                                    break;
                                case 2:
                                    lastVisitorSlot = 2;
                                    tileSprites[i].setPosition(GameConstants.points[2][0], GameConstants.points[2][1]);
                                    if (i < GameConstants.counts[1]) {
                                        tileSprites[i].setPosition(GameConstants.points[2][0] + 30, GameConstants.points[2][1]);
                                    }
                                    break;
                                case 3:
                                    lastVisitorSlot = 3;
                                    tileSprites[i].setPosition(GameConstants.points[3][0], GameConstants.points[3][1]);
                                    if (i < GameConstants.counts[1]) {
                                        tileSprites[i].setPosition(GameConstants.points[3][0] + 30, GameConstants.points[3][1]);
                                    }
                                    break;
                            }
                        }
                    } else if (gameMode == 1) {
                        // Mode 1 loads only the sheets named in the level's table row. A -1 entry
                        // matches no case and loads nothing.
                        for (int i = 0; i < GameConstants.table[levelIndex].length; ++i) {
                            switch (GameConstants.table[levelIndex][i]) {
                                case 0:
                                    actorPanelA = new SpriteSheet();
                                    actorPanelA.load("/Visitor_00");
                                    actorPanelA.buildImages(0, 0);
                                    break;
                                case 1:
                                    actorPanelB = new SpriteSheet();
                                    actorPanelB.load("/Visitor_01");
                                    actorPanelB.buildImages(0, 0);
                                    break;
                                case 2:
                                    actorPanelC = new SpriteSheet();
                                    actorPanelC.load("/Visitor_02");
                                    actorPanelC.buildImages(0, 0);
                                    break;
                                case 3:
                                    actorPanelD = new SpriteSheet();
                                    actorPanelD.load("/Visitor_03");
                                    actorPanelD.buildImages(0, 0);
                                    break;
                                case 4:
                                    actorPanelE = new SpriteSheet();
                                    actorPanelE.load("/Visitor_04");
                                    actorPanelE.buildImages(0, 0);
                                    break;
                                case 5:
                                    actorPanelF = new SpriteSheet();
                                    actorPanelF.load("/Visitor_05");
                                    actorPanelF.buildImages(0, 0);
                                    break;
                                case 6:
                                    actorPanelG = new SpriteSheet();
                                    actorPanelG.load("/Visitor_06");
                                    actorPanelG.buildImages(0, 0);
                                    break;
                                case 7:
                                    actorPanelH = new SpriteSheet();
                                    actorPanelH.load("/Visitor_07");
                                    actorPanelH.buildImages(0, 0);
                                    break;
                                case 8:
                                    actorPanelI = new SpriteSheet();
                                    actorPanelI.load("/Visitor_08");
                                    actorPanelI.buildImages(0, 0);
                                    break;
                                case 9:
                                    actorPanelJ = new SpriteSheet();
                                    actorPanelJ.load("/Visitor_09");
                                    actorPanelJ.buildImages(0, 0);
                                    break;
                            }
                        }
                        int _curLevel = 0;
                        // Counts the row's entries that are not -1. The random pick below ranges
                        // over the first _curLevel entries, so the row must list its used sheets
                        // before any -1 padding. Only picks 0 to 3 have a case below.
                        for (int i = 0; i < GameConstants.table[levelIndex].length; ++i) {
                            if (GameConstants.table[levelIndex][i] != -1) {
                                ++_curLevel;
                            }
                        }
                        for (int i = 0; i < tileSprites.length; ++i) {
                            SpriteSheet ss = actorPanelA;
                            int randomInRange = randomInRange(0, _curLevel);
                            int placedSlot = -1;
                            // This loop body runs once. For level 0 of mode 1 it forces the first
                            // visitor to table entry 0 and the second to entry 1. In every other
                            // case it leaves the random pick alone.
                            while (true) {
                                if (levelIndex != 0 || gameMode != 1) {
                                    break;
                                }
                                if (i == 0) {
                                    randomInRange = 0;
                                }
                                if (i != 1) {
                                    break;
                                }
                                randomInRange = 1;
                                break;
                            }
                            switch (randomInRange) {
                                case 0:
                                    // The sheet is chosen from the same table entry that drove the
                                    // loading loop above, so it was loaded in this step. If no
                                    // case matches, ss stays at actorPanelA.
                                    switch (GameConstants.table[levelIndex][0]) {
                                        case 0:
                                            ss = actorPanelA;
                                            break;
                                        case 1:
                                            ss = actorPanelB;
                                            break;
                                        case 2:
                                            ss = actorPanelC;
                                            break;
                                        case 3:
                                            ss = actorPanelD;
                                            break;
                                        case 4:
                                            ss = actorPanelE;
                                            break;
                                        case 5:
                                            ss = actorPanelF;
                                            break;
                                        case 6:
                                            ss = actorPanelG;
                                            break;
                                        case 7:
                                            ss = actorPanelH;
                                            break;
                                        case 8:
                                            ss = actorPanelI;
                                            break;
                                        case 9:
                                            ss = actorPanelJ;
                                            break;
                                        default:
                                            break;
                                    }
                                    tileSprites[i] = new Sprite(1, GameConstants.table[levelIndex][0], 6 + GameConstants.table[levelIndex][0], 0, ss, true);
                                    break;
                                case 1:
                                    switch (GameConstants.table[levelIndex][1]) {
                                        case 0:
                                            ss = actorPanelA;
                                            break;
                                        case 1:
                                            ss = actorPanelB;
                                            break;
                                        case 2:
                                            ss = actorPanelC;
                                            break;
                                        case 3:
                                            ss = actorPanelD;
                                            break;
                                        case 4:
                                            ss = actorPanelE;
                                            break;
                                        case 5:
                                            ss = actorPanelF;
                                            break;
                                        case 6:
                                            ss = actorPanelG;
                                            break;
                                        case 7:
                                            ss = actorPanelH;
                                            break;
                                        case 8:
                                            ss = actorPanelI;
                                            break;
                                        case 9:
                                            ss = actorPanelJ;
                                            break;
                                    }
                                    tileSprites[i] = new Sprite(1, GameConstants.table[levelIndex][1], 6 + GameConstants.table[levelIndex][1], 0, ss, true);
                                    break;
                                case 2:
                                    switch (GameConstants.table[levelIndex][2]) {
                                        case 0:
                                            ss = actorPanelA;
                                            break;
                                        case 1:
                                            ss = actorPanelB;
                                            break;
                                        case 2:
                                            ss = actorPanelC;
                                            break;
                                        case 3:
                                            ss = actorPanelD;
                                            break;
                                        case 4:
                                            ss = actorPanelE;
                                            break;
                                        case 5:
                                            ss = actorPanelF;
                                            break;
                                        case 6:
                                            ss = actorPanelG;
                                            break;
                                        case 7:
                                            ss = actorPanelH;
                                            break;
                                        case 8:
                                            ss = actorPanelI;
                                            break;
                                        case 9:
                                            ss = actorPanelJ;
                                            break;
                                        default:
                                            break;
                                    }
                                    tileSprites[i] = new Sprite(1, GameConstants.table[levelIndex][2], 6 + GameConstants.table[levelIndex][2], 0, ss, true);
                                    break;
                                case 3:
                                    switch (GameConstants.table[levelIndex][3]) {
                                        case 0:
                                            ss = actorPanelA;
                                            break;
                                        case 1:
                                            ss = actorPanelB;
                                            break;
                                        case 2:
                                            ss = actorPanelC;
                                            break;
                                        case 3:
                                            ss = actorPanelD;
                                            break;
                                        case 4:
                                            ss = actorPanelE;
                                            break;
                                        case 5:
                                            ss = actorPanelF;
                                            break;
                                        case 6:
                                            ss = actorPanelG;
                                            break;
                                        case 7:
                                            ss = actorPanelH;
                                            break;
                                        case 8:
                                            ss = actorPanelI;
                                            break;
                                        case 9:
                                            ss = actorPanelJ;
                                            break;
                                        default:
                                            break;
                                    }
                                    tileSprites[i] = new Sprite(1, GameConstants.table[levelIndex][3], 6 + GameConstants.table[levelIndex][3], 0, ss, true);
                                    break;
                            }
                            for (placedSlot = randomInRange(0, 4); placedSlot == lastVisitorSlot; placedSlot = randomInRange(0, 4)) {
                            }
                            if (i < 4) {
                                placedSlot = i;
                            }
                            // In level 0 of mode 1 the first two visitors go to slots 1 and 2.
                            // This overrides the forced slots 0 and 1 from the i < 4 rule.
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
                                    tileSprites[i].setPosition(GameConstants.points[0][0], GameConstants.points[0][1]);
                                    // Here the 30 pixel shift uses this level's counts entry, and
                                    // it applies only to the first four visitors.
                                    if (i < GameConstants.counts[levelIndex] && i < 4) {
                                        tileSprites[i].setPosition(GameConstants.points[0][0] + 30, GameConstants.points[0][1]);
                                    }
                                    break;
                                case 1:
                                    lastVisitorSlot = 1;
                                    tileSprites[i].setPosition(GameConstants.points[1][0], GameConstants.points[1][1]);
                                    if (i < GameConstants.counts[levelIndex] && i < 4) {
                                        tileSprites[i].setPosition(GameConstants.points[1][0] + 30, GameConstants.points[1][1]);
                                    }
                                    break;
                                case 2:
                                    lastVisitorSlot = 2;
                                    tileSprites[i].setPosition(GameConstants.points[2][0], GameConstants.points[2][1]);
                                    if (i < GameConstants.counts[levelIndex] && i < 4) {
                                        tileSprites[i].setPosition(GameConstants.points[2][0] + 30, GameConstants.points[2][1]);
                                    }
                                    break;
                                case 3:
                                    lastVisitorSlot = 3;
                                    tileSprites[i].setPosition(GameConstants.points[3][0], GameConstants.points[3][1]);
                                    if (i < GameConstants.counts[levelIndex] && i < 4) {
                                        tileSprites[i].setPosition(GameConstants.points[3][0] + 30, GameConstants.points[3][1]);
                                    }
                                    break;
                            }
                        }
                    }
                    break;
                case 7:
                    if (gameMode == 2) {
                        buttonPanelH = new SpriteSheet();
                        buttonPanelH.load("/FaceVisitor_00");
                        buttonPanelH.buildImages(0, 0);
                        buttonPanelI = new SpriteSheet();
                        buttonPanelI.load("/FaceVisitor_01");
                        buttonPanelI.buildImages(0, 0);
                        buttonPanelJ = new SpriteSheet();
                        buttonPanelJ.load("/FaceVisitor_02");
                        buttonPanelJ.buildImages(0, 0);
                        effectPanelD = new SpriteSheet();
                        effectPanelD.load("/FaceVisitor_03");
                        effectPanelD.buildImages(0, 0);
                        effectPanelE = new SpriteSheet();
                        effectPanelE.load("/FaceVisitor_04");
                        effectPanelE.buildImages(0, 0);
                        effectPanelF = new SpriteSheet();
                        effectPanelF.load("/FaceVisitor_05");
                        effectPanelF.buildImages(0, 0);
                        effectPanelG = new SpriteSheet();
                        effectPanelG.load("/FaceVisitor_06");
                        effectPanelG.buildImages(0, 0);
                        buttonPanelK = new SpriteSheet();
                        buttonPanelK.load("/FaceVisitor_07");
                        buttonPanelK.buildImages(0, 0);
                        bgSheet = new SpriteSheet();
                        bgSheet.load("/FaceVisitor_08");
                        bgSheet.buildImages(0, 0);
                        buttonPanelM = new SpriteSheet();
                        buttonPanelM.load("/FaceVisitor_09");
                        buttonPanelM.buildImages(0, 0);
                        SpriteSheet ss = buttonPanelH;
                        for (int i = 0; i < bullets.length; ++i) {
                            switch (i) {
                                case 0:
                                    ss = buttonPanelH;
                                    break;
                                case 1:
                                    ss = buttonPanelI;
                                    break;
                                case 2:
                                    ss = buttonPanelJ;
                                    break;
                                case 3:
                                    ss = effectPanelD;
                                    break;
                                case 4:
                                    ss = effectPanelE;
                                    break;
                                case 5:
                                    ss = effectPanelF;
                                    break;
                                case 6:
                                    ss = effectPanelG;
                                    break;
                                case 7:
                                    ss = buttonPanelK;
                                    break;
                                case 8:
                                    ss = bgSheet;
                                    break;
                                case 9:
                                    ss = buttonPanelM;
                                    break;
                            }
                            bullets[i] = new Sprite(-1, -1, 26 + i, -1, ss, false);
                        }
                    } else if (gameMode == 1) {
                        for (int i = 0; i < GameConstants.table[levelIndex].length; ++i) {
                            switch (GameConstants.table[levelIndex][i]) {
                                case 0:
                                    buttonPanelH = new SpriteSheet();
                                    buttonPanelH.load("/FaceVisitor_00");
                                    buttonPanelH.buildImages(0, 0);
                                    break;
                                case 1:
                                    buttonPanelI = new SpriteSheet();
                                    buttonPanelI.load("/FaceVisitor_01");
                                    buttonPanelI.buildImages(0, 0);
                                    break;
                                case 2:
                                    buttonPanelJ = new SpriteSheet();
                                    buttonPanelJ.load("/FaceVisitor_02");
                                    buttonPanelJ.buildImages(0, 0);
                                    break;
                                case 3:
                                    effectPanelD = new SpriteSheet();
                                    effectPanelD.load("/FaceVisitor_03");
                                    effectPanelD.buildImages(0, 0);
                                    break;
                                case 4:
                                    effectPanelE = new SpriteSheet();
                                    effectPanelE.load("/FaceVisitor_04");
                                    effectPanelE.buildImages(0, 0);
                                    break;
                                case 5:
                                    effectPanelF = new SpriteSheet();
                                    effectPanelF.load("/FaceVisitor_05");
                                    effectPanelF.buildImages(0, 0);
                                    break;
                                case 6:
                                    effectPanelG = new SpriteSheet();
                                    effectPanelG.load("/FaceVisitor_06");
                                    effectPanelG.buildImages(0, 0);
                                    break;
                                case 7:
                                    buttonPanelK = new SpriteSheet();
                                    buttonPanelK.load("/FaceVisitor_07");
                                    buttonPanelK.buildImages(0, 0);
                                    break;
                                case 8:
                                    bgSheet = new SpriteSheet();
                                    bgSheet.load("/FaceVisitor_08");
                                    bgSheet.buildImages(0, 0);
                                    break;
                                case 9:
                                    buttonPanelM = new SpriteSheet();
                                    buttonPanelM.load("/FaceVisitor_09");
                                    buttonPanelM.buildImages(0, 0);
                                    break;
                            }
                        }
                        SpriteSheet ss = buttonPanelH;
                        // Face sprite i always uses face sheet i, with sprite type 26 plus i. In
                        // mode 1 only the sheets named in the level's row are reloaded above, and
                        // the others keep whatever value they held before this step.
                        for (int i = 0; i < bullets.length; ++i) {
                            switch (i) {
                                case 0:
                                    ss = buttonPanelH;
                                    break;
                                case 1:
                                    ss = buttonPanelI;
                                    break;
                                case 2:
                                    ss = buttonPanelJ;
                                    break;
                                case 3:
                                    ss = effectPanelD;
                                    break;
                                case 4:
                                    ss = effectPanelE;
                                    break;
                                case 5:
                                    ss = effectPanelF;
                                    break;
                                case 6:
                                    ss = effectPanelG;
                                    break;
                                case 7:
                                    ss = buttonPanelK;
                                    break;
                                case 8:
                                    ss = bgSheet;
                                    break;
                                case 9:
                                    ss = buttonPanelM;
                                    break;
                                case -1:
                                    ss = null;
                                    break;
                            }
                            bullets[i] = new Sprite(-1, -1, 26 + i, -1, ss, false);
                        }
                    }
                    break;
                case 8:
                    if (exitImage == null) {
                        openChunkFile("/Exit");
                        int _curLevel = 0;
                        // The exit image is decoded from chunk 0 of /Exit. The chunk file is
                        // closed only after decoding.
                        byte[] readChunk = readChunk(0);
                        exitImage = Image.createImage(readChunk, 0, readChunk.length);
                        closeStream();
                    }
                    break;
                case 9:
                    if (handleStartMenuInput == null) {
                        handleStartMenuInput = new SpriteSheet();
                        handleStartMenuInput.load("/Scene");
                        handleStartMenuInput.buildImages(0, 0);
                        // Each guarded load below runs only when its field is still null, so a
                        // sheet that survives from an earlier load is reused.
                        sceneActor = new Sprite(-1, -1, 24, 0, handleStartMenuInput, true);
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
                    // bannerPanels and faceBustActors have three entries, so playerVariant must be
                    // 0 to 2. The resource name appends one digit to "_0", giving names such as
                    // "/FaceBustPlayer_02".
                    if (bannerPanels[playerVariant] == null) {
                        bannerPanels[playerVariant] = new SpriteSheet();
                        bannerPanels[playerVariant].load("/FaceBustPlayer_0" + playerVariant);
                        bannerPanels[playerVariant].buildImages(0, 0);
                        faceBustActors[playerVariant] = new Sprite(-1, -1, 18 + playerVariant, animFrame, bannerPanels[playerVariant], false);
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
                    loadCreditsSheet();
                    break;
                case 15:
                    buildGradientBuffer(6);
                    break;
                case 16:
                    // The shop does not use a scene board, so this step does nothing then. Step 3
                    // skips the player sheet for the same reason.
                    if (isShopAvailable()) {
                        break;
                    } else {
                        int sceneVariant = randomInRange(0, 3);
                        // Levels 0 and 1 of mode 1 always use scene variant 0. Other loads pick
                        // one of the variants at random.
                        if ((levelIndex == 0 && gameMode == 1) || (levelIndex == 1 && gameMode == 1)) {
                            sceneVariant = 0;
                        }
                        if (gameMode == 1) {
                            // In mode 1 the level's flags entry chooses the scene: 1 selects
                            // Scene_1 and records savedLevel 2, anything else selects Scene_0 and
                            // records savedLevel 1.
                            if (GameConstants.flags[levelIndex] == 1) {
                                altPanelFrame = new SpriteSheet();
                                altPanelFrame.load("/Scene_1");
                                altPanelFrame.buildImages(sceneVariant, 0);
                                board = new Sprite(-1, -1, 23, -1, altPanelFrame, false);
                                savedLevel = 2;
                            } else {
                                handleMainMenuInput = new SpriteSheet();
                                handleMainMenuInput.load("/Scene_0");
                                handleMainMenuInput.buildImages(sceneVariant, 0);
                                board = new Sprite(-1, -1, 22, -1, handleMainMenuInput, false);
                                savedLevel = 1;
                            }
                        } else if (gameMode == 2) {
                            // Mode 2 picks either scene with a random pick from cases 0 and 1, and
                            // records savedLevel the same way.
                            int randomInRange = randomInRange(0, 2);
                            switch (randomInRange) {
                                case 0:
                                    handleMainMenuInput = new SpriteSheet();
                                    handleMainMenuInput.load("/Scene_0");
                                    handleMainMenuInput.buildImages(sceneVariant, 0);
                                    board = new Sprite(-1, -1, 22, -1, handleMainMenuInput, false);
                                    savedLevel = 1;
                                    break;
                                case 1:
                                    altPanelFrame = new SpriteSheet();
                                    altPanelFrame.load("/Scene_1");
                                    altPanelFrame.buildImages(sceneVariant, 0);
                                    board = new Sprite(-1, -1, 23, -1, altPanelFrame, false);
                                    savedLevel = 2;
                                    break;
                            }
                        }
                    }
                    break;
                // Steps 17 to 19 match no case, so they only draw the loading screen and advance.
                // Step 20 ends the sequence by switching state: 29 for the shop, 21 otherwise.
                // loadStep is still incremented after the state change.
                case 20:
                    introTimer = 0;
                    // Level 12 always plays sound 0. Other levels pick the sound from savedLevel,
                    // which step 16 set from the scene chosen: 1 for Scene_0 and 2 for Scene_1. If
                    // savedLevel is neither, no sound is started.
                    if (levelIndex == 12) {
                        loadSound(0);
                        playEffect(0);
                    } else {
                        switch (savedLevel) {
                            case 1:
                                loadSound(1);
                                playEffect(1);
                                break;
                            case 2:
                                loadSound(2);
                                playEffect(2);
                                break;
                        }
                    }
                    if (isShopAvailable()) {
                        // On the shop path, the character comes from the first entry of the
                        // level's ranges row. Level 13 also plays sound 3, after sound 4.
                        chosenCharacter = GameConstants.ranges[levelIndex][0];
                        loadSound(4);
                        playEffect(4);
                        if (levelIndex == 13) {
                            loadSound(3);
                            playEffect(3);
                        }
                        loadFaceBusts();
                        // spriteSheetIds holds 1-based ids, hence the minus 1 when indexing the
                        // three face-bust slots. loadFaceBusts must run first so the slot exists.
                        faceBustActors[spriteSheetIds[chosenCharacter] - 1].setAnimation(animFrame);
                        setState(29);
                    } else {
                        setState(21);
                    }
                    break;
            }
            ++loadStep;
        } catch (IOException e) {
            e.printStackTrace();
            String _msg = "" + loadStep;
            e.getMessage();
        }
    }
}
