import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Boot to the main menu by keys: 1 loading, 4 logo, 3 splash, 2 language, 6 sound, 5 title, 8 menu. */
public class StartTest {

	@Test
	public void startsAndReachesMainMenu() {
		EmulatorHarness.start();
		assertScreen(1, 2000);
		assertScreen(4, 10000);
		assertScreen(3, 10000);
		// six locales in game.jad, so the language list shows
		assertScreen(2, 10000);
		EmulatorHarness.press(-5);
		assertScreen(6, 5000);
		// soft-left answers "sound on"
		EmulatorHarness.press(-6);
		assertScreen(5, 5000);
		assertTrue(GameScreen.instance.soundOn);
		EmulatorHarness.press('1');
		assertScreen(8, 5000);
	}

	private static void assertScreen(int id, long timeoutMs) {
		EmulatorHarness.waitForScreen(id, timeoutMs);
		assertEquals(id, EmulatorHarness.screenId());
	}
}
