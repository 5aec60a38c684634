/*
 * Plays on one shared canvas ticked by the test: choosing a tank and a map, driving, the cannon
 * and machine gun, the bomb, enemy respawn and the pause menu. Most tests start with Phone.play,
 * which seeds the game's Random, and clearEnemies, so only the units a test sets up act.
 */
package commanders;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.atMenu();
	}

	/**
	 * Scales each of the player's five stats to 45 by that stat's maximum, the numbers compared
	 * below.
	 */
	int[] figures() {
		int[] shown = new int[5];
		for (int i = 0; i < 5; i++) shown[i] = game.unitStat(0, i) * 45 / game.statMaxima[i];
		return shown;
	}

	@Test
	public void newGameChoosesTankAndMapThenPlaysWithTheMapsUnits() {
		Phone.toMenu();
		Phone.press(Canvas.FIRE);
		assertEquals(GameCanvas.STATE_PLAYER_SELECT, game.gamePhase);
		assertArrayEquals(new int[] { 42, 22, 40, 31, 30 }, figures());
		// LEFT from type 0 wraps to 3 and RIGHT goes back to 0.
		Phone.press(Canvas.LEFT);
		assertEquals(3, game.unitType[0]);
		assertArrayEquals(new int[] { 39, 28, 30, 45, 45 }, figures());
		Phone.paint();
		Phone.press(Canvas.RIGHT);
		assertEquals(0, game.unitType[0]);
		Phone.key(GameCanvas.KEY_SOFT_LEFT);
		assertEquals(GameCanvas.STATE_MENU, game.gamePhase);

		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.FIRE);
		assertEquals(GameCanvas.STATE_MAP_SELECT, game.gamePhase);
		Phone.press(Canvas.LEFT);
		// LEFT from map 0 wraps to 7, and eight presses of RIGHT visit every map back round; each
		// painted map has width times height tiles.
		for (int map = 7, i = 0; i < 8; i++, map = (map + 1) % 8) {
			assertEquals(map, game.mapIndex);
			Phone.paint();
			assertEquals(GameCanvas.mapSizes[map][0] * GameCanvas.mapSizes[map][1], game.mapTiles.length);
			Phone.press(Canvas.RIGHT);
		}
		Phone.key(GameCanvas.KEY_SOFT_LEFT);
		assertEquals(GameCanvas.STATE_MENU, game.gamePhase);

		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.LEFT);
		Phone.paint();
		Phone.press(Canvas.FIRE);
		assertEquals(GameCanvas.STATE_START, game.gamePhase);
		// The start screen lasts ten ticks and the eleventh begins play, the count Phone.play
		// uses.
		Phone.tick(10);
		assertEquals(GameCanvas.STATE_START, game.gamePhase);
		Phone.tick(1);
		assertEquals(GameCanvas.STATE_PLAYING, game.gamePhase);
		// Map 7's ten units: the first from its own entries of the spawn tables, tanks of the other pair.
		assertEquals(300, game.unitX[0]);
		assertEquals(480, game.unitY[0]);
		assertEquals(80, game.unitX[1]);
		assertEquals(180, game.unitY[1]);
		assertEquals(2, game.unitType[1]);
		assertEquals(5, game.unitType[10]);
		assertEquals(1, game.unitState[10]);
		// Health starts at the first stat of the unit's type, found at type × 5 in the five-wide
		// stat table.
		assertEquals(game.unitStats[5 * 5], game.unitHealth[10]);
		assertNotNull(game.unitFrames[5][4]);
		assertNotNull(game.tileData[0]);
		Phone.paint();
	}

	@Test
	public void drivingFollowsTheThrottleAndTurnsAndStopsAtBlockingTilesAndTheEdge() {
		Phone.play(0);
		Phone.clearEnemies();
		Phone.press(Canvas.UP);
		Phone.tick(5);
		// Speeds 1, 2, 3, 4, 4 up the screen.
		assertEquals(4, game.speed[0]);
		// Their sum, 14, comes off the starting y of 260.
		assertEquals(260 - 14, game.unitY[0]);
		// Each DOWN lowers the throttle a step and speed follows one per tick, into reverse after
		// the second.
		Phone.press(Canvas.DOWN);
		Phone.tick(1);
		assertEquals(3, game.speed[0]);
		Phone.press(Canvas.DOWN);
		Phone.tick(5);
		assertEquals(-1, game.throttle[0]);
		assertTrue(game.speed[0] < 0);
		Phone.press(Canvas.LEFT);
		// LEFT from 0 wraps to 7 and two RIGHTs step through 0 to 1.
		assertEquals(7, game.unitDirection[0]);
		Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.RIGHT);
		assertEquals(1, game.unitDirection[0]);
		Phone.press(Canvas.LEFT);

		// A blocking tile in row 5: the probe 14 px ahead stops the tank at y 133.
		game.mapTiles[5 * 15 + 7] = 35;
		game.tileData[35] = game.tileData[0];
		game.unitX[0] = 150;
		game.unitY[0] = 200;
		game.speed[0] = 0;
		game.throttle[0] = 0;
		Phone.press(Canvas.UP);
		int top = 200;
		for (int i = 0; i < 40; i++) {
			Phone.tick(1);
			top = Math.min(top, game.unitY[0]);
		}
		assertEquals(133, top);
		game.mapTiles[5 * 15 + 7] = 0;

		// The map's top edge.
		game.unitX[0] = 100;
		game.unitY[0] = 60;
		game.speed[0] = 0;
		game.throttle[0] = 1;
		top = 60;
		for (int i = 0; i < 40; i++) {
			Phone.tick(1);
			top = Math.min(top, game.unitY[0]);
		}
		assertEquals(13, top);
	}

	@Test
	public void cannonFiresWithTheChargedPowerAndItsBlastHurtsWithinItsRadiusThenTheMachineGunHitsForThree() {
		Phone.play(1);
		Phone.clearEnemies();
		// Map 1's two batteries, which never move: one where a full charge lands, one 60 px beside it.
		for (int i = 2; i <= 3; i++) {
			game.unitState[i] = 1;
			game.unitHealth[i] = 40;
			game.unitX[i] = 30 + 60 * i;
			// Battery 2 stands at 150, 183, where the shell lands; battery 3 at 210, 183.
			game.unitY[i] = 350 - 7 - 5 * 32;
		}
		Phone.press(Canvas.FIRE);
		// FIRE starts the charge; twelve ticks count it to 12 and a second FIRE shoots.
		assertEquals(1, game.shotReady);
		Phone.tick(12);
		assertEquals(12, game.reloadTimer);
		Phone.press(Canvas.FIRE);
		// Range 140 * (12 + 2) / 12 / 5
		assertEquals(32, game.weaponPower[0]);
		assertEquals(1, game.shellTimer[0]);
		Phone.tick(5);
		assertEquals(350 - 7 - 5 * 32, game.shellY[0]);
		Phone.paint();
		Phone.tick(2);
		// The blast takes all 40 of battery 2's health and none from battery 3, 60 px off.
		assertEquals(0, game.unitHealth[2]);
		assertEquals(40, game.unitHealth[3]);
		Phone.tick(3);
		assertEquals(0, game.shellTimer[0]);

		// Key 1 switches to the machine gun, weapon 1; pressed again below it switches back to 0.
		Phone.key(Canvas.KEY_NUM1);
		assertEquals(1, game.selectedWeapon);
		game.unitX[3] = 150;
		game.unitY[3] = 350 - 40;
		Phone.press(Canvas.FIRE);
		assertEquals(1, game.bulletState[0][0]);
		Phone.tick(2);
		// One bullet takes 3; its state reads 8 after the hit and 0 a tick later.
		assertEquals(37, game.unitHealth[3]);
		assertEquals(8, game.bulletState[0][0]);
		Phone.paint();
		Phone.tick(1);
		assertEquals(0, game.bulletState[0][0]);
		// A bullet that leaves no health destroys the unit.
		game.unitHealth[3] = 3;
		Phone.press(Canvas.FIRE);
		Phone.tick(5);
		assertEquals(5, game.unitState[3]);
		Phone.key(Canvas.KEY_NUM1);
		assertEquals(0, game.selectedWeapon);
	}

	@Test
	public void bombHurtsEveryEnemyOnScreenAfterTwentyFourTicksAndNeedsABombLeft() {
		Phone.play(0);
		Phone.paint();
		Phone.key(Canvas.KEY_NUM3);
		// Key 3 drops a bomb and leaves none.
		assertEquals(0, game.bombsLeft);
		int[] health = game.unitHealth.clone();
		Phone.tick(23);
		// No one is hurt for 23 ticks; the 24th deals the damage and clears the display timer.
		assertArrayEquals(health, game.unitHealth);
		Phone.paint();
		Phone.tick(1);
		assertEquals(0, game.bombDisplayTimer);
		// Enemies 1-3 are above the view (y 30 to 40, the view from y 80 less its 20 px margin);
		// the soldiers 4-6 in it lose the tank's power of 40.
		for (int i = 1; i <= 3; i++) assertEquals(health[i], game.unitHealth[i]);
		for (int i = 4; i <= 6; i++) assertEquals(0, game.unitHealth[i]);
		assertEquals(health[0], game.unitHealth[0]);

		Phone.key(Canvas.KEY_NUM3);
		assertEquals(0, game.bombDisplayTimer);
		assertEquals(0, game.bombsLeft);
	}

	@Test
	public void aDestroyedEnemyCountsByKindAndComesBackAfterEightyTicks() {
		Phone.play(1);
		Phone.clearEnemies();
		// Map 1: slot 1 is a tank, 2 a battery, 4 a soldier.
		int[] slots = { 1, 2, 4 };
		for (int i : slots) {
			// State 2 with no health is a kill: three ticks count one tank, battery and soldier
			// and leave each in state 5.
			game.unitState[i] = 2;
			game.unitHealth[i] = 0;
		}
		Phone.tick(3);
		assertArrayEquals(new int[] { 1, 1, 1, 0 }, game.scores);
		for (int i : slots) assertEquals(5, game.unitState[i]);
		Phone.tick(79);
		// The 80th tick, not the 79th, brings all three back in state 1, slot 1 at its spawn point
		// and battery 2 at full health.
		assertEquals(5, game.unitState[1]);
		Phone.tick(1);
		for (int i : slots) assertEquals(1, game.unitState[i]);
		assertEquals(150, game.unitX[1]);
		assertEquals(90, game.unitY[1]);
		assertEquals(game.unitStat(2, 0), game.unitHealth[2]);
		// Slot 3, cleared with a zero death timer, stays a wreck.
		assertEquals(5, game.unitState[3]);
	}

	@Test
	public void pauseMenuShowsHelpResumesRestartsWithoutLoadingAndGoesBackToTheMenu() {
		Phone.play(0);
		Phone.key(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(GameCanvas.STATE_PAUSE_MENU, game.gamePhase);
		Phone.tick(3);
		Phone.paint();
		// Item 0 shows help, which the right soft key leaves; item 1 resumes.
		Phone.press(Canvas.FIRE);
		assertEquals(GameCanvas.STATE_PAUSED, game.gamePhase);
		Phone.paint();
		Phone.key(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(GameCanvas.STATE_PAUSE_MENU, game.gamePhase);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertEquals(GameCanvas.STATE_PLAYING, game.gamePhase);

		Phone.tick(5);
		// Moves the player and wrecks unit 3 so the restart can be seen to undo both.
		game.unitX[0] += 20;
		game.unitState[3] = 5;
		short[] tile = game.tileData[0];
		Image frame = game.unitFrames[game.unitType[1]][0];
		Phone.key(GameCanvas.KEY_SOFT_LEFT);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertEquals(GameCanvas.STATE_START, game.gamePhase);
		assertEquals(0, game.mapIndex);
		assertEquals(150, game.unitX[0]);
		assertEquals(1, game.unitState[3]);
		// The same tile and frame objects: restart keeps the loaded graphics.
		assertSame(tile, game.tileData[0]);
		assertSame(frame, game.unitFrames[game.unitType[1]][0]);
		Phone.tick(11);
		assertEquals(GameCanvas.STATE_PLAYING, game.gamePhase);

		Phone.key(GameCanvas.KEY_SOFT_RIGHT);
		// Presses stop at item 5, the last; item 4 returns to the main menu.
		for (int i = 0; i < 9; i++) Phone.press(Canvas.DOWN);
		assertEquals(5, game.pauseSel);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		assertEquals(GameCanvas.STATE_MENU, game.gamePhase);
	}
}
