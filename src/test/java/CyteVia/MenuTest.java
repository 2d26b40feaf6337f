/*
 * Checks the menu screens through key presses: options that persist in the record store across a
 * restart, an option value that wraps at its ends, the scores text and help screens scrolling and
 * closing, and quit ending the MIDlet. optionValue reads an option's chosen value straight from
 * the screen's script data.
 */
package CyteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	/** The value of the option at command index of the current menu screen. */
	private static int optionValue(GameScreen screen, int index) {
		// getCommandOffset gives the start of a command's entry in scriptData, and word 11 is read
		// as its chosen value. Hints start at 1 but sound starts at 0, so for sound, 0 means on.
		return screen.scriptData[screen.getCommandOffset(index) + 11];
	}

	@Test
	public void optionsAreTheSameAfterARestart() throws Exception {
		Phone phone = new Phone();
		phone.toMainMenu();
		phone.choose(3);
		assertTrue(phone.waitForMenu(7));
		assertEquals("hints on at first", 1, optionValue(phone.screen, 4));
		assertEquals("sound on at first", 0, optionValue(phone.screen, 5));
		// LEFT turns hints off, DOWN moves to the sound option and RIGHT turns sound off. The
		// animating flag and GameUtils.soundEnabled must change at once.
		phone.press(Phone.LEFT);
		phone.press(Phone.DOWN);
		phone.press(Phone.RIGHT);
		assertFalse(phone.screen.animating);
		assertFalse(GameUtils.soundEnabled);

		// Restart quits and starts the MIDlet on the same record store. Both options must already
		// be read back before the main menu is reached.
		phone.restart();
		assertFalse("hints stay off", phone.screen.animating);
		assertFalse("sound stays off", GameUtils.soundEnabled);
		phone.toMainMenu();
		phone.choose(3);
		assertTrue(phone.waitForMenu(7));
		assertEquals(0, optionValue(phone.screen, 4));
		assertEquals(1, optionValue(phone.screen, 5));
	}

	@Test
	public void anOptionWrapsAndBackReturnsToTheParent() throws Exception {
		Phone phone = new Phone();
		phone.toMainMenu();
		phone.choose(2);
		assertTrue(phone.waitForMenu(9));
		assertEquals(0, optionValue(phone.screen, 4));
		// Left from the first value wraps to the last: the free game.
		phone.press(Phone.LEFT);
		assertEquals(2, optionValue(phone.screen, 4));
		phone.press(Phone.RIGHT);
		assertEquals(0, optionValue(phone.screen, 4));
		// A second LEFT picks the free game, value 2, so FIRE opens menu 10. Each SOFT_RIGHT then
		// goes back one menu.
		phone.press(Phone.LEFT);
		phone.press(Phone.FIRE);
		assertTrue("the free game", phone.waitForMenu(10));
		phone.press(Phone.SOFT_RIGHT);
		assertTrue(phone.waitForMenu(9));
		phone.press(Phone.SOFT_RIGHT);
		assertTrue(phone.waitForMenu(0));
	}

	@Test
	public void theScoresTextAndTheHelpOpenScrollAndClose() throws Exception {
		final Phone phone = new Phone();
		phone.toMainMenu();
		phone.choose(4);
		assertTrue(phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return phone.screen.currentState == 2 && phone.screen.animFrame > 12;
			}
		}));
		int numbers = 0;
		// Item 0 is skipped. On an empty record store each of the seven best scores shows as 0.
		for (int line = 1; line < phone.screen.lineCount; line++)
			if ("0".equals(phone.screen.itemLabels[line]))
				numbers++;
		assertEquals("seven best scores", 7, numbers);
		assertEquals(0, phone.screen.textScroll);
		// DOWN must scroll the text and UP must scroll it back. FIRE then closes it and returns to
		// menu 0.
		phone.press(Phone.DOWN);
		int down = phone.screen.textScroll;
		assertTrue(down > 0);
		phone.press(Phone.UP);
		assertTrue(phone.screen.textScroll < down);
		phone.press(Phone.FIRE);
		assertTrue(phone.waitForMenu(0));
		phone.choose(7);
		assertTrue("the help", phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return phone.screen.currentState == 10 && phone.screen.animFrame > 12;
			}
		}));
		// Holding FIRE for 300 ms spans several frames. The help must close only once, leaving
		// menu 0 with command 7 still highlighted.
		phone.hold(Phone.FIRE, 300);
		assertTrue("the help closes once", phone.waitForMenu(0));
		assertEquals(7, phone.screen.highlightedIndex);
	}

	@Test
	public void quitEndsTheMidlet() throws Exception {
		final Phone phone = new Phone();
		phone.toMainMenu();
		// SOFT_RIGHT leaves the main menu showing. FIRE then ends the MIDlet, and destroyApp sets
		// disposed.
		phone.press(Phone.SOFT_RIGHT);
		assertTrue(phone.waitForMenu(0));
		phone.press(Phone.FIRE);
		assertTrue(phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return phone.screen.disposed;
			}
		}));
	}
}
