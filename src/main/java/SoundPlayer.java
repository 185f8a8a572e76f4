/** Turns a sound resource into the bytes a SubComponent plays (the resources hold plain WAV). */
public class SoundPlayer {

	public byte[] readBytes(byte[] data) {
		return data;
	}
}
