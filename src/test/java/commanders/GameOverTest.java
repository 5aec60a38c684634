/*
 * Ends games by setting kill counts and dropping the player's tank to zero health in state 2, then
 * checks the score, the name form's rank and label, the saved table and the return to the menu;
 * saveName fires the form's OK command directly.
 */
package commanders;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The second game starts from the table that the first one left.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.atMenu();
	}

	// Plays the map, scores the kills and lets the player's tank be destroyed.
	void die(int map, int tanks, int batteries, int soldiers) {
		Phone.play(map);
		Phone.clearEnemies();
		game.scores[0] = tanks;
		game.scores[1] = batteries;
		game.scores[2] = soldiers;
		game.unitHealth[0] = 0;
		game.unitState[0] = 2;
		Phone.tick(3);
		assertEquals(GameCanvas.STATE_GAME_OVER, game.gamePhase);
		Phone.tick(1);
	}

	void saveName(String name) {
		game.nameField.setString(name);
		game.nameListener.commandAction(game.nameListener.okCommand, game.nameForm);
	}

	@Test
	public void deathScoresTheKillsThenTheNameFormSavesTheNameAtItsRank() throws Exception {
		// Map 2 at level 3: a tank is worth 14, a battery 7 and a soldier 6.
		die(2, 5, 2, 3);
		// 5 × 14 + 2 × 7 + 3 × 6 = 70 + 14 + 18 = 102.
		assertEquals(102, game.scores[3]);
		// After seven more ticks FIRE still does nothing; after an eighth it opens the form.
		Phone.tick(7);
		Phone.press(Canvas.FIRE);
		assertFalse(Phone.shows(game.nameForm));
		Phone.tick(1);
		Phone.press(Canvas.FIRE);
		assertTrue(Phone.shows(game.nameForm));
		// 102 lies between Ddd's 110 and Eee's 100, so index 4, shown as No. 5.
		assertEquals(4, game.playerRank);
		assertEquals("No. 5 : 102 points", game.nameField.getLabel());
		saveName("Ace");
		assertEquals(GameCanvas.STATE_HIGH_SCORES, game.gamePhase);
		assertTrue(Phone.shows(game));
		assertEquals("4.Ddd  110", game.scoreLines[3]);
		assertEquals("5.Ace  102", game.scoreLines[4]);
		assertEquals("6.Eee  100", game.scoreLines[5]);
		assertEquals("7.Fff  90", game.scoreLines[6]);
		Phone.paint();
		Phone.key(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(GameCanvas.STATE_MENU, game.gamePhase);
	}

	@Test
	public void laterAnEmptyNameIsSavedBlankAndAScoreBelowTheTableGoesToTheMenu() throws Exception {
		// A map 7 tank at level 3 is worth 10 + 7 + 2 = 19; twenty make 380, the top of the table.
		die(7, 20, 0, 0);
		Phone.tick(8);
		Phone.press(Canvas.FIRE);
		assertEquals(0, game.playerRank);
		saveName("");
		assertEquals("1.  380", game.scoreLines[0]);

		// No kills ranks below all seven lines, so FIRE skips the form.
		die(0, 0, 0, 0);
		Phone.tick(8);
		Phone.press(Canvas.FIRE);
		assertEquals(GameCanvas.STATE_MENU, game.gamePhase);
		assertTrue(Phone.shows(game));
	}
}
