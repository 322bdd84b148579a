import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All static tables, the static speeds and the nearestLane distances are shared by every instance,
 * so a change made for one sprite applies to all of them.
 */
public final class Sprite implements GameConstants {
    /**
     * Every static table is indexed first by animIndex, so several sprites can share one animation
     * set. Values masked with & 0xFF or & 255 read as 0 to 255. imageRegions rows are fetched on
     * both drawing paths, but their values are used only when useImage is set.
     */
    static short[][] imageRegions;  // Image regions of each part, four values per part
    /**
     * Four shorts per part: region index, Y offset, X offset, then transform bits. Bit 1 mirrors
     * horizontally, bit 2 mirrors vertically and bit 4 swaps width and height. The region index
     * and transform are masked to 0-255, while the two offsets are used as signed values.
     */
    static short[][] frameParts;   // Array storing sprite part details (XY offset, transformations, etc.) for each frame
    /**
     * For sheet frame f, the parts run from frameParts index frameStarts[f] up to but not
     * including frameStarts[f + 1], stepping by 4. Each row therefore needs one entry more than it
     * has frames, and two equal neighbours give a frame with no parts.
     */
    static short[][] frameStarts;  // Array storing start indices for each frame in 'frameParts'
    static byte[][] frameIndices; // Array storing frame indices for each animation
    /**
     * Animation a owns entries animStarts[a] up to animStarts[a + 1] in frameIndices and
     * frameDurations, and twice those indexes in frameOffsets. Equal bounds mark an empty
     * animation, which setFrame refuses to start.
     */
    static short[][] animStarts; // Array storing start indices for each animation
    /**
     * Read as 0-255 ticks. A zero duration makes advanceFrame turn looping off.
     */
    static byte[][] frameDurations; // Array storing durations of each frame in each animation
    /**
     * Two signed bytes per entry, X then Y, added to the sprite position only in drawSprite.
     */
    static byte[][] frameOffsets; // Array storing XY offsets for each frame in each animation

    /**
     * -1 means no animation set. setFrame then only moves the sprite, and advanceFrame does
     * nothing.
     */
    int animIndex; // Index of the current animation
    SpriteSheet sheet; // Reference to the sprite sheet used by this sprite

    Image image; // Image used by this sprite (if applicable)
    /**
     * The constructors always choose the sheet path. If both flags are false, the draw methods
     * still walk the parts but draw nothing.
     */
    boolean useSheet; // Indicates whether to use the sprite sheet for rendering
    boolean useImage; // Indicates whether to use the image for rendering

    /**
     * Holds the animation last started by setFrame. The mode logic switches on it, so animation
     * numbers double as behaviour states.
     */
    public int state = -1; // Current state of the sprite (e.g., animation state)

    /**
     * Runs from 0 to length - 1, except after a non-looping animation ends, when it is left equal
     * to the length.
     */
    int frameIndex; // Current frame index of the animation
    /**
     * Sheet frame drawn by drawSprite, used as the index into frameStarts.
     */
    int sheetFrame; // Current frame index in the sprite sheet

    /**
     * Ticks left on the current frame, counted down once per advanceFrame call.
     */
    int frameTimer; // Timer for animating the sprite frames

    byte offsetX; // X-offset for drawing the sprite relative to its position
    byte offsetY; // Y-offset for drawing the sprite relative to its position

    /**
     * Set when advanceFrame steps past the last entry and cleared at the next frame change or by
     * setFrame. The mode logic polls it to end one-shot animations.
     */
    boolean finished; // Indicates whether the current animation has finished
    public boolean looping = true; // Indicates whether the animation loops
    /**
     * Read when a non-looping animation stops: if set, looping is turned back on, so the next
     * animation started by setFrame loops.
     */
    public boolean autoLoop = true; // Turns looping back on once a non-looping animation stops
    /**
     * Set when a non-looping animation ends. advanceFrame then returns at once until setFrame
     * clears it.
     */
    public boolean stopped = false; // Indicates whether the animation is stopped
    int kind; // Type or kind of sprite (used for behavior or properties)
    /**
     * Bit 1 mirrors parts horizontally and bit 2 vertically. Both draw methods negate the matching
     * part offset and toggle the matching transform bit.
     */
    public int flipFlags; // Flags used for flipping the sprite (e.g., horizontal/vertical flipping)

    /**
     * Bit 1 makes drawSprite return without drawing. drawFrame does not read these flags.
     */
    public int drawFlags = 0; // Flags used for rendering the sprite
    public int posX, posY; // Position of the sprite on the screen
    public int velX, velY; // Velocity of the sprite (how much it moves per update)
    /**
     * -1 means idle. drawHitEffect counts it up from -1 once hitFlag is set and draws while it is
     * not -1.
     */
    public int hitTimer = -1; // Timer used for hit effects or cooldowns
    public int popupValue = 0; // The payment a popup shows: the price plus the bonus
    /**
     * drawHitEffect uses 0-3 to pick a laneStarts row. Any other value draws nothing.
     */
    public int lane = 0; // Lane in which the sprite is placed

    public boolean hitFlag = false; // Flag that starts the hit effect
    /**
     * -1 means inactive. The mug scans in updateAdvance and shouldAct skip sprites with -1, and
     * reset sets it back to -1.
     */
    public int active = -1; // Flag to determine if the sprite is currently active

    /**
     * 1 runs updateAdvance, 2 runs updateAttack and 4 runs drawHitEffect. Any other value, such as
     * the -1 set by the five-argument constructor, only moves, animates and draws the sprite.
     */
    public int mode; // Mode of the sprite, selects its update behaviour
    /**
     * When set, clipRect (x, y, width, height) replaces the per-part clip in both draw methods.
     * Nothing in this class clears it once setClipRect has run.
     */
    boolean useClip = false; // Indicates whether to use a clipping rectangle for rendering
    int[] clipRect = new int[4]; // Clipping rectangle for sprite rendering

    /**
     * update overwrites this on every tick from kind. Kinds outside 0-9 keep the last value, at
     * first 1, which makes shouldAct wait the full waitFrames.
     */
    int speedScale = 1; // Divisor applied to the wait time before acting
    /**
     * Added to progress on each accelerate call. With 10, velX is 1 on every tenth call and 0
     * otherwise.
     */
    static int accelStep = 10; // The step size of acceleration during sprite movement
    /**
     * Shared by all instances and replaced by selectRetreatSpeed from retreatSpeeds.
     */
    static int retreatSpeed = GameConstants.retreatSpeeds[0]; // The retreat speed of the sprite

    /**
     * Shared by accelerate and retreat, so retreat continues from the total reached while moving
     * forward. Only changes in progress / 100 reach velX.
     */
    int progress = 0; // Accumulated movement used to compute the velocity
    /**
     * shouldAct overwrites this with 150, 300 or 450 from the savedState of active mugs before it
     * is used.
     */
    int waitFrames = 450; // Number of frames to wait before the next action
    int waitCounter = 0; // Counter used to keep track of waiting time

    /**
     * Mug sprites copy their current animation (0-8) here before switching to 14 in updateAttack.
     * Advancing sprites read it from GameScreen.mugs: savedState / 3 picks animation 2, 3 or 4,
     * and savedState % 3 picks a wait of 150, 300 or 450 frames.
     */
    int savedState = -1; // Saved state of the sprite (used for reverting back after a certain event)

    /**
     * Added to attackProgress on each accelerateAttack call. With 600, velX is -6 on every update.
     */
    static int attackSpeed = 600; // Speed at which the sprite attacks
    /**
     * Shared charge step, replaced by selectChargeSpeed from the first column of pairs.
     */
    static int chargeSpeed = GameConstants.pairs[0][0]; // Speed at which the sprite charges for an attack

