/*
 * Builds the game screen on the first start, shows it on every start, and writes the save record
 * when the app is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Creates the game screen once and shows it. */
public class GameMidlet extends MIDlet {

	private GameScreen screen;

	protected void startApp() {
		// startApp also runs on resume, so one screen and its state are kept.
		if (screen == null) {
			screen = new GameScreen();
			screen.setMidlet(this);
			screen.initialize();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (screen != null)screen.applyChanges();
	}
}
