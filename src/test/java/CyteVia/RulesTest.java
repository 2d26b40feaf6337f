/*
 * Checks single rules by calling GameScreen methods directly, on a screen that is built here and
 * never started. newFreeGame runs before each test and leaves a 64 x 64 map with every cell at 0:
 * ground with no fog. The tests then place objects with addObject and units with addUnit, or write
 * byte code to levelData and call runScript, where every block ends in 126 and the script ends in
 * 127. They read the results from the same public tables.
 */
package CyteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, on a game screen that this test alone drives (its timer is off). */
public class RulesTest {
	private GameScreen game;

	@Before
	public void newFreeGame() throws Exception {
		// The Phone only supplies the MIDlet that the GameScreen constructor takes.
		Phone phone = new Phone();
		game = new GameScreen(phone.midlet);
		game.initGame();
		game.setState(0);
		game.setState(1);
		// The cells are cleared after the two setState calls, so whatever those calls put on the
		// map is wiped.
		for (int cell = 0; cell < 4096; cell++)
			game.tileFlags[cell] = 0;
	}

	/**
	 * Reads cell x, y, since tileFlags is indexed x + y * 64.
	 */
	private int cell(int x, int y) {
		return game.tileFlags[x + (y << 6)];
	}

	@Test
	public void aUnitBlockedByAnOccupiedCellStepsAside() {
		// Player 0's unit at 10,10 is sent to 13,10, and player 1's unit at 11,10 blocks the way.
		game.addUnit(0, 2, 10, 10, false);
		game.addUnit(1, 2, 11, 10, false);
		game.unitRecords[0][2] = (short) (13 << 8 | 10);
		game.unitRecords[0][6] = 4;
		// stepUnit must move the unit to 11,11, mark that cell with 0x200 in bits 8 and 9, and
		// leave the blocker's cell at 0x600.
		assertTrue(game.stepUnit(0, 0));
		assertEquals("the tried turn first", 11 << 8 | 11, game.unitRecords[0][0]);
		assertEquals(0x200, cell(11, 11) & 0x300);
		assertEquals("the other unit stays", 0x600, cell(11, 10) & 0xf00);
	}

	@Test
	public void aBuildingThatCannotBePaidIsNotPlaced() {
		// Placement is set by hand: selectionCount 1 and buttonFocus 11, the house, with the
		// cursor at 20,20 synced by updateView. Only 10 wood is left, below the house's 40.
		game.playerStats[0][5] = 10;
		game.selectionCount = 1;
		game.buttonFocus = 11;
		game.centerCol = 20;
		game.centerRow = 20;
		game.updateView();
		// processAction must place nothing and charge nothing, and it must end placement.
		game.processAction();
		assertEquals(0, game.playerStats[0][4]);
		assertEquals(0, cell(20, 20));
		assertEquals("placement ends", 0, game.selectionCount);
		assertEquals(10, game.playerStats[0][5]);
	}

	@Test
	public void noUnitIsQueuedAtThePopulationLimit() {
		int house = game.addObject(0, 11, 20, 20, 255, false);
		// Adds as many workers as the limit read from entry 3 once the house is in place.
		for (int i = 0; i < game.playerStats[0][3]; i++)
			game.addUnit(0, 0, 10 + i, 10, false);
		// tryPlaceItem still takes the tap. Nothing must be queued, and bits 16 to 23 of the
		// house's third word must stay 0.
		assertTrue("the tap is taken", game.tryPlaceItem(house >> 2));
		assertEquals(0, game.playerStats[0][49]);
		assertEquals(0, game.objectRecords[0][house + 2] & 0xff0000);
	}

	@Test
	public void aUnitPastTheLimitOf26IsNeitherPaidNorCounted() {
		int house = game.addObject(0, 11, 20, 20, 255, false);
		// The limit is raised to 40, so that the cap of 26 is what stops the unit.
		game.playerStats[0][3] = 40;
		for (int i = 0; i < 26; i++)
			game.addUnit(0, 0, 10 + i, 10, false);
		String stocks = game.playerStats[0][5] + "/" + game.playerStats[0][6] + "/" + game.playerStats[0][7];
		// Sets 0x1ff00 in the house's third word and queues one unit in both entry 49 and entry 66
		// before updateEntities runs.
		game.objectRecords[0][house + 2] |= 0x1ff00;
		game.playerStats[0][49] = 1;
		game.playerStats[0][66] = 1;
		game.updateEntities();
		assertEquals(26, game.playerStats[0][2]);
		assertEquals("not paid", stocks, game.playerStats[0][5] + "/" + game.playerStats[0][6] + "/" + game.playerStats[0][7]);
		assertEquals("no longer queued", 0, game.playerStats[0][49] + game.playerStats[0][66]);
	}

