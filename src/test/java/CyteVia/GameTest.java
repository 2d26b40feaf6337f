/*
 * Plays free games through Phone, which drives the MIDlet in MicroEmulator's headless host with
 * real key presses, and then checks the game screen's public tables. Every test calls freeGame
 * first, which sets phone and game. The helpers read the town centre from objectRecords and the
 * stocks from playerStats, and they wait on currentState or other fields through Phone.waitFor,
 * which polls every 50 ms. Cells are passed around as x << 8 | y, but tileFlags is indexed x + (y
 * << 6), so the helpers convert between the two forms.
 */
package CyteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A free game, played through the keys on the real tables. */
public class GameTest {
	/**
	 * Set by freeGame. Each test builds a new Phone, which empties the record store, so no saved
	 * options or progress carry over from an earlier test.
	 */
	private Phone phone;
	/**
	 * Taken from phone.screen only after the game has started, and read directly in the
	 * assertions.
	 */
	private GameScreen game;

	/**
	 * Goes through the intro screens to the main menu, then starts a free game at difficulty 0 to
	 * 2, one RIGHT press on the option per step. It returns once the state is 6 and mapGenerator
	 * has been released.
	 */
	private void freeGame(int difficulty) throws Exception {
		phone = new Phone();
		phone.toMainMenu();
		phone.startFreeGame(difficulty);
		game = phone.screen;
	}

	/**
	 * The tests take record 0 of a player's objects as the town centre. Its cell is stored as x <<
	 * 8 | y, so >> 8 gives x and & 255 gives y.
	 */
	private int townCentre(int player) {
		return game.objectRecords[player][0];
	}

	/**
	 * Joins stock entries 5, 6 and 7 as a/b/c, so that a whole cost can be checked in one assert.
	 * For example, 200/100/100 minus a house at 40/0/10 gives 160/100/90.
	 */
	private String stocks(int player) {
		return game.playerStats[player][5] + "/" + game.playerStats[player][6] + "/" + game.playerStats[player][7];
	}

