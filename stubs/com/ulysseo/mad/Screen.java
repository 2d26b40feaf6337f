/*
 * Stand-in for the maker's framework class com.ulysseo.mad.Screen, which is not available.
 * Written from its callers in CyteVia.GameScreen: a full-screen canvas whose paint, key and
 * size events reach the screen, and a timer that repaints it.
 */
package com.ulysseo.mad;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class Screen {
	/** The canvas shown on the phone. */
	public final View canvas = new View();

	public Screen(MIDlet midlet, int unusedA, int unusedB) {
	}

	public abstract int initGame();

	public abstract void start();

	public abstract void paintGame(Graphics g);

	public abstract void mapKey(int code, int modifier);

	public abstract void clearKeyMapping(int code, int modifier);

	public abstract void resize(int width, int height);

	public final class View extends Canvas {
		private Timer timer;

		View() {
			setFullScreenMode(true);
		}

		/** Repaints the canvas every period milliseconds. */
		public void startTimer(int period, int unused) {
			if (timer != null)
				timer.cancel();
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					repaint();
					serviceRepaints();
				}
			}, period, period);
		}

		protected void paint(Graphics g) {
			paintGame(g);
		}

		protected void keyPressed(int keyCode) {
			mapKey(keyCode, 0);
		}

		protected void keyReleased(int keyCode) {
			clearKeyMapping(keyCode, 0);
		}

		protected void sizeChanged(int width, int height) {
			resize(width, height);
		}
	}
}
