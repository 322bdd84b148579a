/*
 * Loads a packed sprite resource of header flags, 4444 palettes and frame pixel data, and turns
 * its frames into MIDP RGB images for drawing. load must run first, reading the header, palettes
 * and frame table in stream order. buildImages must run before drawFrame, because it allocates the
 * image and level arrays and picks the active palette. With a cache size of zero, every frame of
 * that palette is decoded up front; otherwise drawFrame decodes frames on demand into a ring of
 * slots, replacing the oldest. Frames are stored either one byte per pixel at a fixed size or
 * run-length encoded.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	public final void load(String fileName) {
		try
		{
			// getResourceAsStream is called on String's class, so a name without a leading slash
			// resolves under java/lang.
			DataInputStream input = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
			readHeader(input);
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readHeader(DataInputStream input) {
		try {
			// The flag word comes first; readPalettes then consumes the rest of the header and the
			// pixel data, so the frame size and offset tables must be read after it.
			flags = input.readInt();
			readPalettes(input);
			if ((flags & FLAG_HAS_FRAME_SIZES) != 0)
			{
				frameCount = input.readUnsignedShort();
				// Two unsigned bytes per frame, width then height, read back by selectFrame,
				// getFrameWidth and getFrameHeight.
				frameSizes = new byte[frameCount * 2];
				input.readFully(frameSizes);
			}
			// Each offset is the running sum of the earlier frame lengths: lengths 40, 12 and 30
			// give offsets 0, 40 and 52. Fixed-size frames sit at 256-byte strides and read
			// nothing from the stream here.
			tileOffsets = new int[frameCount];
			int offset = 0;
			for (int i = 0; i < frameCount; i++)
			{
				tileOffsets[i] = offset;
				if ((flags & FLAG_FIXED_FRAME_SIZE) != 0)
				{
					offset += 256;
				}
				else if (0 == (flags & FLAG_FRAME_SIZE_IS_WORD))
				{
					// A one-byte length is unsigned, up to 255; the word form uses readShort,
					// which is signed.
					offset += input.read();
				}
				else
				{
					offset += input.readShort();
				}
			}
			// paletteIndex starts at -1, so this activates palette 0 whenever at least one palette
			// was read.
			selectPalette(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		System.gc();
	}

	private void readPalettes(DataInputStream input)
	{
		try
		{
			if ((flags & FLAG_FIXED_FRAME_SIZE) != 0)
			{
				fixedWidth = input.read() & 0xFF;
				fixedHeight = input.read() & 0xFF;
				frameCount = input.readShort() & 0xFFFF;
			}
			else
			{
				bitShift = input.read() & 0xFF;
				// Shift binds looser than minus, so this is 255 >> (8 - bitShift): bitShift 3
				// gives mask 7, leaving the top five bits of each byte for the run length.
				bitMask = 255 >> 8 - bitShift;
			}
			dataLength = input.readInt();
			// A palette-count byte, then one colour-count byte shared by every palette.
			palettes = new int[input.read() & 0xFF][];
			int n = input.read() & 0xFF;
			int pc = palettes.length;
			for (int p = 0; p < pc; p++)
			{
				palettes[p] = new int[n];
				for (int c = 0; c < n; c++)
				{
					// 4444 colour expanded to 8888
					int v = input.readUnsignedShort();
					int r = (v & 0xF000) >>> 12;
					int g = (v & 0x0F00) >>> 8;
					int b = (v & 0x00F0) >>> 4;
					int a = (v & 0x000F);
					// Multiplying a nibble by 0x11 spreads it over a whole byte, e.g. 0xA becomes
					// 0xAA. The first nibble lands in the top byte, which createRGBImage reads as
					// alpha, and the last lands in the low blue byte.
					palettes[p][c] = (0x11000000 * r & ~0x00FFFFFF) | (0x00110000 * g & 0x00FF0000) | (0x00001100 * b & 0x0000FF00) | (0x00000011 * a);
					// Input 0xFF0F expands to 0xFFFF00FF, opaque magenta, which becomes fully
					// transparent here.
					if (palettes[p][c] == 0xFFFF00FF)
					{
						palettes[p][c] = 0x00FF00FF;
					}
				}
			}
			// One entry per palette, filled lazily by selectPalette.
			paletteCache = new int[pc][][];
			data = new byte[dataLength];
			input.readFully(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		System.gc();
	}

	private boolean selectPalette(int paletteID)
	{
		// Returns false and changes nothing when the palette is already active or the ID is past
		// the last palette.
		if (paletteIndex != paletteID && paletteID < palettes.length)
		{
			paletteIndex = paletteID;
			if (paletteCache[paletteID] == null)
			{
				paletteCache[paletteID] = new int[palettes[paletteID].length][];
				for (int p = 0; p < paletteCache[paletteID].length; p++)
				{
					// Each colour is repeated once per possible run-length value: bitShift 3 gives
					// 32 copies.
					paletteCache[paletteID][p] = new int[(255 >> bitShift) + 1];
					for (int i = 0; i <= (255 >> bitShift); i++)
					{
						paletteCache[paletteID][p][i] = palettes[paletteID][p];
					}
				}
			}
			return true;
		}
		return false;
	}

	public final void buildImages(int paletteID, int cacheSize)
	{
		if (images == null)
		{
			// Images are indexed palette * frameCount + frame, so with 20 frames, frame 5 of
			// palette 2 sits at 45.
			images = new Image[palettes.length * frameCount];
			if (cacheEnabled)
			{
				pixelCache = new int[palettes.length * frameCount][];
			}
		}
		if (cachedLevels == null)
		{
			// Zero-filled, so eagerly built images count as decoded at level 0.
			cachedLevels = new int[palettes.length * frameCount];
		}
		// Resetting to -1 makes selectPalette switch even when paletteID is already active.
		paletteIndex = -1;
		selectPalette(paletteID);
		if (cacheSize == 0)
		{
			for (int i = 0; i < frameCount; i++)
			{
				int imageID = i;
				selectFrame(imageID);
				if (frameWidth > 0 && frameHeight > 0)
				{
					decodeFrame(imageID, frameWidth * frameHeight);
					imageID += paletteID * frameCount;
					for (int i2 = 0; i2 < pixels.length; i2++)
					{
						// Any pixel whose RGB bits are FF00FF, whatever its alpha, becomes fully
						// transparent before the image is made.
						if ((pixels[i2] & 0x00FFFFFF) == 0x00FF00FF)
						{
							pixels[i2] = 0;
						}
					}
					images[imageID] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
					if (cacheEnabled)
					{
						pixelCache[imageID] = new int[pixels.length];
						System.arraycopy(pixels, 0, pixelCache[imageID], 0, pixels.length);
					}
				}
			}
		}
		else
		{
			lruSize = cacheSize;
			// Slots start at zero and are filled by drawFrame in round-robin order.
			lruSlots = new int[cacheSize];
		}
	}

	private void clearImages()
	{
		if (images != null)
		{
			for (int i = 0; i < images.length; i++)
			{
				images[i] = null;
			}
			images = null;
		}
		lruSlots = null;
	}

	public final void release()
	{
		data = null;
		tileOffsets = null;
		palettes = null;
		// With paletteIndex at -1, drawFrame returns before touching the released arrays.
		paletteIndex = -1;
		cachedLevels = null;
		paletteCache = null;
		clearImages();
		frameSizes = null;
	}

	/**
	 * Sets the frameWidth and frameHeight fields that decodeFrame and drawFrame read next.
	 */
	private void selectFrame(int imageID)
	{
		if ((flags & FLAG_FIXED_FRAME_SIZE) != 0)
		{
			frameWidth = fixedWidth;
			frameHeight = fixedHeight;
			return;
		}
		imageID *= 2;
		frameWidth = frameSizes[imageID] & 0xFF;
		frameHeight = frameSizes[imageID + 1] & 0xFF;
	}

	public final int getFrameWidth(int imageID)
	{
		if ((flags & FLAG_FIXED_FRAME_SIZE) != 0)
		{
			return fixedWidth;
		}
		return frameSizes[imageID * 2] & 0xFF;
	}

	public final int getFrameHeight(int imageID)
	{
		if ((flags & FLAG_FIXED_FRAME_SIZE) != 0)
		{
			return fixedHeight;
		}
		return frameSizes[imageID * 2 + 1] & 0xFF;
	}

	private void decodeFrame(int imageID, int pixelCount)
	{
		decodeFrame(imageID, pixelCount, 0);
	}

	private void decodeFrame(int imageID, int pixelCount, int nLevel)
	{
		int p = 0;
		// Frames of up to 2048 pixels reuse the static sharedPixels buffer, which every instance
		// shares and the next decode overwrites. A 40x50 frame (2000 pixels) reuses it; a 50x50
		// frame (2500 pixels) gets its own array.
		if (pixelCount > sharedPixels.length)
		{
			pixels = new int[pixelCount];
		}
		else
		{
			pixels = sharedPixels;
		}
		int[] palette = palettes[paletteIndex];
		int d = tileOffsets[imageID];
		while (p < pixelCount)
		{
			if ((flags & FLAG_FIXED_FRAME_SIZE) != 0)
			{
				pixels[p++] = palette[data[d++] & 0xFF];
			}
			else
			{
				// high bits of each byte hold the run length, low bits the palette index
				int n;
				// With bitShift 3, byte 43 gives n = 5 and index 3, a run of six pixels of
				// palette[3]; n = 0 is a single pixel.
				if ((n = (data[d] & 0xFF) >> bitShift) == 0)
				{
					if (nLevel != 0)
					{
						int colour = palette[data[d++] & bitMask];
						// alpha added per level
						int[] r = new int[] { 0, 0x19000000, 0x32000000, 0x4C000000, 0x65000000, 0x7F000000, 0x98000000, 0xB1000000 };
						if (colour != 0)
						{
							// For opaque colours the addition carries out of bit 31: level 1 turns
							// alpha 0xFF into 0x18, and level 7 turns it into 0xB0. nLevel must
							// lie in 0 to 7 to index r.
							colour = colour + r[nLevel];
						}
						pixels[p++] = colour;
					}
					else if (gradientColors != null)
					{
						int colour = palette[data[d++] & bitMask];
						// Opaque white entries take the gradient value at the same pixel index, so
						// while the 196-entry table is set, a decoded frame can have at most 196
						// pixels.
						pixels[p] = (colour == 0xFFFFFFFF) ? gradientColors[p] : colour;
						p++;
					}
					else
					{
						pixels[p++] = palette[data[d++] & bitMask];
					}
					continue;
				}

				int colour = palette[data[d++] & bitMask];
				if (nLevel != 0)
				{
					int r[] = { 0, 0x19000000, 0x32000000, 0x4C000000, 0x65000000, 0x7F000000, 0x98000000, 0xB1000000 };
					if (colour != 0)
					{
						colour = colour + r[nLevel];
					}
				}
				n++;
				for (int i = 0; i < n; i++)
				{
					if (gradientColors != null)
					{
						pixels[p] = (colour == 0xFFFFFFFF) ? gradientColors[p] : colour;
						p++;
					}
					else
					{
						pixels[p++] = colour;
					}
				}
			}
		}

	}

	public final void setGradientColors(int baseColor, int colorStep, int zOffset)
	{
		gradientColors = new int[196];
		// center is zOffset * 7. With zOffset 1, rows 0 to 7 count up from the top and rows 8 to
		// 13 count from the bottom, so with step 2, row 7 is base - 14 and row 8 is base - 12.
		final int center = zOffset * 14 >> 1;

		for (int r = 0; r < 14; r++)
		{
			for (int c = 0; c < 14; c++)
			{
				// Every column in a row gets the same value, lowered by colorStep per row away from
				// the nearest edge.
				gradientColors[r * 14 + c] = baseColor - (colorStep * ((r > center) ? 14 - r : r));
			}
		}
	}

	public final void drawFrame(Graphics g, int imageID, int x, int y, int transform)
	{
		drawFrame(g, imageID, x, y, transform, 0);
	}

	public final void drawFrame(Graphics g, int imageID, int x, int y, int transform, int nLevel)
	{
		// Out-of-range frames, and a sheet with no active palette, draw nothing.
		if (imageID >= frameCount)
		{
			return;
		}
		if (paletteIndex < 0)
		{
			return;
		}
		selectFrame(imageID);
		if (frameWidth > 0 && frameHeight > 0)
		{
			imageID += frameCount * paletteIndex;
			// An image is reused only if it exists and was decoded at the requested level;
			// otherwise it is rebuilt.
			if (images[imageID] == null || cachedLevels[imageID] != nLevel)
			{
				if (lruSlots != null)
				{
					// each slot: image index in the high 16 bits, usage counter below
					if (lruSlots[lruIndex] >= 0)
					{
						// Eviction is strictly round-robin: with lruSize 3, the fourth decoded
						// image replaces the first slot's image.
						images[lruSlots[lruIndex] >> 16] = null;
					}
					lruSlots[lruIndex] = (imageID << 16);
					lruSlots[lruIndex] = lruSlots[lruIndex] + 0x100;

					lruIndex = (lruIndex + 1) % lruSize;

					// imageID % frameCount recovers the frame number, e.g. 45 % 20 = 5; the pixels
					// come from the active palette.
					decodeFrame(imageID % frameCount, frameWidth * frameHeight, nLevel);
					cachedLevels[imageID] = nLevel;
					try
					{
						images[imageID] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					if (cacheEnabled)
					{
						pixelCache[imageID] = pixels;
					}
				}
				else
				{
					if (cachedLevels[imageID] != nLevel)
					{
						decodeFrame(imageID % frameCount, frameWidth * frameHeight, nLevel);
						cachedLevels[imageID] = nLevel;
						try
						{
							images[imageID] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						markUsed(imageID);
					}
				}
			}
			// x and y give the frame's top-left corner.
			g.drawRegion(images[imageID], 0, 0, frameWidth, frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
			// Drops only this instance's reference; the image keeps its own pixel data.
			pixels = null;
		}
	}

	private void markUsed(int imageID)
	{
		for (int i = 0; i < lruSize; i++)
		{
			if (lruSlots != null && lruSlots[i] >> 16 == imageID)
			{
				if (0xFF00 == (lruSlots[i] & 0xFF00))
				{
					lruSlots[i] = (lruSlots[i] & 0xFFFF0000) + 0x101;
					return;
				}
				lruSlots[i] = lruSlots[i] + 0x100;
				return;
			}
		}
	}

	byte[] data;
	/**
	 * Start of each frame's bytes within data.
	 */
	int[] tileOffsets;

	int flags;
	int[][] palettes;
	/**
	 * -1 means no palette is active.
	 */
	int paletteIndex = -1;
	int dataLength;
	int[][][] paletteCache;

	/**
	 * The nLevel each image slot was last decoded at.
	 */
	int[] cachedLevels;

	Image[] images;
	int[][] pixelCache;

	int fixedWidth;
	int fixedHeight;
	int bitShift;
	int bitMask;
	int frameCount;
	byte[] frameSizes;

	int frameWidth;
	int frameHeight;

	int lruSize;
	int lruIndex;
	int[] lruSlots;

	static int[] sharedPixels = new int[2048];
	int[] pixels;

	boolean cacheEnabled = false;
	int[] gradientColors;

	static final int FLAG_HAS_FRAME_SIZES = 1 << 19;
	static final int FLAG_FIXED_FRAME_SIZE = 1 << 10;
	static final int FLAG_FRAME_SIZE_IS_WORD = 1 << 21;
}
