/*
 * Checks that Exit, from the main menu with the loop running and from the pause menu, clears
 * running, lets the loop thread end and leaves the MIDlet no longer current.
 */
package commanders;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitFromTheMainMenuEndsTheMidletAndItsGameLoop() throws Exception {
		GameCanvas game = Phone.launch();
		Phone.waitFor(GameCanvas.STATE_INTRO_FLASH);
		while (game.frameCounter <= 35) Thread.sleep(20);
		Phone.press(Canvas.FIRE);
		// Six presses down reach item 6, the last of the main menu.
		for (int i = 0; i < 6; i++) Phone.press(Canvas.DOWN);
		Thread loop = Phone.loopThread();
		assertNotNull(loop);
		Phone.press(Canvas.FIRE);
		assertFalse(game.running);
		loop.join(2000);
		assertFalse(loop.isAlive());
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void exitFromThePauseMenuEndsTheMidlet() throws Exception {
		GameCanvas game = Phone.atMenu();
		Phone.play(0);
		// atMenu stopped the loop, so running is set again for the check below to show Exit
		// clearing it.
		game.running = true;
		Phone.key(GameCanvas.KEY_SOFT_RIGHT);
		for (int i = 0; i < 5; i++) Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertFalse(game.running);
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
