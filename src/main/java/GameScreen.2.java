import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//游戏引擎画布，继承Canvas,实现Runnable(线程)
public final class GameScreen extends Canvas implements Runnable, GameConstants {

    static int frameTimer;

    //---缓存地图-----
    static short[][] preload;

    static int menuIndex = 0;

    //------字体-----
    static Font uiFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static int assetId = 0;

    static SpriteSheet bgLoader;
    static SpriteSheet cacheLoader;
    static Sprite downloadSprite;
    static SpriteSheet htSheet;
    static Sprite htActor;
    static SpriteSheet bgSheet;
    static Sprite dialogHeader;
    static SpriteSheet hudSheet;
    static Sprite hudActorA;
    static Sprite hudActorB;
    static SpriteSheet menuSheet;//菜单精灵表
    static Sprite cursorSprite;
    static Sprite menuItemB;//菜单元素B
    static Sprite frameSprite;
    static SpriteSheet backdrop;
    static Sprite cgActor;
    static SpriteSheet keyPanel;
    static Sprite keyIconSprite;
    static Sprite buttonSprite;//按钮
    static Sprite infoLabelA;
    static Sprite characterSprites;
    static Sprite drawMenuTransition;
    static Sprite extraIconSprite;
    static Sprite markerSprite;
    static Sprite[] popups = new Sprite[10];
    static SpriteSheet sceneSheet;//场景精灵表
    static Sprite sceneActor;
    static SpriteSheet boardSheet;
    static SpriteSheet altPanelFrame;
    static Sprite board;
    static SpriteSheet panelSheet;
    static Sprite actorSprite;
    static SpriteSheet[] bannerPanels = new SpriteSheet[3];
    static Sprite[] faceBustActors = new Sprite[3];
    static SpriteSheet bottomPanel;
    static SpriteSheet background;
    static Sprite anchor;
    static Sprite barrelActor1;
    static Sprite barrelActor2;
    static Sprite barrelActor3;

//-------背景图-----
    static Image[] backgroundImages = new Image[4];
    static Image[] backgroundImages2 = new Image[4];
    static Image backgroundImage;
    static Image backgroundImage2;
    static Image exitImage;
    static Image fontImage;
    static Image frameImage;
    static Image imgSpring;

    static int[] fadePalette = new int[33];
    static long clockTicks = 0L;
    static int currentLoops = -1;
    static int lastState;
    static byte backgroundPhase;
    static int loadStep;//加载顺序
    static int stageWait;//加载过渡等待帧
    static boolean recordBusy = false;//存档读写中

    public static boolean soundOn = false;

    public static boolean forceReload = false;

    static int playSeconds = 0;
    //当前所选择人物
    static int playerVariant = 0;

    public static int levelIndex = 0;
    public static int saveSlot1 = 0;
    public static int saveSlot0 = 0;
    public static int alpha = 156;
    public static int color = xs[1];
    public static int stageCounter = 0;
    public static int actionType = -1;
    public static int actionSubtype = -1;
    public static boolean dragging = false;
    public static boolean pausedFlagB = false;
    public static boolean pausedFlagC = false;
    public static boolean levelEndFlag = false;
    public static boolean isMovingUp = false;
    public static boolean isMovingDown = false;
    public static boolean pausedFlagG = false;
    public static int maxLives = 0;
    public static int levelGoal = -1;
    public static int menuCursor = 0;
    public static int chapterIndex = 1;
    public static int bestScore = 0;
    public static int score = 0;
    public static boolean initDone = false;
    public static boolean dialogOpen = false;
    public static boolean dialogClosing = false;
    public static int animStep = -1;
    public static boolean isBusy = false;
    public static boolean isMenuLocked = false;
    public static boolean inputReady = false;
    public static boolean forceAdvance = false;

    //存档变量
    public static int bonusScore = 0;
    public static int coinScore = 0;
    public static int stageBonus = 0;
    public static int penalty = 0;
    public static int statE = 0;
    public static int collectedCount = 0;
    public static int statG = 0;
    public static int reserveCoins = 0;

    public static int accumulatedScore = 0;
    public static int slot0Score = 0;
    public static int slot1Score = 0;
    public static int difficulty = 0;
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
    public static boolean flashActive = false;

    static boolean gameStarted = false;

