import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BitmapMenuScreen
{
	private static final int MODE_OFFSET_EDITOR = 44;
	private static final int MODE_SENTENCE_EDITOR = 43;

	private static final int MODE_MAP_EDITOR = 42;

	private int borderColor, highlightColor, cellColor;

	private MessageBox inputHandler2;
	public MessageBox headerPanel;
	
	private boolean reverseSlide;
	private Image bottomImage, labelImage, backImage;
	private int carouselX, carouselY, selectedIndex, visibleCount, itemCount, cellSpacing, scrollState, cellSize;
	private int textAreaTop, textAreaHeight;
	private byte selectedValue;
	private int settleTime, cursorX, cursorY;
	private Image digitSheet;
	public BorderPainter normalSprites, buildingFile;
	private Image[] iconImages;
	private byte hoverUnit;
	private int slideY, blinkTimer, currentPlayer;


	private void updateState()
	{
		int prevIndex = selectedIndex;
		// With a single item there is no navigation, selection or animation, but the info box
		// below is still updated.
		if (itemCount != 1)
		{
			/* In some cases, we want selection changes to be animated,
			 * so we add a delay between each transition. */
			if (scrollState < 1000000)
			{
				int stepLimit = (cellSize + 2 + cellSpacing) >> 2;
				if (scrollState != 0)		// if we're changing the selected item
				{
					// animate the transition of the selected item.
					int direction = scrollState > 0 ? 1 : -1;
					scrollState += direction * 4;
					// Each scroll step moves 4 pixels, so a full cell takes stepLimit steps. With
					// cellSize 24 and cellSpacing 6, (24+2+6)>>2 = 8 steps, so scrollState reaches
					// ±32 before the index changes.
					if (direction * (scrollState >> 2) == stepLimit)
					{
						scrollState = 0;
						// change selection
						selectedIndex -= direction;
					}
				}
			} else if (scrollState < 1001000)	// selection effect in progress
				scrollState += 16;
			else if (screenMode == MODE_SENTENCE_EDITOR || screenMode == 32)	// slide towards the target position
			{
				if (!keyHeld && anyKeyPressed)
					scrollState = 1001001;
				int targetY = screenMode == MODE_SENTENCE_EDITOR ? 0 :
							(carouselY - (screenHeight >> 6) - (bottomImage != null ? bottomImage.getHeight() : 0)) >> 1;
				// Shift binds looser than minus, so this is (±screenHeight) >> (4 or 5, minus 1 in
				// the sentence editor). With screenHeight 320 and a shift of 4, the step is 20
				// pixels per frame.
				int d = (reverseSlide ? -1 : 1) * screenHeight >> (scrollState == 1001000 ? 5 : 4) -
						 		(screenMode == MODE_SENTENCE_EDITOR ? 1 : 0);
				if (slideY > targetY || reverseSlide)
				{
					slideY -= d;
					if (slideY <= targetY)
					{
						slideY = targetY;
						scrollState = 0;
					}
				}
			}

			boolean canMove = true;
			// Once the current player is ready, input is ignored and the selection effect starts
			// by itself at frameCounter 4.
			if (screenMode == MODE_MAP_EDITOR && subMode == 33 && playerReady[currentPlayer])
			{
				canMove = false;
				if (frameCounter == 4)
					scrollState = 1000000;
			}
			if (scrollState == 0 && canMove)
			{
				if ((fireKeyPressed | selectKeyPressed | softKeyPressed)
						&& screenMode != MODE_OFFSET_EDITOR && screenMode != MODE_SENTENCE_EDITOR)
				{
					if (screenMode == MODE_MAP_EDITOR && subMode == 35)
						playerChoices[currentPlayer] = (byte) selectedIndex;
					scrollState = 1000000;
					
					setKeyState(-1, -1, 8, true);
					updateSubComponent(9);
				} else if (leftPressed | rightPressed) {
					// Left gives a positive offset, so the icons move right and selectedIndex
					// drops by one once the slide completes.
					scrollState = leftPressed ? 4 : -4;
					onScroll();
				}

				if (selectedIndex != prevIndex)
				{
					// wrap the selection around
					if (selectedIndex < 0)
						selectedIndex = itemCount + selectedIndex;
					else if (selectedIndex >= itemCount)
						selectedIndex %= itemCount;

					// setText is given the new item's text, and firstLine and scrollDelay are put
					// back afterwards so the info box keeps its scroll position.
					int savedScroll = inputHandler2.firstLine;
					int savedFlag = inputHandler2.scrollDelay;
					inputHandler2.setText(buildInfoText(items[selectedIndex]));
					inputHandler2.firstLine = savedScroll;
					inputHandler2.scrollDelay = savedFlag;
					// If the restored position already shows the last line, scrollDelay is
					// cleared.
					if (inputHandler2.firstLine + inputHandler2.visibleLines >= inputHandler2.lines.length)
						inputHandler2.scrollDelay = 0;
					
					updateSubComponent(8);
				}
			}
		}

		inputHandler2.update();

	}

	private void paintCarousel(Graphics g)
	{
		/** lateral margin (on each side) for container **/
		final int CONTAINER_MARGIN = 3;

		int iconSize = cellSize;
		int containerHeight = iconSize + CONTAINER_MARGIN * 2;
		// Example: 5 cells of 24 with spacing 6 gives 5*32-6+4 = 158.
		int containerWidth = visibleCount * (iconSize + 2 + cellSpacing) - cellSpacing + 4;

		g.setClip(carouselX - CONTAINER_MARGIN, carouselY - CONTAINER_MARGIN, containerWidth, containerHeight);

		// scroll offset of the icons
		int selectedOffset = scrollState < 1000000 ? scrollState : 0;
		int x = carouselX + selectedOffset;

		// Example: with visibleCount 5 and selectedIndex 7, cells 5 to 9 are drawn. While sliding,
		// one extra cell is added on the side the icons move in from.
		int cur = selectedIndex - (visibleCount >> 1);
		if (selectedOffset > 0)
		{
			--cur;
			x -= iconSize + 2 + cellSpacing;
		}

		int end = selectedIndex + visibleCount - (visibleCount >> 1) + (scrollState < 0 ? 1 : 0);
		int selX = -1;

		for (int i = cur; i < end; ++i)
		{
			// Only the selected cell is shown under popup 23, but x still advances so it keeps its
			// position.
			if (popupState == 23 && i != selectedIndex)
			{
				x += iconSize + 2 + cellSpacing;
				continue;
			}
			int rcur = i;
			// Fix index overflow
			if (rcur < 0)
				rcur = itemCount + rcur;
			else if (rcur >= itemCount)
				rcur = rcur % itemCount;
			boolean isSel;
			// isSel stays false during a slide, so no cell is highlighted mid-scroll.
			if ((isSel = i == selectedIndex && selectedOffset == 0))
			{
				// Paint the selection effect
				if (scrollState >= 1000000 && scrollState < 1001000)
				{
					g.setClip(0, 0, screenWidth, screenHeight);
					SelectionEffect.paint(g, screenWidth >> 1, carouselY + (iconSize >> 1), scrollState - 1000000, iconSize);
				}
				g.setClip(x, carouselY, iconSize, iconSize);
				g.drawImage(labelImage, x, carouselY, Graphics.TOP | Graphics.LEFT);
				g.setClip(carouselX - CONTAINER_MARGIN, carouselY - CONTAINER_MARGIN, containerWidth, containerHeight);
			} else {
				g.setColor(cellColor);
				g.fillRect(x, carouselY, iconSize, iconSize);
			}
			Image icon;
			// Items without an image are drawn from a sprite sheet
			if ((icon = items[rcur] >= 100 ? backImage : iconImages[items[rcur]]) == null)
			{
				BorderPainter painter = items[rcur] >= 100 ? buildingFile : normalSprites;
				int cellIndex = items[rcur] - (items[rcur] >= 100 ? 100 : 6);
				painter.setClipBounds(g, carouselX - CONTAINER_MARGIN, carouselY - CONTAINER_MARGIN,
						carouselX - CONTAINER_MARGIN + containerWidth, carouselY + iconSize + CONTAINER_MARGIN);
				painter.drawFrame(g, x + (iconSize - painter.getWidth(cellIndex) >> 1),
					carouselY + (iconSize - painter.getHeight(cellIndex) >> 1), cellIndex, 0);
				g.setClip(carouselX - CONTAINER_MARGIN, carouselY - CONTAINER_MARGIN, containerWidth, containerHeight);
			} else
				g.drawImage(icon, x + (iconSize - icon.getWidth() >> 1),
							carouselY + (iconSize - icon.getHeight() >> (items[rcur] < 6 ? 0 : 1)),
							Graphics.TOP | Graphics.LEFT);
			// Paint the digit of the selected index from the digit sheet
			if (screenMode == 32 && isSel)
			{
				int digitWidth = digitSheet.getWidth() / 6;
				int digitHeight = digitSheet.getHeight();
				int digitX = x + iconSize - digitWidth - 1;
				int digitY = carouselY + iconSize - digitHeight + CONTAINER_MARGIN;
				g.setClip(digitX, digitY, digitWidth, digitHeight);
				// The sheet holds 6 equal frames in a row. Shifting it left by selectedIndex
				// frames inside a one-frame clip shows frame selectedIndex, so it must stay below
				// 6.
				g.drawImage(digitSheet, digitX - digitWidth * selectedIndex, digitY,
						Graphics.TOP | Graphics.LEFT);
				g.setClip(carouselX - CONTAINER_MARGIN, carouselY - CONTAINER_MARGIN, containerWidth, containerHeight);
			}
			// The selected frame is drawn after the loop so that neighbouring borders cannot paint
			// over it.
			if (isSel)
				selX = x - 2;
			else {
				g.setColor(0x000000);
				g.drawRect(x - 1, carouselY - 1, iconSize + 1, iconSize + 1);
				g.setColor(borderColor);
				g.drawRect(x - 2, carouselY - 2, iconSize + 2 + 1, iconSize + 2 + 1);
			}

			// Paint the amount of the item
			if ((screenMode == MODE_MAP_EDITOR && subMode == 33)
					|| (screenMode == MODE_OFFSET_EDITOR && hoverUnit != -1))
			{
				// While choosing a value, the count shown is reduced by selectedValue.
				String s = String.valueOf(itemStock.amounts[rcur]
						- (screenMode == MODE_OFFSET_EDITOR && popupState == 23 && rcur == selectedIndex ? selectedValue : (byte) 0));
				int stringWidth = textWidth(s, 0, false);
				int textX = x + iconSize - stringWidth - 1;
				// The text is drawn only when it fits inside the container, and it blinks for the
				// selected item while blinkTimer runs.
				if (textX >= carouselX - CONTAINER_MARGIN
						&& textX + stringWidth < carouselX - CONTAINER_MARGIN + containerWidth
						&& (popupState != 23 || rcur != selectedIndex || blinkTimer <= 0
							|| (blinkTimer & 7) >= 4))
				{
					drawText(g, s, textX, carouselY + iconSize - fontHeight - 1, 0, 8, 0, 0);
					g.setClip(carouselX - CONTAINER_MARGIN, carouselY - CONTAINER_MARGIN, containerWidth, containerHeight);
				}
			} else if (screenMode == MODE_SENTENCE_EDITOR) {
				// Mark items whose available count is zero, blinking white when selected
				if (availableCount(rcur) == 0)
					drawMarker(g, x + iconSize - 5 - 2,
						carouselY + iconSize - 5 - 2, 5, (isSel && (frameCounter & 7) > 3 ? 0xFFFFFF : 0xFF0000), 0);
			} else if (screenMode == MODE_MAP_EDITOR && (items[rcur] == playerChoices[0]
					|| items[rcur] == playerChoices[1]))
			{
				// Label the items chosen by the players
				String s = items[rcur] == playerChoices[0]
							&& (playerChoices[0] != playerChoices[1] || (frameCounter & 0xF) < 8) ? "1UP" : "CPU";
				int stringWidth = textWidth(s, 0, false);
				int textX = x + iconSize - stringWidth - 1;
				if (textX >= carouselX - CONTAINER_MARGIN
						&& textX + stringWidth < carouselX - CONTAINER_MARGIN + containerWidth)
				{
					drawText(g, s, textX, carouselY + iconSize - fontHeight - 1, 0, 12, 0, 0);
					g.setClip(carouselX - CONTAINER_MARGIN, carouselY - CONTAINER_MARGIN, containerWidth, containerHeight);
				}
			}
			x += cellSpacing + iconSize + 2;
		}
		if (selX != -1)
		{
			g.setColor(0x000000);
			g.drawRect(selX + 1, carouselY - 1, iconSize + 1, iconSize + 1);
			g.setColor(items[selectedIndex] < 6 ? itemColors[items[selectedIndex]] : highlightColor);
			g.drawRect(selX, carouselY - 2, iconSize + 3, iconSize + 3);
			g.drawRect(selX - 1, carouselY - 3, iconSize + 5, iconSize + 5);
		}

		// Now we paint the arrows left and right of the carousel
		boolean canMove = true;
		if (screenMode == MODE_MAP_EDITOR && subMode == 33 && playerReady[currentPlayer])
			canMove = false;
		if ((frameCounter & 7) > 3 && popupState == -1
				&& itemCount != 1 && canMove)
		{
			int y = carouselY + ((iconSize - glyphHeight) >> 1);
			drawText(g, ">", carouselX + containerWidth - 2, y, 0, 4, 0, 0);
			int arrowWidth = textWidth("<", 0, true);
			drawText(g, "<", carouselX - arrowWidth - 4, y, 0, 4, 0, 0);
		}

		// Popup over the carousel
		if (popupState != -1 && (screenMode == MODE_SENTENCE_EDITOR || screenMode == MODE_OFFSET_EDITOR))
		{
			paintPopup(g);
			if (popupState == 23) {
				// Draw the value selection box
				int boxY = headerPanel.getPadding(true)
							+ headerPanel.getPadding(false) + headerPanel.height;
				int boxHeight = textAreaTop + textAreaHeight - boxY - 4;
				int y = boxY + (boxHeight - fontHeight >> 1);

				int boxWidth = textWidth("10", 0, false) + 4;
				int boxX = screenWidth - boxWidth >> 1;

				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(highlightColor);
				g.fillRect(boxX, y - 1, boxWidth, fontHeight + 3);
				g.setColor(cellColor);
				g.fillRect(boxX + 1, y, boxWidth - 2, fontHeight + 1);

				if ((frameCounter & 7) > 3)
				{
					if (selectedValue != 1)
						drawText(g, "<", boxX - textWidth("<", 0, false) - 1, y, 0, 8, 0, 0);
					// The arrows mark the limits of selectedValue: 1 at the left and the available
					// amount at the right.
					if (selectedValue != (screenMode == MODE_SENTENCE_EDITOR
						? availableCount(selectedIndex) : (int) itemStock.amounts[selectedIndex]))
						drawText(g, ">", boxX + boxWidth + 1, y, 0, 8, 0, 0);
				}
				String selStr = String.valueOf(selectedValue);

				int selWidth = textWidth(selStr, 0, false);
				drawText(g, selStr, screenWidth - selWidth >> 1, y, 0, 8, 0, 0);
			}
			// With a popup open, the title and description are skipped.
			return;
		}

		// Paint the item's title (the text before '*') and its description
		String text = getText((items[selectedIndex] < 100 ? 70 : -5) + items[selectedIndex]);
		// The text must contain '*', or substring throws.
		String s = text.substring(0, text.indexOf('*'));
		drawText(g, s, 0, textAreaTop + 4, 0, 8, 1, screenWidth - textWidth(s, 0, false));
		inputHandler2.paint(g);
		if (screenMode != MODE_OFFSET_EDITOR)
			paintTextArea(g, -10000, textAreaTop, textAreaTop + textAreaHeight);

	}

	/**
	 * Moves the cursor towards the given cell by steps of 4 pixels.
	 * Returns true once the cursor has rested on the cell for 25 calls.
	 */
	private boolean settleCursor(int cellIndex)
	{
		boolean done = false;
		int targetX = gridX + cellOffsetX[cellIndex];
		int targetY = gridY + cellOffsetY[cellIndex] - 3;
		if (cursorX == targetX && cursorY == targetY)
		{
			// Increase the timer.
			if (++settleTime >= 25)
				done = true;
		} else {
			// Within 4 pixels the cursor snaps to the target, so it never overshoots. Example: 10
			// becomes 14, then 18, then 20.
			if (cursorX >= targetX - 4 && cursorX <= targetX + 4)
				cursorX = targetX;
			else
				cursorX += 4 * (cursorX < targetX ? 1 : -1);
			if (cursorY >= targetY - 4 && cursorY <= targetY + 4)
				cursorY = targetY;
			else
				cursorY += 4 * (cursorY < targetY ? 1 : -1);
		}
		return done;
	}
}
