/*
 * Two tests drive a Phone with key presses and check the screen fields it exposes. The first
 * expects intro menu 2 without soft-key marks, then state 4, screen 0 with both marks. The second
 * checks highlight movement and the right soft key.
 */
package CyteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startLeadsThroughTheIntroToTheMainMenu() throws Exception {
		// Each test builds its own Phone, so no screen state carries over between them.
		final Phone phone = new Phone();
		assertTrue("intro screen 2 first", phone.waitForMenu(2));
		assertTrue("no soft-key marks on the intro", !phone.screen.leftSoftKeyVisible);
		phone.toMainMenu();
		assertEquals(4, phone.screen.currentState);
		assertEquals(0, phone.screen.currentScreen);
		assertTrue("soft-key marks on the main menu", phone.screen.leftSoftKeyVisible && phone.screen.rightSoftKeyVisible);
	}

	@Test
	public void upAndDownMoveTheHighlightAndBackGoesToTheLastItem() throws Exception {
		Phone phone = new Phone();
		phone.toMainMenu();
		// The test reads the starting index rather than assuming it, so the checks hold wherever
		// the main menu first puts its highlight.
		int first = phone.screen.highlightedIndex;
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		assertEquals(first + 2, phone.screen.highlightedIndex);
		phone.press(Phone.UP);
		assertEquals(first + 1, phone.screen.highlightedIndex);
		// Up stops at the first selectable item.
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		assertEquals(first, phone.screen.highlightedIndex);
		phone.press(Phone.SOFT_RIGHT);
		assertTrue(phone.waitForMenu(0));
		// With five commands, for example, the highlight is expected at index 4.
		assertEquals(phone.screen.commandCount - 1, phone.screen.highlightedIndex);
	}
}