    //save version
    static byte saveVersion = 7;
    //save data
    static int[] savedFlags = new int[6];

    //动画帧
    static int animFrame = 0;

    /**
     * Reads or writes the 45-byte save of the current playerVariant, each variant in its own
     * record store. Layout: byte 3 saveVersion, bytes 6..9 accumulatedScore little-endian, byte 10
     * the level, bytes 23..26 the four category values. Returns false on a RecordStoreException,
     * and recordBusy stays true for the whole call.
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
                    // Little-endian: byte 6 gets bits 0..7 and byte 9 bits 24..31, so 1000 is
                    // stored as E8 03 00 00.
                    bytes[6 + c] = (byte) ((accumulatedScore >> c * 8) & 0xFF);
                }
                if (playerVariant == 0) {
                    // The stored level only moves up, because the larger of the loaded slot level
                    // and levelIndex is kept. The byte cast keeps the low 8 bits, so a level above
                    // 127 reads back negative.
                    if (saveSlot0 < levelIndex) {
                        bytes[10] = (byte) levelIndex;
                    } else {
                        bytes[10] = (byte) saveSlot0;
                    }
                } else {
                    if (saveSlot1 < levelIndex) {
                        bytes[10] = (byte) levelIndex;
                    } else {
                        bytes[10] = (byte) saveSlot1;
                    }
                }
                bytes[23] = (byte) difficulty;
                bytes[24] = (byte) difficulty2;
                bytes[25] = (byte) savedCatC;
                bytes[26] = (byte) savedCatD;

                // Overwrite the first existing record, or create one, so the store keeps a single
                // record. The read side fetches id 1, which is the id the first addRecord gets in
                // a new store.
                if (_re.hasNextElement()) {
                    _rs.setRecord(_re.nextRecordId(), bytes, 0, bytes.length);
                } else {
                    _rs.addRecord(bytes, 0, bytes.length);
                }
            } else {
                System.out.println("读档");
                // On a new, empty store this throws InvalidRecordIDException, which is a
                // RecordStoreException, so the method returns false and leaves the slot fields
                // unchanged.
                byte[] byteTemp = _rs.getRecord(1);
                // Closed here and set to null so the finally block does not close the same store a
                // second time.
                _rs.closeRecordStore();
                _rs = null;

                if (saveVersion == 0) {
                    saveVersion = 1;
                }

                if (playerVariant == 0) {
                    slot0Score = 0;
                    for (int i = 0; i < 4; i++) {
                        slot0Score = (slot0Score << 8);
                        // Byte 9 is taken first and shifted left three more times, so byte 6 ends
                        // up lowest, which undoes the little-endian write. Bytes 6..9 = E8 03 00
                        // 00 give 0x03E8 = 1000.
                        slot0Score += (byteTemp[9 - i] & 255);
                    }

                    // forceReload, set by resetSaveData, discards the stored score and takes the
                    // stored level even when it is lower. It is cleared only once a read gets this
                    // far.
                    if (slot0Score < 0 || forceReload) {
                        slot0Score = 0;
                    }
                    if (slot0Score > 999999) {
                        slot0Score = 999999;
                    }

                    // byteTemp[10] is signed, so a stored level above 127 is negative and never
                    // raises the slot unless forceReload is set.
                    if (saveSlot0 < byteTemp[10] || forceReload) {
                        saveSlot0 = byteTemp[10];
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

                    if (saveSlot1 < byteTemp[10] || forceReload) {
                        saveSlot1 = byteTemp[10];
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
                    // Bytes 22..27 go into savedFlags as signed values. Bytes 23..26 are the same
                    // bytes that hold the category values.
                    savedFlags[i1] = byteTemp[22 + i1];
                }

                forceReload = false;
            }
        } catch (RecordStoreException e) {
            return false;
        } finally {
            // Runs on both success and failure. It destroys the enumeration, closes the store if
            // it is still open, and then clears recordBusy, which updateInitStage waits on.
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
     * bestScore goes into bytes 0..3 little-endian, and then byte 1 is set to the sound flag.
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
                bytes[1] = soundOn ? (byte) 1 : (byte) 0;

                if (_re.hasNextElement()) {
                    _rs.setRecord(_re.nextRecordId(), bytes, 0, bytes.length);
                } else {
                    _rs.addRecord(bytes, 0, bytes.length);
                }

            } else {//读档
                System.out.println("读档_COMMON");
                // Same id-1 rule as the slot save: on an empty store getRecord throws and the
                // method returns false.
                byte[] record = _rs.getRecord(1);
                _rs.closeRecordStore();
                _rs = null;
                //总最高分
                for (int i = 0; i < 4; i++) {
                    bestScore = (bestScore << 8);
                    bestScore += (record[3 - i] & 255);
                }
                soundOn = record[1] == 1;

                forceReload = false;
            }

        } catch (RecordStoreException e) {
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
        // Copies the current variant's loaded slot into the working fields that syncSaveSlot
        // writes. The read must come first or the slot fields are still zero.
        levelIndex = (playerVariant == 0) ? saveSlot0 : saveSlot1;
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
        // Clears the working fields and only the current variant's slot, then writes the save.
        // forceReload stays set, so the next read ignores the stored score and level comparison.
        accumulatedScore = 0;
        levelIndex = 0;
        difficulty = 0;
        difficulty2 = 0;
        savedCatC = 0;
        savedCatD = 0;
        bestScore = 0;
        if (playerVariant == 0) {
            saveSlot0 = 0;
            slot0Score = 0;
            slot0CatA = 0;
            slot0CatB = 0;
            slot0CatC = 0;
            slot0CatD = 0;
        } else if (playerVariant == 1) {
            saveSlot1 = 0;
            slot1Score = 0;
            slot1CatA = 0;
            slot1CatB = 0;
            slot1CatC = 0;
            slot1CatD = 0;

        }
        //执行游戏存储
        forceReload = true;
        // Both saveSlot and levelIndex were just zeroed, so level 0 is written.
        syncSaveSlot(true);
    }

    /**
     * Called once per frame. Phase 0 clears and phase 1 saves, each returning so they run on
     * separate calls. From phase 2 on it waits until recordBusy is false before calling
     * setState(-1).
     */
    private static void updateInitStage() {
        if (backgroundPhase == 0) {
            fillClipRect(0, 0, 0, 240, 320);
            backgroundPhase++;
            return;
        }
        if (backgroundPhase == 1) {//存储
            syncSaveSlot(true);
            backgroundPhase++;
            return;
        }
        if (!recordBusy) {
            setState(-1);
        }
    }