	@Test(timeout = 20000)
	public void aUnitWithNoFreeCellNearItsBuildingIsDroppedWithoutHangingTheGame() {
		int house = game.addObject(0, 11, 20, 20, 255, false);
		// Every cell except the house's own becomes water, 0x300, so no free cell remains. The
		// timeout fails the test if updateEntities keeps looking for one.
		for (int cell = 0; cell < 4096; cell++)
			if (cell != 20 + (20 << 6))
				game.tileFlags[cell] = 0x300;
		game.objectRecords[0][house + 2] |= 0x1ff00;
		game.updateEntities();
		assertEquals(0, game.playerStats[0][2]);
		// The unit must be dropped: no unit is added, and bits 16 to 23 of the house's third word
		// clear.
		assertEquals(0, game.objectRecords[0][house + 2] & 0xff0000);
	}

	@Test
	public void theStableQueuesTheUnitItMakesAtLevel0() {
		// Object type 8 is the stable. At town level 0 it picks unit type 5, which is counted in
		// entry 66 + 5 - 1 = 70.
		int stable = game.addObject(0, 8, 20, 20, 255, false);
		game.playerStats[0][3] = 5;
		assertTrue(game.tryPlaceItem(stable >> 2));
		assertEquals("the horseman", 5, game.lastSelected);
		assertEquals("counted as a horseman", 1, game.playerStats[0][66 + 5 - 1]);
	}

	@Test
	public void researchMovesOnToTheNextUpgradeOfItsChain() {
		// At town level 1 the camp, type 0, offers research 3. Setting 0x20000000 | 0x10000 in its
		// third word and running 40 frames must finish it, setting availability 26 and entry 50 to
		// 15.
		game.playerStats[0][0] = 1;
		int camp = game.addObject(0, 0, 20, 20, 255, false);
		assertTrue(game.tryPlaceItem(camp >> 2));
		assertEquals(3, game.lastSelected);
		game.objectRecords[0][camp + 2] |= 0x20000000 | 0x10000;
		for (int frame = 0; frame < 40; frame++)
			game.updateEntities();
		assertEquals("sharp axes done", 1, game.availability[23 + 3]);
		assertEquals(15, game.playerStats[0][50]);
		// The next research in the chain needs level 2. At level 2 research 1 is offered.
		assertTrue("the next one waits for level 2", !game.tryPlaceItem(camp >> 2));
		game.playerStats[0][0] = 2;
		assertTrue(game.tryPlaceItem(camp >> 2));
		assertEquals("then wood carts", 1, game.lastSelected);
	}

	@Test
	public void aTowerMovedIntoAFreedRecordStillShootsFromItsCell() {
		int house = game.addObject(0, 11, 40, 40, 255, false);
		game.addObject(0, 12, 20, 20, 255, false);
		// Removing the house frees its record before the tower is checked. The test expects the
		// tower to hit the unit at 22,21 from wherever its record now is.
		game.removeObject(0, house >> 2);
		game.addObject(0, 11, 40, 40, 255, false);
		game.addUnit(1, 2, 22, 21, false);
		for (int frame = 0; frame < 16; frame++) {
			// Targets are assigned before tasks advance in each of the 16 rounds. A shot shows as
			// the unit's low byte of word 4 dropping below 255.
			game.assignTargets();
			game.advanceTasks();
		}
		assertTrue((game.unitRecords[1][4] & 255) < 255);
	}

	@Test
	public void aTowerShootsAtAnEnemyInRange() {
		// The same check as above, with no freed record: a tower at 20,20 against a unit at 22,21.
		game.addObject(0, 12, 20, 20, 255, false);
		game.addUnit(1, 2, 22, 21, false);
		for (int frame = 0; frame < 16; frame++) {
			game.assignTargets();
			game.advanceTasks();
		}
		assertTrue((game.unitRecords[1][4] & 255) < 255);
	}

