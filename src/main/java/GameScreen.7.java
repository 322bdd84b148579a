import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable, GameConstants
{
	static int menuIndex = 0;
	static int gameMode = 0;
	static SpriteSheet bgLoader;
	static SpriteSheet backdrop;

	static Sprite downloadSprite;

	static SpriteSheet htSheet;
	static Sprite htActor;

	static Sprite dialogBody;

	static SpriteSheet hudSheet;
	static Sprite hudActorA;
	static Sprite hudActorB;
	static Sprite cursorSprite;

	static SpriteSheet cacheLoader;

	static Sprite cgActor;

	static Sprite digitSprite;
	static Sprite buttonSprite;
	static Sprite characterSprites;
	static Sprite drawMenuTransition;
	static Sprite handleMenuInput;
	static Sprite barSprite;
	static Sprite[] faceBustActors = new Sprite[3];
	static Sprite[] bullets = new Sprite[10];
	static Image[] backgroundImages = new Image[4];
	static Image backgroundImage;
	static long totalTicks = 0L;
	static Graphics screenGraphics = null;
	static byte[] flags2;
	static byte[] keyState;
	static boolean paused = false;
	static long lastFrameTime;
	static boolean isAnimating = false;
	static long[] stageTimes = new long[33];
	static int frameCounter = 0;
	static int frameDelta = 0;
	static long keyState2 = 0L;
	static short introTimer = -1;
	static int state;
	static byte backgroundPhase;
	static boolean needsRedraw;
	static int[] counters;
	static int chosenOption = 1;
	static int loadStep;
	static byte[] spriteSheetIds;
	public static int chosenCharacter = 0;
	static int playerVariant = 0;
	public static int levelIndex = 0;
	public static int score = 0;
	public static boolean dialogOpen = false;
	public static boolean isBusy = false;
	public static int reserveCoins = 0;
	public static int accumulatedScore = 0;
	public static int difficulty = 0;
	public static int difficulty2 = 0;
	public static int savedCatC = 0;
	public static int savedCatD = 0;

	public static int menuCursor2 = 0;
	public static boolean inItemMenu = false;
	public static boolean confirmYes = false;
	public static boolean inSelectMenu = false;
	public static boolean confirmSelected = false;
	public static boolean introDone = false;

	public static boolean notEnoughCoins = false;
	public static boolean initialized = false;
	public static boolean maxReached = false;
	public static int effectTimer = 0;
	public static int effectIndex = 0;
	public static boolean effectActive = false;
	public static int blinkTimer = 0;
	public static int flashTimer2 = 0;
	public static boolean blinkActive = false;
	public static boolean flashActive = false;
	static int drawStepCounter = 0;
	static int introTicks = 0;
	static boolean gameStarted = false;
	static int textOffset = 178;
	static int animFrame = 0;

	private static void drawMainScreen()
	{
		// The music is loaded and started only on the first call, since initialized is never reset
		// here.
		if (!initialized)
		{
			loadSound(3);
			playEffect(3);
			initialized = true;
		}

		// Restores the full-screen clip, which earlier drawing may have narrowed, before the
		// background fill.
		screenGraphics.setClip(0, 0, 240, 320);
		fillClipRect(0x99dd44, 0, 0, 240, 320);
		clearAndDrawFrame();
		// The first press of key 5 closes the intro panel. introDone is never cleared in this
		// class.
		if (isKeyJustPressed(5) && !introDone)
		{
			introDone = true;
			resetKeys();
		}

		if (!introDone)
		{

			fillClipRect(0xcc6655, 34, 130, 176, 67);
			digitSprite.draw(screenGraphics, 120, 160, 18);
			screenGraphics.setClip(0, 0, 240, 320);
			drawRowCentered(screenGraphics, 40, 120, 120 + 11 * 2, 13, 3);
			drawRowCentered(screenGraphics, 4, 120, 190, 13, 3);
			return;
		}
		else
		{
			fillClipRect(0xffcc66, 28, 57, 186, 240);
			fillClipRect(0xcc6655, 103, 74, 106, 136);
			fillClipRect(0xcc6655, 40, 233, 163, 45);
			digitSprite.draw(screenGraphics, 120, 160, 6);
			faceBustActors[playerVariant].draw(screenGraphics, 37, 75, 1);

			drawNumber(digitSprite, accumulatedScore, 240 - 90, 209, false, 24, 7);
			drawNumber(digitSprite, difficulty, 240 - 75, 240 - 240 + 91, false, 24, 7);
			drawNumber(digitSprite, difficulty2, 240 - 75, 240 - 240 + 121, false, 24, 7);
			drawNumber(digitSprite, savedCatC, 240 - 75, 240 - 240 + 151, false, 24, 7);
			drawNumber(digitSprite, savedCatD, 240 - 75, 240 - 240 + 181, false, 24, 7);

			// Each upgrade level 0..5 picks frame 9 + level, so frames 9..14 are used.
			digitSprite.draw(screenGraphics, 240 - 240 + 132, 98, 240 - 240 + 9 + difficulty);
			digitSprite.draw(screenGraphics, 240 - 240 + 132, 128, 240 - 240 + 9 + difficulty2);
			digitSprite.draw(screenGraphics, 240 - 240 + 132, 158, 240 - 240 + 9 + savedCatC);
			digitSprite.draw(screenGraphics, 240 - 240 + 132, 188, 240 - 240 + 9 + savedCatD);

			drawRowCentered(screenGraphics, 125 + menuCursor2, 41, 246, 12, 6);
			// The highlight rows are 30 px apart: y 93, 123, 153, 183 for cursor 0..3.
			showPanel(characterSprites, 159, 93 + 30 * menuCursor2, false);
			if (notEnoughCoins)
			{
				drawClippedTiles(0, 0, 240, 320);
				fillClipRect(0xcc6655, 34, 130, 176, 67);
				digitSprite.draw(screenGraphics, 120, 160, 18);
				screenGraphics.setClip(0, 0, 240, 320);
				drawRowCentered(screenGraphics, 40 + 3, 120, 120 + 11 * 2, 13, 3);
				drawRowCentered(screenGraphics, 4, 120, 190, 13, 3);
				if (isKeyJustPressed(5))
				{
					notEnoughCoins = false;
					confirmYes = false;
					return;
				}
			}
			if (maxReached)
			{
				drawClippedTiles(0, 0, 240, 320);
				fillClipRect(0xcc6655, 34, 130, 176, 67);
				digitSprite.draw(screenGraphics, 120, 160, 18);
				drawRowCentered(screenGraphics, 28, 120, 120 + 11 * 2, 13, 3);
				drawRowCentered(screenGraphics, 4, 120, 190, 13, 3);
				
				drawSoftkeyLabels(-1, 4);
				if (isKeyJustPressed(5))
				{
					maxReached = false;
					return;
				}
			}

			if (inItemMenu)
			{
				drawClippedTiles(0, 0, 240, 320);
				fillClipRect(0xcc6655, 34, 130, 176, 67);
				digitSprite.draw(screenGraphics, 120, 160, 18);
				screenGraphics.setClip(0, 0, 240, 320);
				drawRowCentered(screenGraphics, 41, 30, 120 + 11 * 2, 13, 6);

				// upgrade price of the selected item; maxed items show the notice instead
				switch (menuCursor2)
				{
				// Level 5 is the maximum. scores is only indexed with a level below 5, so it needs
				// entries 0..4. A maxed item closes this menu and shows the notice instead.
				case 0:
					if (difficulty < 5)
						drawNumber(digitSprite, scores[difficulty], 132, 145, false, 24, 7);
					else
					{
						maxReached = true;
						inItemMenu = false;
						return;
					}
					break;
				case 1:
					if (difficulty2 < 5)
						drawNumber(digitSprite, scores[difficulty2], 132, 145, false, 24, 7);
					else
					{
						maxReached = true;
						inItemMenu = false;
						return;
					}
					break;
				case 2:
					if (savedCatC < 5)
						drawNumber(digitSprite, scores[savedCatC], 132, 145, false, 24, 7);
					else
					{
						maxReached = true;
						inItemMenu = false;
						return;
					}
					break;
				case 3:
					if (savedCatD < 5)
						drawNumber(digitSprite, scores[savedCatD], 132, 145, false, 24, 7);
					else
					{
						maxReached = true;
						inItemMenu = false;
						return;
					}
					break;
				}
				screenGraphics.setClip(0, 0, 240, 320);
				drawRowCentered(screenGraphics, 42, 164, 120 + 11 * 2, 13, 6);
				drawRowCentered(screenGraphics, 18, 120, 166, 13, 3);
				drawRowCentered(screenGraphics, 19, 120, 120 + 69, 13, 3);
				// The button marker sits at y 167 when yes is chosen and at 189 otherwise.
				showPanel(buttonSprite, 87, confirmYes ? 167 : 189, false);

				drawSoftkeyLabels(-1, 4);

				// Up and down both just flip between the two choices, so the direction does not
				// matter.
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
						switch (menuCursor2)
						{
						case 0:
							// A purchase needs a balance of at least the price of the current
							// level. The price is taken off, then the level goes up by one.
							if (accumulatedScore >= scores[difficulty] && difficulty < 5)
							{
								accumulatedScore -= scores[difficulty];
								if (difficulty < 5)
									difficulty++;
							}
							else
							{
								notEnoughCoins = true;
								inItemMenu = false;
								return;
							}
							break;
						case 1:
							if (accumulatedScore >= scores[difficulty2] && difficulty2 < 5)
							{
								accumulatedScore -= scores[difficulty2];
								if (difficulty2 < 5)
									difficulty2++;
							}
							else
							{
								notEnoughCoins = true;
								inItemMenu = false;
								return;
							}
							break;
						case 2:
							if (accumulatedScore >= scores[savedCatC] && savedCatC < 5)
							{
								accumulatedScore -= scores[savedCatC];
								if (savedCatC < 5)
									savedCatC++;
							}
							else
							{
								notEnoughCoins = true;
								inItemMenu = false;
								return;
							}
							break;
						case 3:
							if (accumulatedScore >= scores[savedCatD] && savedCatD < 5)
							{
								accumulatedScore -= scores[savedCatD];
								if (savedCatD < 5)
									savedCatD++;
							}
							else
							{
								notEnoughCoins = true;
								inItemMenu = false;
								return;
							}
							break;
						}
					else
					{
						inItemMenu = false;
						return;
					}
					// Reached only after a successful purchase; both flags are cleared so the next
					// open starts on the default choice.
					inItemMenu = false;
					confirmYes = false;
					return;
				}
			}
			if (inSelectMenu)
			{
				drawClippedTiles(0, 0, 240, 320);
				fillClipRect(0xcc6655, 34, 130, 176, 67);
				digitSprite.draw(screenGraphics, 120, 160, 18);
				screenGraphics.setClip(0, 0, 240, 320);
				drawRowCentered(screenGraphics, 39, 120, 120 + 11 * 2, 13, 3);
				drawRowCentered(screenGraphics, 18, 120, 166, 13, 3);
				drawRowCentered(screenGraphics, 19, 120, 189, 13, 3);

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
						inSelectMenu = false;
						return;
					}
					else
					{
						// Taking this branch with level 13 in mode 1 plays track 3; every other
						// level plays track 4.
						if (isSpecialStage())
						{
							chosenCharacter = ranges[levelIndex][0];
							if (levelIndex == 13 && gameMode == 1)
							{
								loadSound(3);
								playEffect(3);
							}
							else
							{
								loadSound(4);
								playEffect(4);
							}
							loadFaceBusts();
							// spriteSheetIds holds 1-based ids, and faceBustActors has 3 entries,
							// so an id must be 1..3.
							faceBustActors[spriteSheetIds[chosenCharacter] - 1].setAnimation(animFrame);
							setState(29);
						}
						else
						{
							gameMode = 1;
							setState(7);
						}
						inSelectMenu = false;
						confirmSelected = false;
					}
				}
			}
		}
		// Main menu input is handled only when no overlay is open and no confirm has switched to
		// state 7 this frame. This keeps one key press from acting twice.
		if (!inItemMenu && !inSelectMenu && !notEnoughCoins && !maxReached && state != 7)
		{
			drawSoftkeyLabels(6, 4);
			if (isKeyJustPressed(1))
			{
				// The cursor wraps around 0..3, matching the four upgrade rows.
				if (menuCursor2 > 0)
					menuCursor2--;
				else
					menuCursor2 = 3;
			}
			else if (isKeyJustPressed(2))
			{
				if (menuCursor2 < 3)
					menuCursor2++;
				else
					menuCursor2 = 0;
			}
			else if (isKeyJustPressed(5) || isKeyJustPressed(13))
			{
				switch (menuCursor2)
				{
				case 0:
					if (difficulty == 5)
						maxReached = true;
					else
						inItemMenu = true;
					break;
				case 1:
					if (difficulty2 == 5)
						maxReached = true;
					else
						inItemMenu = true;
					break;
				case 2:
					if (savedCatC == 5)
						maxReached = true;
					else
						inItemMenu = true;
					break;
				case 3:
					if (savedCatD == 5)
						maxReached = true;
					else
						inItemMenu = true;
					break;
				}
			}
			else if (isKeyJustPressed(14))
			{
				inSelectMenu = true;
			}
		}

	}

	/**
	 * The shop is open on level 0 in mode 1 until isBusy is set when play starts, and always on
	 * level 13 in mode 1.
	 */
	private static boolean isShopAvailable()
	{
		if ((levelIndex == 0 && (gameMode == 1 && !isBusy)) || (levelIndex == 13 && gameMode == 1))
			return true;
		return false;
	}

	private static void drawStartScreen()
	{
		if (needsRedraw)
		{
			if (levelIndex == 13 && gameMode == 1)
			{
				loadSound(3);
				playEffect(3);
			}
			needsRedraw = false;
		}
		screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		screenGraphics.setClip(0, 0, 240, 320);
		screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawSelectedSprite();

		fillScreenRect(screenGraphics, 0xcc6655, 6, 233, 226, 55);

		digitSprite.draw(screenGraphics, 120, 320 - 46 - 10, 19);
		boolean triggered = false;
		// A true result means the frame animation has finished. The face busts are then reset to
		// state -1 before their animation is restarted.
		if (drawFrameAnimation(screenGraphics, ranges[levelIndex][1], 0, 240, 14, 4))
			triggered = true;
		if (triggered)
		{
			for (int i = 0; i < 3; i++)
			{
				faceBustActors[i].state = -1;
				faceBustActors[i].setAnimation(animFrame);
			}
			// Level 13 in mode 1 leads to the ending (state 24). Any other level starts play in
			// state 7 and sets isBusy, which closes the level 0 shop.
			if (levelIndex == 13 && gameMode == 1)
			{
				gameStarted = true;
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
		// The softkey labels are skipped on the frame that has just switched to state 26.
		if (state != 26)
		{
			drawSoftkeyLabels(7, 4);
		}
	}

	private static void updateSelectedSprite()
	{
		int actor = spriteSheetIds[chosenCharacter] - 1;
		faceBustActors[actor].setAnimation(animFrame);

	}

	private static void drawSelectedSprite()
	{
		int spriteToShow = spriteSheetIds[chosenCharacter] - 1;
		// Actor 2 is drawn from x 175 on the right; the other two start at x 0.
		int drawX = spriteToShow == 2 ? 175 : 0;
		showPanel(faceBustActors[spriteToShow], drawX + 0, 227, false);
	}

	private static void drawHud()
	{
		// This clamp writes back to accumulatedScore, so a negative balance is stored as 0, not
		// only drawn that way.
		if (accumulatedScore <= 0)
			accumulatedScore = 0;
		fillClipRect(0xcc6655, 240 - 228, 266, 218, 42);
		digitSprite.draw(screenGraphics, 240 - 120, 320 - 0, 0);
		// Mode 2 shows score; every other mode shows accumulatedScore.
		if (gameMode == 2)
		{
			drawNumber(digitSprite, score, 90 + 12 + 13, 281, false, 24, 7);
		}
		else
		{
			drawNumber(digitSprite, accumulatedScore, 90 + 12 + 13, 281, false, 24, 7);

		}
		drawNumber(digitSprite, reserveCoins, 90 + 12 + 13, 301, false, 34, 7);
		int minutes = minutesOf((int) totalTicks);
		int seconds = secondsOf((int) totalTicks);
		if (minutes == 99)
		{
			minutes = 99;
			if (seconds == 59)
			{
				seconds = 59;
			}
		}
		drawNumber(digitSprite, minutes, 189, 290, true, 24, 7);
		drawNumber(digitSprite, seconds, 208, 290, true, 24, 7);
		// Frame 23 is the separator drawn between the minutes at x 189 and the seconds at x 208.
		digitSprite.draw(screenGraphics, 202, 290, 23);
		barSprite.update();
		faceBustActors[playerVariant].draw(screenGraphics, 43, 320, 3);
		// The flash, blink and effect overlays each last 30 calls of this method, then reset their
		// own timer and flag.
		if (flashActive)
		{
			flashTimer2++;
			if (flashTimer2 <= 30)
				faceBustActors[playerVariant].draw(screenGraphics, 43, 320, 5);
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
				faceBustActors[playerVariant].draw(screenGraphics, 43, 320, 4);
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
				bullets[effectIndex].draw(screenGraphics, 172, 212, 0);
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
				htActor.draw(screenGraphics, 6, 320, 11);

			}
			if (levelIndex == 0 && gameMode == 1 && state != 26
					&& state != 19 && state != 20)
			{
				drawSoftkeyLabels(7, -1);
			}
		}

	}

	static void drawNumber(Sprite spriteToDraw, int number, int drawX, int drawY, boolean leadingLetter, int lineStartSlot, int glyphSpacing)
	{
		// Clamps the value to 0..99999999, so at most 8 glyphs are drawn and negative values show
		// as 0.
		if (number >= 99999999)
		{
			number = 99999999;
		}
		if (number <= 0)
		{
			number = 0;
		}

		// Splits the value into decimal digits, e.g. 4071 gives ones 1, tens 7, hundreds 0,
		// thousands 4. The chain below then starts at the highest nonzero digit, so 4071 with
		// spacing 7 is drawn at drawX, +7, +14, +21 with no leading zeros.
		int onesDigit = number % 10;
		int tensDigit = number % 100 / 10;
		int hundredsDigit = number % 1000 / 100;
		int thousandsDigit = number % 10000 / 1000;
		int tenThousandsDigit = number % 100000 / 10000;
		int hundredThousandsDigit = number % 1000000 / 100000;
		int millionsDigit = number % 10000000 / 1000000;
		int overflowDigit = number / 10000000;

		if (overflowDigit != 0)
		{
			spriteToDraw.draw(screenGraphics, drawX, drawY, overflowDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing, drawY, millionsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 2, drawY, hundredThousandsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 3, drawY, tenThousandsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 4, drawY, thousandsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 5, drawY, hundredsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 6, drawY, tensDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 7, drawY, onesDigit + lineStartSlot);
		}
		else if (millionsDigit != 0)
		{
			spriteToDraw.draw(screenGraphics, drawX, drawY, millionsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing, drawY, hundredThousandsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 2, drawY, tenThousandsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 3, drawY, thousandsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 4, drawY, hundredsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 5, drawY, tensDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 6, drawY, onesDigit + lineStartSlot);
		}
		else if (hundredThousandsDigit != 0)
		{
			spriteToDraw.draw(screenGraphics, drawX, drawY, hundredThousandsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing, drawY, tenThousandsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 2, drawY, thousandsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 3, drawY, hundredsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 4, drawY, tensDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 5, drawY, onesDigit + lineStartSlot);
		}
		else if (tenThousandsDigit != 0)
		{
			spriteToDraw.draw(screenGraphics, drawX, drawY, tenThousandsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing, drawY, thousandsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 2, drawY, hundredsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 3, drawY, tensDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 4, drawY, onesDigit + lineStartSlot);
		}
		else if (thousandsDigit != 0)
		{
			spriteToDraw.draw(screenGraphics, drawX, drawY, thousandsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing, drawY, hundredsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 2, drawY, tensDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 3, drawY, onesDigit + lineStartSlot);
		}
		else if (hundredsDigit != 0)
		{
			spriteToDraw.draw(screenGraphics, drawX, drawY, hundredsDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing, drawY, tensDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing * 2, drawY, onesDigit + lineStartSlot);
		}
		else if (tensDigit != 0)
		{
			spriteToDraw.draw(screenGraphics, drawX, drawY, tensDigit + lineStartSlot);
			spriteToDraw.draw(screenGraphics, drawX + glyphSpacing, drawY, onesDigit + lineStartSlot);
		}
		else
		{

			// Only reached for values 0..9. With leadingLetter the frame at lineStartSlot (digit
			// 0) is put in front, so 5 is drawn as two glyphs, "05", as the timer needs.
			if (leadingLetter)
			{
				spriteToDraw.draw(screenGraphics, drawX, drawY, lineStartSlot);
				spriteToDraw.draw(screenGraphics, drawX + glyphSpacing, drawY, onesDigit + lineStartSlot);
			}
			else
			{
				spriteToDraw.draw(screenGraphics, drawX, drawY, onesDigit + lineStartSlot);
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
		// drawStepCounter is static, so it is shared by every digit and every call. The first 4
		// calls draw a random digit; the 5th draws the real value, returns true and restarts the
		// count.
		if (drawStepCounter < 4)
		{
			digitToDraw = randomInRange(0, 10); // random digit while flickering
		}
		else
		{
			digitToDraw = num % (10 ^ digit);
		}
		// Keeps the offset within 0..9 so slot + digitToDraw stays inside the ten digit frames
		// that start at slot.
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

	/**
	 * For a negative number the '-' is counted as a digit, e.g. -12 gives 3.
	 */
	private static int digitCount(int num)
	{
		String str = Integer.toString(num); // convert your number to string
		int digits = str.length(); // get length of converted string that will be
									// number of digits of your original number
		return digits;
	}

	// 开场CG
	private static void drawIntroScene()
	{
		introTicks++;
		screenGraphics.setClip(0, 0, 240, 320);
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
			// Curtain closing: the top bar grows 8 px every 2 ticks, with height
			// ((introTicks-180)>>1)*8. The bottom bar starts at 160+(20-((introTicks-180)>>1))*8.
			// At tick 180 they are 0 px high and start at 320; at tick 220 both meet at y 160, and
			// after that they overlap until the screen is black.
			fillScreenRect(screenGraphics, 0, 0, 0, 240, ((20 - 20 + (introTicks - 180 >> 1)) * 8));	
			fillScreenRect(screenGraphics, 0, 0, 160 + (20 - (introTicks - 180 >> 1)) * 8 - 0, 240, 320);
		}
		else if (introTicks >= 230 && introTicks <= 249)
		{
			fillScreenRect(screenGraphics, 0, 0, 0, 240, 320);
		}
		else if (introTicks >= 250 && introTicks <= 280)
		{

			fillScreenRect(screenGraphics, 0, 0, 0, 240, 320);
			// Reveal: the clip window is centred on y 160 and grows 16 px per tick. At tick 250 it
			// has height 0, and at tick 270 y is 0 and the full 320 px shows. Later ticks give a
			// window taller than the screen.
			int y = 160 - (introTicks - 250) * 8;
			screenGraphics.setClip(0, y, 240, (160 - y) << 1);
			// The four background images are tiled 2x2 using the first image's width and height as
			// offsets, so all four are placed as if they share that size.
			final int[][] drawPositionY = { { 0, 0 },
					{ backgroundImages[0].getWidth(), 0 },
					{ 0, backgroundImages[0].getHeight() },
					{ backgroundImages[0].getWidth(), backgroundImages[0].getHeight() }, };

			for (int i = 0; i < backgroundImages.length; i++)
				screenGraphics.drawImage(backgroundImages[i], drawPositionY[i][0], drawPositionY[i][1], 0);
		}
		else if (introTicks >= 280)
		{
			setState(12);
			releaseCgSheet();
		}
		if (introTicks <= 179)
		{
			showPanel(drawMenuTransition, 0, 0, false);
			showPanel(handleMenuInput, 0, 0, false);
		}
		// The skip prompt blinks: it shows while the low 9 bits of keyState2 are 0..255, which is
		// half of every 512-count cycle.
		if ((keyState2 & 511) <= 255)
		{
			screenGraphics.setClip(0, 0, 240, 320);
			drawOutlinedText(0xffffff, 0x000000, "按0键跳过", 120, 320 - 2, 33);
		}
		// A skip resets introTicks so the scene replays from the start next time; the natural end
		// at tick 280 leaves it as it is.
		if (isKeyJustPressed(6))
		{
			introTicks = 0;
			setState(12);
			releaseCgSheet();
		}

	}

	private static void drawTitleChoice()
	{
		if (needsRedraw)
		{
			needsRedraw = false;
			// counters[0] is taken from chosenOption only once, on the first draw after
			// needsRedraw is set.
			counters[0] = chosenOption;
		}
		fillClipRect(0, 0, 0, 240, 320);
		cursorSprite.draw(screenGraphics, 0, 40, 29);

		showPanel(hudActorB, 120, 160, false);
		// Keys are ignored until hudActorB's animation has stopped.
		if (hudActorB.stopped)
		{
			drawRowCentered(screenGraphics, 12, 120, 266, 13, 3);
			if (isKeyJustPressed(13))
			{
				// Key 13 sets option 0 and starts music track 5; key 14 sets option 1 and plays no
				// music.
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
		fillClipRect(0, 0, 0, 240, 320);
		// textOffset is reset at step 0 and moved by twice a random value at step 1. From step 2
		// on, two consecutive rows are drawn at y 240 and 260.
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
				drawRowCentered(screenGraphics, textOffset + i, 120, 240 + i * 20, 99, 17);
			}

		drawProgressBar(loadStep, totalSteps);

		screenGraphics.setClip(0, 0, 240, 320);
		screenGraphics.setColor(0xffff00);
		screenGraphics.drawString("载入中", 120, 160 + fontHeight, 17);
		// Integer percentage, e.g. step 3 of 8 gives 37%. totalSteps must not be 0.
		screenGraphics.drawString(loadStep * 100 / totalSteps + "%", 120, 160 + (fontHeight << 1), 17);
	}

	private static void updateDownloadScreen()
	{

		if (needsRedraw)
		{
			needsRedraw = false;

			counters[0] = 1;
		}
		fillClipRect(0, 0, 0, 240, 320);
		showPanel(hudActorA, 120, 160, false);
		// The download sheet is built only on the call where backgroundPhase is 2 and only if
		// backdrop is still null. An exception is printed and the sequence continues.
		switch (backgroundPhase)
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
					e.getMessage();
				}
			}
			break;
		}
		// The first calls with phase 0..3 each advance one phase and return. Only from phase 4 on
		// does the finished hudActorA animation lead on to the CG sheet.
		if (backgroundPhase <= 3)
		{
			backgroundPhase++;
			return;
		}
		if (hudActorA.stopped)
		{
			loadCgSheet();
			setStateWithTarget(9, 11);
			// The null check lets this branch run again without releasing twice. Both actors are
			// cleared because they draw from this sheet.
			if (hudSheet != null)
			{
				hudSheet.release();
				hudSheet.data = null;

				hudActorA = hudActorB = null;
			}
		}
	}

}