    /**
     * True only on a scan where the distance to the current entry beats that lane's best distance.
     * It gates the snap onto the entry's x when the gap is 6 or less.
     */
    boolean inRange = false; // Whether the sprite is within range to perform an action

    /**
     * Static, so all mug sprites share one best distance per lane. Each starts at 120 and goes
     * back to 120 when a mug stops at an entry on that lane.
     */
    static int nearestLane0 = 120, nearestLane1 = 120, nearestLane2 = 120, nearestLane3 = 120; // Nearest lane distance values

    /**
     * Accumulates attackSpeed or chargeSpeed. velX takes only the change in attackProgress / 100.
     */
    int attackProgress = 0; // Accumulated movement used in the attack and charge modes

    // Default constructor for sprite
    public Sprite() {
    }

    // Constructor to initialize sprite with kind, animIndex, animation, sheet, and loop settings
    public Sprite(int kind, int animIndex, int animation, SpriteSheet spriteSheet, boolean loop) {
        // -1 matches no case in update, so such a sprite only moves, animates and draws.
        this.mode = -1; // Default mode
        this.kind = kind; // Set kind of sprite
        this.animIndex = animIndex; // Set animation index
        // setAnimation runs before looping is assigned, so the loop argument governs how this
        // first animation ends. A negative animation leaves state at -1.
        if (animation >= 0) {
            setAnimation(animation); // Set animation if valid
        }
        this.looping = loop; // Set looping
        setSheet(spriteSheet); // Set sprite sheet
    }

    // Constructor to initialize sprite with mode, kind, animIndex, animation, sheet, and loop settings
    public Sprite(int mode, int kind, int animIndex, int animation, SpriteSheet spriteSheet, boolean loop) {
        // The byte cast keeps the low 8 bits, so only modes from -128 to 127 pass unchanged.
        this.mode = (byte) mode; // Set the mode of the sprite
        this.kind = kind; // Set the kind of sprite
        
        this.animIndex = animIndex; // Set the animation index
        if (animation >= 0) {
            setAnimation(animation); // Set the animation if valid
        }
        this.looping = loop; // Set whether the animation loops
        setSheet(spriteSheet); // Set the sprite sheet
    }

    // Set the sprite sheet for rendering
    private void setSheet(SpriteSheet spriteSheet) {
        // Choosing the sheet path turns the image path off, so both draw methods size parts from
        // the sheet's frameSizes and draw through its drawFrame.
        this.useSheet = true;
        this.useImage = false;
        this.sheet = spriteSheet; // Set sprite sheet
    }

    final void setClipRect(int x, int y, int width, int height) {
        // Both draw methods then clip every part to this fixed rectangle instead of to the part's
        // own box.
        useClip = true;
        clipRect[0] = x;      // X position
        clipRect[1] = y;      // Y position
        clipRect[2] = width;  // Width of the clipping area
        clipRect[3] = height; // Height of the clipping area
    }
    // Set the sprite's animation by index
    public final void setAnimation(int index) {
        // Restarts at entry 0 at the current position, so the sprite does not move, although
        // setFrame's short casts still apply to posX and posY.
        setFrame(index, 0, this.posX, this.posY);
    }

    public final void update() {
        // Velocity is applied before the mode logic, so velX and velY set later in this update
        // move the sprite only on the next update.
        posX += velX;
        posY += velY;

        // speedScale rises from 4 for kinds 0 and 1 to 8 for kind 9 and divides the wait in
        // shouldAct. For example, kind 9 waits 450 / 8 rounded up, 57 ticks, instead of 450.
        switch (this.kind) {
            case 0:
                speedScale = 4;
                break;
            case 1:
                speedScale = 4;
                break;
            case 2:
                speedScale = 5;
                break;
            case 3:
                speedScale = 5;
                break;
            case 4:
                speedScale = 6;
                break;
            case 5:
                speedScale = 6;
                break;
            case 6:
                speedScale = 6;
                break;
            case 7:
                speedScale = 7;
                break;
            case 8:
                speedScale = 7;
                break;
            case 9:
                speedScale = 8;
                break;
        }

        // Mode logic runs before tick, so an animation started here loses one tick at once. A
        // first frame with a duration of 1 is stepped past in this same update and never drawn.
        switch (mode) {
            case 1:
                updateAdvance();
                break;
            case 2:
                updateAttack();
                break;
            case 4:
                drawHitEffect();
                break;
        }
        tick();
        // Draws with clip false, so the camera offset applies and each part gets its own clip
        // unless useClip is set.
        this.drawSprite(GameScreen.screenGraphics, false);
    }

    // Set animation state for the sprite
    private void setFrame(int animation, int frameIndex, int x, int y) {
        // Set the position of the sprite
        posX = (short) x;
        // Both coordinates go through a short cast, so values outside -32768..32767 wrap.
        posY = (short) y;

        // If animIndex is -1, skip setting the frame (invalid animation frame index)
        if (this.animIndex == -1) {
            // With no animation set there are no tables to read, so only the position changes.
            return;
        }

        // Get the starting frame index for the animation from the animStarts array
        int startFrameIndex = animStarts[this.animIndex][animation];
        // Worked example: with an animStarts row of {0, 4, 6}, animation 1 spans entries 4 and 5,
        // a length of 2. A frameIndex of 3 wraps to 1 and reads entry 5 of frameIndices and
        // frameDurations and bytes 10 and 11 of frameOffsets.
        int animLength;
        // Get the total number of frames for the animation and store it in animLength
        if ((animLength = animStarts[this.animIndex][animation + 1] - startFrameIndex) == 0) {
            // An empty animation keeps the previous frame, state and timers. Only the position set
            // above changes.
            return;
        }

        // Calculate the actual frame number to display (cyclical)
        int actualFrameIndex = frameIndex % animLength;

        // Get the corresponding sprite sheet frame index from the frameIndices array
        sheetFrame = frameIndices[this.animIndex][startFrameIndex + actualFrameIndex] & 255;

        // Get the duration of the frame and assign it to frameTimer
        this.frameTimer = frameDurations[this.animIndex][startFrameIndex + actualFrameIndex] & 255;

        // Set the X offset for the frame (offsetX) by multiplying the index by 2 (2 bytes per frame)
        this.offsetX = frameOffsets[this.animIndex][(startFrameIndex + actualFrameIndex) << 1];

        // Set the Y offset for the frame (offsetY) by multiplying the index by 2 (2 bytes per frame)
        this.offsetY = frameOffsets[this.animIndex][((startFrameIndex + actualFrameIndex) << 1) + 1];

        // Set the current frame index for the sprite
        this.frameIndex = actualFrameIndex;

        // Update the state of the sprite to the new animation
        this.state = animation;

        // Mark the animation as not finished
        finished = false;

        // Reset the stopped state
        stopped = false;
    }

    /**
     * Parks the sprite at (800, 800) with no velocity and marks it inactive, so scans that test
     * active != -1 skip it. The animation state is left untouched.
     */
    final void reset() {
        // Set the vertical velocity to 0
        velY = 0;
        // Set the horizontal velocity to 0
        velX = 0;
        // Set the position to (800, 800)
        posY = 800;
        posX = 800;
        // Set the active flag to -1 (indicating the object is not active)
        active = -1;
    }

    /**
     * Unlike setAnimation, this keeps the current frame. The short casts wrap coordinates outside
     * the short range.
     */
    public final void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    /**
     * One animation step. update calls it after the mode logic and before drawing.
     */
    public final void tick() {
        advanceFrame();
    }

