import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static game state for the stage screen. Slot, barrel and score fields are read and written by
 * the step, action and result methods below.
 */
public final class GameScreen extends Canvas implements Runnable, GameConstants {
    static int gameMode = 0;
    static Sprite scoreSprite;
    static Sprite actorSprite;
    static Sprite[] tileSprites = new Sprite[450];
    static SpriteSheet buttonPanelJ;
    static Sprite[] bullets2 = new Sprite[10];
    static SpriteSheet background;
    static Sprite anchor;
    static Sprite barrelActor1;
    static Sprite barrelActor2;
    static Sprite barrelActor3;
    static Image[] backgroundImages = new Image[4];
    static Image[] backgroundImages2 = new Image[4];
    static Image backgroundImage;
    static Image backgroundImage2;
    static Image exitImage;
    static Image frameImage;
    static Image fontImage;
    static Image imgSpring;
    static int[] fadePalette = new int[33];
    static int bulletCount = 0;
    static int hitCount = 0;
    static int coinCount = 0;
    static Font defaultFont = Font.getFont(0, 0, 8);
    static long clockTicks = 0L;
    static Graphics screenGraphics = null;
    static long frameStart;
    static short introTimer = -1;
    static int fps = 0;
    static int lastMode;
    static boolean needsRedraw;
    public static int levelIndex = 0;
    public static int barrelType0 = 0;
    public static int barrelType1 = 0;
    public static int barrelType2 = 0;
    public static int barrelType3 = 0;
    public static int cupSlot0 = 0;
    public static int cupSlot1 = 0;
    public static int cupSlot2 = 0;
    public static int bottomSlot = 0;
    public static int cursorTop = 156;
    public static int cursorRow = xs[1];
    public static int stepDuration = stepDurations[0];
    public static int stageCounter = 0;
    public static int actionType = -1;
    public static int actionSubtype = -1;
    public static boolean isMovingUp = false;
    public static boolean isMovingDown = false;
    public static int maxLives = 0;
    public static boolean animDone = false;
    public static int menuCursor = 0;
    public static int speed = levelSettings[0][1];
    public static int bonusScore = 0;
    public static int coinScore = 0;
    public static int stageBonus = 0;
    public static int penalty = 0;
    public static int statE = 0;
    public static int collectedCount = 0;
    public static int reserveCoins = 0;
    public static int accumulatedScore = 0;
    public static int difficulty = 0;
    
