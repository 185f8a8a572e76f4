import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** A sound effect (WAV); silent when the phone cannot play it. */
public class SubComponent {

	private byte[] wav;

	private Player player;

	public SubComponent(GameScreen owner, byte[] wav) {
		this.wav = wav;
	}

	/** Plays the sound from the start. */
	public void trigger() {
		if (wav == null)return;
		try {
			if (player == null) {
				player = Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav");
				player.prefetch();
			} else {
				player.stop();
				player.setMediaTime(0);
			}
			player.start();
		} catch (Exception e) {
			// no sound on this phone (the emulator without a sound device throws
			// IllegalArgumentException): stay silent from now on
			wav = null;
			player = null;
		}
	}
}
