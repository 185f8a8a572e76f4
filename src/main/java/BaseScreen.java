import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Platform layer: full-screen canvas, frame loop, key flags, resources, random numbers and the
 * persisted int array.
 */
public abstract class BaseScreen extends Canvas implements Runnable {

	public static Random random = new Random();

	public int screenWidth;

	public int screenHeight;

	public int screenId;

	/** The save record, kept in the record store "game" (record 1, big-endian ints). */
	public int[] packedValues = new int[166];

	// Press flags: true for the frame a key went down (direction keys also repeat while held).
	public boolean keyLeft;
	public boolean keyRight;
	public boolean upPressed;
	public boolean downPressed;
	public boolean upLeftPressed;
	public boolean upRightPressed;
	public boolean downLeftPressed;
	public boolean downRightPressed;
	public boolean key2Pressed;
	public boolean key4Pressed;
	public boolean key6Pressed;
	public boolean key8Pressed;
	public boolean firePressed;
	public boolean key5Pressed;
	public boolean softLeftPressed;
	public boolean softRightPressed;
	public boolean infoKeyPressed;
	public boolean anyKeyPressed;
	// Held flags: '0' is down (or was tapped this frame); any key is down.
	public boolean scrollKeyHeld;
	public boolean keyHeld;

	private static final int FRAME_MS = 50;
	private static final String STORE = "game";

	// one bit per flag
	private static final int B_LEFT = 1, B_RIGHT = 2, B_UP = 4, B_DOWN = 8, B_UP_LEFT = 16, B_UP_RIGHT = 32,
			B_DOWN_LEFT = 64, B_DOWN_RIGHT = 128, B_2 = 256, B_4 = 512, B_6 = 1024, B_8 = 2048, B_FIRE = 4096,
			B_5 = 8192, B_SOFT_LEFT = 16384, B_SOFT_RIGHT = 32768, B_INFO = 65536, B_SCROLL = 131072,
			B_OTHER = 262144;
	// keys that repeat while held
	private static final int REPEATING = 4095;
	// frames before a held key repeats; then it repeats every frame unless input is consumed
	private static final int FIRST_REPEAT = 8, NEXT_REPEAT = 4;

	private final Object keyLock = new Object();
	private final Object frameLock = new Object();
	private int heldKeys;
	private int newPresses;
	private int repeatDelay;
	private boolean tapped;
	private Thread thread;

