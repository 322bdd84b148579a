import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game screen canvas. Manages the game loop, state machine,
 * input handling, and all rendering.
 */
public final class GameScreen extends Canvas implements Runnable, GameConstants {

    static int menuIndex = 0;
    static int gameMode = 0;
    static Sprite dialogHeader;
    static Sprite dialogBody;
    static Sprite cursorSprite;
    static Sprite menuItemB;
    static Sprite frameSprite;
    static SpriteSheet cacheLoader;
    static Sprite titleSprite;
    static Sprite buttonSprite;
    static Sprite infoLabelA;
    static Sprite characterSprites;
    static SpriteSheet drawMenuTransition;
    static Sprite hintSprite;
    static Sprite barSprite;
    static Sprite[] popups = new Sprite[10];
    static SpriteSheet levelSheet;
    static Sprite sceneActor;
    static SpriteSheet buttonSheet;
    static SpriteSheet altPanelSheet;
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
    static Sprite[] tileSprites = new Sprite[450];
    static SpriteSheet buttonPanelH;
    static SpriteSheet buttonPanelI;
    static SpriteSheet buttonPanelJ;
    static SpriteSheet buttonPanelK;
    static SpriteSheet bgSheet;
    static SpriteSheet buttonPanelM;
    static Image[] backgroundImages = new Image[4];
    static Image exitImage;
    static long clockTicks = 0;
    static Graphics screenGraphics = null;
    static short introTimer = -1;
    static int lastState;
    static byte backgroundPhase;
    static boolean needsRedraw;
    static boolean saveFlag;
    static int[] counters;
    static boolean[] flags3;
    static int chosenOption = 1;
    static int[] inputState = new int[24];
    static boolean carouselInit = true;
    static int[] carouselX = {240, 480};
    static boolean carouselMoving = false;
    static boolean carouselDirRight = true;
    static int playerVariant = 0;
    static int carouselIndex = 0;
    static final int[] charCodes = {201, 208, 215};
    static int redirectStep = 0;
    static boolean linkOpened = false;
    static boolean showHint = false;
    static public int levelIndex = 0;
    static public boolean levelEndFlag = false;
    static public int savedLevel = 0;
    static public int beatInterval = 20;
    static public int maxLives = 0;
    static public int levelGoal = -1;
    static public boolean animDone = false;
    static public int chapterIndex = 1;
    static public boolean stageAdvanced = false;
    static public int bestScore = 0;
    static public int score = 0;
    static public int bonusPoints = 0;
    static public boolean initDone = false;
    static public boolean levelCleared = false;
    static public boolean dialogOpen = false;
    static public boolean dialogClosing = false;
    static public boolean forceAdvance = false;
    static public int speed = GameConstants.pairs[0][1];
    static public int collectedCount = 0;
    static public int reserveCoins = 0;
    static public int difficulty2 = 0;

