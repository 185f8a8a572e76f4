import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** A music track (MIDI); silent when it has no data or the phone cannot play it. */
public class Effect {

	private byte[] data;

	private Player player;

	public Effect(byte[] data) {
		this.data = data;
	}

	/** Starts the track from the beginning: loops -1 plays forever, else that many times. */
	public void play(int loops) {
		if (data == null)return;
		try {
			if (player == null) {
				player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
				player.realize();
			} else {
				player.stop();
				player.setMediaTime(0);
			}
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			// no sound on this phone: stay silent
			data = null;
			player = null;
		}
	}

	public void stop() {
		if (player == null)return;
		try {
			player.stop();
		} catch (Exception e) {
			// already stopped or closed
		}
	}
}
