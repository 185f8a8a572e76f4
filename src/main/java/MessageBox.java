import javax.microedition.lcdui.Graphics;

/**
 * Scrolling text box drawn with the owner's bitmap fonts. The text is wrapped to the box width,
 * centred vertically when every line fits, and scrolled one line at a time with up/down or, when
 * a period is given, automatically.
 */
public final class MessageBox {

	private GameScreen owner;

	private int x;

	private int y;

	private int width;

	private int boxHeight;

	private int fontStyle;

	private int letterSpacing;

	private int align;

	private int period;

	private int lineStep;

	/** the text as given to setText */
	public String content;

	/** the wrapped lines */
	public String[] lines = new String[0];

	/** index of the top visible line */
	public int firstLine;

	/** number of lines that fit in the box */
	public int visibleCount;

	/** frames left before the next automatic step; 0 = none pending */
	public int scrollDelay;

	/** free pixels above (and below) the text when every line fits, else 0 */
	public int verticalPadding;

	/** true once the last line has been shown (and its delay has run out) */
	public boolean finished;

	public MessageBox(GameScreen owner) {
		this.owner = owner;
	}

	/**
	 * Sets the text and the layout. fontStyle and letterSpacing are passed to wrapText and
	 * drawText (above 4 the small font). align is drawText's align: 1 centres each line, 2 puts
	 * it at the right, anything else (4) at the left. period is the number of frames between
	 * automatic one-line steps, 0 to scroll with the keys only.
	 */
	public final void setText(String text, int x, int y, int width, int height, int fontStyle, int letterSpacing, int align, int period) {
		this.x = x;
		this.y = y;
		this.width = width;
		boxHeight = height;
		this.fontStyle = fontStyle;
		this.letterSpacing = letterSpacing;
		this.align = align;
		this.period = period;
		lineStep = (fontStyle > 4 ? owner.smallLineHeight : owner.largeLineHeight) + 2;
		setText(text);
	}

	/** Replaces the text, keeps the layout and starts again at the first line. */
	public final void setText(String text) {
		content = text;
		lines = owner.wrapText(text, width, fontStyle, letterSpacing);
		firstLine = 0;
		if ((visibleCount = boxHeight / lineStep) >= lines.length) {
			visibleCount = lines.length;
			verticalPadding = boxHeight - visibleCount * lineStep >> 1;
		} else {
			verticalPadding = 0;
		}
		scrollDelay = period;
		finished = false;
	}

	public final void update() {
		boolean more = firstLine + visibleCount < lines.length;
		if (owner.upPressed && firstLine > 0) {
			firstLine--;
		} else if (owner.downPressed && more) {
			firstLine++;
		} else if (scrollDelay > 0 && --scrollDelay == 0 && more) {
			firstLine++;
			scrollDelay = period;
		}
		if (scrollDelay == 0 && firstLine + visibleCount >= lines.length) {
			finished = true;
		}
	}

	/** true: y of the first visible line; false: height of the visible lines. */
	public final int getExtent(boolean top) {
		return top ? y + verticalPadding : visibleCount * lineStep;
	}

	public final void draw(Graphics g) {
		int lineY = y + verticalPadding;
		for (int i = firstLine; i < firstLine + visibleCount && i < lines.length; i++) {
			String line = lines[i];
			owner.drawText(g, line, x, lineY, letterSpacing, fontStyle, align, width - owner.measureText(line, letterSpacing, fontStyle <= 4));
			lineY += lineStep;
		}
	}
}
