import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
// TEMPORARY stand-in until the map issue's BorderPainter is written.
public final class BorderPainter {
	public int[] scales = new int[64];
	public BorderPainter(GameScreen owner) {}
	public void addImage(String name, Image sheet) {}
	public void clip(Graphics g, int left, int top, int right, int bottom) {}
	public void drawSprite(Graphics g, int x, int y, int frame, int color) {}
	public int getFrameWidth(int frame) { return 16; }
	public int getFrameHeight(int frame) { return 16; }
	public boolean contains(byte node, int x, int y) { return false; }
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int colorA, int colorB, boolean vertical) { g.setColor(colorA); g.fillRect(x, y, w, h); }
}
