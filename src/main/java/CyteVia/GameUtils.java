package CyteVia;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.ulysseo.mad.Resources;

/** Fixed-point trigonometry, image decoding and sound. Angles: 2048 a turn; results: 65536 is 1. */
public final class GameUtils {
	public static boolean soundEnabled = true;
	private static int[] sines;
	private static Player player;

	public static void init() {
		sines = new int[2048];
		for (int i = 0; i < 2048; i++)
			sines[i] = (int) Math.floor(Math.sin(i * Math.PI / 1024) * 65536 + 0.5);
	}

	public static int sin(int angle) {
		return sines[angle & 2047];
	}

	/** The cosine. */
	public static int dirX(int angle) {
		return sin(angle + 512);
	}

	/** The sine. */
	public static int dirY(int angle) {
		return sin(angle);
	}

	public static int abs(int value) {
		return value < 0 ? -value : value;
	}

	/** A PNG image; variant 1 draws it in player 1's colours (red for blue), variant 4 greyed. */
	public static Image decodeImage(byte[] data, int unused, int variant) {
		Image image = Image.createImage(data, 0, data.length);
		if (variant != 1 && variant != 4)
			return image;
		int width = image.getWidth();
		int height = image.getHeight();
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		for (int i = 0; i < rgb.length; i++) {
			int p = rgb[i];
			int red = p >> 16 & 255;
			int blue = p & 255;
			if (variant == 1) {
				rgb[i] = p & 0xff00ff00 | blue << 16 | red;
			} else {
				int grey = red * 77 + (p >> 8 & 255) * 150 + blue * 29 >> 8;
				rgb[i] = p & 0xff000000 | grey * 0x010101;
			}
		}
		return Image.createRGBImage(rgb, width, height, true);
	}

	/** Plays sound resource index, looped if asked; false when it could not be played. */
	public static boolean playSound(int index, boolean loop) {
		if (!soundEnabled)
			return true;
		stopSound();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(Resources.load(index)), "audio/midi");
			if (loop)
				player.setLoopCount(-1);
			player.start();
			return true;
		} catch (Exception e) {
			player = null;
			return false;
		}
	}

	public static void stopSound() {
		if (player != null)
			player.close();
		player = null;
	}
}
