package commanders;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator's headless phone and works it the way a player does.
class Phone {
	static Commanders midlet;
	static GameCanvas game;

	// Starts the MIDlet as the phone does; its game loop runs.
	static GameCanvas launch() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "commanders.Commanders" });
		midlet = (Commanders) MIDletBridge.getCurrentMIDlet();
		while (Display.getDisplay(midlet).getCurrent() == null) Thread.sleep(10);
		return game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	// Starts the game, waits for the intro, stops the loop so that the test ticks it, and
	// opens the main menu with a key once the title shows.
	static GameCanvas atMenu() throws Exception {
		launch();
		waitFor(GameCanvas.STATE_INTRO_FLASH);
		stopLoop();
		tick(36);
		press(Canvas.FIRE);
		return game;
	}

	static void waitFor(int phase) throws InterruptedException {
		for (int i = 0; i < 2000 && game.gamePhase != phase; i++) Thread.sleep(5);
	}

	// The phone shows a new screen a moment after setCurrent.
	static boolean shows(Displayable screen) throws InterruptedException {
		for (int i = 0; i < 400 && Display.getDisplay(midlet).getCurrent() != screen; i++) Thread.sleep(5);
		return Display.getDisplay(midlet).getCurrent() == screen;
	}

	static Thread loopThread() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals("commanders.GameCanvas") && e.getMethodName().equals("run")) return t;
		return null;
	}

	static void stopLoop() throws InterruptedException {
		game.running = false;
		Thread loop = loopThread();
		if (loop != null) loop.join(2000);
	}

	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			game.updateState();
			game.serviceRepaints();
		}
	}

	static void press(int gameAction) {
		key(game.getKeyCode(gameAction));
	}

	static void key(int keyCode) {
		game.keyPressed(keyCode);
		game.serviceRepaints();
	}

	static void paint() {
		game.paint(Image.createImage(game.screenWidth, game.screenHeight).getGraphics());
	}

	// Back on the main menu, first item selected, the canvas on the screen.
	static void toMenu() {
		Display.getDisplay(midlet).setCurrent(game);
		game.gamePhase = GameCanvas.STATE_MENU;
		game.mainMenuSel = 0;
	}

	// From the main menu: New game, the first tank, the given map, and play after the start screen.
	static void play(int map) {
		toMenu();
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		for (int i = 0; i < map; i++) press(Canvas.RIGHT);
		paint();
		press(Canvas.FIRE);
		tick(11);
		game.random = new Random(7);
	}

	// Takes the enemies off the map: wrecks that never come back.
	static void clearEnemies() {
		for (int i = 1; i < 11; i++) {
			game.unitState[i] = 5;
			game.deathTimer[i] = 0;
		}
	}
}
