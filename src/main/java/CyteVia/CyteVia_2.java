package CyteVia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the game screen and ends it. */
public final class CyteVia_2 extends MIDlet {
	GameScreen screen;

	protected void startApp() {
		if (screen != null) {
			// Resumed after a pause: paintGame clears the screen and restarts what was interrupted.
			screen.needsRedraw = true;
			return;
		}
		screen = new GameScreen(this);
		screen.initGame();
		Display.getDisplay(this).setCurrent(screen.canvas);
		screen.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (screen != null)
			screen.disposed = true;
	}

	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
