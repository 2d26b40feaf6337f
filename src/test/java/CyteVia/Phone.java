package CyteVia;

import java.io.File;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless host and presses its keys, as a player would. */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
	static final int STAR = 42, POUND = 35;

	interface Condition {
		boolean holds();
	}

	CyteVia_2 midlet;
	GameScreen screen;

	/** The emulator's home folder, where it keeps the record stores: one for each test JVM. */
	private static File home;

	/** A phone with an empty record store. */
	Phone() throws Exception {
		if (home == null) {
			home = File.createTempFile("phone", "");
			home.delete();
			home.mkdirs();
			System.setProperty("user.home", home.getPath());
		}
		delete(new File(home, ".microemulator"));
		start();
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		file.delete();
	}

	/** Starts the MIDlet suite, on the record store files of this phone. */
	void start() throws Exception {
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "CyteVia.CyteVia_2" });
		midlet = (CyteVia_2) MIDletBridge.getCurrentMIDlet();
		screen = midlet.screen;
	}

	/** Ends the MIDlet as the menu's quit does, then starts it again. */
	void restart() throws Exception {
		midlet.quit();
		start();
	}

	/** Holds a key for a few frames, then lets it go. */
	void press(int key) throws InterruptedException {
		hold(key, 250);
	}

	void hold(int key, int milliseconds) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		Thread.sleep(milliseconds);
		display.keyReleased(key);
		Thread.sleep(120);
	}

	/** Waits up to 20 s for the condition; false if it never held. */
	boolean waitFor(Condition condition) throws InterruptedException {
		return waitFor(condition, 20);
	}

	boolean waitFor(Condition condition, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 20; i++) {
			if (condition.holds())
				return true;
			Thread.sleep(50);
		}
		return condition.holds();
	}

	/** Waits for the menu screen, ready for keys (the menu ignores its first 10 frames). */
	boolean waitForMenu(final int menuScreen) throws InterruptedException {
		boolean shown = waitFor(new Condition() {
			public boolean holds() {
				return screen.currentState == 4 && screen.currentScreen == menuScreen && screen.animFrame > 12;
			}
		});
		return shown;
	}

	/** From the start, through the intro screens to the main menu. */
	void toMainMenu() throws InterruptedException {
		for (int i = 0; i < 10 && !(screen.currentState == 4 && screen.currentScreen == 0); i++) {
			press(FIRE);
			Thread.sleep(300);
		}
		waitForMenu(0);
	}

	/** Moves the highlight of the menu to command index and chooses it. */
	void choose(int index) throws InterruptedException {
		while (screen.highlightedIndex < index)
			press(DOWN);
		while (screen.highlightedIndex > index)
			press(UP);
		press(FIRE);
	}

	/** Moves the map cursor to cell x, y with the keypad: 1 and 9 step x, 3 and 7 step y. */
	void moveCursorTo(int x, int y) throws InterruptedException {
		for (int i = 0; i < 200 && (screen.centerCol != x || screen.centerRow != y); i++)
			press(screen.centerCol > x ? '1' : screen.centerCol < x ? '9' : screen.centerRow > y ? '3' : '7');
	}

	/** From the main menu, starts a free game at difficulty 0..2 and waits for the map. */
	void startFreeGame(int difficulty) throws InterruptedException {
		choose(2);
		waitForMenu(9);
		press(LEFT);
		press(FIRE);
		waitForMenu(10);
		for (int i = 0; i < difficulty; i++)
			press(RIGHT);
		choose(4);
		waitFor(new Condition() {
			public boolean holds() {
				return screen.currentState == 6 && screen.mapGenerator == null;
			}
		});
	}

	/** The cell x << 8 | y of unit u of player p. */
	int unitCell(int p, int u) {
		return screen.unitRecords[p][u << 3] & 0xffff;
	}

	/** A free ground cell in sight, 2 to 7 cells from x, y. */
	int freeCellNear(int x, int y) {
		for (int d = 2; d < 8; d++)
			for (int cy = y - d; cy <= y + d; cy++)
				for (int cx = x - d; cx <= x + d; cx++)
					if (((cx | cy) & ~63) == 0 && screen.tileFlags[cx + (cy << 6)] >= 0
							&& (screen.tileFlags[cx + (cy << 6)] & 0xfff) == 0)
						return cx << 8 | cy;
		return -1;
	}
}