    /**
     * Mixes two RGB colours per channel as (source*weight + target*(256-weight)) / 256. A weight
     * of 256 or more returns source and 0 or less returns target. The result's alpha is always
     * 0xFF. Source 0xFF0000, target 0xFFFFFF and weight 128 give 0xFFFF7F7F.
     */
    private static int blendColor(int source, int target, int weight) {
        int blend = 16711680;
        int tempColor = -16777216;

        //直接返回
        if (weight <= 0) {
            return target;
        }
        if (weight >= 256) {
            return source;
        }

        for (int c = 0; c < 3; c++) {
            // For the red channel the sum can reach 0xFF000000 and turn negative. The arithmetic
            // shift then fills in sign bits, but the mask drops them.
            tempColor = tempColor
                    | ((source & blend) * weight + (target & blend) * (256 - weight) >> 8)
                    & blend;
            blend >>= 8;
        }
        return tempColor;
    }

    /**
     * Type 0 reads a byte, 1 a short and 2 an int, all signed. Type 3 reads an unsigned byte and
     * any other type an unsigned short. Any read failure returns 0.
     */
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
            e.getMessage();
            return 0;
        }
        return m;
    }

    private static byte[] readBytes(DataInputStream dataInputStream, int length) {
        byte[] bytes = new byte[length];
        try {
            // read may fill fewer than length bytes, and any unfilled tail stays zero.
            dataInputStream.read(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
        return bytes;
    }

    private static short[] readShorts(DataInputStream dataInputStream, int length) {
        short[] shorts = new short[length];
        try {
            // On failure the remaining entries stay 0.
            for (int i = 0; i < length; i++) {
                shorts[i] = dataInputStream.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
        return shorts;
    }


    /**
     * Reads one animation block into the Sprite tables, indexed by the block number read first.
     * Returns false at end of stream, at the 0xff marker or on an error, so a caller loops until
     * it gets false. The block number must be below the length of the Sprite tables.
     */
    private static boolean readTileData(DataInputStream dis) {
        try {
            if (dis.available() <= 0) {
                return false;
            }
            int count = 0;

            //0xff 为结束标记
            int imgBlockCount = readNumber(dis, 3);
            // The 0xff end marker can only match because type 3 reads unsigned; a signed read
            // would give -1.
            if (imgBlockCount == 0xff) {
                return false;

            }

            int tileCount = readNumber(dis, 4);

            // Four shorts per tile.
            Sprite.frameColors[imgBlockCount] = readShorts(dis, tileCount << 2);

            int totalFrames = readNumber(dis, 3);
            // Prefix sums of four shorts per part. Entry 0 stays 0, and frame k spans entries k to
            // k+1. Part counts 2 and 3 give {0, 8, 20}, and then 20 shorts are read. The short
            // cast wraps sums over 32767.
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
            // Same prefix-sum scheme for animations, counting frames without the times-four.
            // Counts 3 and 5 give {0, 3, 8}.
            Sprite.animStarts[imgBlockCount] = new short[totalFrames + 1];
            for (int i = 1; i <= totalFrames; i++) {
                count += readNumber(dis, 3);
                Sprite.animStarts[imgBlockCount][i] = (short) count;
            }

            Sprite.frameIndices[imgBlockCount] = readBytes(dis, count);
            Sprite.frameDurations[imgBlockCount] = readBytes(dis, count);
            // Offsets take two bytes per animation frame, hence twice count.
            Sprite.frameOffsets[imgBlockCount] = readBytes(dis, count <<= 1);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
            return false;
        }
    }


    /**
     * 分步加载资源，全部完成时返回true
     */
    private static boolean runSceneStep() {
        // Runs one load step per call, and the trailing loadStep++ advances to the next. Steps 2,
        // 4 and 5 undo the increment so they hold for 12 calls. Steps 14..24 do nothing but still
        // use up a call each. At 28 it returns true without advancing, so later calls keep
        // returning true.
        if (loadStep == 1) {
            //关卡初始化
            releaseSceneSheets();
            resetGameState();
            releaseAssets();
            System.gc();
            stageWait = 0;
            isBusy = false;
        } else if (loadStep == 2) {
            // stageWait counts up to 12 before the step passes. Step 3 resets it, and so do steps
            // 4 and 5 on passing, so each wait starts from 0.
            if (stageWait < 12) {
                loadStep--;
                stageWait++;
            }
        } else if (loadStep == 3) {
            buildGradientBuffer(5);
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
                // The 33 entries use weights 128..160, running from 0xFFFF7F7F (half red, half
                // white) to 0xFFFF5F5F.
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
                    e.getMessage();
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
                bannerPanels[j] = new SpriteSheet();
                // "0" + j gives FaceBustPlayer_00 to _02, the same names loadFaceBusts uses.
                bannerPanels[j].load("/FaceBustPlayer_" + ("0" + j));
                bannerPanels[j].buildImages(0, 0);
                // Sheet j uses id 18 + j, that is 18, 19 and 20, matching loadFaceBusts.
                faceBustActors[j] = new Sprite(-1, -1, 18 + j, animFrame, bannerPanels[j], false);
            }
        } else if (loadStep == 12) {
            loadCreditsSheet();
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
        // The null check makes repeat calls do nothing until releaseSceneSheets clears keyPanel.
        if (keyPanel == null) {
            keyPanel = new SpriteSheet();
            keyPanel.load("/UI");
            keyPanel.buildImages(0, 0);
            keyIconSprite = new Sprite(-1, -1, 21, 0, keyPanel, false);
            buttonSprite = new Sprite(-1, -1, 21, 0, keyPanel, true);
            infoLabelA = new Sprite(-1, -1, 21, 1, keyPanel, true);
            characterSprites = new Sprite(-1, -1, 21, 2, keyPanel, true);
            drawMenuTransition = new Sprite(-1, -1, 21, 3, keyPanel, true);
            extraIconSprite = new Sprite(-1, -1, 21, 6, keyPanel, true);
            for (int i3 = 0; i3 < popups.length; ++i3) {
                // Popups start parked off-screen at -100,-100 with active set to -1.
                popups[i3] = new Sprite(3, -1, 21, 0, keyPanel, false);
                popups[i3].setPosition(-100, -100);
                popups[i3].active = -1;
            }

            markerSprite = new Sprite(4, -1, 21, 0, keyPanel, false);
            markerSprite.setPosition(-100, -100);
        }
    }

    /**
     * Frees the panel, board, alternate panel and background sheets before loading the dialog
     * background, so only one large set is held at a time.
     */
    private static void loadDialogBg() {
        if (panelSheet != null) {
            panelSheet.release();
            panelSheet.data = null;
            panelSheet = null;
            actorSprite = null;
        }
        if (boardSheet != null) {
            boardSheet.release();
            boardSheet.data = null;
            boardSheet = null;
            board = null;
        }

        if (altPanelFrame != null) {
            altPanelFrame.release();
            altPanelFrame.data = null;
            altPanelFrame = null;
            // board is cleared by both the boardSheet branch and the altPanelFrame branch.
            board = null;
        }

        if (background != null) {
            background.release();
            background.data = null;
            background = null;
            anchor = null;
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
                e.getMessage();
            }
        }
    }


    private static void loadEndFrames() {
        if (panelSheet != null) {
            panelSheet.release();
            panelSheet.data = null;
            panelSheet = null;
            actorSprite = null;
        }
        if (boardSheet != null) {
            boardSheet.release();
            boardSheet.data = null;
            boardSheet = null;
            board = null;
        }

        if (altPanelFrame != null) {
            altPanelFrame.release();
            altPanelFrame.data = null;
            altPanelFrame = null;
            board = null;
        }

        if (background != null) {
            background.release();
            background.data = null;
            background = null;
            anchor = null;
            barrelActor1 = null;
            barrelActor2 = null;
            barrelActor3 = null;
        }
        for (int i = 0; i < backgroundImages2.length; i++) {
            if (backgroundImages2[i] == null) {
                try {
                    openChunkFile("/end");
                    byte[] bytes = readChunk(i);
                    backgroundImages2[i] = Image.createImage(bytes, 0, bytes.length);
                    closeStream();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }
            }
        }
    }

    private static void loadCreditsSheet() {
        if (bgLoader == null) {
            bgLoader = new SpriteSheet();
            bgLoader.load("/ct");
            bgLoader.buildImages(0, 200);
            bgLoader.setRowOffsets(-1, 0, 1);
        }
    }

    private static void loadFaceBusts() {
        if (panelSheet != null) {
            panelSheet.release();
            panelSheet.data = null;
            panelSheet = null;
            actorSprite = null;
        }
        if (boardSheet != null) {
            boardSheet.release();
            boardSheet.data = null;
            boardSheet = null;
            board = null;
        }

        if (altPanelFrame != null) {
            altPanelFrame.release();
            altPanelFrame.data = null;
            altPanelFrame = null;
            board = null;
        }

        if (background != null) {
            background.release();
            background.data = null;
            background = null;
            anchor = null;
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
                e.getMessage();
            }
        }

        // Variant 0 loads bust 01 and variant 1 loads bust 00, and bust 02 is always loaded.
        // releaseFaceBusts makes the same choice, so it must run with the same playerVariant or
        // the loaded bust stays in memory.
        if (playerVariant == 0) {
            if (bannerPanels[1] == null) {
                bannerPanels[1] = new SpriteSheet();
                bannerPanels[1].load("/FaceBustPlayer_01");
                bannerPanels[1].buildImages(0, 0);
                faceBustActors[1] = new Sprite(-1, -1, 19, animFrame, bannerPanels[1], false);
            }
        }
        if (playerVariant == 1) {
            if (bannerPanels[0] == null) {
                bannerPanels[0] = new SpriteSheet();
                bannerPanels[0].load("/FaceBustPlayer_00");
                bannerPanels[0].buildImages(0, 0);
                faceBustActors[0] = new Sprite(-1, -1, 18, animFrame, bannerPanels[0], false);
            }
        }
        if (bannerPanels[2] == null) {
            bannerPanels[2] = new SpriteSheet();
            bannerPanels[2].load("/FaceBustPlayer_02");
            bannerPanels[2].buildImages(0, 0);
            faceBustActors[2] = new Sprite(-1, -1, 20, animFrame, bannerPanels[2], false);
        }
    }

    private static void loadCgSheet() {
        if (backdrop == null) {
            backdrop = new SpriteSheet();
            backdrop.load("/Dialog_CG");
            backdrop.buildImages(0, 0);
            cgActor = new Sprite(-1, -1, 36, -1, backdrop, false);
        }
    }

    private static void releaseDialogBg() {
        if (backgroundImage2 != null) {
            backgroundImage2 = null;
        }
    }

    /**
     * Must be called with the playerVariant that was in effect for loadFaceBusts.
     */
    private static void releaseFaceBusts() {
        if (backgroundImage != null) {
            backgroundImage = null;
        }

        if (playerVariant == 0) {
            if (bannerPanels[1] != null) {
                bannerPanels[1].release();
                bannerPanels[1].data = null;
                bannerPanels[1] = null;
                faceBustActors[1] = null;
            }
        }
        if (playerVariant == 1) {
            if (bannerPanels[0] != null) {
                bannerPanels[0].release();
                bannerPanels[0].data = null;
                bannerPanels[0] = null;
                faceBustActors[0] = null;

            }
        }
        if (bannerPanels[2] != null) {
            bannerPanels[2].release();
            bannerPanels[2].data = null;
            bannerPanels[2] = null;
            faceBustActors[2] = null;
        }
    }

    private static void releaseCgSheet() {
        if (backdrop != null) {
            backdrop.release();
            backdrop.data = null;
            backdrop = null;
            cgActor = null;
        }
    }

    private static void resetGameState() {
        // Restores the per-level fields to the values they are declared with.
        stageCounter = 0;
        maxLives = 0;
        chapterIndex = 1;
        pausedFlagG = false;

        initDone = false;
        dragging = false;
        pausedFlagB = false;
        pausedFlagC = false;
        levelEndFlag = false;
        isMovingUp = false;
        isMovingDown = false;
        effectActive = false;
        blinkActive = false;
        flashActive = false;
        initialized = false;
        introDone = false;
        alpha = 156;
        color = xs[1];
        actionType = -1;
        actionSubtype = -1;
        menuCursor = 0;
        bonusScore = 0;
        coinScore = 0;
        stageBonus = 0;
        penalty = 0;
        statE = 0;
        collectedCount = 0;
        statG = 0;
        reserveCoins = 0;
        score = 0;
        clockTicks = 0;
        dialogClosing = false;
        dialogOpen = false;
        animStep = -1;
        isMenuLocked = false;
        inputReady = false;
        forceAdvance = false;
        levelGoal = -1;
        gameStarted = false;
        startCountdown();
    }

    /**
     * 释放场景资源
     */
    private static void releaseSceneSheets() {
        // Drops the images and sheets that the load steps create, so runSceneStep can load them
        // again. Each load step skips its work only while its field is non-null.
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
        // Cleared only when entry 0 is set. Step 7 fills the entries in order from 0.
        if (backgroundImages[0] != null) {
            for (int i = 0; i < backgroundImages.length; i++) {
                backgroundImages[i] = null;
            }
        }

        if (hudSheet != null) {
            hudSheet.release();
            hudSheet.data = null;
            hudActorA = null;
            hudActorB = null;
        }

        if (htSheet != null) {
            htSheet.release();
            htSheet.data = null;
            htSheet = null;
            htActor = null;
        }

        if (keyPanel != null) {
            keyPanel.release();
            keyPanel.data = null;
            keyPanel = null;
            keyIconSprite = null;
            buttonSprite = null;
            infoLabelA = null;
            characterSprites = null;
            drawMenuTransition = null;
            extraIconSprite = null;
            markerSprite = null;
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
        if (bannerPanels[0] != null) {
            bannerPanels[0].release();
            bannerPanels[0].data = null;
            bannerPanels[0] = null;
        }
        if (bannerPanels[1] != null) {
            bannerPanels[1].release();
            bannerPanels[1].data = null;
            bannerPanels[1] = null;
        }
        if (bannerPanels[2] != null) {
            bannerPanels[2].release();
            bannerPanels[2].data = null;
            bannerPanels[2] = null;
        }
        // The sprites of all three busts are cleared together, whichever sheets were loaded.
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

        startCountdown();

        unloadSound(0);
    }
}