	/**
	 * The state is captured as final because the anonymous Condition reads it on every poll. The
	 * method returns false if the state is not reached within 20 s.
	 */
	private boolean waitForState(final int state) throws InterruptedException {
		return phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.currentState == state;
			}
		});
	}

	/** Waits for the text box, ready for keys (it ignores them for its first 10 frames). */
	private boolean waitForText() throws InterruptedException {
		// Waiting for a frame past 12, rather than 10, leaves two frames of margin so that the
		// next key is not dropped.
		return phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.currentState == 2 && game.animFrame > 12;
			}
		});
	}

	/** Chooses slot of the buildings menu and places it beside the town centre; its cell. */
	private int build(int slot) throws InterruptedException {
		// POUND opens the buildings menu, which is state 7.
		phone.press(Phone.POUND);
		assertTrue(waitForState(7));
		phone.press('1' + slot);
		phone.press('1' + slot);
		// Looks 2 to 7 cells around the town centre for a cell out of fog whose low 12 bits are 0,
		// meaning ground. The cursor is then walked there and FIRE places the building.
		int cell = phone.freeCellNear(townCentre(0) >> 8, townCentre(0) & 255);
		phone.moveCursorTo(cell >> 8, cell & 255);
		phone.press(Phone.FIRE);
		return cell;
	}

	/** Waits for the building at cell to be finished, and closes its hint text. */
	private void waitUntilBuilt(final int cell) throws InterruptedException {
		// The low byte of the cell's tileFlags is the object index. Index << 2 is where that
		// object's record starts, and the test waits for bit 30 of its third int to clear.
		final int index = game.tileFlags[(cell >> 8) + ((cell & 255) << 6)] & 255;
		assertTrue(phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return (game.objectRecords[0][(index << 2) + 2] & 0x40000000) == 0;
			}
		}));
		// A finished building opens a hint text. FIRE closes it, and the game must return to state
		// 6, the map.
		assertTrue("the building hint", waitForText());
		phone.press(Phone.FIRE);
		assertTrue(waitForState(6));
	}

	@Test
	public void aFreeGameStartsWithBothBasesAndTheStocksOfItsDifficulty() throws Exception {
		freeGame(2);
		// At difficulty 2 both players have object type 9 as record 0. The human starts with
		// 200/100/100 and the computer with 20/20/20. Other tests rely on a third unit at
		// difficulty 0, the horseman, which is not given here.
		assertEquals(9, game.objectRecords[0][3] & 255);
		assertEquals(9, game.objectRecords[1][3] & 255);
		assertEquals("200/100/100", stocks(0));
		assertEquals("20/20/20", stocks(1));
		assertEquals("no extra unit when hard", 2, game.playerStats[0][2]);
		// Converts the x << 8 | y cell into a tileFlags index. The cell to its right is checked,
		// because a fogged cell reads as a negative short.
		int own = (townCentre(0) >> 8) + ((townCentre(0) & 255) << 6);
		int rival = (townCentre(1) >> 8) + ((townCentre(1) & 255) << 6);
		assertTrue("fog lifted around the own base", game.tileFlags[own + 1] >= 0);
		assertTrue("the rival base is hidden", game.tileFlags[rival + 1] < 0);
	}

	@Test
	public void theCursorMovesTheViewFollowsAHeldKeyRepeatsAndACardShows() throws Exception {
		freeGame(0);
		int x = game.centerCol;
		int viewX = game.viewX;
		// Key 9 steps the cursor one column to the right. Holding key 3 for 1.5 s must move it by
		// more than 3 rows, which a single press cannot do.
		phone.press('9');
		assertEquals(x + 1, game.centerCol);
		assertTrue("the view follows", game.viewX > viewX);
		int y = game.centerRow;
		phone.hold('3', 1500);
		assertTrue("a held key repeats", game.centerRow < y - 3);
		int worker = phone.unitCell(0, 0);
		phone.moveCursorTo(worker >> 8, worker & 255);
		// Selecting a unit must set markerState to 512 and show a card that ends above the bottom
		// of the screen. Moving onto the town centre must give the full height back.
		phone.press(Phone.FIRE);
		assertEquals(512, game.markerState);
		assertTrue("the card stays under the map", game.clipBottom < game.screenHeight);
		phone.moveCursorTo(townCentre(0) >> 8, townCentre(0) & 255);
		assertEquals(game.screenHeight, game.clipBottom);
	}

	@Test
	public void aWorkerSentToWoodDeliversIt() throws Exception {
		freeGame(0);
		int worker = phone.unitCell(0, 0);
		int wood = -1;
		for (int cell = 0, best = 1 << 30; cell < 4096; cell++) {
			// Here cell is a tileFlags index, so x is cell & 63 and y is cell >> 6. The worker's
			// cell is in the x << 8 | y form. Squared distances are compared, so no square root is
			// needed.
			int dx = (cell & 63) - (worker >> 8), dy = (cell >> 6) - (worker & 255);
			// The test takes the low bits 0x303 equal to 0x301 as a resource field of kind 1,
			// which fits the 0x300 | kind | amount << 2 codes that MapGenerator writes.
			if ((game.tileFlags[cell] & 0x303) == 0x301 && dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				wood = cell;
			}
		}
		phone.moveCursorTo(worker >> 8, worker & 255);
		phone.press(Phone.FIRE);
		phone.moveCursorTo(wood & 63, wood >> 6);
		phone.press(Phone.FIRE);
		// One delivery must raise wood from 200 to 210. The wait allows 30 s instead of the
		// default 20 s.
		assertTrue(phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.playerStats[0][5] == 210;
			}
		}, 30));
	}

	@Test
	public void allUnitsOfATypeAreSelectedAndSentToACell() throws Exception {
		freeGame(0);
		int worker = phone.unitCell(0, 0);
		phone.moveCursorTo(worker >> 8, worker & 255);
		phone.press(Phone.FIRE);
		// The second FIRE on the selected worker is expected to take in every unit of its type,
		// and the third FIRE sends them all.
		phone.press(Phone.FIRE);
		int target = phone.freeCellNear(townCentre(0) >> 8, townCentre(0) & 255);
		phone.moveCursorTo(target >> 8, target & 255);
		phone.press(Phone.FIRE);
		int sent = 0;
		// Entry 2 counts the player's units, and word 2 of each 8-short unit record is its target.
		// At difficulty 0 there are two workers and one horseman, so exactly two targets must
		// match.
		for (int u = 0; u < game.playerStats[0][2]; u++)
			if ((game.unitRecords[0][(u << 3) + 2] & 0xffff) == target)
				sent++;
		assertEquals("both workers, not the horseman", 2, sent);
	}

	@Test
	public void aBuildingIsPaidBuiltAndCountsAndOneUnderConstructionIsRefunded() throws Exception {
		freeGame(0);
		// Slot 3 is the house. It must lift the population limit in entry 3 from 5 to 10.
		int house = build(3);
		assertEquals("a house costs 40/0/10", "160/100/90", stocks(0));
		waitUntilBuilt(house);
		assertEquals("room for 5 more", 10, game.playerStats[0][3]);

		// The tower in slot 4 costs 40/10/30, as the drop from 160/100/90 to 120/90/60 shows.
		// SOFT_RIGHT on the tower while it is still being built must refund all of that and clear
		// the low 12 bits of its cell.
		int tower = build(4);
		assertEquals("120/90/60", stocks(0));
		phone.moveCursorTo(tower >> 8, tower & 255);
		phone.press(Phone.SOFT_RIGHT);
		assertEquals("160/100/90", stocks(0));
		assertEquals(0, game.tileFlags[(tower >> 8) + ((tower & 255) << 6)] & 0xfff);
	}

	@Test
	public void unitsAreQueuedFromTheMenuAndTheirBuildingAndOneIsTakenBack() throws Exception {
		freeGame(0);
		int house = build(3);
		waitUntilBuilt(house);
		// STAR opens the unit menu, and FIRE queues its first entry. The test reads
		// playerStats[0][49] as that queue, and the new worker makes four units.
		phone.press(Phone.STAR);
		assertTrue(waitForState(7));
		phone.press(Phone.FIRE);
		assertEquals(1, game.playerStats[0][49]);
		assertTrue("the worker appears", phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.playerStats[0][2] == 4;
			}
		}));
		phone.moveCursorTo(house >> 8, house & 255);
		phone.press(Phone.FIRE);
		// The first FIRE selects the finished house and the second queues another unit there.
		// SOFT_RIGHT then takes one back.
		phone.press(Phone.FIRE);
		assertEquals(2, game.playerStats[0][49]);
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, game.playerStats[0][49]);
	}

	@Test
	public void researchFromItsBoxRaisesTheTownAndItsHelpShows() throws Exception {
		freeGame(0);
		// Building slot 2 first is what lets FIRE on the town centre highlight research 21.
		waitUntilBuilt(build(2));
		phone.moveCursorTo(townCentre(0) >> 8, townCentre(0) & 255);
		phone.press(Phone.FIRE);
		assertEquals("the level-up research", 21, game.lastSelected);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		// Moving two places to the right and pressing FIRE opens help text 87 instead of starting
		// the research. Closing it returns to state 7.
		phone.press(Phone.FIRE);
		assertTrue(waitForText());
		assertEquals("the research help", 87, game.textResource);
		phone.press(Phone.FIRE);
		assertTrue(waitForState(7));
		phone.press(Phone.LEFT);
		phone.press(Phone.LEFT);
		// Back on research 21, FIRE starts it. The test waits for text 68, after which the town
		// level in entry 0 must be 1 and availability 18 must be set.
		phone.press(Phone.FIRE);
		assertTrue("the level-up text", phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.textResource == 68;
			}
		}));
		assertEquals(1, game.playerStats[0][0]);
		assertEquals("the stable can be built now", 1, game.availability[18]);
	}

	@Test
	public void theOverviewKeepsTheNewViewOnConfirmAndTheOldOneOnBack() throws Exception {
		freeGame(0);
		int x = game.centerCol;
		// SOFT_RIGHT must leave the overview with the old column and the state at 6. FIRE must
		// keep the cursor box's one-column move.
		moveRightOnTheOverview(Phone.SOFT_RIGHT);
		assertEquals(x, game.centerCol);
		assertEquals("back does not open the game menu", 6, game.nextState);
		moveRightOnTheOverview(Phone.FIRE);
		assertEquals(x + 1, game.centerCol);
	}

	/** Opens the overview map, moves its cursor box right and leaves it with key. */
	private void moveRightOnTheOverview(int key) throws InterruptedException {
		// Key 0 opens the overview, which is state 1. The pause lets it run for 1.5 s before RIGHT
		// is pressed.
		phone.press('0');
		assertTrue(waitForState(1));
		Thread.sleep(1500);
		phone.press(Phone.RIGHT);
		phone.press(key);
		assertTrue(waitForState(6));
	}

	@Test
	public void theCancelKeyOpensTheGameMenuWhichLeadsBackAndOut() throws Exception {
		freeGame(0);
		// A new game starts with the selection state of unit type 0: the first press clears it.
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.SOFT_RIGHT);
		assertTrue(phone.waitForMenu(6));
		// FIRE on the first command of game menu 6 goes back to the map. Command 4 leads to menu
		// 8, and command 4 there leads to the main menu, 0.
		phone.press(Phone.FIRE);
		assertTrue(waitForState(6));
		phone.press(Phone.SOFT_RIGHT);
		assertTrue(phone.waitForMenu(6));
		phone.choose(4);
		assertTrue(phone.waitForMenu(8));
		phone.choose(4);
		assertTrue(phone.waitForMenu(0));
	}

	@Test
	public void aHorsemanAttacksAnEnemyWorker() throws Exception {
		freeGame(0);
		// Unit 2 of player 0 is the horseman. The test passes if the enemy worker's low byte of
		// word 4 drops below 255, or if player 1's entry 87 rises above 0.
		int horseman = phone.unitCell(0, 2);
		final int enemy = phone.unitCell(1, 0);
		phone.moveCursorTo(horseman >> 8, horseman & 255);
		phone.press(Phone.FIRE);
		phone.moveCursorTo(enemy >> 8, enemy & 255);
		phone.press(Phone.FIRE);
		assertTrue("the worker is hit or killed", phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return (game.unitRecords[1][4] & 255) < 255 || game.playerStats[1][87] > 0;
			}
		}, 60));
	}

	@Test
	public void theComputerPlayerGathersBuildsAndTrains() throws Exception {
		freeGame(2);
		// At difficulty 2 the computer must, within 90 s, reach more than one object in entry 4,
		// more than two units in entry 2, and a non-zero entry 90.
		assertTrue(phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.playerStats[1][4] > 1 && game.playerStats[1][2] > 2 && game.playerStats[1][90] > 0;
			}
		}, 90));
	}
}
