import javax.microedition.lcdui.Graphics;

/**
 * The burst drawn around the chosen cell of a carousel while its selection runs: rings that grow
 * from the cell's size outwards and fade from white to the background.
 */
public final class SelectionEffect {

	public static void paint(Graphics g, int x, int y, int progress, int size) {
		for (int ring = 0; ring < 3; ring++) {
			int radius = (size >> 1) + (progress >> 2) - ring * 6;
			if (radius <= 0)continue;
			int shade = 255 - (progress >> 1) - ring * 40;
			if (shade < 0)shade = 0;
			g.setColor(shade << 16 | shade << 8 | shade);
			g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
		}
	}
}
