package commanders;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Commanders extends MIDlet {
	GameCanvas gameCanvas;

	public void startApp() {
		// The phone calls startApp again after a pause; the game is built only once.
		if(gameCanvas == null) {
			gameCanvas = new GameCanvas(Display.getDisplay(this), this);
			Display.getDisplay(this).setCurrent(gameCanvas);
			new Thread(gameCanvas).start();
		}
	}
	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {
		// Ends the game loop before the MIDlet goes.
		if(gameCanvas != null) gameCanvas.running = false;
		notifyDestroyed();
	}
}