	/**
	 * Draws each barrel at the position of its slot. Passes run in slot order 0 to 3, so a barrel
	 * in a higher slot is drawn over one in a lower slot. Slot values index ys and xs, so they
	 * must stay within those arrays. A barrel type other than 0, 1 or 2 draws nothing, because no
	 * switch has a default.
	 */
	private static void drawSlotFrames() {
		if(cupSlot0 == 0 || cupSlot1 == 0 || cupSlot2 == 0 || bottomSlot == 0){
			if(cupSlot0 == 0) {
				switch(barrelType0) {
				case 0:showPanel(anchor, ys[cupSlot0], xs[cupSlot0], false);break;
				case 1:showPanel(barrelActor1, ys[cupSlot0], xs[cupSlot0], false);break;
				case 2:showPanel(barrelActor2, ys[cupSlot0], xs[cupSlot0], false);break;
				}
			}
			if(cupSlot1 == 0) {
				switch(barrelType1) {
				case 0:showPanel(anchor, ys[cupSlot1], xs[cupSlot1], false);break;
				case 1:showPanel(barrelActor1, ys[cupSlot1], xs[cupSlot1], false);break;
				case 2:showPanel(barrelActor2, ys[cupSlot1], xs[cupSlot1], false);break;
				}
			}
			if(cupSlot2 == 0) {
				switch(barrelType2) {
				case 0:showPanel(anchor, ys[cupSlot2], xs[cupSlot2], false);break;
				case 1:showPanel(barrelActor1, ys[cupSlot2], xs[cupSlot2], false);break;
				case 2:showPanel(barrelActor2, ys[cupSlot2], xs[cupSlot2], false);break;
				}
			}
			if(bottomSlot == 0) {
				switch(barrelType3) {
				case 0:showPanel(anchor, ys[bottomSlot], xs[bottomSlot], false);break;
				case 1:showPanel(barrelActor1, ys[bottomSlot], xs[bottomSlot], false);break;
				case 2:showPanel(barrelActor2, ys[bottomSlot], xs[bottomSlot], false);break;
				}
			}
		}
			
		if(cupSlot0 == 1 || cupSlot1 == 1 || cupSlot2 == 1 || bottomSlot == 1){
			if(cupSlot0 == 1) {
				switch(barrelType0) {
				case 0:showPanel(anchor, ys[cupSlot0], xs[cupSlot0], false);break;
				case 1:showPanel(barrelActor1, ys[cupSlot0], xs[cupSlot0], false);break;
				case 2:showPanel(barrelActor2, ys[cupSlot0], xs[cupSlot0], false);break;
				}
			}
			if(cupSlot1 == 1) {
				switch(barrelType1) {
				case 0:showPanel(anchor, ys[cupSlot1], xs[cupSlot1], false);break;
				case 1:showPanel(barrelActor1, ys[cupSlot1], xs[cupSlot1], false);break;
				case 2:showPanel(barrelActor2, ys[cupSlot1], xs[cupSlot1], false);break;
				}
			}
			if(cupSlot2 == 1) {
				switch(barrelType2) {
				case 0:showPanel(anchor, ys[cupSlot2], xs[cupSlot2], false);break;
				case 1:showPanel(barrelActor1, ys[cupSlot2], xs[cupSlot2], false);break;
				case 2:showPanel(barrelActor2, ys[cupSlot2], xs[cupSlot2], false);break;
				}
			}
			if(bottomSlot == 1) {
				switch(barrelType3) {
				case 0:showPanel(anchor, ys[bottomSlot], xs[bottomSlot], false);break;
				case 1:showPanel(barrelActor1, ys[bottomSlot], xs[bottomSlot], false);break;
				case 2:showPanel(barrelActor2, ys[bottomSlot], xs[bottomSlot], false);break;
				}
			}
		}
		
		if(cupSlot0 == 2 || cupSlot1 == 2 || cupSlot2 == 2 || bottomSlot == 2){
			if(cupSlot0 == 2) {
				switch(barrelType0) {
				case 0:showPanel(anchor, ys[cupSlot0], xs[cupSlot0], false);break;
				case 1:showPanel(barrelActor1, ys[cupSlot0], xs[cupSlot0], false);break;
				case 2:showPanel(barrelActor2, ys[cupSlot0], xs[cupSlot0], false);break;
				}
			}
			if(cupSlot1 == 2) {
				switch(barrelType1) {
				case 0:showPanel(anchor, ys[cupSlot1], xs[cupSlot1], false);break;
				case 1:showPanel(barrelActor1, ys[cupSlot1], xs[cupSlot1], false);break;
				case 2:showPanel(barrelActor2, ys[cupSlot1], xs[cupSlot1], false);break;
				}
			}
			if(cupSlot2 == 2) {
				switch(barrelType2) {
				case 0:showPanel(anchor, ys[cupSlot2], xs[cupSlot2], false);break;
				case 1:showPanel(barrelActor1, ys[cupSlot2], xs[cupSlot2], false);break;
				case 2:showPanel(barrelActor2, ys[cupSlot2], xs[cupSlot2], false);break;
				}
			}
			if(bottomSlot == 2) {
				switch(barrelType3) {
				case 0:showPanel(anchor, ys[bottomSlot], xs[bottomSlot], false);break;
				case 1:showPanel(barrelActor1, ys[bottomSlot], xs[bottomSlot], false);break;
				case 2:showPanel(barrelActor2, ys[bottomSlot], xs[bottomSlot], false);break;
				}
			}
		}
		
		
		if(cupSlot0 == 3 || cupSlot1 == 3 || cupSlot2 == 3 || bottomSlot == 3){
			if(cupSlot0 == 3) {
				switch(barrelType0) {
				case 0:showPanel(anchor, ys[cupSlot0], xs[cupSlot0], false);break;
				case 1:showPanel(barrelActor1, ys[cupSlot0], xs[cupSlot0], false);break;
				case 2:showPanel(barrelActor2, ys[cupSlot0], xs[cupSlot0], false);break;
				}
			}
			if(cupSlot1 == 3) {
				switch(barrelType1) {
				case 0:showPanel(anchor, ys[cupSlot1], xs[cupSlot1], false);break;
				case 1:showPanel(barrelActor1, ys[cupSlot1], xs[cupSlot1], false);break;
				case 2:showPanel(barrelActor2, ys[cupSlot1], xs[cupSlot1], false);break;
				}
			}
			if(cupSlot2 == 3) {
				switch(barrelType2) {
				case 0:showPanel(anchor, ys[cupSlot2], xs[cupSlot2], false);break;
				case 1:showPanel(barrelActor1, ys[cupSlot2], xs[cupSlot2], false);break;
				case 2:showPanel(barrelActor2, ys[cupSlot2], xs[cupSlot2], false);break;
				}
			}
			if(bottomSlot == 3) {
				switch(barrelType3) {
				case -1:break;
				case 0:showPanel(anchor, ys[bottomSlot], xs[bottomSlot], false);break;
				case 1:showPanel(barrelActor1, ys[bottomSlot], xs[bottomSlot], false);break;
				case 2:showPanel(barrelActor2, ys[bottomSlot], xs[bottomSlot], false);break;
				}
			}
		}
	}
	private static void updateSprites() {
		int i, j;

		// This pass updates indices up to and including maxLives. The overlap pass below only
		// compares indices under maxLives.
		for (i = 0; i < maxLives+1; i++) {
			if (tileSprites[i] == null)
				continue;
			tileSprites[i].update();
		}

		if (maxLives == 0)
			return;

		// Push apart idle tiles that overlap on the same row
		for (i = 0; i < maxLives-1; i++) {
			if (tileSprites[i] == null)
				continue;
			if (tileSprites[i].state != 0)
				continue;

			for (j = i+1; j < maxLives; j++) {
				if (tileSprites[j] == null)
					continue;
				if (tileSprites[j].state != 0)
					continue;

				// Only idle tiles on exactly the same posY within 2 pixels of each other are
				// pushed apart. The later tile moves 2 and the earlier tile moves 1. When posX is
				// equal, tile i goes left and tile j goes right.
				if (Math.abs(tileSprites[i].posY - tileSprites[j].posY) != 0)
					continue;
				if (Math.abs(tileSprites[i].posX - tileSprites[j].posX) > 2)
					continue;

				if (tileSprites[i].posX > tileSprites[j].posX) {
					tileSprites[i].posX++;
					tileSprites[j].posX -= 2;
				} else {
					tileSprites[i].posX--;
					tileSprites[j].posX += 2;
				}
			}
		}

	}
	private static void updateBullets() {
		int i;

		// Bullet slots are never nulled by removeSprite, so an active value of -1 is what marks a
		// free slot here.
		for (i = 0; i < bullets2.length; i++) {
			if (bullets2[i] == null)
				continue;
			if (bullets2[i].active == -1)
				continue;
			bullets2[i].update();
		}

	}
	private static void movePlayer(int x, int y) {
		actorSprite.setPosition(x, y);
		actorSprite.update();
	}
	/**
	 * Moves cursorRow up 39 pixels over stepDuration calls. Each call moves by the difference of
	 * two rounded-down cumulative shares, so the total is exactly 39. For example, with
	 * stepDuration 10 the steps are 3, 4, 4, 4, 4, 4, 4, 4, 4, 4. A difficulty outside 0 to 5
	 * keeps the previous stepDuration. A stepDuration of zero would throw on the division.
	 */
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
		// Below 4, stepDuration / 4 is zero and the modulo would throw, so cursorTop moves 4 per
		// call instead. Otherwise it moves 1 every stepDuration / 4 calls. With stepDuration 12
		// that is every 3 calls, so 4 in total.
		if(stepDuration < 4) {
			cursorTop += 4;
		}else{
			if(stageCounter % (stepDuration / 4) == 0) cursorTop += 1;
		}
		// The step also ends early once the actor enters an in-air state or an in-ground state.
		if(stageCounter >= stepDuration || isPlayerInAir() || isPlayerInGround()){
			stageCounter = 0;
			isMovingUp = false;
		}
	}
	/**
	 * Mirror of stepRising. It moves cursorRow down and cursorTop up by the same amounts, under
	 * the same rules.
	 */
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
		if(stageCounter >= stepDuration || isPlayerInAir() || isPlayerInGround()){
			stageCounter = 0;
			isMovingDown = false;
		}
	}
    /**
     * Returns 4 when cursorRow is on none of the four rows, for example partway through a step.
     */
    private static int speedIndex() {
    	if(cursorRow == xs[0]) 		return 0;
    	else if(cursorRow == xs[1]) return 1;
    	else if(cursorRow == xs[2]) return 2;
    	else if(cursorRow == xs[3]) return 3;
    	else 						return 4;
    }
    private static boolean isSpeedInRange() {
    	if(speedIndex() >= 0 && speedIndex() <= 3) return true;
    	else								  	   return false;
    }
    private static boolean isMoving() {
    	if(isMovingUp || isMovingDown) return true;
    	else						   return false;
    }
    private static boolean isNotSlowestSpeed(){
    	if(speedIndex() == 0) 	return false;
    	else 					return true;
    }
    private static boolean isNotFastestSpeed(){
    	// Compares cursorRow directly, so this is the same as speedIndex() != 3.
    	if(cursorRow == xs[3]) 	return false;
    	else					return true;
    }
    
    /**
     * Mode 1 resets the tile, clears its array entry and sets animDone, even when the sprite is
     * not found. Mode 2 only resets the bullet and keeps it in the pool for reuse. The loop bounds
     * 450 and 10 match the array sizes.
     */
    public static void removeSprite(Sprite s) {
        int i;
        if(s == null) return;
        switch(s.mode){
        case 0:break;
        case 1:for(i = 0; i < 450; i++) {
        			if(tileSprites[i] == s) {
        				tileSprites[i].reset();
        				tileSprites[i] = null;
        				break;
        			}
        		}
        		animDone = true;break;
        case 2:for(i = 0; i < 10; i++) {
					if(bullets2[i] == s) {
						bullets2[i].reset();
						break;
					}
        		}break;
        }
    }
    /**
     * States 30 to 38 are the animations that chooseAction sets.
     */
    private static boolean isPlayerInAir(){
    	if(actorSprite.state == 30 || actorSprite.state == 31 || actorSprite.state == 32 || actorSprite.state == 33 ||
    	actorSprite.state == 34 || actorSprite.state == 35 || actorSprite.state == 36 || actorSprite.state == 37 ||
    	actorSprite.state == 38) return true;
    	else return false;
    }
    private static boolean isPlayerNotInGround(){
    	if(actorSprite.state == 40 || actorSprite.state == 41 || actorSprite.state == 42 || actorSprite.state == 43 ||
    	actorSprite.state == 44 || actorSprite.state == 45 || actorSprite.state == 46 || actorSprite.state == 47 ||
    	actorSprite.state == 48) return false;
    	else return true;
    }
    /**
     * States 40 to 48 are the animations that handleActionStateE sets.
     */
    private static boolean isPlayerInGround(){
    	if(actorSprite.state == 40 || actorSprite.state == 41 || actorSprite.state == 42 || actorSprite.state == 43 ||
    	actorSprite.state == 44 || actorSprite.state == 45 || actorSprite.state == 46 || actorSprite.state == 47 ||
    	actorSprite.state == 48) return true;
    	else return false;
    }
    /**
     * Starts a bullet with animation actionType * 3 + actionSubtype - 1. A subtype of 0 starts
     * nothing. The slot comes from findFreeParticle and is used without a check.
     */
    private static void handleActionStateA() {
    	switch(actionType) {
	    	case -1:break;
    		case 0:switch(actionSubtype) {
					case 1:bullets2[findFreeParticle()].setAnimation(0);break;
					case 2:bullets2[findFreeParticle()].setAnimation(1);break;
					case 3:bullets2[findFreeParticle()].setAnimation(2);break;
		    		}break;
    		case 1:switch(actionSubtype) {
					case 1:bullets2[findFreeParticle()].setAnimation(3);break;
					case 2:bullets2[findFreeParticle()].setAnimation(4);break;
					case 3:bullets2[findFreeParticle()].setAnimation(5);break;
					}break;
    		case 2:switch(actionSubtype) {
					case 1:bullets2[findFreeParticle()].setAnimation(6);break;
					case 2:bullets2[findFreeParticle()].setAnimation(7);break;
					case 3:bullets2[findFreeParticle()].setAnimation(8);break;}break;
    	}
    }
    /**
     * The animation is actionType * 3 + actionSubtype, and 0 when there is no action or the
     * subtype is 0. Methods C and D use the same layout offset by 10 and 20.
     */
    private static void handleActionStateB() {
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
    private static void handleActionStateC() {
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
    private static void handleActionStateD() {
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
     * The animation is 40 + actionType * 3 + actionSubtype - 1. These are the in-ground states
     * checked by isPlayerInGround.
     */
    private static void handleActionStateE() {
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
     * The slot value selects actionType and menuCursor selects the subtype. The in-air animation
     * is 30 + type * 3 + cursor - 1. When menuCursor is outside 1 to 3, actionType still changes
     * but actionSubtype keeps its old value.
     */
    private static void chooseAction() {
    	switch(getSlotValue()) {
    		case -1:break;
    		case 0:
    			actionType = 0;
    			switch(menuCursor) {
    				case 1:actionSubtype = 1;actorSprite.setAnimation(30);break;
    				case 2:actionSubtype = 2;actorSprite.setAnimation(31);break;
    				case 3:actionSubtype = 3;actorSprite.setAnimation(32);break;
    			}break;
    		case 1:
    			actionType = 1;
    			switch(menuCursor) {
    				case 1:actionSubtype = 1;actorSprite.setAnimation(33);break;
    				case 2:actionSubtype = 2;actorSprite.setAnimation(34);break;
    				case 3:actionSubtype = 3;actorSprite.setAnimation(35);break;
    			}break;
    		case 2:
    			actionType = 2;
    			switch(menuCursor) {
    				case 1:actionSubtype = 1;actorSprite.setAnimation(36);break;
    				case 2:actionSubtype = 2;actorSprite.setAnimation(37);break;
    				case 3:actionSubtype = 3;actorSprite.setAnimation(38);break;
    			}break;
    	}
    }
    // Ticks are counted at 19 per second
    private static int secondsOf(int x) {
        int ticks = 0;
        // Raises fps to at least 2 as a side effect. The result does not use fps. For example,
        // 2300 ticks gives 121 seconds, so minutesOf returns 2 and secondsOf returns 1.
        if(fps <= 1) fps = 2;
        return (ticks = x / 19 % 60);
    }
    private static int minutesOf(int x) {
        int ticks = 0;
        if(fps <= 1) fps = 2;
        return (ticks = x / 19 / 60);
    }
    private static int echoInt(int value) {
        int i = 0;
        i = value;
        return i;
    }
    private static boolean isSpecialStage() {
        if(levelIndex == 1 || levelIndex == 5 ||levelIndex == 6 || levelIndex == 12 || levelIndex == 13) return true;
        else return false;
    }
    private static void renderFrame2() { 
        // The full screen is redrawn only on the first call after needsRedraw is set. Later calls
        // repaint just the score panel.
        if(needsRedraw) {
        	renderFrame();
        	drawClippedTiles(0, 0, 240, 320);
        	needsRedraw = false;
        	stopMusic();
        }
        // introTimer starts at -1, so the first frame counts as tick 0.
        introTimer++;
        screenGraphics.setClip(0, 0, 240, 320);
        fillClipRect(8926020, 54, 90, 129, 110);
        scoreSprite.draw(screenGraphics, 120, 160, 17);
        // levelIndex must be at least 1 to index bases and limits. The 1000 bonus is given only
        // while collectedCount stays under their product.
        if(collectedCount < bases[levelIndex - 1] * limits[levelIndex - 1]) bonusScore = 1000;
        else bonusScore = 0;
        // For example, levelIndex 3 gives a stage bonus of 1000.
        stageBonus = (levelIndex - 1) * 500;
        penalty = reserveCoins * speed;
        statE = bonusScore + coinScore + stageBonus - penalty;
        // Each score line counts up for five ticks per digit, one after another
        int a = digitCount(bonusScore) * 5;
        int b = digitCount(coinScore) * 5;
        int c = digitCount(stageBonus) * 5;
        int d = digitCount(penalty) * 5;
        int e = digitCount(statE) * 5;
        boolean ia = false;
        boolean ib = false;
        boolean ic = false;
        boolean id = false;
        boolean ie = false;
        if(introTimer < a) drawDigits(scoreSprite, bonusScore, 135, 113, 34, 0x7);
        else {ia = true;};
        if(introTimer >= a) {
            if(introTimer - a < b)
                drawDigits(scoreSprite, coinScore, 135, 131, 34, 0x7);
            else {ib = true;};
        }
        if(introTimer - a >= b) {
            if(introTimer - a - b < c)
                drawDigits(scoreSprite, stageBonus, 135, 149, 34, 0x7);
            else {ic = true;};
        }
        if(introTimer - a - b >= c) {
            if(introTimer - a - b - c < d)
                drawDigits(scoreSprite, penalty, 135, 167, 34, 0x7);
            else {id = true;};
        }
        if(introTimer - a - b - c >= d) {
            if(introTimer - a - b - c - d < e)
                drawDigits(scoreSprite, statE, 135, 185, 34, 0x7);
            else {ie = true;};
        }
        // Key 5 moves the timer past the total length, so every line is shown at its final value
        // at once.
        if(isKeyJustPressed(5)) {
            introTimer = (short)((a + b + c + d + e) + 1);
            ia = true;ib = true;ic = true;id = true;ie = true;
            drawSoftkeyLabels(-1, 4);
        }
        // The nesting means a line is drawn final only once every line above it is final.
        if(ia) {
            drawNumber(scoreSprite, bonusScore, 135, 113, false, 34, 0x7);
            if(ib) {
                drawNumber(scoreSprite, coinScore, 135, 131, false, 34, 0x7);
                if(ic) {
                    drawNumber(scoreSprite, stageBonus, 135, 149, false, 34, 0x7);
                    if(id) {
                        drawNumber(scoreSprite, penalty, 135, 167, false, 34, 0x7);
                        if(ie) {
                            drawNumber(scoreSprite, statE, 135, 185, false, 34, 0x7);
                            drawSoftkeyLabels(-1, 4);
                        }
                    }
                }
            }
        }
        // Key 13 is accepted only after every line has finished. Level 13 in game mode 1 loads the
        // busts before the score is banked, saved and the previous mode restored.
        if(isKeyJustPressed(13) && introTimer >= a + b + c + d + e) {
        	if(levelIndex == 13 && gameMode == 1) loadFaceBusts();
            introTimer = 0;
            accumulatedScore += statE;
            syncSaveSlot(true);
            setState(lastMode);
        }
    }
}