	public BaseScreen() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				for (int i = 0; i < packedValues.length && (i + 1) * 4 <= data.length; i++)packedValues[i] = in.readInt();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// no saved record: start with zeros
		}
	}

	public abstract void update();

	public abstract void onHide();

	/** Frame loop, about 20 frames a second. */
	public void run() {
		while (true) {
			long start = System.currentTimeMillis();
			synchronized (frameLock) {
				updateBase();
				update();
			}
			repaint();
			serviceRepaints();
			synchronized (frameLock) {
				clearFlags();
				anyKeyPressed = false;
			}
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Latches the key presses gathered since the last frame into this frame's flags. */
	public void updateBase() {
		int pressed;
		int held;
		synchronized (keyLock) {
			pressed = newPresses;
			held = heldKeys;
			newPresses = 0;
		}
		anyKeyPressed = pressed != 0;
		tapped = (pressed & (B_SOFT_LEFT | B_SOFT_RIGHT)) != 0;
		if ((pressed & REPEATING) != 0) {
			repeatDelay = FIRST_REPEAT;
		} else if ((held & REPEATING) != 0) {
			if (repeatDelay > 0)repeatDelay--;
			if (repeatDelay == 0)pressed |= held & REPEATING;
		}
		keyLeft = (pressed & B_LEFT) != 0;
		keyRight = (pressed & B_RIGHT) != 0;
		upPressed = (pressed & B_UP) != 0;
		downPressed = (pressed & B_DOWN) != 0;
		upLeftPressed = (pressed & B_UP_LEFT) != 0;
		upRightPressed = (pressed & B_UP_RIGHT) != 0;
		downLeftPressed = (pressed & B_DOWN_LEFT) != 0;
		downRightPressed = (pressed & B_DOWN_RIGHT) != 0;
		key2Pressed = (pressed & B_2) != 0;
		key4Pressed = (pressed & B_4) != 0;
		key6Pressed = (pressed & B_6) != 0;
		key8Pressed = (pressed & B_8) != 0;
		firePressed = (pressed & B_FIRE) != 0;
		key5Pressed = (pressed & B_5) != 0;
		softLeftPressed = (pressed & B_SOFT_LEFT) != 0;
		softRightPressed = (pressed & B_SOFT_RIGHT) != 0;
		infoKeyPressed = (pressed & B_INFO) != 0;
		scrollKeyHeld = ((pressed | held) & B_SCROLL) != 0;
		keyHeld = held != 0;
	}

	/** Clears this frame's press flags; a key still held repeats only after a short pause. */
	public void clearInput() {
		clearFlags();
		repeatDelay = NEXT_REPEAT;
	}

	private void clearFlags() {
		keyLeft = keyRight = upPressed = downPressed = false;
		upLeftPressed = upRightPressed = downLeftPressed = downRightPressed = false;
		key2Pressed = key4Pressed = key6Pressed = key8Pressed = false;
		firePressed = key5Pressed = softLeftPressed = softRightPressed = infoKeyPressed = false;
		scrollKeyHeld = false;
	}

	/** After a menu step: a held left/right key steps again only after a pause (not every frame). */
	public void delayKeyRepeat() {
		repeatDelay = NEXT_REPEAT;
	}

	/** True when a soft key was really pressed this frame (not a flag set by the game). */
	public boolean wasTapped() {
		return tapped;
	}

	protected void keyPressed(int keyCode) {
		int bits = keyBits(keyCode);
		synchronized (keyLock) {
			newPresses |= bits;
			heldKeys |= bits;
		}
	}

	protected void keyReleased(int keyCode) {
		int bits = keyBits(keyCode);
		synchronized (keyLock) {
			heldKeys &= ~bits;
		}
	}

	private int keyBits(int keyCode) {
		switch (keyCode) {
			case -1: return B_UP;
			case -2: return B_DOWN;
			case -3: return B_LEFT;
			case -4: return B_RIGHT;
			case -5: return B_FIRE;
			case -6: return B_SOFT_LEFT;
			case -7: return B_SOFT_RIGHT;
			case '1': return B_UP_LEFT;
			case '2': return B_UP | B_2;
			case '3': return B_UP_RIGHT;
			case '4': return B_LEFT | B_4;
			case '5': return B_5;
			case '6': return B_RIGHT | B_6;
			case '7': return B_DOWN_LEFT;
			case '8': return B_DOWN | B_8;
			case '9': return B_DOWN_RIGHT;
			case '*': return B_INFO;
			case '0': return B_SCROLL;
			default:
				break;
		}
		// other devices: arrows and fire by game action; any other key counts only as a key
		try {
			switch (getGameAction(keyCode)) {
				case UP: return B_UP;
				case DOWN: return B_DOWN;
				case LEFT: return B_LEFT;
				case RIGHT: return B_RIGHT;
				case FIRE: return B_FIRE;
				default:
					break;
			}
		} catch (IllegalArgumentException e) {
			// not a key code of this device
		}
		return B_OTHER;
	}

	protected void showNotify() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/** The phone took the screen away (a call, another app): let the game open its pause menu. */
	protected void hideNotify() {
		synchronized (frameLock) {
			onHide();
		}
	}

	protected void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	/** Loads "/name.png"; null when missing. */
	public Image loadImage(String name) {
		try {
			return Image.createImage(new StringBuffer("/").append(name).append(".png").toString());
		} catch (IOException e) {
			return null;
		}
	}

	/** The first image with the opaque pixels of the second drawn over it (either alone when the other is missing). */
	public Image loadImagePair(String first, String second) {
		Image base = loadImage(first);
		Image over = loadImage(second);
		if (base == null || over == null)return base != null ? base : over;
		int w = base.getWidth();
		int h = base.getHeight();
		int[] pixels = new int[w * h];
		base.getRGB(pixels, 0, w, 0, 0, w, h);
		int ow = Math.min(w, over.getWidth());
		int oh = Math.min(h, over.getHeight());
		int[] row = new int[ow];
		for (int y = 0; y < oh; y++) {
			over.getRGB(row, 0, ow, 0, y, ow, 1);
			for (int x = 0; x < ow; x++) {
				if ((row[x] >>> 24) != 0)pixels[y * w + x] = row[x];
			}
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	/** The whole resource "/name"; null when missing. */
	public DataReader openData(String name) {
		byte[] data = readResource(new StringBuffer("/").append(name).toString());
		return data == null ? null : new DataReader(data);
	}

	/** A music track from "/name.mid" (silent when the file is missing). */
	protected Effect loadEffect(String name) {
		return new Effect(readResource(new StringBuffer("/").append(name).append(".mid").toString()));
	}

	private byte[] readResource(String path) {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null)return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0)out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** A random number in [0, n). */
	public int nextRandom(int n) {
		return random.nextInt(n);
	}

	/** Writes packedValues to the record store. */
	public void applyChanges() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < packedValues.length; i++)out.writeInt(packedValues[i]);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// storage full or unavailable: the game goes on unsaved
		}
	}

	private static int[] sines;

	/** Sine in 8.8 fixed point (-256..256); a full turn is 256 angle units. */
	public int lookupSin(int angle) {
		if (sines == null) {
			int[] table = new int[256];
			for (int i = 0; i < 256; i++)table[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
			sines = table;
		}
		return sines[angle & 255];
	}
}