    private void advanceFrame() {
        // A stopped animation holds its last frame until setFrame clears stopped.
        if (animIndex == -1 || stopped) {
            return;
        }
        // Example: a duration of 3 loaded by setFrame takes three calls (3 to 2, 2 to 1, 1 to 0),
        // and the third call moves to the next entry.
        frameTimer--;
        if (frameTimer > 0) {
            return;
        }
        frameIndex++;
        finished = false;
        short frameStart = animStarts[animIndex][state];
        int animLength = animStarts[animIndex][state + 1] - frameStart;
        // Check if the animation has reached the end
        if (frameIndex >= animLength) {
            // Raised on the step past the last entry. A looping animation then wraps to entry 0
            // with finished still true until the next frame change.
            finished = true;
            // A non-looping animation stops here without loading a new entry, so its last frame
            // stays drawn and frameIndex is left equal to the length.
            if (!looping) {
                stopped = true;
                // Re-arming looping confines the one-shot ending to the animation that just ended.
                if (autoLoop) {
                    looping = true;
                }
                return;
            }
            // Wrapping to 0 restarts the same animation. sheetFrame, frameTimer and the offsets
            // are reloaded below.
            frameIndex = 0;
        }
        // Update the sprite sheet frame and its duration for the new frameIndex
        sheetFrame = frameIndices[animIndex][frameStart + frameIndex] & 255;
        frameTimer = frameDurations[animIndex][frameStart + frameIndex] & 255;
        // A zero duration is stepped past on the next call (0 becomes -1). It also turns looping
        // off, so the animation stops when it next reaches its end, and autoLoop brings looping
        // back after that stop.
        if (frameTimer == 0) {
            looping = false;
            autoLoop = true;
        }
        // Get the X and Y offsets for the current frame
        this.offsetX = frameOffsets[animIndex][frameStart + frameIndex << 1];
        this.offsetY = frameOffsets[animIndex][(frameStart + frameIndex << 1) + 1];
    }

    /**
     * Draws a chosen sheet frame at screen coordinates with alpha level 0, ignoring the current
     * animation, the camera and the frame offsets.
     */
    public final void draw(Graphics graphics, int posX, int posY, int frameIndex) {
        drawFrame(graphics, posX, posY, frameIndex, 0);
    }

