import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu (screen 19) on the map and in a fight: resume, help over the game, quit. */
public class PauseMenuTest {

	private static void screen(int id) {
		assertTrue("screen " + id, EmulatorHarness.waitForScreen(id, 10000));
	}

	@Test
	public void pauseOnTheMapAndInAFight() {
		EmulatorHarness.startCampaign();
		EmulatorHarness.press(-7);
		screen(19);
		EmulatorHarness.choose(44);
		screen(44);
		EmulatorHarness.press(-7);
		screen(19);
		EmulatorHarness.choose(8);
		// on the map, quitting asks with dialog 20 over the map
		assertTrue(EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return ((Integer) EmulatorHarness.get("menuAction")) == 20 && ((Integer) EmulatorHarness.get("phase")) == 3;
			}
		}, 5000));
		EmulatorHarness.press(-6);
		screen(8);

		EmulatorHarness.choose(35);
		screen(35);
		// the list opens on the last fight's kind, which the computer sides may have set to 7
		EmulatorHarness.chooseWhere(null, 0);
		screen(64);
		EmulatorHarness.sleep(1000);
		EmulatorHarness.press(-5);
		screen(11);
		EmulatorHarness.press(-7);
		screen(19);
		EmulatorHarness.choose(11);
		screen(11);
		EmulatorHarness.press(-7);
		screen(19);
		EmulatorHarness.choose(14);
		screen(14);
		EmulatorHarness.press(-7);
		screen(19);
		EmulatorHarness.choose(8);
		screen(30);
		EmulatorHarness.press(-6);
		screen(8);
	}
}