	@Test
	public void theComputerPlayerAttacksWhenItIsStronger() {
		game.addObject(0, 9, 12, 12, 255, false);
		game.addUnit(0, 0, 14, 14, false);
		game.addObject(1, 9, 50, 50, 255, false);
		// Seven player 1 units face a single worker. After four updateGame calls, six of them must
		// be sent near the town centre at 12,12 and the seventh must keep its own cell as target.
		for (int i = 0; i < 7; i++)
			game.addUnit(1, 2, 46 + i, 47, false);
		for (int frame = 0; frame < 4; frame++)
			game.updateGame();
		for (int i = 0; i < 6; i++) {
			int x = game.unitRecords[1][(i << 3) + 2] >> 8;
			assertTrue("sent to the town centre", x >= 10 && x <= 13);
		}
		assertEquals("a quarter stays home", 52 << 8 | 47, game.unitRecords[1][(6 << 3) + 2]);
	}

	@Test
	public void theComputerPlayerSendsAnEighthAgainstTheNearestEnemyNearItsTown() {
		game.addObject(0, 9, 12, 12, 255, false);
		game.addObject(1, 9, 50, 50, 255, false);
		game.addUnit(0, 2, 47, 47, false);
		for (int i = 0; i < 8; i++)
			game.addUnit(1, 2, 40 + i, 55, false);
		// With threshold at 1000, the enemy at 47,47 near player 1's town at 50,50 must be
		// recorded in entry 53. The eighth unit must defend there while the first goes to the
		// enemy town.
		game.threshold = 1000;
		for (int frame = 0; frame < 4; frame++)
			game.updateGame();
		assertEquals("the nearest enemy", 47 << 8 | 47, game.playerStats[1][53]);
		int x = game.unitRecords[1][2] >> 8;
		assertTrue("the first seven to the town centre", x >= 10 && x <= 13);
		assertEquals("the eighth defends", 47 << 8 | 47, game.unitRecords[1][(7 << 3) + 2]);
	}

	@Test
	public void aSwitchedOffBlockIsSkippedUntilSwitchedOn() {
		game.levelData = new byte[] { -6, 10, 1, 9, 40, 1, 126, // off: availability 10 is 1
				2, 0, 0, 8, 0, 85, 5, 1, 0, 126, 127 }; // always: stat 85 is 5, block 0 on
		// Two passes are needed. The first skips block 0 and then switches it on through the
		// second block, and only the second pass runs block 0.
		game.runScript();
		assertEquals("the block after it still runs", 5, game.playerStats[0][85]);
		assertEquals(0, game.availability[40]);
		game.runScript();
		assertEquals(1, game.availability[40]);
	}

	@Test
	public void aNegatedAreaConditionHoldsOutsideTheArea() {
		game.addUnit(0, 2, 10, 10, false);
		game.levelData = new byte[] { 1, 1, 0, 0, 20, 20, 5, 5, 8, 0, 84, 3, 126, // not in 20..24
				1, 1, 0, 0, 8, 8, 5, 5, 8, 0, 85, 3, 126, 127 }; // not in 8..12
		// The unit at 10,10 lies outside 20..24, so the first block sets stat 84. It lies inside
		// 8..12, so the second block leaves stat 85 at 0.
		game.runScript();
		assertEquals(3, game.playerStats[0][84]);
		assertEquals(0, game.playerStats[0][85]);
	}

	@Test
	public void aScriptSendsOneUnitByItsIndex() {
		game.addUnit(0, 2, 10, 10, false);
		game.addUnit(0, 2, 12, 10, false);
		game.levelData = new byte[] { 2, 0, 0, 7, 0, 1, 30, 31, 126, 127 }; // unit 1 of player 0 to 30, 31
		game.runScript();
		// Only unit 1, whose record starts at 1 << 3 = 8, must get the new target in its word 2.
		assertEquals(30 << 8 | 31, game.unitRecords[0][(1 << 3) + 2]);
		assertEquals("unit 0 stays", 10 << 8 | 10, game.unitRecords[0][2]);
	}

	@Test
	public void anEventIsSeenForOnePassOnly() {
		game.levelData = new byte[] { 5, 0, 2, 2, 8, 0, 84, 1, 126, 127 }; // player 0 made a spearman
		// The unit is added after levelData is set, and the first runScript must see it being
		// made. Once stat 84 is reset, a second pass must not see that event again.
		game.addUnit(0, 2, 10, 10, false);
		game.runScript();
		assertEquals(1, game.playerStats[0][84]);
		game.playerStats[0][84] = 0;
		game.runScript();
		assertEquals(0, game.playerStats[0][84]);
	}
}
