import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BitmapMenuScreen {

	public BorderPainter normalSprites;
	public BorderPainter buildingFile;
	private int borderColor;
	private int backgroundColor2;
	public int backgroundColor3;
	public MessageBox headerPanel;
	private String hintText;
	private int areaY;
	private int areaHeight;
	private Image backImage;
	private boolean compactLayout;

	private Image iconFor(int code) {
		// The flag is reset on every call and set only when an image for a code of 100 or more
		// fails to load.
		compactLayout = false;
		if (code <= -10 && code > -16) {	//-10 to -15
			return loadImage("BS");
		}
		if (code >= 9 && code <= 11) {
			return loadImage("R");
		}

		char prefix = 'E';

		if ((code == 111 && menuAction != -1) || code == 0) {
			prefix = 'A';
			code = (code != 0) ? codeMap[cardFlags[lastSlot]] : codeMap[playerSide];
		} else if (code == 2 || code == 12) {
			prefix = 'A';
			code = (code != 12) ? 23 : 9;
		} else {
			switch (code) {
				case 14:
					code = 22;
					break;
				case 15:
					code = 17;
					break;
				case 16:
					code = 19;
					break;
				case 24:
					code = 101;
					break;
			}
		}
		Image image = loadImage(String.valueOf(prefix) + code);
		if (image == null && code >= 100) {
			compactLayout = true;
		}
		return image;
	}

	public final void drawScreen(Graphics g) {
		if (screenId != 43 && menuAction != 200 && menuAction != 23) {
			g.setClip(0, areaY, screenWidth, areaHeight);
			g.setColor(backgroundColor3);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(hintImage, (screenWidth - hintImage.getWidth()) >> 1, areaY + ((areaHeight - hintImage.getHeight()) >> 1), 20);

			int quadW = panelImage.getWidth() >> 1;
			int quadH = panelImage.getHeight() >> 1;
			int startY = areaY + areaHeight - quadH;
			g.setClip(0, startY, quadW, quadH);
			g.drawImage(panelImage, 0, startY, 20);

			int startX = screenWidth - quadW;
			g.setClip(startX, startY, quadW, quadH);
			// The image is drawn quadW further left so its top-right quarter lands in the
			// bottom-right clip, while the left corner shows the top-left quarter.
			g.drawImage(panelImage, startX - quadW, startY, 20);
		}

		int lineY = areaY + (borderImage.getHeight() >> 3);
		if (hintText != null) {
			boolean showLevel;
			if (gameMode == 49 && ((menuAction >= 31 && menuAction < 100) || menuAction <= -10)) {
				showLevel = true;
			} else {
				showLevel = false;
			}

			// For example, level 23 is shown as 3.
			drawText(g, lineY, showLevel ? getMessage(171) + " " + (level / 10 + 1) + "." : hintText, 4, -1);
			lineY += largeLineHeight;

			if (showLevel) {
				drawText(g, lineY + 1, hintText, 12, 0);
				lineY += smallLineHeight + 2;
			}
		}

		int dimH, meshY = 0;
		if ((backImage != null || compactLayout) && screenId != 43) {
			dimH = 0;
			int activeCol = 0;
			BorderPainter activeMesh = null;
			if (compactLayout) {
				activeCol = menuAction == 24 ? 101 : menuAction;
				activeMesh = activeCol >= 100 ? buildingFile : normalSprites;
				// Codes from 100 index buildingFile from zero, others index normalSprites from 6;
				// action 24 becomes 101, which is tile 1 of buildingFile.
				dimH = activeCol - (activeCol >= 100 ? 100 : 6);
				meshY = activeMesh.widthOf(dimH);
				activeCol = activeMesh.heightOf(dimH);
			} else {
				meshY = backImage.getWidth();
				activeCol = backImage.getHeight();
				// strip images: select the frame row for the current action
				if (menuAction <= -10) {
					activeCol /= 7;
					dimH = -10 - menuAction;
				} else if (menuAction >= 9 && menuAction <= 11) {
					dimH = menuAction - 9;
					activeCol /= 6;
				}
			}

			if (compactLayout) {
				// This adds a one-pixel margin on each side, matching the tile drawn at iconX + 1,
				// iconY + 1.
				meshY += 2;
				activeCol += 2;
			}

			int iconX = (screenWidth - meshY) >> 1;
			// This centres the icon between the text lines and the top of the header panel.
			int iconY = lineY + ((headerPanel.headerHeight(true) - lineY - activeCol) >> 1);
			g.setClip(iconX, iconY, meshY, activeCol);
			g.setColor(backgroundColor2);
			g.fillRect(iconX, iconY, meshY, activeCol);
			
			if (compactLayout) {
				activeMesh.draw(g, iconX, iconY, iconX + meshY, iconY + activeCol);
				activeMesh.drawTile(g, iconX + 1, iconY + 1, dimH, 0);
			} else {
				// The strip is moved up by activeCol * dimH so only frame dimH falls inside the
				// clip.
				g.drawImage(backImage, iconX, iconY - (activeCol * dimH), 20);
			}

			// The clip is widened before drawing, because the two border rectangles lie outside
			// the icon's clip.
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.drawRect(iconX - 1, iconY - 1, meshY + 1, activeCol + 1);
			g.setColor((menuAction != 0) ? borderColor : rawCosts[codeMap[playerSide]]);
			g.drawRect(iconX - 2, iconY - 2, meshY + 3, activeCol + 3);
			if (menuAction == 22 || menuAction == 15) {
				g.setColor(16711680);
				g.drawLine(iconX, iconY, iconX + meshY - 1, iconY + activeCol - 1);
				g.drawLine(iconX, iconY + activeCol - 1, iconX + meshY - 1, iconY);
			} else if (menuAction == 19 && (flags[12] & 1<<26 + playerSide) != 0) {
				g.setColor(16711680);
				g.drawLine(iconX, iconY, iconX + meshY - 1, iconY + activeCol - 1);
				g.drawLine(iconX, iconY + activeCol - 1, iconX + meshY - 1, iconY);
			}
		}

		drawFrame(g, -10000, areaY, areaY + areaHeight);
		headerPanel.draw(g);
	}
}