    private static void drawCarousel() {
        clearAndDrawFrame();
        if (carouselInit) {
            // Faces move 40 px per frame. The intro brings 240 to 120 and 480 to 360 in three
            // frames each.
            faceBustActors[0].draw(screenGraphics, carouselX[0] > 120 ? carouselX[0] -= 40 : carouselX[0], 205, 0);
            faceBustActors[1].draw(screenGraphics, carouselX[1] > 360 ? carouselX[1] -= 40 : carouselX[1], 205, 0);
            drawCharacterPanel(120, 263, 0);
            faceBustActors[carouselIndex].draw(screenGraphics, 48, 206, 2);
        } else if (carouselMoving) {
            int leftTarget = carouselDirRight ? -120 : 120;
            int rightTarget = carouselDirRight ? 120 : -120;
            faceBustActors[0].draw(screenGraphics, carouselX[0] > leftTarget ? carouselX[0] -= 40 : carouselX[0], 205, 0);
            faceBustActors[1].draw(screenGraphics, carouselX[1] > rightTarget ? carouselX[1] -= 40 : carouselX[1], 205, 0);
            drawCharacterPanel(120, 263, 0);
            faceBustActors[carouselIndex].draw(screenGraphics, 48, 206, 2);
        } else {
            int leftTarget = carouselDirRight ? 120 : 360;
            int rightTarget = carouselDirRight ? 360 : 120;
            faceBustActors[0].draw(screenGraphics, carouselX[0] < leftTarget ? carouselX[0] += 40 : carouselX[0], 205, 0);
            faceBustActors[1].draw(screenGraphics, carouselX[1] < rightTarget ? carouselX[1] += 40 : carouselX[1], 205, 0);
            drawCharacterPanel(120, 263, 0);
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
        showPanel(infoLabelA, 120, 160, false);
        drawSoftkeyLabels(0, 4);
    }
    /**
     * While a face slide is still running, key states are dropped, so no new press can start
     * another slide midway.
     */
    private static void handleCarouselInput() {
        if (carouselInit && carouselX[0] > 120
                || carouselMoving && carouselX[0] > (carouselDirRight ? -120 : 120)
                || !carouselMoving && carouselX[0] < (carouselDirRight ? 105 : 360)) {
            clearKeyStates();
        }
        if (isKeyJustPressed(4)) {
            carouselInit = false;
            carouselMoving = true;
            // A face that slid off the left edge is moved to 360 so it re-enters from the right.
            // The key-3 branch does the mirror move to -120.
            if (carouselX[0] <= -120) carouselX[0] = 360;
            if (carouselX[1] <= -120) carouselX[1] = 360;
            carouselDirRight = carouselX[0] < carouselX[1];
            // Toggles between 0 and 1: 0 becomes 1 and 1 becomes 0. The key-3 branch gives the
            // same toggle.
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
            System.out.println(new StringBuffer().append("s_level ").append(levelIndex).toString());
            switch (gameMode) {
                case 1:
                    // A player who already has a level in mode 1 goes to state 17 with
                    // inputState[7] set; a player without one goes to state 7.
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
                    playEffect(0);
                    resetCounters(0);
                    resetCarousel();
                    setState(12);
                    break;
                case 2:
                    playEffect(3);
                    resetCounters(3);
                    resetCarousel();
                    setState(6);
                    break;
            }
        }
    }
    /**
     * Restores the off-screen start positions so the next visit replays the slide-in.
     */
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
            // Shift binds looser than minus, so this is ((40 - t) >> 1) * 8. At t=0 the top bar is
            // 160 px tall and the bottom bar starts at 160, which covers the screen. At t=40 both
            // are gone. Each step of 2 opens another 8 px per side.
            fillScreenRect(screenGraphics, 0, 0, 0, 240, (40 - introTimer >> 1) * 8);
            fillScreenRect(screenGraphics, 0, 0, 160 + (introTimer >> 1 << 3) - 0, 240, 320);
            introTimer += 2;
            if (levelIndex > 0 && gameMode == 1) {
                // Level 1 shows frame 55, level 2 frame 56, and so on.
                dialogHeader.draw(screenGraphics, 120, 160, 55 + levelIndex - 1);
            }
        } else if (introTimer <= 65) {
            renderFrame();
            showPanel(dialogHeader, 120, 160, false);
            introTimer++;
        } else if (introTimer > 65 && introTimer <= 65 + 22) {
            renderFrame();
            showPanel(dialogBody, 120, 160, false);
            introTimer++;
        } else switch (gameMode) {
            case 1:
                introTimer = 0;
                setState(4);
                break;
            case 2:
                introTimer = 0;
                // Mode 2 starts with 450 bonus points.
                bonusPoints = 450;
                setState(5);
                break;
        }
    }
    private static void handleStartMenuInput() {
        flags3[1] = false;
        int result;
        // Returns early on a non-negative cycleMenuIndex result unless key 13 is pressed.
        // Otherwise the choice in inputState[13] and inputState[12] is acted on.
        if ((result = cycleMenuIndex(13, 2, 2, 1, 5)) >= 0 && !isKeyJustPressed(13)) return;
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
        // Cleared so the next visit starts on the first row.
        inputState[13] = 0;
    }
    private static void drawOptionsMenu() {
        if (needsRedraw) {
            renderFrame();
            clearRegion(0, 0, 240, 320);
            needsRedraw = false;
            stopMusic();
            counters[1] = 0;
            flags3[1] = true;
            needsRedraw = false;
        }
        drawCharacterPanel(120, 130, 1);
        setClipRect(0, 0, 240, 320);
        drawRowCentered(screenGraphics, 18, 120, 136, 13, 3);
        drawRowCentered(screenGraphics, 19, 120, 159, 13, 3);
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
        drawRowCentered(screenGraphics, index, 120, 112, 13, 3);
        // The cursor sits at y 137 when inputState[13] is 1, otherwise one 22 px row lower at 159.
        showPanel(buttonSprite, 87, 137 + (inputState[13] == 1 ? 0 : 1) * 22, false);
        drawSoftkeyLabels(-1, 4);
    }
    private static void handleMainMenuInput() {
        int result;
        if ((result = cycleMenuIndex(12, 5, 2, 1, 5)) >= 0 && !isKeyJustPressed(13)) return;
        switch (inputState[12]) {
            case 0:
                restoreTargetState();
                clearKeyStates();
                // Music follows savedLevel only in modes 1 and 2. Level 12 forces track 0, and -1
                // is passed otherwise.
                int index = (gameMode == 1 || gameMode == 2 ? savedLevel : -1);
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
    private static void drawAboutPanel() {
        if (needsRedraw) {
            renderFrame();
            clearRegion(0, 0, 240, 320);
            counters[0] = 0;
            flags3[0] = true;
            menuIndex = 0;
            needsRedraw = false;
            stopMusic();
        }
        fillScreenRect(screenGraphics, 13395541, 44, 87, 166, 155);
        titleSprite.draw(screenGraphics, 120, 160, 15);
        showPanel(buttonSprite, 70, 118 + inputState[12] * 22, false);
        drawSoftkeyLabels(-1, 4);
    }
    private static void handleAboutInput() {
        if (isKeyJustPressed(14)) {
            setState(12);
            menuIndex = 0;
        } else if (isKeyJustPressed(13)) {
            // Cycles 0, 1, 2, 0 over the three charCodes pages.
            menuIndex += menuIndex >= charCodes.length - 1 ? -(charCodes.length - 1) : 1;
        }
    }
    private static void drawStageSelect() {
        clearAndDrawFrame();
        clearRegion(0, 35, 240, 259);
        if (needsRedraw) {
            menuIndex = 0;
            if (saveFlag) counters[0] = 0;
            flags3[0] = true;
            needsRedraw = false;
            setClipRect(0, 0, 240, 320);
        }
        screenGraphics.setClip(0, 0, 240, 320);
        drawRowCentered(screenGraphics, 200, 120, 50, 99, 3);
        // The charCodes bases are 7 apart, so each page of 7 rows is distinct. Page 1 draws rows
        // 208..214.
        for (int index = 0; index < 7; index++) drawRowCentered(screenGraphics, charCodes[menuIndex] + index, 5, 45 + index * 23 + 46 - 0, 99, 6);
        drawSoftkeyLabels(0, 1);
    }
    private static void handleStageSelectInput() {
        if (isKeyJustPressed(14)) setState(12);
        if (isKeyJustPressed(13) || isKeyJustPressed(5) || isKeyJustPressed(5)) {
            menuIndex = (menuIndex + 1) % 1;
        }
    }
    private static void drawDifficultyMenu() {
        clearAndDrawFrame();
        clearRegion(0, 35, 240, 259);
        if (needsRedraw) {
            menuIndex = 0;
            if (saveFlag) counters[0] = 0;
            flags3[0] = true;
            needsRedraw = false;
            setClipRect(0, 0, 240, 320);
        }
        screenGraphics.setClip(0, 0, 240, 320);
        drawRowCentered(screenGraphics, 95, 120, 50, 99, 3);
        for (int index = 0; index < 13; index++) {
            // Pages of 13 rows from 96, capped at 109. Page 0 shows 96..108 and page 1 shows only
            // 109.
            if (96 + menuIndex * 13 + index <= 109) {
                drawRowCentered(screenGraphics, 96 + menuIndex * 13 + index, 120, 45 + index * 15 + 30 - 0, 99, 3);
            }
        }
        drawSoftkeyLabels(0, -1);
    }
    private static void handleDifficultyInput() {
        if (isKeyJustPressed(14)) setState(lastState);
        if (isKeyJustPressed(13) || isKeyJustPressed(5) || isKeyJustPressed(5)) {
            menuIndex = (menuIndex + 1) % 2;
        }
    }
    private static void drawCharacterMenu() {
        clearAndDrawFrame();
        clearRegion(0, 35, 240, 259);
        if (needsRedraw) {
            menuIndex = 0;
            if (saveFlag) counters[0] = 0;
            flags3[0] = true;
            needsRedraw = false;
            setClipRect(0, 0, 240, 320);
        }
        screenGraphics.setClip(0, 0, 240, 320);
        drawRowCentered(screenGraphics, 44, 120, 50, 99, 3);
        for (int index = 0; index < 13; index++) {
            // Rows 45..69: page 0 shows 45..57 and page 1 shows 58..69.
            if (45 + menuIndex * 13 + index <= 69) {
                drawRowCentered(screenGraphics, 45 + menuIndex * 13 + index, 5, 45 + index * 15 + 40, 99, 20);
            }
        }
        drawSoftkeyLabels(0, 1);
    }
    private static void handleSettingsInput() {
        int before = inputState[11];
        int result = cycleMenuIndex(11, 2, 1, 2, 5);
        // A changed selection forces a redraw.
        if (before != inputState[11]) needsRedraw = true;
        // Acts on a negative cycleMenuIndex result or on key 13, then resets the selection to the
        // first row.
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
        fillColorRect(0, 0, 0, 240, 320);
        screenGraphics.drawImage(exitImage, 120, 160, 3);
        switch (redirectStep) {
            case 12:
                drawRowCentered(screenGraphics, 13, 120, 160, 10, 33);
                drawSoftkeyLabels(0, 4);
                break;
            case 13:
                for (int index = 0; index < 3; index++) drawRowCentered(screenGraphics, 14 + index, 120, 160 + 20 * index, 99, 33);
                drawSoftkeyLabels(3, 4);
                break;
        }
        if (isKeyJustPressed(13)) {
            try {
                // Set before the request so it is recorded even if platformRequest throws.
                linkOpened = true;
                (((MIDlet) cMidlet.instance)).platformRequest("http://games.example/go");
                stopMusic();
                (((MIDlet) cMidlet.instance)).notifyDestroyed();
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
    private static void drawConfirmScreen() {
        screenGraphics.setClip(0, 0, 240, 320);
        clearAndDrawFrame();
        drawCharacterPanel(120, 160, 1);
        drawRowCentered(screenGraphics, 11, 120, 142, 13, 3);
        drawRowCentered(screenGraphics, 18, 120, 166, 13, 3);
        drawRowCentered(screenGraphics, 19, 120, 189, 13, 3);
        showPanel(buttonSprite, 87, 167 + (inputState[11] == 1 ? 0 : 1) * 22, false);
        drawSoftkeyLabels(0, 4);
    }
    private static void handleConfirmInput() {
        int before = inputState[9];
        int result = cycleMenuIndex(9, 2, 1, 2, 5);
        if (before != inputState[9]) needsRedraw = true;
        // With no decision yet, only the back key acts: it returns to state 12 and clears the
        // selection.
        if (result >= 0 && !isKeyJustPressed(13) && !isKeyJustPressed(5)) {
            if (isKeyJustPressed(14)) {
                setState(12);
                inputState[9] = 0;
            }
            return;
        }
        // Row 1 leads to the exit-link screen at step 13.
        if (inputState[9] == 1) {
            redirectStep = 13;
            setState(3);
        } else {
            setState(12);
        }
    }
    private static void drawSaveScreen() {
        // counters[1] is reset on a redraw only once it has reached 2.
        if (needsRedraw && counters[1] >= 2) counters[1] = 0;
        clearAndDrawFrame();
        drawCharacterPanel(120, 160, 1);
        drawRowCentered(screenGraphics, 24, 120, 142, 13, 3);
        drawRowCentered(screenGraphics, 18, 120, 166, 13, 3);
        drawRowCentered(screenGraphics, 19, 120, 189, 13, 3);
        showPanel(buttonSprite, 87, 167 + (inputState[9] == 1 ? 0 : 1) * 22, false);
        drawSoftkeyLabels(0, 4);
    }
    private static void handleLevelInput() {
        int result;
        // Eight entries; the index in inputState[10] picks the target state below.
        if ((result = cycleMenuIndex(10, 8, 4, 3, 5)) >= 0 && !isKeyJustPressed(13) && !isKeyJustPressed(5)) return;
        switch (inputState[10]) {
            case 0:
                startNewGame();
                break;
            case 1:
                startContinueGame();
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
        // Reset so the menu reopens on the first entry.
        inputState[10] = 0;
    }
    private static void startNewGame() {
        playEffect(3);
        resetCounters(3);
        gameMode = 1;
        setState(23);
    }
    private static void startContinueGame() {
        playEffect(3);
        resetCounters(3);
        gameMode = 2;
        // Mode 2 goes to state 6 first, with state 23 recorded as the target.
        setStateWithTarget(6, 23);
    }
    private static void drawBackdrop() {
        if (needsRedraw) {
            initMenuScreen(0);
            needsRedraw = false;
            backgroundPhase = 0;
        }
        fillScreenRect(screenGraphics, 0, 0, 0, 240, 320);
        // Lays the four background images out as a 2x2 grid using the size of image 0, which
        // assumes all four are equally sized.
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
            // The cursor frame equals the selected entry, 0..7.
            if (index == inputState[10]) {
                cursorSprite.draw(screenGraphics, 60, 280, 0 + index);
            }
        }
        showPanel(cursorSprite, 60, 280, false);
        showPanel(frameSprite, 0, 0, false);
        showPanel(menuItemB, 0, 0, false);
        screenGraphics.setClip(0, 0, 240, 320);
        drawSoftkeyLabels(-1, 4);
        if (showHint) {
            cursorSprite.draw(screenGraphics, 0, 0, 37);
        }
    }

    private static void advanceStageCheck() {
        // chapterIndex goes up once per minute, in the frame where the seconds read 59.
        // stageAdvanced latches so the many frames inside that second count only once, and it
        // clears as soon as the second changes.
        if (secondsOf((int) clockTicks) == 59 && !stageAdvanced) {
            chapterIndex++;
            stageAdvanced = true;
        } else if (secondsOf((int) clockTicks) != 59) {
            stageAdvanced = false;
        }
        // Capped at 13, so sizes and bases need at least 14 entries.
        if (chapterIndex >= 13) chapterIndex = 13;
        if (!initDone) {
            maxLives = GameConstants.counts[1] - 1;
            initDone = true;
        }
        Sprite.accelStep = GameConstants.sizes[chapterIndex];
        beatInterval = GameConstants.bases[chapterIndex];
        // A difficulty2 outside 0..5 keeps the previous speed.
        switch (difficulty2) {
            case 0:
                speed = GameConstants.pairs[0][1];
                break;
            case 1:
                speed = GameConstants.pairs[1][1];
                break;
            case 2:
                speed = GameConstants.pairs[2][1];
                break;
            case 3:
                speed = GameConstants.pairs[3][1];
                break;
            case 4:
                speed = GameConstants.pairs[4][1];
                break;
            case 5:
                speed = GameConstants.pairs[5][1];
                break;
        }
        updateGame();
        // Collecting 20 reserve coins ends the run the same way as a closing dialog.
        if (reserveCoins >= 20) {
            dialogClosing = true;
        }
        if (dialogClosing) {
            clearCounters();
            clearKeyStates();
        }
        if (dialogClosing) {
            // The common save is written only when the best score is beaten.
            if (score > bestScore) {
                bestScore = score;
                syncCommonSave(true);
            }
            updateDialog();
        }
    }

    private static void updateLevelState() {
        // Reset every frame, so only startCountdown or loadLevel in this same call can set it.
        levelCleared = false;
        if (!dialogClosing && !dialogOpen) {
            startCountdown();
            loadLevel();
        } else {
            clearCounters();
            clearKeyStates();
        }
        // Level end fires when the goal is reached with the animation done and no end already
        // pending, or when forceAdvance or levelCleared is set. && binds tighter than ||, so
        // either flag alone skips the goal test.
        if (GameConstants.limits[levelIndex] <= levelGoal + 1
                && animDone
                && !levelEndFlag
                || forceAdvance
                || levelCleared) {
            actorSprite.setAnimation(39);
            levelIndex++;
            collectedCount = echoInt((int) clockTicks);
            // levelEndFlag stops the goal branch from firing again on the following frames. It
            // also stops levelIndex from being incremented twice.
            levelEndFlag = true;
            dialogOpen = true;
            forceAdvance = false;
        } else {
            updateGame();
        }

        // Input is swallowed while animation 39 plays or the dialog is open.
        if (actorSprite.state == 39 || dialogOpen) {
            clearKeyStates();
        }
        if (actorSprite.state == 39 && actorSprite.stopped || dialogClosing) {
            updateDialog();
        }
    }
}
