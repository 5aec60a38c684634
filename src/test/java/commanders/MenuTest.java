/*
 * Works the main menu and the screens it opens on one shared canvas: selection limits, each item's
 * screen, the level picker and what it does to kill points, the settings list from both menus, and
 * the instruction scroll. @Before returns to the menu, and tests that change the level or vibrate
 * set them back.
 */
package commanders;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.atMenu();
	}

	@Before
	public void menu() {
		Phone.toMenu();
	}

	/**
	 * Six presses up reach item 0 from any item; the right soft key then opens the selected one.
	 */
	void select(int item) {
		for (int i = 0; i < 6; i++) Phone.press(Canvas.UP);
		for (int i = 0; i < item; i++) Phone.press(Canvas.DOWN);
		Phone.key(GameCanvas.KEY_SOFT_RIGHT);
	}

	@Test
	public void mainMenuSelectionStopsAtBothEndsAndOpensEachItem() throws Exception {
		Phone.press(Canvas.UP);
		assertEquals(0, game.mainMenuSel);
		for (int i = 0; i < 9; i++) Phone.press(Canvas.DOWN);
		assertEquals(6, game.mainMenuSel);

		// Item 3 shows the settings list as its own screen and leaves gamePhase at STATE_MENU.
		int[] screens = { GameCanvas.STATE_PLAYER_SELECT, GameCanvas.STATE_LEVEL_SELECT, GameCanvas.STATE_HIGH_SCORES,
				GameCanvas.STATE_MENU, GameCanvas.STATE_INSTRUCTIONS, GameCanvas.STATE_CREDITS };
		for (int item = 0; item < screens.length; item++) {
			Phone.toMenu();
			select(item);
			assertEquals(GameCanvas.mainMenuItems[item], screens[item], game.gamePhase);
			if (item == 3) assertTrue(Phone.shows(game.settingsList));
			else Phone.paint();
		}
	}

	@Test
	public void levelStaysWithinOneToTenAndSetsWhatAKillIsWorth() {
		select(1);
		// From the default index 2, four presses left stop at 0 and twelve right at 9.
		for (int i = 0; i < 4; i++) Phone.press(Canvas.LEFT);
		assertEquals(0, game.difficultyLevel);
		for (int i = 0; i < 12; i++) Phone.press(Canvas.RIGHT);
		assertEquals(9, game.difficultyLevel);
		Phone.paint();
		Phone.key(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(GameCanvas.STATE_MENU, game.gamePhase);

		// One tank on map 0 at level 10 is worth 10 + 0 + 9 points.
		Phone.play(0);
		Phone.clearEnemies();
		game.scores[0] = 1;
		game.unitHealth[0] = 0;
		game.unitState[0] = 2;
		Phone.tick(3);
		assertEquals(GameCanvas.STATE_GAME_OVER, game.gamePhase);
		assertEquals(19, game.scores[3]);
		// Restores the default index 2.
		game.difficultyLevel = 2;
	}

	@Test
	public void settingsShowTheValuesAndBackKeepsThemAndReturnsWhereItCameFrom() throws Exception {
		select(3);
		// Entry 0 is sound and 1 vibrate, as the fields read after back show; both start on.
		assertTrue(game.settingsList.isSelected(0));
		assertTrue(game.settingsList.isSelected(1));
		game.settingsList.setSelectedIndex(0, false);
		// Back copies the marks into soundOn and vibrateOn and returns to the screen the list was
		// opened from.
		game.commandAction(game.backCommand, game.settingsList);
		assertFalse(game.soundOn);
		assertTrue(game.vibrateOn);
		assertEquals(GameCanvas.STATE_MENU, game.gamePhase);
		assertTrue(Phone.shows(game));

		Phone.play(0);
		Phone.key(GameCanvas.KEY_SOFT_LEFT);
		// Item 3 of the pause menu opens the same list, which still shows sound off.
		for (int i = 0; i < 3; i++) Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertTrue(Phone.shows(game.settingsList));
		assertFalse(game.settingsList.isSelected(0));
		game.settingsList.setSelectedIndex(0, true);
		game.settingsList.setSelectedIndex(1, false);
		game.commandAction(game.backCommand, game.settingsList);
		assertTrue(game.soundOn);
		assertFalse(game.vibrateOn);
		assertEquals(GameCanvas.STATE_PAUSE_MENU, game.gamePhase);
		assertTrue(Phone.shows(game));

		// A later visit from the main menu goes back to the menu.
		Phone.toMenu();
		select(3);
		game.commandAction(game.backCommand, game.settingsList);
		assertEquals(GameCanvas.STATE_MENU, game.gamePhase);
		// Restores vibrate for the tests after.
		game.vibrateOn = true;
	}

	@Test
	public void instructionsScrollWithinTheirLinesAndCreditsAndBackReturnToTheMenu() {
		select(4);
		assertEquals(0, game.scrollLine);
		Phone.press(Canvas.UP);
		assertEquals(0, game.scrollLine);
		for (int i = 0; i < 30; i++) Phone.press(Canvas.DOWN);
		// The scroll stops with the last seven lines in view.
		assertEquals(GameCanvas.instructionLines.length - 7, game.scrollLine);
		Phone.paint();
		Phone.key(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(GameCanvas.STATE_MENU, game.gamePhase);

		select(5);
		assertEquals(GameCanvas.STATE_CREDITS, game.gamePhase);
		Phone.paint();
		Phone.key(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(GameCanvas.STATE_MENU, game.gamePhase);
	}
}
