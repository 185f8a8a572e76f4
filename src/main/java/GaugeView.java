import javax.microedition.lcdui.Graphics;

/** The splash gauge: a bar that fills over about 50 frames, with a light block sweeping along it. */
public class GaugeView {

	public int width = 100;

	public int height = 8;

	private int tick;

	public void update() {
		tick++;
	}

	public void draw(Graphics g, int x, int y) {
		int inner = width - 4;
		int filled = tick >= 50 ? inner : inner * tick / 50;
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(0x3060C0);
		g.fillRect(x + 2, y + 2, filled, height - 4);
		// a 8 px block that sweeps across the filled part
		if (filled > 8) {
			g.setColor(0x90B0FF);
			g.fillRect(x + 2 + (tick * 4) % (filled - 7), y + 2, 8, height - 4);
		}
	}
}
