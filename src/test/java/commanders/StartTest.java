/*
 * Lets the phone's own loop run through the splash to the intro, checks the loading bar's count
 * and two loaded resources, then ticks by hand to show when FIRE opens the menu.
 */
package commanders;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
	@Test
	public void logosThenTheLoadingBarThenTheIntroAndAKeyAfterTheTitleOpensTheMenu() throws Exception {
		GameCanvas game = Phone.launch();
		Phone.waitFor(GameCanvas.STATE_SPLASH);
		assertEquals(GameCanvas.STATE_SPLASH, game.gamePhase);
		Phone.waitFor(GameCanvas.STATE_INTRO_FLASH);
		assertEquals(GameCanvas.STATE_INTRO_FLASH, game.gamePhase);
		// drawLoadingBar only paints in STATE_LOADING_BAR: one segment for each step of the load.
		assertEquals(18, game.progressBars);
		assertNotNull(game.titleImage);
		assertNotNull(game.gameOverSound);

		Phone.stopLoop();
		while (game.frameCounter < 35) game.updateState();
		Phone.press(Canvas.FIRE);
		assertEquals(GameCanvas.STATE_INTRO_FLASH, game.gamePhase);
		// FIRE at frame 35 is ignored; after one more update it opens the menu at item 0.
		game.updateState();
		Phone.press(Canvas.FIRE);
		assertEquals(GameCanvas.STATE_MENU, game.gamePhase);
		assertEquals(0, game.mainMenuSel);
	}
}
