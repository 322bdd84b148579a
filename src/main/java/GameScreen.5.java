import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable, GameConstants {
	static int gameMode = 0;
	static Sprite titleSprite;
	static Sprite menuSprite;
	static SpriteSheet fontSheet;
	static Sprite numberSprite;
	static Sprite[] popups = new Sprite[10];
	static Sprite logoSprite;
	static Sprite board;
	static Sprite actorSprite;
	static SpriteSheet[] barrelSheets = new SpriteSheet[3];
	static SpriteSheet actorSheet;
	static Sprite[] tileSprites = new Sprite[450];
	static SpriteSheet tileSheet;
	static SpriteSheet coinSheet;
	static SpriteSheet numberSheet;
	static SpriteSheet boardSheet;
	static SpriteSheet popupSheet;
	static SpriteSheet hudSheet;
	static SpriteSheet cursorSheet;
	static SpriteSheet effectSheet;
	static SpriteSheet menuSheet;
	static Sprite[] effectSprites = new Sprite[10];
	static SpriteSheet buttonFrame;
	static Sprite[] bullets2 = new Sprite[10];
	static SpriteSheet iconSheet;
	static Sprite barrelActor0;
	static Sprite barrelActor1;
	static Sprite barrelActor2;
	static Sprite barrelActor3;
	static Image[] frontImages = new Image[4];
	static Image[] backImages = new Image[4];
	static Image splashImage;
	static Image logoImage;
	static Image menuImage;
	static Image helpImage;
	static Image pauseImage;
	static Image gameOverImage;
	static int[] keyStates = new int[33];
	static int menuIndex = 0;
	static int scrollOffset = 0;
	static int frameCounter = 0;
	static Font smallFont = Font.getFont(0, 0, 8);
	static long clockTicks = 0L;
	static Graphics screenGraphics = null;
	static byte[] flags2;
	static long[] keyPressTimes = new long[33];
	static int state;
	static int lastMode;
	public static int levelIndex = 0;
	public static int barrelType0 = 0;
	public static int barrelType1 = 0;
	public static int barrelType2 = 0;
	public static int barrelType3 = 0;
	public static int cupSlot0 = 0;
	public static int cupSlot1 = 0;
	public static int cupSlot2 = 0;
	public static int bottomSlot = 0;
	public static int flashTimer = 0;
	public static boolean showBanner = false;
	public static int cursorTop = 156;
	public static int cursorRow = xs[1];
	public static int actionType = -1;
	public static int actionSubtype = -1;
	public static boolean dragging = false;
	public static boolean lockInput = false;
	public static boolean pausedFlagC = false;
	public static boolean isMovingUp = false;
	public static boolean isMovingDown = false;
	public static boolean pausedFlagG = false;
	public static long startTime = 0L;
	public static int beatInterval = 20;
	public static int coinCount = 0;
	public static int levelGoal = -1;
	public static boolean isWindowCollapse = false;
	public static boolean animDone = false;
	public static int comboCount = 0;
	public static int hitCount = 0;
	public static boolean initDone = false;
	public static boolean dialogOpen = false;
	public static int animStep = -1;
	public static boolean targetReached = false;
	public static boolean inputReady = false;
	public static boolean forceAdvance = false;
	public static int speed = pairs[0][1];
	public static int difficulty = 0;
	public static int difficulty2 = 0;

	/**
	 * One game frame: input, movement, tile advance, then drawing in back-to-front order. The
	 * first call records startTime and zeroes clockTicks.
	 */
	private static void updateGame() {
		if (!pausedFlagG) {
			startTime = System.currentTimeMillis();
			pausedFlagG = true;
			clockTicks = 0L;
		}

		System.currentTimeMillis();
		clearCanvas();
		if (levelIndex == 0 && gameMode == 1) runStageScript();

		// --------------------- INPUT BLOCK ---------------------
		if (isSpeedInRange()) {
			if (isKeyJustPressed(4) && isAtSlotRow() && !lockInput && comboCount < 3
					&& (getSlotValue() == actionType || actionType == -1)) {
				// pausedFlagC latches, so a press is counted once and chooseAction runs once until
				// the flag is cleared. comboCount caps a combo at three picks.
				if (!pausedFlagC) {
					comboCount++;
					chooseAction();
					pausedFlagC = true;
				}
			}
			else if (isKeyJustPressed(4) && getSlotValue() != actionType && !lockInput && comboCount < 3) {
				// wrong slot: show the warning banner
				showBanner = true;
			}
			else if (isPlayerInAir() && actorSprite.stopped) {
				pausedFlagC = false;
				dragging = false;
			}

			if (!isKeyJustPressed(5) && !isKeyJustPressed(3)) {
				if (isLockInteractionAllowed()) {
					lockInput = false;
					pausedFlagC = false;
				}
				else if ((isPlayerInGround() || actorSprite.state == 0) && actorSprite.stopped) {
					actionType = -1;
					actionSubtype = -1;
					dragging = false;
					lockInput = false;
					pausedFlagC = false;
				}
			} else if (!lockInput) {
				stateE();
				lockInput = true;
			}

			// at high step counts holding the key keeps moving, otherwise one move per press
			if (GameConstants.steps[difficulty] >= 4) {
				if (isKeyHeld(1) && isNotSlowestSpeed() && !lockInput) {
					if (!isMovingUp) {
						isMovingUp = true;
						stateD();
					}
				} else isMovingUp = false;
			} else {
				if (isKeyJustPressed(1) && isNotSlowestSpeed() && !lockInput) {
					if (!isMovingUp) {
						isMovingUp = true;
						stateD();
					}
				} else isMovingUp = false;
			}

			if (GameConstants.steps[difficulty] >= 4) {
				if (isKeyHeld(2) && isNotFastestSpeed() && !lockInput) {
					if (!isMovingDown) {
						isMovingDown = true;
						stateC();
					}
				} else isMovingDown = false;
			} else {
				if (isKeyJustPressed(2) && isNotFastestSpeed() && !lockInput) {
					if (!isMovingDown) {
						isMovingDown = true;
						stateC();
					}
				} else isMovingDown = false;
			}
		}

		if (hasActorStarted()) {
			dragging = false;
			lockInput = false;
			pausedFlagC = false;
		}
		// -------------------------------------------------------

		if (!dialogOpen) {
			// Upward movement wins when both latches are set.
			if (isMovingUp) {
				isMovingDown = false;
				stepRising();
			} else if (isMovingDown) {
				isMovingUp = false;
				stepFalling();
			} else {
				if (!dragging) {
					if (steps[difficulty] >= 4) {
						// With holding enabled, the idle state starts only when neither direction
						// key is held, or the speed is at a limit in either direction.
						if (!isKeyHeld(1) && !isKeyHeld(2) || !isNotSlowestSpeed() || !isNotFastestSpeed()) {
							stateB();
							dragging = true;
						}
					} else {
						stateB();
						dragging = true;
					}
				}
			}
		}

		if (isPlayerInGround() && actorSprite.frameIndex == 3) {
			bullets2[findFreeParticle()] = new Sprite(2, -1, 16, 0, buttonFrame, true);
			stateA();

			bullets2[findFreeParticle()].setPosition(points[speedIndex()][0] + 120, points[speedIndex()][1] + 6);
			bullets2[findFreeParticle()].active = 1;
			comboCount = 0;
		}

		// Java's && binds tighter than ||, so this reads (goal tile and levelIndex != 0 and mode
		// 1) or (goal tile and mode 2). levelGoal is written only by hasReachedTile further down,
		// so this test sees the previous frame's value.
		if (coinCount == levelGoal + 1 && levelIndex != 0 && gameMode == 1 || coinCount == levelGoal + 1 && gameMode == 2) {
			// The jump never passes hitCount - 1. With hitCount 10, coinCount 8 stays put, 7
			// becomes 8, and 5 becomes 7.
			if (coinCount + 2 == hitCount) {
				coinCount++;
				isWindowCollapse = true;
			} else if (coinCount + 2 < hitCount) {
				coinCount += 2;
				isWindowCollapse = true;
			}
		}
		if (hasReachedTile() && echoInt((int) (clockTicks)) % 1 == 0 && actorSprite.state != 39
				&& levelIndex != 0 && gameMode == 1 || hasReachedTile() && echoInt((int) (clockTicks)) % 1 == 0 && actorSprite.state != 39
				&& gameMode == 2) {
			if (coinCount + 2 == hitCount) {
				coinCount++;
				isWindowCollapse = true;
			} else if (coinCount + 2 < hitCount) {
				coinCount += 2;
				isWindowCollapse = true;
			}
		// otherwise advance one tile on the last tick of each beat
		} else if (echoInt((int) (clockTicks)) % beatInterval == (beatInterval - 1) && !isWindowCollapse
				&& coinCount < 449) {
			if (coinCount < hitCount - 1) {
				coinCount++;
				isWindowCollapse = true;
			}
		} else if (echoInt((int) (clockTicks)) % beatInterval != (beatInterval - 1)) {
			isWindowCollapse = false;
		}

		drawCursor();
		updateSprites();
		updateBullets();
		movePlayer(cursorTop, cursorRow);

		drawSlotFrames();

		board.draw(screenGraphics, 0, 0, 1);

		drawPopups();

		if (showBanner) {
			screenGraphics.setClip(0, 0, 240, 320);
			numberSprite.draw(screenGraphics, 0, 0, 22);
			drawRowCentered(screenGraphics, 38, 120, 17, 99, 3);
			flashTimer++;
			// The banner stays up for 30 frames.
			if (flashTimer >= 30) { flashTimer = 0; showBanner = false; }
		}

		drawHud();

		// The stage script runs a second time so its text is drawn over the HUD. Both calls step
		// the script, so step -1 reaches step 0 within a single frame.
		if (levelIndex == 0 && gameMode == 1) runStageScript();

		if (isKeyJustPressed(13)) {
			accumulateTime();
			// lastMode keeps the current state so it can be returned to after state 19. Key states
			// are cleared so the press does not carry into the next screen.
			lastMode = state;
			setState(19);
			clearKeyStates();
		}
	}

	/**
	 * Redraws the scene and sprites with no input handling, tile advance or popups.
	 */
	private static void renderFrame() {
		setClipRect(0, 0, 240, 320);
		clearCanvas();

		drawCursor();
		updateSprites();
		movePlayer(cursorTop, cursorRow);
		drawHud();
	}

	private static void clearCanvas() {
		screenGraphics.setClip(0, 0, 240, 320);
		fillClipRect(0xFFCC66, 0, 0, 240, 320);
		board.draw(screenGraphics, 0, 0, 0);
	}

	private static void drawCursor() {
		barrelActor3.drawFrame(screenGraphics, cursorTop, cursorRow - 2, 33, 5);
	}

	private static void drawPopups() {
		for (int i = 0; i < popups.length; i++) {
			// Every popups entry must be non-null, because this loop dereferences each one. A hit
			// popup rises one pixel per frame and is freed after 20 frames. Lanes outside 0-3 are
			// not drawn.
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
							drawNumber(numberSprite, popups[i].bonus, points[0][0], points[0][1] - popups[i].hitTimer, false, 44, 7);
							break;
						case 1:
							drawNumber(numberSprite, popups[i].bonus, points[1][0], points[1][1] - popups[i].hitTimer, false, 44, 7);
							break;
						case 2:
							drawNumber(numberSprite, popups[i].bonus, points[2][0], points[2][1] - popups[i].hitTimer, false, 44, 7);
							break;
						case 3:
							drawNumber(numberSprite, popups[i].bonus, points[3][0], points[3][1] - popups[i].hitTimer, false, 44, 7);
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Returns the highest index whose sprite is non-null and inactive. If no slot qualifies it
	 * returns 0, so slot 0 gets reused.
	 */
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
	 * Each step zeroes flags2 entries every frame; the indices it leaves out keep whatever value
	 * is set elsewhere.
	 */
	private static void runStageScript() {
		numberSprite.draw(screenGraphics, 0, 0, 22);
		switch (animStep) {
			case -1:
				animStep++;
				break;
			case 0:
				drawRowCentered(screenGraphics, 136, 120, 17, 17, 3);
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				coinCount = 0;
				Sprite.accelStep = 40;
				if (echoInt((int) (clockTicks)) % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 1:
				drawRowCentered(screenGraphics, 137, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				if (echoInt((int) (clockTicks)) % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 2:
				drawRowCentered(screenGraphics, 138, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[5] = 0;
				if (isPlayerInAir()) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 3:
				drawRowCentered(screenGraphics, 139, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[4] = 0;
				if (isPlayerInGround()) {
					animStep++;
					clockTicks = 0L;
					startCountdown();
				}
				break;
			case 4:

				Sprite.retreatSpeed = 150;
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				if (animDone)
					animStep++;
				break;
			case 5:
				drawRowCentered(screenGraphics, 140, 120, 17, 17, 3);
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				coinCount = 1;
				Sprite.accelStep = 30;
				if (echoInt((int) (clockTicks)) % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 6:
				drawRowCentered(screenGraphics, 141, 120, 17, 17, 3);
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				Sprite.accelStep = 30;
				if (echoInt((int) (clockTicks)) % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 7:
				drawRowCentered(screenGraphics, 142, 120, 17, 17, 3);
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				Sprite.accelStep = 30;
				if (echoInt((int) (clockTicks)) % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 8:
				drawRowCentered(screenGraphics, 143, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				if (echoInt((int) (clockTicks)) % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 9:
				drawRowCentered(screenGraphics, 144, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[5] = 0;
				if (isPlayerInAir() && actorSprite.stopped) {
					animStep++;
					clockTicks = 0L;
					clearKeyStates();
				}
				break;
			case 10:
				drawRowCentered(screenGraphics, 145, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[5] = 0;
				if (isPlayerInAir() && echoInt((int) (clockTicks)) % 3 == (3 - 1)) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 11:
				drawRowCentered(screenGraphics, 146, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				if (echoInt((int) (clockTicks)) % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 12:
				drawRowCentered(screenGraphics, 147, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				if (echoInt((int) (clockTicks)) % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 13:
				drawRowCentered(screenGraphics, 148, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				if (echoInt((int) (clockTicks)) % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 14:
				drawRowCentered(screenGraphics, 149, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				// The cursor is snapped to xs[2] so an overshoot does not carry into the next
				// step.
				if (cursorRow >= xs[2]) {
					animStep++;
					clockTicks = 0L;
					cursorRow = xs[2];
				}
				break;
			case 15:
				drawRowCentered(screenGraphics, 150, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[4] = 0;
				if (isPlayerInGround()) {
					animStep++;
					clockTicks = 0L;
					startCountdown();
				}
				break;
			case 16:
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				// clockTicks is held at 0 until targetReached, so the 40-tick wait starts only
				// from that moment.
				if (targetReached) {
					if (echoInt((int) (clockTicks)) % 40 == (40 - 1)) {
						animStep++;
						clockTicks = 0L;
						clearCounters();
						clearKeyStates();
					}
				} else
					clockTicks = 0L;
				break;
			case 17:
				drawRowCentered(screenGraphics, 151, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				if (echoInt((int) (clockTicks)) % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 18:
				drawRowCentered(screenGraphics, 152, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				if (echoInt((int) (clockTicks)) % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 19:
				drawRowCentered(screenGraphics, 153, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				if (echoInt((int) (clockTicks)) % 60 == 59) {
					animStep++;
					clockTicks = 0L;
					Sprite.chargeSpeed = 150;
				}
				break;
			case 20:
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				if (inputReady) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 21:
				drawRowCentered(screenGraphics, 154, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				if (echoInt((int) (clockTicks)) % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 22:
				drawRowCentered(screenGraphics, 155, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				if (echoInt((int) (clockTicks)) % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			case 23:
				drawRowCentered(screenGraphics, 156, 120, 17, 17, 3);
				clearCounters();
				flags2[1] = 0;
				flags2[2] = 0;
				flags2[3] = 0;
				flags2[4] = 0;
				flags2[5] = 0;
				if (echoInt((int) (clockTicks)) % 60 == 59) {
					animStep++;
					clockTicks = 0L;
				}
				break;
			// This step never changes animStep; it only raises forceAdvance once animDone is set.
			case 24:
				startCountdown();
				if (animDone) {
					forceAdvance = true;
				}
				break;
			default:
				break;
			}

		// Key 14 leaves the script from any step.
		if (isKeyJustPressed(14)) {
			setState(26);
		}
	}

	private static void clearCounters() {
		Sprite.attackSpeed = 0;
		Sprite.chargeSpeed = 0;
		Sprite.accelStep = 0;
		Sprite.retreatSpeed = 0;
	}

	/**
	 * clearCounters zeroes these same four Sprite values; this sets them to the countdown values.
	 */
	private static void startCountdown() {
		Sprite.attackSpeed = 600;
		Sprite.selectChargeSpeed();
		Sprite.accelStep = 10;
		Sprite.selectRetreatSpeed();
	}

	// Loads the settings of the current level; the starting tile is set only once.
	private static void loadLevel() {
		// The starting tile is taken from counts only on the first load; later loads keep
		// coinCount.
		if (!initDone) {
			coinCount = counts[levelIndex] - 1;
			initDone = true; 
		}

		Sprite.accelStep = sizes[levelIndex];
		hitCount = limits[levelIndex];
		beatInterval = bases[levelIndex];
		// A difficulty2 outside 0-5 leaves speed unchanged.
		switch (difficulty2) {
		case 0:
			speed = pairs[0][1];
			return;
		case 1:
			speed = pairs[1][1];
			return;
		case 2:
			speed = pairs[2][1];
			return;
		case 3:
			speed = pairs[3][1];
			return;
		case 4:
			speed = pairs[4][1];
			return;
		case 5:
			speed = pairs[5][1];
			break;
		default:
			break;
		}
	}

	/**
	 * Same scan as findFreePopup. When no particle is free, index 0 is returned and its sprite is
	 * overwritten.
	 */
	public static int findFreeParticle() {
		int freeID = 0;
		for (int i = 0; i < bullets2.length; i++) { // ค้นหา Sprite ที่ว่าง
			if (bullets2[i] != null && bullets2[i].active == -1)
				freeID = i;
		}
		return freeID;
	}

	/**
	 * Counts the null entries in tileSprites[0..coinCount], storing the running count minus one in
	 * levelGoal as a side effect. It returns true once that count minus one equals coinCount. With
	 * tiles 0 and 1 null and coinCount 1, it returns true at i = 1.
	 */
	private static boolean hasReachedTile() {
		int headIndex = -1;
		for (int i = 0; i < coinCount + 1; i++) {
			// each empty tile slot moves the goal forward
			if (tileSprites[i] == null) {
				headIndex++;
				levelGoal = headIndex;
			}
			if (coinCount == headIndex) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * -1 marks an unused slot. Slots are checked in this order, and the first match wins if two
	 * share a row.
	 */
	private static boolean isAtSlotRow() {
	    if (cupSlot0 != -1 && cursorRow == xs[cupSlot0]) return true;
	    if (cupSlot1 != -1 && cursorRow == xs[cupSlot1]) return true;
	    if (cupSlot2 != -1 && cursorRow == xs[cupSlot2]) return true;
	    if (bottomSlot != -1 && cursorRow == xs[bottomSlot]) return true;
	    return false;
	}

	/**
	 * Uses the same order as isAtSlotRow and returns -1 when the cursor is on no slot row.
	 */
	private static int getSlotValue() {
	    if (cupSlot0 != -1 && cursorRow == xs[cupSlot0]) return barrelType0;
	    if (cupSlot1 != -1 && cursorRow == xs[cupSlot1]) return barrelType1;
	    if (cupSlot2 != -1 && cursorRow == xs[cupSlot2]) return barrelType2;
	    if (bottomSlot != -1 && cursorRow == xs[bottomSlot]) return barrelType3;
	    return -1;
	}
}
