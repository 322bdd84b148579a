import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends Canvas implements Runnable, GameConstants {

	static Sprite downloadSprite;

	// Graphics target used by the static draw helpers.
	static Graphics screenGraphics = null;

	static int currentSound = 0;
	static int currentLoops = -1;
	static int lastState;
	static int chosenOption = 1;
	static byte[][] soundData;

	static Player player;
	static int currentTrack;

	static DataInputStream dataStream;
	static int[] chunkSizes;
	static long bytesRead = 0;
	static int chunkCount;
	static String resourceName;

	static Random random = new Random();

	private static void drawProgressBar(int current, int total) {
		screenGraphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
		// fill runs 0..63 as current goes 0..total, and total must be nonzero; for 1 of 3, fill is
		// 21, so frame 1 is clipped to y 118 with height 42.
		int fill = 63 * current / total;

		// Draw frame 0 whole, then frame 1 clipped to the part given by the ratio.
		downloadSprite.setClipRect(0, 0, 240, 320);
		downloadSprite.draw(screenGraphics, 120, 160, 0);
		downloadSprite.setClipRect(95, 97 + fill, 50, 63 - fill);
		downloadSprite.draw(screenGraphics, 120, 160, 1);
	}

	/**
	 * Positions, advances, and draws a single sprite-panel on screenGraphics.
	 */
	private static void showPanel(Sprite panel, int x, int y, boolean enabled) {
		panel.setPosition(x, y);
		panel.tick();
		panel.drawSprite(screenGraphics, enabled);
	}

	private static void initSoundSlots() {
		soundData = new byte[6][];
	}

	/**
	 * Index must be 0..5 to fit the slots made by initSoundSlots. The buffer size comes from
	 * available() on the "/sfx" plus index resource.
	 */
	private static void loadSound(int index) {
		int bytesAvailable;
		DataInputStream reader = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/sfx").append(index).toString()));
		try {
			bytesAvailable = reader.available();
			soundData[index] = new byte[bytesAvailable];

			reader.read(soundData[index]);

			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			e.getMessage();
		}
	}

	private static void unloadSound(int index) {
		soundData[index] = null;
	}

	/**
	 * Calling this with no player does nothing visible, because the null dereference is caught
	 * along with any other exception.
	 */
	static void stopMusic() {
		try {
			player.stop();
			player.deallocate();
			player.close();
			player = null;
		} catch (Exception e) {
		}
	}

	private static void playEffect(int slot) {
		playMidi(slot, -1);
	}

	static void playMidi(int slot, int loops) {
		// A negative count, including the -1 from playEffect, becomes 100 loops.
		if (loops < 0) {
			loops = 100;
		}
		// Nothing plays while chosenOption is 1, its initial value.
		if (chosenOption == 1) {
			return;
		}
		try {
			if (player != null) {
				// A playing sound of higher priority is not interrupted.
				if (player.getState() == Player.STARTED && zeros[slot] < zeros[currentTrack]) {
					return;
				}
				stopMusic();
			}
			ByteArrayInputStream bais = null;

			bais = new ByteArrayInputStream(soundData[slot]);
			player = Manager.createPlayer(bais, "audio/midi");

			player.prefetch();
			((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(100);
			player.setLoopCount(loops);
			player.start();
			currentSound = slot;
			currentLoops = loops;
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
			e.getMessage();
		}
	}

	// Header: one byte chunk count, then each chunk size as a 7-bit variable-length number.
	private static void openChunkFile(String resourcePath) {
		int offset = 0;
		int chunkCount2 = 0;
		int bytesRead2 = 0;

		// bytesRead mirrors the stream position so seekChunk can skip forward by difference.
		bytesRead = 0;

		try {
			dataStream = new DataInputStream("".getClass().getResourceAsStream(resourcePath));
			chunkCount = dataStream.readUnsignedByte();
			bytesRead += 1;
			bytesRead2++;
			chunkSizes = new int[chunkCount + 1];

			for (int i = 0; i < chunkCount; i++) {
				int bytesRead3;
				int shift = 0;
				do {
					bytesRead3 = dataStream.readUnsignedByte() & 255;
					bytesRead2++;
					bytesRead += 1;
					chunkSizes[i + 1] += (bytesRead3 & 127) << 7 * shift;
					shift++;
				} while ((bytesRead3 & 128) != 0);
			}
			chunkSizes[0] = bytesRead2;
			resourceName = resourcePath;
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
		}
	}

	private static byte[] readChunk(int index) {
		if (!seekChunk(index)) {
			return null;
		}
		byte[] chunkData = new byte[chunkSizes[index + 1]];
		try {
			dataStream.read(chunkData);

			bytesRead += chunkData.length;
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
		}
		return chunkData;
	}

	private static boolean seekChunk(int index) {
		// After closeStream this rejects every index until a file is reopened.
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
				// Seeking backwards: reopen the resource and skip from the start.
				closeStream();
				openChunkFile(resourceName);
				dataStream.skip(targetOffset);

				bytesRead = targetOffset;
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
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
			e.getMessage();
		}
	}

	private static int randomInRange(int min, int max) {
		// For min < max the result lies in [min, max), e.g. 3 and 7 give 3..6. Equal bounds return
		// max.
		if (min != max) {
			int rnd = random.nextInt();
			return min + Math.abs(rnd) % (max - min);
		}
		return max;
	}
}