    /**
     * Draws sheet frame frameIndex of this sprite's animation set at the given point without
     * camera or frame offsets, passing alphaLevel to the six-argument SpriteSheet.drawFrame.
     * Unlike drawSprite, it does not shift rotated parts.
     */
    public final void drawFrame(Graphics graphics, int originalPosX, int originalPosY, int frameIndex, int alphaLevel) {
        int transformedPosX = originalPosX, transformedPosY = originalPosY;
        int imageWidth = 0, imageHeight = 0;
        Image spriteImage = null;
        SpriteSheet spriteSheet = null;
        // The image size is read once, so each part's source region can be clamped to it below.
        if (useSheet) {
            spriteSheet = this.sheet;
        } else if (useImage) {
            spriteImage = image;
            imageWidth = spriteImage.getWidth();
            imageHeight = spriteImage.getHeight();
        }
        int partWidth, partHeight, partOffsetX = 0, partOffsetY = 0, partTransform, regionOffset;
        int tempWidth = 0, tempHeight = 0;
        // regionData is fetched even on the sheet path, so imageRegions needs a row for each
        // animIndex that is drawn.
        short[] partSpriteData = frameParts[animIndex];
        short[] regionData = imageRegions[animIndex];
        // The frame's parts lie between two consecutive frameStarts entries, four shorts per part.
        int startFrameIndex = frameStarts[animIndex][frameIndex], endFrameIndex = frameStarts[animIndex][frameIndex + 1];
        for (int partIndex = startFrameIndex; partIndex < endFrameIndex; partIndex += 4) {
            int regionIndex = partSpriteData[partIndex] & 0xFF;
            int transform = partSpriteData[partIndex + 3] & 0xFF;
            if (useSheet) {
                // frameSizes holds a width and a height per region, so region r sits at 2r and 2r
                // + 1.
                regionOffset = regionIndex * 2;
                tempWidth = spriteSheet.frameSizes[regionOffset] & 0xFF;
                tempHeight = spriteSheet.frameSizes[regionOffset + 1] & 0xFF;
            } else if (useImage) {
                // Four values per region in imageRegions.
                regionOffset = regionIndex * 4;
                partOffsetX = regionData[regionOffset] & 0xFF;
                partOffsetY = regionData[regionOffset + 1] & 0xFF;
                tempWidth = regionData[regionOffset + 2] & 0xFF;
                tempHeight = regionData[regionOffset + 3] & 0xFF;
            }
            // Positions restart from the given point for each part, so part offsets never
            // accumulate.
            transformedPosX = originalPosX;
            transformedPosY = originalPosY;
            // Mirroring negates the part's offset and toggles its transform bit, so a part already
            // mirrored in the data is drawn unmirrored.
            if ((this.flipFlags & 1) != 0) {
                transformedPosX -= partSpriteData[partIndex + 2];
                transform ^= 1;
            } else {
                transformedPosX += partSpriteData[partIndex + 2];
            }
            if ((this.flipFlags & 2) != 0) {
                transformedPosY -= partSpriteData[partIndex + 1];
                transform ^= 2;
            } else {
                transformedPosY += partSpriteData[partIndex + 1];
            }
            // Bit 4 swaps width and height for the clip rectangle only. The source sizes stay as
            // stored.
            if ((transform & 4) != 0) {
                partWidth = tempHeight;
                partHeight = tempWidth;
            } else {
                partWidth = tempWidth;
                partHeight = tempHeight;
            }
            // Maps the bits to lcdui game Sprite transform constants: horizontal mirror 1 becomes
            // TRANS_MIRROR (2), vertical mirror 2 becomes TRANS_MIRROR_ROT180 (1), and both
            // together become TRANS_ROT180 (3). A value of 0, or any value with bit 4 set, becomes
            // TRANS_NONE.
            switch (transform) {
                case 1:
                    partTransform = 2;
                    break;
                case 2:
                    partTransform = 1;
                    break;
                case 3:
                    partTransform = 3;
                    break;
                default:
                    partTransform = 0;
                    break;
            }
            if (useSheet) {
                // The fixed rectangle wins over the part's box. Either way, the clip stays set to
                // it after this method returns.
                if (useClip) {
                    graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                } else {
                    graphics.setClip(transformedPosX, transformedPosY, partWidth, partHeight);
                }
                spriteSheet.drawFrame(graphics, regionIndex, transformedPosX, transformedPosY, partTransform, alphaLevel);
            } else if (useImage) {
                // Clamps the source so it ends at the image edge. For example, x 200 and width 60
                // on a 240-pixel-wide image give width 40, and a region that starts at or past the
                // edge clamps to 0 or less and is skipped.
                if (partOffsetX + tempWidth > imageWidth) {
                    tempWidth = imageWidth - partOffsetX;
                }
                if (partOffsetY + tempHeight > imageHeight) {
                    tempHeight = imageHeight - partOffsetY;
                }
                if (tempWidth > 0 && tempHeight > 0) {
                    if (useClip) {
                        graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    } else {
                        graphics.setClip(transformedPosX, transformedPosY, partWidth, partHeight);
                    }
                    // TOP | LEFT places the top-left corner of the transformed region on the
                    // computed point.
                    graphics.drawRegion(spriteImage, partOffsetX, partOffsetY, tempWidth, tempHeight, partTransform, transformedPosX, transformedPosY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the current sheetFrame at posX, posY plus the frame's offsetX and offsetY. With clip
     * false the camera is subtracted. With clip true the raw position is used, and when useClip is
     * off the caller's clip is left in place.
     */
    public final void drawSprite(Graphics graphics, boolean clip) {
        int transformedX, transformedY;
        int imageWidth = 0, imageHeight = 0;
        Image spriteImage = null;
        SpriteSheet spriteSheet = null;
        // Bit 1 hides the sprite before any work is done.
        if ((this.drawFlags & 1) != 0) {
            return;
        }
        transformedX = posX;
        transformedY = posY;
        if (!clip) {
            transformedX -= GameScreen.cameraX;
            // The screen y is posY - cameraY + cameraOffset. For example, posY 100, cameraY 40 and
            // cameraOffset 10 draw at y 70.
            transformedY -= GameScreen.cameraY - GameScreen.cameraOffset;
        }
        if (useSheet) {
            spriteSheet = this.sheet;
        } else if (useImage) {
            spriteImage = image;
            imageWidth = spriteImage.getWidth();
            imageHeight = spriteImage.getHeight();
        }
        int regionOffset, partWidth = 0, partHeight = 0, partPositionX, partPositionY, clipHeight, clipWidth;
        int sourceX = 0, sourceY = 0;
        short[] partSpriteData = frameParts[animIndex];
        short[] regionData = imageRegions[animIndex];
        int startFrameIndex = frameStarts[animIndex][this.sheetFrame], endFrameIndex = frameStarts[animIndex][this.sheetFrame + 1];
        for (int partIndex = startFrameIndex; partIndex < endFrameIndex; partIndex += 4) {
            int regionIndex = partSpriteData[partIndex] & 0xFF;
            int transforms = partSpriteData[partIndex + 3] & 0xFF;
            if (useSheet) {
                regionOffset = regionIndex * 2;
                partWidth = spriteSheet.frameSizes[regionOffset] & 0xFF;
                partHeight = spriteSheet.frameSizes[regionOffset + 1] & 0xFF;
            } else if (useImage) {
                regionOffset = regionIndex * 4;
                sourceX = regionData[regionOffset] & 0xFF;
                sourceY = regionData[regionOffset + 1] & 0xFF;
                partWidth = regionData[regionOffset + 2] & 0xFF;
                partHeight = regionData[regionOffset + 3] & 0xFF;
            }
            // The frame's offsets from frameOffsets shift every part of the frame alike.
            partPositionX = transformedX + offsetX;
            partPositionY = transformedY + offsetY;
            if ((flipFlags & 1) != 0) {
                partPositionX -= partSpriteData[partIndex + 2];
                transforms ^= 1;
            } else {
                partPositionX += partSpriteData[partIndex + 2];
            }
            if ((flipFlags & 2) != 0) {
                partPositionY -= partSpriteData[partIndex + 1];
                transforms ^= 2;
            } else {
                partPositionY += partSpriteData[partIndex + 1];
            }
            // When bit 4 is set, the part moves left by partHeight unless it is mirrored
            // horizontally and up by partWidth when it is mirrored vertically, and the clip takes
            // the swapped sizes.
            if ((transforms & 4) != 0) {
                // Rotated parts swap width and height
                if ((transforms & 1) == 0) {
                    partPositionX -= partHeight;
                }
                if ((transforms & 2) != 0) {
                    partPositionY -= partWidth;
                }
                clipWidth = partHeight;
                clipHeight = partWidth;
            } else {
                clipWidth = partWidth;
                clipHeight = partHeight;
            }
            int partTransform;
            // The same bit-to-constant mapping as in drawFrame.
            switch (transforms) {
                case 1:
                    partTransform = 2;
                    break;
                case 2:
                    partTransform = 1;
                    break;
                case 3:
                    partTransform = 3;
                    break;
                default:
                    partTransform = 0;
                    break;
            }
            if (useSheet) {
                // With clip true and useClip off, no clip is set here, so the part is limited only
                // by the caller's clip.
                if (clip) {
                    if (useClip) {
                        graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    }
                } else if (useClip) {
                    graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                } else {
                    graphics.setClip(partPositionX, partPositionY, clipWidth, clipHeight);
                }
                // The five-argument drawFrame, without the alpha level that drawFrame passes.
                spriteSheet.drawFrame(graphics, regionIndex, partPositionX, partPositionY, partTransform);
            } else if (useImage) {
                // The same clamping as in drawFrame. A region lying wholly outside the image is
                // skipped.
                if (sourceX + partWidth > imageWidth) {
                    partWidth = imageWidth - sourceX;
                }
                if (sourceY + partHeight > imageHeight) {
                    partHeight = imageHeight - sourceY;
                }
                if (partWidth > 0 && partHeight > 0) {
                    if (useClip) {
                        graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    } else {
                        graphics.setClip(partPositionX, partPositionY, clipWidth, clipHeight);
                    }
                    graphics.drawRegion(spriteImage, sourceX, sourceY, partWidth, partHeight, partTransform, partPositionX, partPositionY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // Update the advance mode of the sprite based on its current state
    private void updateAdvance() {
        // State 0 moves right with accelerate, and state 1 waits for its animation to finish.
        // States 2-4 move left with retreat, and state 5 stands still until frame 2, then spawns a
        // mug and returns to 0.
        switch (state) {
            case 0:
                accelerate();
                // spawnPending is cleared on every tick that any sprite is in state 0.
                GameScreen.spawnPending = false;
                // The scan stops at the first active mug outside states 9-13 that is on this
                // sprite's lane (6 pixels below its y) and 0 to 14 pixels to its left. That mug's
                // savedState picks animation 2, 3 or 4, and a savedState outside 0-8 ends the tick
                // with no change.
                for (int i = 0; i < GameScreen.mugs.length; i++) {
                    if (GameScreen.mugs[i] != null && GameScreen.mugs[i].active != -1 && GameScreen.mugs[i].state != 9 && GameScreen.mugs[i].state != 10 && GameScreen.mugs[i].state != 11 && GameScreen.mugs[i].state != 12 && GameScreen.mugs[i].state != 13) {
                        // Lanes are matched by exact y, so a sprite whose posY differs from every
                        // laneStarts y never sees a mug.
                        if (GameScreen.mugs[i].posY == GameConstants.laneStarts[0][1] + 6 && this.posY == GameConstants.laneStarts[0][1]) {
                            if (this.posX >= GameScreen.mugs[i].posX && Math.abs(this.posX - GameScreen.mugs[i].posX) < 15) {
                                switch (GameScreen.mugs[i].savedState) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        setAnimation(2);
                                        return;
                                    case 3:
                                    case 4:
                                    case 5:
                                        setAnimation(3);
                                        return;
                                    case 6:
                                    case 7:
                                    case 8:
                                        setAnimation(4);
                                        return;
                                }
                                return;
                            }
                        } else if (GameScreen.mugs[i].posY == GameConstants.laneStarts[1][1] + 6 && this.posY == GameConstants.laneStarts[1][1]) {
                            if (this.posX >= GameScreen.mugs[i].posX && Math.abs(this.posX - GameScreen.mugs[i].posX) < 15) {
                                switch (GameScreen.mugs[i].savedState) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        setAnimation(2);
                                        return;
                                    case 3:
                                    case 4:
                                    case 5:
                                        setAnimation(3);
                                        return;
                                    case 6:
                                    case 7:
                                    case 8:
                                        setAnimation(4);
                                        return;
                                }
                                return;
                            }
                        } else if (GameScreen.mugs[i].posY == GameConstants.laneStarts[2][1] + 6 && this.posY == GameConstants.laneStarts[2][1]) {
                            if (this.posX >= GameScreen.mugs[i].posX && Math.abs(this.posX - GameScreen.mugs[i].posX) < 15) {
                                switch (GameScreen.mugs[i].savedState) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        setAnimation(2);
                                        return;
                                    case 3:
                                    case 4:
                                    case 5:
                                        setAnimation(3);
                                        return;
                                    case 6:
                                    case 7:
                                    case 8:
                                        setAnimation(4);
                                        return;
                                }
                                return;
                            }
                        } else if (GameScreen.mugs[i].posY == GameConstants.laneStarts[3][1] + 6 && this.posY == GameConstants.laneStarts[3][1] && this.posX >= GameScreen.mugs[i].posX && Math.abs(this.posX - GameScreen.mugs[i].posX) < 15) {
                            switch (GameScreen.mugs[i].savedState) {
                                case 0:
                                case 1:
                                case 2:
                                    setAnimation(2);
                                    return;
                                case 3:
                                case 4:
                                case 5:
                                    setAnimation(3);
                                    return;
                                case 6:
                                case 7:
                                case 8:
                                    setAnimation(4);
                                    return;
                            }
                            return;
                        }
                    }
                }
                // With no mug reached, a sprite at least 120 pixels past its lane's start x
                // switches to animation 1. Each lane is tested by exact y.
                if (this.posY == GameConstants.laneStarts[0][1] && this.posX >= GameConstants.laneStarts[0][0] + 120) {
                    setAnimation(1);
                }
                if (this.posY == GameConstants.laneStarts[1][1] && this.posX >= GameConstants.laneStarts[1][0] + 120) {
                    setAnimation(1);
                }
                if (this.posY == GameConstants.laneStarts[2][1] && this.posX >= GameConstants.laneStarts[2][0] + 120) {
                    setAnimation(1);
                }
                if (this.posY == GameConstants.laneStarts[3][1] && this.posX >= GameConstants.laneStarts[3][0] + 120) {
                    setAnimation(1);
                    return;
                }
                return;
            case 1:
                // dialogClosing is raised on every tick that the state 1 animation reports
                // finished. Nothing else happens in state 1.
                if (finished) {
                    GameScreen.dialogClosing = true;
                    return;
                } else {
                    return;
                }
            case 2:
            case 3:
            case 4:
                // Each tick either retreats or, when shouldAct fires, switches to animation 5. On
                // that tick velX keeps its last retreat value, because setAnimation does not touch
                // velocity.
                if (!shouldAct()) {
                    retreat();
                } else {
                    setAnimation(5);
                }
                // A sprite back at or left of its lane's start x is removed and paid.
                // visitorsServed grows, the payment goes to score in gameMode 2 and to
                // accumulatedScore otherwise, and also to coinScore, and popup fields get the
                // payment and the lane.
                if (this.posY == GameConstants.laneStarts[0][1]) {
                    if (this.posX <= GameConstants.laneStarts[0][0]) {
                        GameScreen.removeSprite(this);
                        GameScreen.visitorsServed++;
                        if (GameScreen.gameMode == 2) {
                            // computePayment is called three times here and also writes
                            // GameScreen.unitPrice and GameScreen.unitBonus, so all three calls give the same
                            // value for the same kind and bonus mode.
                            GameScreen.score += computePayment();
                        } else {
                            GameScreen.accumulatedScore += computePayment();
                        }
                        GameScreen.coinScore +=computePayment();
                        GameScreen.effectIndex = kind;
                        GameScreen.spawnFlag = true;
                        GameScreen.targetReached = true;
                        GameScreen.popups[GameScreen.findFreePopup()].hitFlag = true;
                        GameScreen.popups[GameScreen.findFreePopup()].popupValue=computePayment();
                        GameScreen.popups[GameScreen.findFreePopup()].lane=0;
                        GameScreen.popups[GameScreen.findFreePopup()].active=1;
                        
                        return;
                    }
                } else if (this.posY == GameConstants.laneStarts[1][1]) {
                    // The same payout as lane 0, with the popup lane set to 1. Lanes 2 and 3
                    // follow with 2 and 3.
                    if (this.posX <= GameConstants.laneStarts[1][0]) {
                        GameScreen.removeSprite(this);
                        GameScreen.visitorsServed++;
                        if (GameScreen.gameMode == 2) {
                            GameScreen.score += computePayment();
                        } else {
                            GameScreen.accumulatedScore += computePayment();
                        }
                        GameScreen.coinScore +=computePayment();
                        GameScreen.effectIndex = kind;
                        GameScreen.spawnFlag = true;
                        GameScreen.targetReached = true;
                        
                        GameScreen.popups[GameScreen.findFreePopup()].hitFlag = true;
                        GameScreen.popups[GameScreen.findFreePopup()].popupValue=computePayment();
                        GameScreen.popups[GameScreen.findFreePopup()].lane=1;
                        GameScreen.popups[GameScreen.findFreePopup()].active=1;
                        return;
                    }
                } else if (this.posY == GameConstants.laneStarts[2][1]) {
                    if (this.posX <= GameConstants.laneStarts[2][0]) {
                        GameScreen.removeSprite(this);
                        GameScreen.visitorsServed++;
                        if (GameScreen.gameMode == 2) {
                            GameScreen.score += computePayment();
                        } else {
                            GameScreen.accumulatedScore += computePayment();
                        }
                        GameScreen.coinScore +=computePayment();
                        GameScreen.effectIndex = kind;
                        GameScreen.spawnFlag = true;
                        GameScreen.targetReached = true;
                        
                        GameScreen.popups[GameScreen.findFreePopup()].hitFlag = true;
                        GameScreen.popups[GameScreen.findFreePopup()].popupValue=computePayment();
                        GameScreen.popups[GameScreen.findFreePopup()].lane=2;
                        GameScreen.popups[GameScreen.findFreePopup()].active=1;
                        return;
                    }
                } else if (this.posY == GameConstants.laneStarts[3][1]) {
                    if (this.posX <= GameConstants.laneStarts[3][0]) {
                        GameScreen.removeSprite(this);
                        GameScreen.visitorsServed++;
                        if (GameScreen.gameMode == 2) {
                            GameScreen.score += computePayment();
                        } else {
                            GameScreen.accumulatedScore += computePayment();
                        }
                        GameScreen.coinScore +=computePayment();
                        GameScreen.effectIndex = kind;
                        GameScreen.spawnFlag = true;
                        GameScreen.targetReached = true;
                        
                        GameScreen.popups[GameScreen.findFreePopup()].hitFlag = true;
                        GameScreen.popups[GameScreen.findFreePopup()].popupValue=computePayment();
                        GameScreen.popups[GameScreen.findFreePopup()].lane=3;
                        GameScreen.popups[GameScreen.findFreePopup()].active=1;
                        return;
                    }
                }
                // A sprite not yet back at its start keeps retreating on the next tick.
                return;
            case 5:
                // Zeroing here takes effect on the next update, because movement is applied before
                // the mode logic.
                velY = 0;
                velX = 0;
                // frameIndex is advanced by tick after this method, so the mug spawns on the
                // update after frame 2 is reached. Animation 5 needs at least three entries for
                // frameIndex to reach 2.
                if (this.frameIndex == 2) {
                    spawnReturnMug();
                    setAnimation(0);
                    return;
                }
                return;
            default:
                return;
        }
    }

    // Select retreat speed based on the game's retreat mode
    static void selectRetreatSpeed() {
        // savedCatC 0-5 selects retreatSpeeds[savedCatC], and other values keep the current speed.
        // The value is static, so one call changes the speed of every retreating sprite.
        switch (GameScreen.savedCatC) {
            case 0:
                retreatSpeed = GameConstants.retreatSpeeds[0];
                return;
            case 1:
                retreatSpeed = GameConstants.retreatSpeeds[1];
                return;
            case 2:
                retreatSpeed = GameConstants.retreatSpeeds[2];
                return;
            case 3:
                retreatSpeed = GameConstants.retreatSpeeds[3];
                return;
            case 4:
                retreatSpeed = GameConstants.retreatSpeeds[4];
                return;
            case 5:
                retreatSpeed = GameConstants.retreatSpeeds[5];
                return;
            default:
                return;
        }
    }

    // Compute the price of this kind plus the bonus for the current bonus mode
    private int computePayment() {
        // Kinds outside 0-9 leave GameScreen.unitPrice from the previous call.
        switch (this.kind) {
            case 0:
                GameScreen.unitPrice = GameConstants.prices[0];
                break;
            case 1:
                GameScreen.unitPrice = GameConstants.prices[1];
                break;
            case 2:
                GameScreen.unitPrice = GameConstants.prices[2];
                break;
            case 3:
                GameScreen.unitPrice = GameConstants.prices[3];
                break;
            case 4:
                GameScreen.unitPrice = GameConstants.prices[4];
                break;
            case 5:
                GameScreen.unitPrice = GameConstants.prices[5];
                break;
            case 6:
                GameScreen.unitPrice = GameConstants.prices[6];
                break;
            case 7:
                GameScreen.unitPrice = GameConstants.prices[7];
                break;
            case 8:
                GameScreen.unitPrice = GameConstants.prices[8];
                break;
            case 9:
                GameScreen.unitPrice = GameConstants.prices[9];
                break;
        }
        // The bonus is a tenth of the price per savedCatD step, truncated by integer division. For
        // a price of 25, modes 0-5 give 0, 2, 5, 7, 10 and 12, so mode 3 pays 32. Other savedCatD
        // values keep unitBonus from the last call.
        switch (GameScreen.savedCatD) {
            case 0:
                GameScreen.unitBonus = 0;
                break;
            case 1:
                GameScreen.unitBonus = GameScreen.unitPrice / 10;
                break;
            case 2:
                GameScreen.unitBonus = (GameScreen.unitPrice << 1) / 10;
                break;
            case 3:
                GameScreen.unitBonus = (GameScreen.unitPrice * 3) / 10;
                break;
            case 4:
                GameScreen.unitBonus = (GameScreen.unitPrice << 2) / 10;
                break;
            case 5:
                GameScreen.unitBonus = GameScreen.unitPrice >> 1;
                break;
        }
        return GameScreen.unitPrice + GameScreen.unitBonus;
    }

    // Spawn an effect on the screen
    private void spawnReturnMug() {
        // Creates a mode 2 sprite of kind -1 on animation set 16 and switches it to animation 9,
        // the charge state of updateAttack. It is placed 6 pixels below this sprite, the offset
        // the lane tests expect for mugs, and marked active. Kind -1 leaves its speedScale at 1.
        GameScreen.mugs[GameScreen.findFreeMug()] = new Sprite(2, -1, 16, 0, GameScreen.mugSheet, true);

        GameScreen.mugs[GameScreen.findFreeMug()].setAnimation(9);
        GameScreen.mugs[GameScreen.findFreeMug()].setPosition(this.posX, this.posY + 6);

        GameScreen.mugs[GameScreen.findFreeMug()].active = 1;
    }

    // Increase speed over time for the sprite
    private void accelerate() {
        // velX is the change in progress / 100, since 120 / 12000 truncates to the same result.
        // With a step of 10, progress 90 to 100 gives 1 - 0 = 1 and 100 to 110 gives 1 - 1 = 0, so
        // the sprite moves one pixel every ten updates.
        this.progress += accelStep;
        int currentSpeed = (120 * this.progress) / 12000;
        int previousSpeed = 0;
        // The guard only fails when progress is still 0 after the step.
        if (this.progress != 0) {
            previousSpeed = (120 * (this.progress - accelStep)) / 12000;
        }
        velX = (currentSpeed - previousSpeed);
    }

    // Move the sprite backwards at the retreat speed
    private void retreat() {
        // The condition reduces to difficulty != 0 or gameMode 2. Otherwise retreatSpeed keeps its
        // last value, at first retreatSpeeds[0].
        if (GameScreen.difficulty != 0 && GameScreen.gameMode != 2 || GameScreen.gameMode == 2) {
            selectRetreatSpeed();
        }
        progress += retreatSpeed;
        int currentSpeed = (120 * this.progress) / 12000;
        int previousSpeed = 0;
        if (this.progress != 0) {
            previousSpeed = (120 * (this.progress - retreatSpeed)) / 12000;
        }
        // Negated so the sprite moves left. A step of 50, for example, gives -1 on every second
        // update. Because progress carries on from accelerate, the first step may give 0 or -1.
        this.velX = -(currentSpeed - previousSpeed);
    }

    // Determine whether the sprite should act based on a wait counter
    private boolean shouldAct() {
        // Each active mug overwrites waitFrames from savedState % 3 (0 gives 150, 1 gives 300, 2
        // gives 450), so the last active mug in the array decides. A savedState outside 0-8, or no
        // active mug, keeps the previous value.
        for (int i = 0; i < GameScreen.mugs.length; i++) {
            if (GameScreen.mugs[i] != null && GameScreen.mugs[i].active != -1) {
                switch (GameScreen.mugs[i].savedState) {
                    case 0:
                    case 3:
                    case 6:
                        waitFrames = 150;
                        break;
                    case 1:
                    case 4:
                    case 7:
                        waitFrames = 300;
                        break;
                    case 2:
                    case 5:
                    case 8:
                        waitFrames = 450;
                        break;
                }
            }
        }
        waitCounter++;
        // This is waitFrames / speedScale rounded up: 450 / 4 is 112 remainder 2, so 113.
        int waitDelay = waitFrames / speedScale;
        if (waitFrames % speedScale > 0) {
            waitDelay++;
        }
        // waitCounter is incremented before the test, so with waitDelay 113 this is true on the
        // 112th call, which also resets the count. With waitDelay 1 it is true on every call.
        if (waitCounter % waitDelay == waitDelay - 1) {
            waitCounter = 0;
            return true;
        }
        return false;
    }

    // Update the attack mode of the sprite
    private void updateAttack() {
        // States 0-8 slide left and look for an entry to stop at, and state 9 slides right and is
        // judged against cursorRow at the far end. States 10-13 raise effectActive and add a
        // reserve coin when finished, and state 14 waits for its animation to finish, then removes
        // the sprite.
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                accelerateAttack();
                // Scans lastVisitorIndex + 1 slots, so visitors must be at least that long.
                for (int i = 0; i < GameScreen.lastVisitorIndex + 1; i++) {
                    // Only entries in state 0 count, and only on the lane whose y is 6 above this
                    // sprite's.
                    if (GameScreen.visitors[i] != null && GameScreen.visitors[i].state == 0) {
                        if (GameScreen.visitors[i].posY == GameConstants.laneStarts[0][1] && this.posY == GameConstants.laneStarts[0][1] + 6) {
                            // nearestLane0 keeps the smallest lane 0 distance seen by any mug.
                            // inRange is true only when the current distance beats it (for example
                            // 30 after 40), and then a gap of 6 or less snaps posX onto the entry.
                            if (Math.abs(this.posX - GameScreen.visitors[i].posX) < nearestLane0) {
                                nearestLane0 = Math.abs(this.posX - GameScreen.visitors[i].posX);
                                inRange = true;
                            } else {
                                inRange = false;
                            }
                            if (inRange && Math.abs(this.posX - GameScreen.visitors[i].posX) <= 6) {
                                this.posX = GameScreen.visitors[i].posX;
                            }
                            // The sprite stops when it is at or left of the entry and less than 15
                            // away. Velocity is zeroed, state 0-8 is kept in savedState for the
                            // advancing sprite to read, animation 14 starts and the lane's best
                            // distance returns to 120.
                            if (this.posX <= GameScreen.visitors[i].posX && Math.abs(this.posX - GameScreen.visitors[i].posX) < 15) {
                                velY = 0;
                                velX = 0;
                                if (this.state != 14) {
                                    this.savedState = this.state;
                                }
                                setAnimation(14);
                                nearestLane0 = 120;
                                inRange = false;
                                return;
                            }
                        } else if (GameScreen.visitors[i].posY == GameConstants.laneStarts[1][1] && this.posY == GameConstants.laneStarts[1][1] + 6) {
                            // Lanes 1-3 repeat the lane 0 logic, each with its own shared best
                            // distance.
                            if (Math.abs(this.posX - GameScreen.visitors[i].posX) < nearestLane1) {
                                nearestLane1 = Math.abs(this.posX - GameScreen.visitors[i].posX);
                                inRange = true;
                            } else {
                                inRange = false;
                            }
                            if (inRange && Math.abs(this.posX - GameScreen.visitors[i].posX) <= 6) {
                                this.posX = GameScreen.visitors[i].posX;
                            }
                            if (this.posX <= GameScreen.visitors[i].posX && Math.abs(this.posX - GameScreen.visitors[i].posX) < 15) {
                                velY = 0;
                                velX = 0;
                                if (this.state != 14) {
                                    this.savedState = this.state;
                                }
                                setAnimation(14);
                                nearestLane1 = 120;
                                inRange = false;
                                return;
                            }
                        } else if (GameScreen.visitors[i].posY == GameConstants.laneStarts[2][1] && this.posY == GameConstants.laneStarts[2][1] + 6) {
                            if (Math.abs(this.posX - GameScreen.visitors[i].posX) < nearestLane2) {
                                nearestLane2 = Math.abs(this.posX - GameScreen.visitors[i].posX);
                                inRange = true;
                            } else {
                                inRange = false;
                            }
                            if (inRange && Math.abs(this.posX - GameScreen.visitors[i].posX) <= 6) {
                                this.posX = GameScreen.visitors[i].posX;
                            }
                            if (this.posX <= GameScreen.visitors[i].posX && Math.abs(this.posX - GameScreen.visitors[i].posX) < 15) {
                                velY = 0;
                                velX = 0;
                                if (this.state != 14) {
                                    this.savedState = this.state;
                                }
                                setAnimation(14);
                                nearestLane2 = 120;
                                inRange = false;
                                return;
                            }
                        } else if (GameScreen.visitors[i].posY == GameConstants.laneStarts[3][1] && this.posY == GameConstants.laneStarts[3][1] + 6) {
                            if (Math.abs(this.posX - GameScreen.visitors[i].posX) < nearestLane3) {
                                nearestLane3 = Math.abs(this.posX - GameScreen.visitors[i].posX);
                                inRange = true;
                            } else {
                                inRange = false;
                            }
                            if (inRange && Math.abs(this.posX - GameScreen.visitors[i].posX) <= 6) {
                                this.posX = GameScreen.visitors[i].posX;
                            }
                            if (this.posX <= GameScreen.visitors[i].posX && Math.abs(this.posX - GameScreen.visitors[i].posX) < 15) {
                                velY = 0;
                                velX = 0;
                                if (this.state != 14) {
                                    this.savedState = this.state;
                                }
                                setAnimation(14);
                                nearestLane3 = 120;
                                inRange = false;
                                return;
                            }
                        }
                    }
                }
                // Reached when no entry stopped the sprite. The nested tests run a switch for the
                // first lane whose y plus 6 matches and whose start x the sprite has moved left
                // of. If no lane matches, the innermost return leaves the state unchanged.
                if (this.posX >= GameConstants.laneStarts[0][0] || this.posY != GameConstants.laneStarts[0][1] + 6) {
                    if (this.posX >= GameConstants.laneStarts[1][0] || this.posY != GameConstants.laneStarts[1][1] + 6) {
                        if (this.posX >= GameConstants.laneStarts[2][0] || this.posY != GameConstants.laneStarts[2][1] + 6) {
                            if (this.posX >= GameConstants.laneStarts[3][0] || this.posY != GameConstants.laneStarts[3][1] + 6) {
                                return;
                            }
                            // In all four switches, states 0-2 end with 10, 3-5 with 11 and 6-8
                            // with 12, the same groups of three that savedState uses.
                            switch (this.state) {
                                case 0:
                                case 1:
                                case 2:
                                    setAnimation(10);
                                    return;
                                case 3:
                                case 4:
                                case 5:
                                    setAnimation(11);
                                    return;
                                case 6:
                                case 7:
                                case 8:
                                    setAnimation(12);
                                    return;
                                default:
                                    return;
                            }
                        }
                        switch (this.state) {
                            case 0:
                            case 1:
                            case 2:
                                setAnimation(10);
                                return;
                            case 3:
                            case 4:
                            case 5:
                                setAnimation(11);
                                return;
                            case 6:
                            case 7:
                            case 8:
                                setAnimation(12);
                                return;
                            default:
                                return;
                        }
                    }
                    switch (this.state) {
                        case 0:
                        case 1:
                        case 2:
                            setAnimation(10);
                            return;
                        case 3:
                        case 4:
                        case 5:
                            setAnimation(11);
                            return;
                        case 6:
                        case 7:
                        case 8:
                            setAnimation(12);
                            return;
                        default:
                            return;
                    }
                }
                switch (this.state) {
                    case 0:
                    case 1:
                    case 2:
                        setAnimation(10);
                        return;
                    case 3:
                    case 4:
                    case 5:
                        setAnimation(11);
                        return;
                    case 6:
                    case 7:
                    case 8:
                        setAnimation(12);
                        return;
                    default:
                        return;
                }
            case 9:
                accelerateCharge();
                // pendingReset is raised on every tick that any mug is in state 9.
                GameScreen.pendingReset = true;
                if (this.posX >= GameConstants.laneStarts[0][0] + 120 && this.posY == GameConstants.laneStarts[0][1] + 6) {
                    // A charge that reaches 120 past the lane start is caught if cursorRow is
                    // within 39 of the lane's barRowYs value (the exact test is included in that range).
                    // Otherwise it plays the miss animation 13.
                    if (GameScreen.cursorRow == GameConstants.barRowYs[0]) {
                        GameScreen.removeSprite(this);
                        // A catch adds 5 to score in gameMode 2 and to accumulatedScore otherwise,
                        // and arms barSprite's hit effect on this lane.
                        if (GameScreen.gameMode == 2) {
                            GameScreen.score += 5;
                        } else {
                            GameScreen.accumulatedScore += 5;
                        }
                        GameScreen.barSprite.hitFlag = true;
                        GameScreen.barSprite.lane = 0;
                        return;
                    } else if (Math.abs(GameScreen.cursorRow - GameConstants.barRowYs[0]) < 39) {
                        GameScreen.removeSprite(this);
                        if (GameScreen.gameMode == 2) {
                            GameScreen.score += 5;
                        } else {
                            GameScreen.accumulatedScore += 5;
                        }
                        GameScreen.barSprite.hitFlag = true;
                        GameScreen.barSprite.lane = 0;
                        return;
                    } else {
                        // On a miss the sprite switches to animation 13. State 13 then stops it,
                        // counts a reserve coin and removes it once that animation finishes.
                        setAnimation(13);
                        return;
                    }
                }
                // Lanes 1-3 repeat the lane 0 test against their own barRowYs entry. For example,
                // a cursorRow 20 away from barRowYs[1] is caught, while one 39 away is a miss.
                if (this.posX >= GameConstants.laneStarts[1][0] + 120 && this.posY == GameConstants.laneStarts[1][1] + 6) {
                    if (GameScreen.cursorRow == GameConstants.barRowYs[1]) {
                        GameScreen.removeSprite(this);
                        if (GameScreen.gameMode == 2) {
                            GameScreen.score += 5;
                        } else {
                            GameScreen.accumulatedScore += 5;
                        }
                        GameScreen.barSprite.hitFlag = true;
                        GameScreen.barSprite.lane = 1;
                        return;
                    } else if (Math.abs(GameScreen.cursorRow - GameConstants.barRowYs[1]) < 39) {
                        GameScreen.removeSprite(this);
                        if (GameScreen.gameMode == 2) {
                            GameScreen.score += 5;
                        } else {
                            GameScreen.accumulatedScore += 5;
                        }
                        GameScreen.barSprite.hitFlag = true;
                        GameScreen.barSprite.lane = 1;
                        return;
                    } else {
                        setAnimation(13);
                        return;
                    }
                }
                if (this.posX >= GameConstants.laneStarts[2][0] + 120 && this.posY == GameConstants.laneStarts[2][1] + 6) {
                    if (GameScreen.cursorRow == GameConstants.barRowYs[2]) {
                        GameScreen.removeSprite(this);
                        if (GameScreen.gameMode == 2) {
                            GameScreen.score += 5;
                        } else {
                            GameScreen.accumulatedScore += 5;
                        }
                        GameScreen.barSprite.hitFlag = true;
                        GameScreen.barSprite.lane = 2;
                        // Only lane 2 sets inputReady on a catch.
                        GameScreen.inputReady = true;
                        return;
                    } else if (Math.abs(GameScreen.cursorRow - GameConstants.barRowYs[2]) < 39) {
                        GameScreen.removeSprite(this);
                        if (GameScreen.gameMode == 2) {
                            GameScreen.score += 5;
                        } else {
                            GameScreen.accumulatedScore += 5;
                        }
                        GameScreen.barSprite.hitFlag = true;
                        GameScreen.barSprite.lane = 2;
                        GameScreen.inputReady = true;
                        return;
                    } else {
                        setAnimation(13);
                        return;
                    }
                }
                if (this.posX >= GameConstants.laneStarts[3][0] + 120 && this.posY == GameConstants.laneStarts[3][1] + 6) {
                    if (GameScreen.cursorRow == GameConstants.barRowYs[3]) {
                        GameScreen.removeSprite(this);
                        if (GameScreen.gameMode == 2) {
                            GameScreen.score += 5;
                        } else {
                            GameScreen.accumulatedScore += 5;
                        }
                        GameScreen.barSprite.hitFlag = true;
                        GameScreen.barSprite.lane = 3;
                        return;
                    } else if (Math.abs(GameScreen.cursorRow - GameConstants.barRowYs[3]) < 39) {
                        GameScreen.removeSprite(this);
                        if (GameScreen.gameMode == 2) {
                            GameScreen.score += 5;
                        } else {
                            GameScreen.accumulatedScore += 5;
                        }
                        GameScreen.barSprite.hitFlag = true;
                        GameScreen.barSprite.lane = 3;
                        return;
                    } else {
                        setAnimation(13);
                        return;
                    }
                }
                return;
            case 10:
            case 11:
            case 12:
            case 13:
                // effectActive is raised on every tick that a mug is in states 10-13.
                GameScreen.effectActive = true;
                if (finished) {
                    // reserveCoins grows on the tick that finished is seen, the same tick the
                    // fall-through below removes the sprite.
                    GameScreen.reserveCoins++;
                }
                // falls through to stop and retire the sprite
            case 14:
                // finished is set by tick on an earlier update, because tick runs after this
                // method. The sprite therefore stays still for at least one update after its
                // animation ends before it is removed.
                velY = 0;
                velX = 0;
                if (finished) {
                    GameScreen.removeSprite(this);
                }
                return;
            default:
                return;
        }
    }

    // Increase the attack speed over time
    private void accelerateAttack() {
        // With attackSpeed 600 each call adds 600, so progress / 100 rises by exactly 6 and velX
        // is -6 from the first call onward.
        this.attackProgress += attackSpeed;
        int speed = (120 * this.attackProgress) / 12000;
        int previousSpeed = 0;
        if (this.attackProgress != 0) {
            previousSpeed = (120 * (this.attackProgress - attackSpeed)) / 12000;
        }
        velX = -(speed - previousSpeed);
    }

    // Accelerate the charge speed over time
    private void accelerateCharge() {
        // The same speed-selection condition as retreat: difficulty != 0 or gameMode 2. Otherwise
        // chargeSpeed keeps its last value.
        if (GameScreen.difficulty != 0 && GameScreen.gameMode != 2 || GameScreen.gameMode == 2) {
            selectChargeSpeed();
        }
        this.attackProgress += chargeSpeed;
        int speed = (120 * this.attackProgress) / 12000;
        int previousSpeed = 0;
        if (this.attackProgress != 0) {
            previousSpeed = (120 * (this.attackProgress - chargeSpeed)) / 12000;
        }
        // Positive, so the sprite moves right, the opposite direction of accelerateAttack.
        velX = (speed - previousSpeed);
    }

    // Select the charge speed based on the charge selector
    static void selectChargeSpeed() {
        // difficulty2 0-5 picks the first value of that row of pairs. Other values keep
        // chargeSpeed, which all mugs share.
        switch (GameScreen.difficulty2) {
            case 0:
                chargeSpeed = GameConstants.pairs[0][0];
                return;
            case 1:
                chargeSpeed = GameConstants.pairs[1][0];
                return;
            case 2:
                chargeSpeed = GameConstants.pairs[2][0];
                return;
            case 3:
                chargeSpeed = GameConstants.pairs[3][0];
                return;
            case 4:
                chargeSpeed = GameConstants.pairs[4][0];
                return;
            case 5:
                chargeSpeed = GameConstants.pairs[5][0];
                return;
            default:
                return;
        }
    }

    // Draw a hit effect based on the lane
    private void drawHitEffect() {
        // Once hitFlag is set, hitTimer counts up from -1 by one per update. At 20 both are reset,
        // so values 0 to 19 are drawn, 20 updates in all.
        if (this.hitFlag) {
            this.hitTimer++;
            if (this.hitTimer >= 20) {
                this.hitTimer = -1;
                this.hitFlag = false;
            }
        }
        // The number is drawn 120 pixels past the lane's start x and rises one pixel per update
        // from the lane's y. The 5 passed equals the points a catch adds in updateAttack. It is
        // drawn before drawSprite in update, so this sprite is drawn over it, and lanes outside
        // 0-3 draw nothing.
        if (this.hitTimer != -1) {
            switch (this.lane) {
                case 0:
                    GameScreen.drawNumber(GameScreen.digitSprite, 5, GameConstants.laneStarts[0][0] + 120, GameConstants.laneStarts[0][1] - this.hitTimer, false, 44, 7);
                    return;
                case 1:
                    GameScreen.drawNumber(GameScreen.digitSprite, 5, GameConstants.laneStarts[1][0] + 120, GameConstants.laneStarts[1][1] - this.hitTimer, false, 44, 7);
                    return;
                case 2:
                    GameScreen.drawNumber(GameScreen.digitSprite, 5, GameConstants.laneStarts[2][0] + 120, GameConstants.laneStarts[2][1] - this.hitTimer, false, 44, 7);
                    return;
                case 3:
                    GameScreen.drawNumber(GameScreen.digitSprite, 5, GameConstants.laneStarts[3][0] + 120, GameConstants.laneStarts[3][1] - this.hitTimer, false, 44, 7);
                    return;
                default:
                    return;
            }
        }
    }
}
