/*
 * Drives the running game through the emulator harness the way a player would, by key presses and
 * menu choices, and checks screen ids, settings fields and stored values. Every test calls
 * mainMenu, which boots the program only on the first call and otherwise backs out to screen 8
 * from wherever an earlier test left it. Settings are checked for persistence by building a new
 * GameScreen, which reads packedValues back from storage. The name-ascending order puts the exit
 * test last, so earlier tests still have a live MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The main menu entries, by keys from the main menu; the exit runs last as it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	/**
	 * Static so that it outlives the per-test instances JUnit creates. The listener fills it and
	 * dBuyLinkOpensTheUrl reads it.
	 */
	private static String requestedUrl;

	/** Starts once, then comes back to the main menu by soft-right presses. */
	private static GameScreen mainMenu() {
		// Only the first test passes through the startup screens 2, 6 and 5. Later calls reuse the
		// running instance.
		if (GameScreen.instance == null) {
			EmulatorHarness.start();
			// Registered once, since it sits inside the boot branch. It keeps the latest message
			// text that contains "URL".
			Message.addListener(new MessageListener() {
				public void showMessage(int level, String title, String text, Throwable throwable) {
					if (text.indexOf("URL") != -1)requestedUrl = text;
				}
			});
			EmulatorHarness.waitForScreen(2, 10000);
			EmulatorHarness.press(-5);
			EmulatorHarness.waitForScreen(6, 5000);
			EmulatorHarness.press(-7);
			EmulatorHarness.waitForScreen(5, 5000);
			EmulatorHarness.press('1');
		}
		// Each try waits up to a second for screen 8 before pressing again. Five tries cover menus
		// a few levels deep, and the assert fails if the menu is still not reached.
		for (int i = 0; i < 5 && !EmulatorHarness.waitForScreen(8, 1000); i++)EmulatorHarness.press(-7);
		assertEquals(8, EmulatorHarness.screenId());
		return GameScreen.instance;
	}

	private static MessageBox textBox(GameScreen game) {
		try {
			// setAccessible lets the test read the box whatever the field's access.
			java.lang.reflect.Field field = GameScreen.class.getDeclaredField("textBox");
			field.setAccessible(true);
			return (MessageBox) field.get(game);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void screen(int id) {
		assertTrue("screen " + id, EmulatorHarness.waitForScreen(id, 5000));
	}

	@Test
	public void aLanguageChangesTextsAndIsKept() {
		GameScreen game = mainMenu();
		String english = game.getMessage(1);
		EmulatorHarness.choose(9);
		screen(9);
		EmulatorHarness.choose(2);
		screen(2);
		EmulatorHarness.choose(1);
		screen(9);
		assertEquals(1, game.languageIndex);
		assertNotEquals(english, game.getMessage(1));
		// The fresh screen loads stored values, so this shows the language choice was saved and
		// not only set in memory.
		GameScreen restarted = new GameScreen();
		assertEquals(1, restarted.packedValues[1]);
		assertEquals(1, restarted.packedValues[2]);
		EmulatorHarness.choose(2);
		screen(2);
		EmulatorHarness.choose(4);
		screen(9);
		assertEquals(4, game.languageIndex);
		assertNotEquals(english, game.getMessage(1));
		EmulatorHarness.choose(2);
		screen(2);
		// Ending on language 0 brings back the English text compared at the start.
		EmulatorHarness.choose(0);
		screen(9);
		assertEquals(english, game.getMessage(1));
	}

	@Test
	public void bSoundAndTipsAreKept() {
		GameScreen game = mainMenu();
		EmulatorHarness.choose(9);
		screen(9);
		assertFalse(game.soundOn);
		// Choice 6 cycles the sound setting: the first pick turns it on with mode 1, and the
		// second moves it to mode 2. The waits allow for the change to show up after the key
		// press.
		EmulatorHarness.choose(6);
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return GameScreen.instance.soundOn;
			}
		}, 2000);
		assertEquals(1, game.soundMode);
		EmulatorHarness.choose(6);
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return GameScreen.instance.soundMode == 2;
			}
		}, 2000);
		final boolean tips = game.tipsOn;
		EmulatorHarness.choose(73);
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return GameScreen.instance.tipsOn != tips;
			}
		}, 2000);
		EmulatorHarness.press(-7);
		screen(8);
		assertEquals(!tips, game.tipsOn);
		GameScreen restarted = new GameScreen();
		assertEquals(2, restarted.packedValues[3]);
		// Tips are stored as bit 30 of packedValues[8].
		assertEquals(!tips, (restarted.packedValues[8] & 0x40000000) != 0);
	}

	@Test
	public void cHelpPagesAndAboutScroll() {
		GameScreen game = mainMenu();
		EmulatorHarness.choose(14);
		screen(14);
		int scrolled = 0;
		for (int page = 0; page < 7; page++) {
			EmulatorHarness.chooseWhere(null, page);
			screen(70 + page);
			final MessageBox text = textBox(game);
			// Only pages with more lines than fit can scroll. One press of -2 must then show
			// firstLine 1.
			if (text.lines.length > text.visibleCount) {
				EmulatorHarness.press(-2);
				assertTrue(EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
					public boolean holds() {
						return text.firstLine == 1;
					}
				}, 2000));
				scrolled++;
			}
			EmulatorHarness.press(-7);
			screen(14);
		}
		// At least one of the seven pages has to exercise the scroll path.
		assertTrue(scrolled > 0);
		EmulatorHarness.press(-7);
		screen(8);
		EmulatorHarness.choose(13);
		screen(13);
		assertTrue(textBox(game).lines.length > 0);
		EmulatorHarness.press(-7);
		screen(8);
	}

	@Test
	public void dBuyLinkOpensTheUrl() {
		GameScreen game = mainMenu();
		EmulatorHarness.choose(65);
		screen(67);
		EmulatorHarness.press(-6);
		screen(8);
		// The URL text arrives through the message listener, possibly after the menu returns, so
		// the test waits up to three seconds.
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return requestedUrl != null;
			}
		}, 3000);
		assertTrue(requestedUrl, requestedUrl.indexOf("http://localhost") != -1);
	}

	@Test
	public void zExitThroughTheConfirmDialog() {
		GameScreen game = mainMenu();
		EmulatorHarness.choose(22);
		screen(30);
		EmulatorHarness.press(-6);
		screen(67);
		EmulatorHarness.press(-7);
		screen(66);
		// The exit passes dialogs 30, 67 and 66 and is over once screenId reaches 22.
		assertTrue(EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return GameScreen.instance.screenId == 22;
			}
		}, 10000));
	}
}
