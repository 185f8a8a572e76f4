import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet and its frame table. The table is the data file NAME.f: a count, then per frame
 * six shorts: x, y, width and height of the frame in the sheet, and the x, y offset at which it is
 * drawn. Colour 0 draws the frame's pixels; any other colour fills the frame's area with it
 * (0x1000000 + colour: filled and outlined).
 */
public final class BorderPainter {

	/** scale of each frame, 8.8 fixed point (256 = 1.0) */
	public int[] scales;

	private GameScreen owner;

	private Image sheet;

	private short[] frameX, frameY, frameWidth, frameHeight, offsetX, offsetY;

	public BorderPainter(GameScreen owner) {
		this.owner = owner;
	}

	public void addImage(String name, Image sheet) {
		this.sheet = sheet;
		DataReader reader = owner.openData(name + ".f");
		int count = reader.readCount();
		frameX = new short[count];
		frameY = new short[count];
		frameWidth = new short[count];
		frameHeight = new short[count];
		offsetX = new short[count];
		offsetY = new short[count];
		scales = new int[count];
		for (int i = 0; i < count; i++) {
			frameX[i] = reader.readShort();
			frameY[i] = reader.readShort();
			frameWidth[i] = reader.readShort();
			frameHeight[i] = reader.readShort();
			offsetX[i] = reader.readShort();
			offsetY[i] = reader.readShort();
			scales[i] = 256;
		}
	}

	/** Limits later drawing to left..right, top..bottom. */
	public void clip(Graphics g, int left, int top, int right, int bottom) {
		g.setClip(left, top, right - left, bottom - top);
	}

	/** Draws frame at x, y plus its offset, inside the current clip, which is kept. */
	public void drawSprite(Graphics g, int x, int y, int frame, int color) {
		int scale = scales[frame];
		int left = x + (offsetX[frame] * scale >> 8);
		int top = y + (offsetY[frame] * scale >> 8);
		int width = frameWidth[frame] * scale >> 8;
		int height = frameHeight[frame] * scale >> 8;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(left, top, width, height);
		if (color == 0) {
			g.drawImage(sheet, left - frameX[frame], top - frameY[frame], Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(color & 0xFFFFFF);
			g.fillRect(left, top, width, height);
			if (color > 0xFFFFFF) {
				g.setColor(0);
				g.drawRect(left, top, width - 1, height - 1);
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public int getFrameWidth(int frame) {
		return frameWidth[frame];
	}

	public int getFrameHeight(int frame) {
		return frameHeight[frame];
	}

	/** Whether map point x, y lies in the frame of cell node (frame node + 1). */
	public boolean contains(byte node, int x, int y) {
		int frame = node + 1;
		return x >= offsetX[frame] && y >= offsetY[frame] && x < offsetX[frame] + frameWidth[frame] && y < offsetY[frame] + frameHeight[frame];
	}

	/** Fills a box shading from colorA to colorB, top to bottom when vertical, else left to right. */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int colorA, int colorB, boolean vertical) {
		int steps = vertical ? h : w;
		for (int i = 0; i < steps; i++) {
			int color = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int a = colorA >> shift & 255;
				int b = colorB >> shift & 255;
				color |= a + (b - a) * i / (steps > 1 ? steps - 1 : 1) << shift;
			}
			g.setColor(color);
			if (vertical) {
				g.fillRect(x, y + i, w, 1);
			} else {
				g.fillRect(x + i, y, 1, h);
			}
		}
	}
}
