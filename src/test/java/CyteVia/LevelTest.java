/*
 * Goes through the level series from the menus with Phone and checks what carries over: the next
 * level opening after a win, progress and best scores surviving a restart, and the statistics
 * screen after a loss. Games are ended by writing the screen's counters directly, such as the wood
 * stock or entry 87 of a player's stats. End text 104 then carries the outcome in textEntry, 0 for
 * a win and 1 for a loss. Each test builds its own Phone, so it starts on an empty record store.
 */
package CyteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level series, the end of a game, progress and best scores. */
public class LevelTest {
	private Phone phone;

	/**
	 * Read again on every call, because restart starts a new MIDlet with a new screen.
	 */
	private GameScreen game() {
		return phone.screen;
	}

	/** From the main menu, the campaign (series 16) or the missions (series 32) screen. */
	private void series(boolean campaign) throws InterruptedException {
		// Command 2 of the main menu opens menu 9. Its option starts at the campaign, and RIGHT
		// moves it to the missions.
		phone.choose(2);
		assertTrue(phone.waitForMenu(9));
		if (!campaign)
			phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		assertTrue(phone.waitForMenu(campaign ? 11 : 12));
	}

	/** Starts the level of the series screen shown and closes its mission text. */
	private void start(final int textTable) throws InterruptedException {
		// The last command of the series screen starts the level. The mission text comes from
		// table 84 in the campaign and table 77 in the missions.
		phone.choose(game().commandCount - 1);
		boolean shown = phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game().currentState == 2 && game().textResource == textTable && game().animFrame > 12;
			}
		});
		assertTrue("the mission text", shown);
		phone.press(Phone.FIRE);
		assertTrue(phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game().currentState == 6;
			}
		}));
	}

	/** Waits for the end-of-game text with this outcome and closes it. */
	private void end(final int outcome) throws InterruptedException {
		assertTrue(phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game().currentState == 2 && game().textResource == 104 && game().animFrame > 12;
			}
		}));
		assertEquals(outcome, game().textEntry);
		phone.press(Phone.FIRE);
	}

	/**
	 * Word 10 of a command's entry in scriptData. The tests compare it with how many levels are
	 * open.
	 */
	private int optionValues(int command) {
		return game().scriptData[game().getCommandOffset(command) + 10];
	}

	@Test
	public void aWonCampaignLevelOpensTheNextOneAlsoAfterARestart() throws Exception {
		phone = new Phone();
		phone.toMainMenu();
		series(true);
		assertEquals("only level 1", 1, optionValues(4));
		start(84);
		// Level 1 is recognised by its town centre standing at x 20.
		assertEquals("the map of level 1", 20, game().objectRecords[0][0] >> 8);
		long started = System.currentTimeMillis();
		assertTrue("the rival builds", phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game().playerStats[1][4] > 1;
			}
		}, 40));
		// The rival's first building must take more than 10 s. Setting wood to 300 must then end
		// the level as won.
		assertTrue("at the pace of the difficulty", System.currentTimeMillis() - started > 10000);
		game().playerStats[0][5] = 300;
		end(0);
		assertTrue("back to the level choice", phone.waitForMenu(11));
		// The win must open a second level.
		assertEquals(2, optionValues(4));

		// Restarting on the same record store must still offer two levels.
		phone.restart();
		phone.toMainMenu();
		series(true);
		assertEquals("progress is kept", 2, optionValues(4));
	}

	@Test
	public void aLostMissionShowsTheStatisticsThenTheMenu() throws Exception {
		phone = new Phone();
		phone.toMainMenu();
		series(false);
		start(77);
		// A mission starts with the units its script places and no town. The view is set by the
		// map's preset.
		assertTrue("troops of the script without a town", game().playerStats[0][2] > 0);
		assertEquals("the view of the map preset, on them", 20 << 8 | 30, game().centerCol << 8 | game().centerRow);
		// Nine losses in entry 87 end the game as lost. After that, state 12, the statistics, must
		// show before the mission menu, and only one mission stays open.
		game().playerStats[0][87] = 9;
		end(1);
		assertTrue(phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game().currentState == 12 && game().animFrame > 2;
			}
		}));
		phone.press(Phone.FIRE);
		assertTrue(phone.waitForMenu(12));
		assertEquals("no mission opened", 1, optionValues(3));
	}

	@Test
	public void theBestScoreIsKeptAndAWorseOneDoesNotReplaceIt() throws Exception {
		phone = new Phone();
		phone.toMainMenu();
		series(false);
		start(77);
		// Entry 90 at 1000 is expected to push the score above 3000. The restart must read that
		// score back, while bestScores[6] stays 0.
		game().playerStats[0][90] = 1000;
		game().playerStats[1][87] = 9;
		end(0);
		final int best = game().bestScores[0];
		assertTrue(best > 3000);

		phone.restart();
		assertEquals(best, game().bestScores[0]);
		assertEquals("no score for mission 7 from the progress byte", 0, game().bestScores[6]);
		phone.toMainMenu();
		series(false);
		assertEquals("mission 2 is open", 2, optionValues(3));
		// UP and LEFT go back to mission 1. Winning it again without entry 90 gives a lower score,
		// which must not replace the best one.
		phone.press(Phone.UP);
		phone.press(Phone.LEFT);
		start(77);
		game().playerStats[1][87] = 9;
		end(0);
		phone.press(Phone.FIRE);
		assertTrue(phone.waitForMenu(12));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForMenu(9);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForMenu(0);
		// Command 4 of the main menu opens the scores text, text 88. Its item 3 must show the kept
		// score.
		phone.choose(4);
		assertTrue(phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game().currentState == 2 && game().textResource == 88;
			}
		}));
		assertEquals("the scores text", String.valueOf(best), game().itemLabels[3]);
	}
}
