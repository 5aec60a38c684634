/*
 * Reads the high-score screen before any game, seven default lines, and after one game saved as
 * Max, whose 120 enters ahead of the old 120 and pushes the rest down.
 */
package commanders;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HighScoreTest {
	/**
	 * Two presses down from item 0 open item 2.
	 */
	void openHighScores() {
		Phone.toMenu();
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertEquals(GameCanvas.STATE_HIGH_SCORES, Phone.game.gamePhase);
	}

	@Test
	public void theTableHoldsTheSevenDefaultsOnANewStoreThenTheSavedEntryAfterAGame() throws Exception {
		GameCanvas game = Phone.atMenu();
		openHighScores();
		assertArrayEquals(new String[] { "1.Top  140", "2.Slh  130", "3.Hls  120", "4.Ddd  110", "5.Eee  100", "6.Fff  90", "7.Gaa  80" },
				game.scoreLines);

		// Ten tanks on map 0 at level 3 make 120, which ties third place and takes it.
		Phone.play(0);
		game.scores[0] = 10;
		game.unitHealth[0] = 0;
		game.unitState[0] = 2;
		// Thirteen ticks pass the tank's end and the game-over wait, so FIRE then opens the name
		// form.
		Phone.tick(13);
		Phone.press(Canvas.FIRE);
		game.nameField.setString("Max");
		game.nameListener.commandAction(game.nameListener.okCommand, game.nameForm);
		assertTrue(Phone.shows(game));

		openHighScores();
		assertArrayEquals(new String[] { "1.Top  140", "2.Slh  130", "3.Max  120", "4.Hls  120", "5.Ddd  110", "6.Eee  100", "7.Fff  90" },
				game.scoreLines);
	}
}
