/*
 * Calls the game's rule methods directly on one map 0 game, with enemies cleared and boosts zeroed
 * before each test; each helper sets only the fields its method reads and returns the value to
 * compare.
 */
package commanders;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.atMenu();
		Phone.play(0);
	}

	@Before
	public void clear() {
		Phone.clearEnemies();
		for (int i = 0; i < 3; i++) game.activeBoosts[i] = 0;
	}

	/**
	 * Clears the map to tile 0, places one test tile and returns the speed probeAhead picks for
	 * this tick.
	 */
	int probe(int direction, int speed, int tile) {
		game.unitX[0] = 150;
		game.unitY[0] = 150;
		game.unitDirection[0] = direction;
		game.speed[0] = speed;
		game.throttle[0] = 1;
		java.util.Arrays.fill(game.mapTiles, 0);
		// The tile 14 px ahead, or behind when backing.
		game.mapTiles[(speed < 0 ? 8 : 6) * 15 + 7] = tile;
		game.probeAhead(0);
		return game.moveSpeed;
	}

	@Test
	public void terrainBandsAndDiagonalsSetTheMoveSpeed() {
		// Tile 0 leaves speed 4, 27 adds one to its size, 28, 30 and 34 take one off though 1
		// stays 1, and 35 blocks.
		assertEquals(4, probe(0, 4, 0));
		assertEquals(5, probe(0, 4, 27));
		assertEquals(-5, probe(0, -4, 27));
		assertEquals(3, probe(0, 4, 28));
		assertEquals(3, probe(0, 4, 34));
		assertEquals(1, probe(0, 1, 30));
		assertEquals(-3, probe(0, -4, 30));
		assertEquals(0, probe(0, 4, 35));
		assertEquals(0, game.speed[0]);
		assertEquals(-1, game.throttle[0]);
		// Diagonals move two thirds, toward zero.
		assertEquals(2, probe(1, 4, 0));
		assertEquals(-2, probe(5, -4, 0));
		// 4 × 2 / 3 is 2 but 1 × 2 / 3 is 0, so a crawl on a diagonal stands still.
		assertEquals(0, probe(7, 1, 0));
		// Off the map blocks.
		game.unitY[0] = 10;
		game.speed[0] = 4;
		game.probeAhead(0);
		assertEquals(0, game.moveSpeed);
		java.util.Arrays.fill(game.mapTiles, 0);
	}

	int aim(int dx, int dy, int mode) {
		game.unitX[1] = 200;
		game.unitY[1] = 200;
		game.unitX[0] = 200 + dx;
		game.unitY[0] = 200 + dy;
		// Range 140 for a type 0 tank, loaded by mode 1.
		game.unitType[1] = 0;
		// Other modes use the range a mode 1 call leaves, so one is made first.
		if (mode != 1) game.direction(1, 1);
		return game.direction(1, mode);
	}

	@Test
	public void directionFindsThePlayerInAThreeByThreeGridOfRangeSizedCells() {
		// Cell 0 is the centre, 1 straight up, then round clockwise to 8 up-left; 9 means outside.
		assertEquals(0, aim(0, 0, 1));
		assertEquals(1, aim(0, -140, 1));
		assertEquals(2, aim(140, -140, 1));
		assertEquals(3, aim(140, 0, 1));
		assertEquals(4, aim(140, 140, 1));
		assertEquals(5, aim(0, 140, 1));
		assertEquals(6, aim(-140, 140, 1));
		assertEquals(7, aim(-140, 0, 1));
		assertEquals(8, aim(-140, -140, 1));
		// Cells 140 wide centred on the enemy and its neighbours end 210 px out, so 300 misses.
		assertEquals(9, aim(300, 0, 1));
		// A cell border matches no cell.
		assertEquals(9, aim(70, 0, 1));
		// Mode 2 shrinks the grid to a third, mode 0 widens it threefold.
		assertEquals(1, aim(0, -40, 2));
		// At a third, 46, the cell above spans 23 to 69 px; at 420 the right cell spans 210 to
		// 630.
		assertEquals(3, aim(300, 0, 0));
	}

	/**
	 * Sets a shell on timer 7 at 100, 100 with enemy 1 distance px right, runs one update and
	 * returns the damage.
	 */
	int blast(int distance) {
		game.unitState[1] = 1;
		game.unitX[1] = 100 + distance;
		game.unitY[1] = 100;
		game.unitHealth[1] = 100;
		game.unitX[0] = 250;
		game.unitY[0] = 250;
		game.shellX[0] = 100;
		game.shellY[0] = 100;
		game.shellTimer[0] = 7;
		game.updateCannonShells();
		return 100 - game.unitHealth[1];
	}

	@Test
	public void theBlastFallsOffWithTheSquaredDistanceToItsRadius() {
		// The player's tank 0: power 40, radius 40.
		assertEquals(40, blast(0));
		assertEquals(30, blast(20));
		assertEquals(0, blast(39));
		// Even at 39 px, with no health lost, the unit is left in state 2; at 40 it is untouched.
		assertEquals(2, game.unitState[1]);
		assertEquals(0, blast(40));
		assertEquals(1, game.unitState[1]);
		// The shooter is hurt by its own blast.
		game.unitHealth[0] = 100;
		game.unitX[0] = 100;
		game.unitY[0] = 100;
		game.shellTimer[0] = 7;
		game.updateCannonShells();
		assertEquals(60, game.unitHealth[0]);
	}

	/**
	 * A Random whose nextInt always returns pick makes applyPowerUp grant that kind.
	 */
	void powerUp(final int pick) {
		game.random = new Random() {
			public int nextInt() {
				return pick;
			}
		};
		game.applyPowerUp();
	}

	@Test
	public void powerUpsRunOutHealUpToTheMaximumAndHoldAtMostFiveBombs() {
		powerUp(0);
		// Pick 0 lifts stat 3 from 140 to 170 and pick 1 stat 1 from 4 to 6, for 200 updates: at
		// 199 the counter is 1, after the 200th both are back.
		assertEquals(170, game.unitStat(0, 3));
		powerUp(1);
		assertEquals(6, game.unitStat(0, 1));
		for (int i = 0; i < 199; i++) game.updatePowerups();
		assertEquals(1, game.activeBoosts[0]);
		game.updatePowerups();
		assertEquals(140, game.unitStat(0, 3));
		assertEquals(4, game.unitStat(0, 1));

		game.unitHealth[0] = 120;
		powerUp(2);
		// Pick 2 heals 46, from 30 to 76, but not past the 140 cap.
		assertEquals(140, game.unitHealth[0]);
		game.unitHealth[0] = 30;
		powerUp(2);
		assertEquals(76, game.unitHealth[0]);

		game.bombsLeft = 4;
		powerUp(3);
		assertEquals(5, game.bombsLeft);
		powerUp(3);
		assertEquals(5, game.bombsLeft);

		// The double blast ends with its boost.
		powerUp(4);
		game.secondBlast = 1;
		for (int i = 0; i < 200; i++) game.updatePowerups();
		assertEquals(0, game.secondBlast);
		game.random = new Random(7);
	}

	@Test
	public void collidingUnitsStopTurnBackAndArePushedApart() {
		game.unitX[0] = 100;
		game.unitY[0] = 100;
		game.unitDirection[0] = 0;
		game.throttle[0] = 1;
		game.speed[0] = 0;
		game.unitState[1] = 1;
		game.unitX[1] = 100;
		game.unitY[1] = 75;
		game.throttle[1] = 1;
		game.speed[1] = 0;
		game.unitDirection[1] = 2;
		game.updateUnits();
		// The player moved to 99, touched the unit 24 px away and both were pushed 1 px apart.
		assertEquals(100, game.unitY[0]);
		assertEquals(74, game.unitY[1]);
		assertEquals(-1, game.throttle[0]);
		assertEquals(-1, game.throttle[1]);
		assertEquals(0, game.speed[0]);
	}

	@Test
	public void highScoresMergeInOrderAndATieRanksThePlayerFirst() {
		// 110 ties fourth and merges ahead of the old 110, dropping 80 from the seven.
		game.scores[3] = 110;
		assertArrayEquals(new int[] { 140, 130, 120, 110, 110, 100, 90 }, game.loadHighScores());
		game.saveHighScore();
		assertEquals(3, game.getPlayerRank());
		game.scores[3] = 85;
		// After the save the stored table holds both 110s, and 85 merges below all seven for rank
		// 7.
		assertEquals(7, game.getPlayerRank());
		assertArrayEquals(new int[] { 140, 130, 120, 110, 110, 100, 90 }, game.loadHighScores());
	}

	@Test
	public void readersTakeBigEndianIntsAndShortsWithoutSignExtension() throws Exception {
		ResourceStream stream = new ResourceStream("readers.bin");
		// The file's first four bytes, 0, 0, 1, 255, read big-endian give 511.
		assertEquals(511, stream.readInt());
		stream.close();
		// A stream that gives a byte a call, as a packed one may, still fills the block; past the end
		// readInt fails, and a missing file gives no data.
		stream = new ResourceStream("readers.bin");
		stream.stream = new DataInputStream(new FilterInputStream(stream.stream) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, 1);
			}
		});
		assertArrayEquals(new byte[] { 0, 0, 1, -1 }, stream.readBytes(4));
		try {
			stream.readInt();
			fail();
		} catch (EOFException e) {
		}
		assertNull(new ResourceStream("missing.bin").readBytes(4));
		assertArrayEquals(new short[] { 0x0000, 0x01FF, (short) 0xF3CF }, game.readShortResource("readers.bin", 6));
	}
}
