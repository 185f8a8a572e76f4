import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This screen paints every game state from one paint method, branching on state, prevState and
 * subState.
 */
public final class GameScreen extends BitmapMenuScreen {
    private GaugeView gauge;
    private Image publisherLogo;
    public int backgroundColor3;
    private int borderColor;
    private int backgroundColor2;
    private int cursor;
    public int bottomMargin;
    private String bottomText;
    private String rightText;
    private String centerText;
    private boolean blinkOn;
    private String[] menuItems;
    private MessageBox inputHandler2;
    public MessageBox headerPanel;
    private boolean showBottomBar;
    private Image bottomImage;
    private Image labelImage;
    private boolean altLabelEnabled;
    private int[] bonusSlots;
    private int groundY;
    private int selectedIndex;
    private int animState;
    private int areaY;
    private int areaHeight;
    private byte selectedValue;
    private int cursorX3;
    private int cursorY3;
    private int mapWidth;
    private int mapHeight;
    private int bonusCount;
    private Image cursorImage;
    private Image digitSheet;
    private BorderPainter mapFile2;
    public BorderPainter normalSprites;
    private Image[] iconImages;
    public int[] itemXs;
    public int[] itemYs;
    public int[] itemDelays;
    private int hintLevel;
    private int animTick;
    private int textX;
    private int scrollY;
    private int blinkTick;
    private int messagePart;

    /**
     * The clip is reset to the full screen first, because several branches narrow it to crop
     * sprite strips.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // In states 19 and 14 the screen they were entered from (11 or 44) is painted underneath,
        // and the dialog is drawn over it further down.
        if (state != 11 && (state != 19 && state != 14 || prevState != 11)) {
            if (state == 44 || (state == 19 || state == 14) && prevState == 44) {
                int spriteTop = 0;
                int spriteBottom = 0;
                boolean spritesOnTop = true;
                if (subState == 4) {
                    int areaBottom = areaY + areaHeight;
                    // Sprites drop 16 px per tick; for example, tick 5 puts them at 80. Once they
                    // pass the area bottom they are clamped there and painted before the area, so
                    // the area covers them.
                    spriteTop = spriteBottom = frameTick << 4;
                    if (spriteBottom > areaBottom) {
                        spriteBottom = areaBottom;
                        spritesOnTop = false;
                    }
                    // For example, height 320 and area bottom 200 leave a 120 px gap, so the top
                    // is capped at 320 - 60 - cursorY3.
                    int maxTop = screenHeight - (screenHeight - areaBottom >> 1) - cursorY3;
                    if (spriteTop > maxTop) {
                        spriteTop = maxTop;
                    }
                    // These checks keep 0 <= spriteTop <= spriteBottom, even if the cap above went
                    // negative.
                    if (spriteTop < 0) {
                        spriteTop = 0;
                    } else if (spriteTop > spriteBottom) {
                        spriteTop = spriteBottom;
                    }
                    if (!spritesOnTop) {
                        drawSprites(graphics, spriteTop, spriteBottom);
                    }
                    tileImage(graphics, 0, 0, screenWidth, areaY + areaHeight, tabImageSelected);
                    paintCarousel(graphics);
                    drawFrame(graphics, -10000, areaY, -10000);
                }
                if (spritesOnTop) {
                    drawSprites(graphics, spriteTop, spriteBottom);
                }
                if (subState == 5) {
                    int mapW = mapWidth;
                    int mapH = mapHeight;
                    // fixed-point (8.8) scale that fits the whole map on screen
                    int scale = (screenWidth - marginX << 8) / mapW;
                    int scaleY;
                    if ((scaleY = (screenHeight - marginX << 8) / mapH) < scale) {
                        scale = scaleY;
                    }
                    int scaledWidth = mapW * scale >> 8;
                    int scaledHeight = mapH * scale >> 8;
                    int mapX = screenWidth - scaledWidth >> 1;
                    int mapY = screenHeight - scaledHeight >> 1;
                    mapFile2.setClip(graphics, 0, 0, screenWidth, screenHeight);
                    for (int region = 0; region < 41; region++) {
                        // The scale is set for this one region and reset to 256 (1.0) afterwards,
                        // so later draws of the same sprite are unscaled.
                        mapFile2.scales[region + 1] = scale;
                        // An owner of -1 means the region is unowned and gets the fixed colour;
                        // otherwise the owner's side colour is used.
                        int color = regionOwners[region] == -1 ? 10799168 : sideColors[codeMap[regionOwners[region]]];
                        mapFile2.drawSprite(graphics, mapX, mapY, region + 1, 16777216 + color);
                        mapFile2.scales[region + 1] = 256;
                        if (regionStates[region] == 11 && (frameTick & 7) < 4) {
                            graphics.setColor(16777215);
                            // The marker is a 3x3 dot centred on the region's scaled point, raised
                            // by screenHeight / 64.
                            graphics.fillRect(mapX + (regionX[region] * scale >> 8) - 1,
                                    mapY + (regionY[region] * scale >> 8) - (screenHeight >> 6) - 1, 3, 3);
                        }
                    }
                    // This is the visible screen drawn as a rectangle on the minimap at the scaled
                    // cursor. The -1 is there because drawRect covers width + 1 pixels.
                    int viewWidth = (screenWidth * scale >> 8) - 1;
                    int viewHeight = (screenHeight * scale >> 8) - 1;
                    int viewX = mapX - (cursorX * scale >> 8);
                    int viewY = mapY - (cursorY * scale >> 8);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(sideColors[codeMap[playerSide]]);
                    graphics.drawRect(viewX, viewY, viewWidth, viewHeight);
                }
                int frameBottom = -10000;
                if (subState == 3 && (compactMode || menuAction == 20 || menuAction == 27 || menuAction == 111)) {
                    drawBottomPanel(graphics);
                } else if (subState == 4) {
                    frameBottom = areaY + areaHeight;
                    // The frame's bottom edge is only passed once the dropping sprites have
                    // reached the area bottom; otherwise -10000 is passed, as elsewhere when no
                    // edge is given.
                    if (spriteBottom != frameBottom) {
                        frameBottom = -10000;
                    }
                }
                drawFrame(graphics, screenHeight >> 1, -10000, frameBottom);
                if (subState != 4 && state == 44) {
                    if (gameMode == 49) {
                        String hint = getMessage(hintLevel >= 4 ? 171 : 190);
                        if ((frameTick & 7) < 4 || hintLevel >= 4) {
                            drawText(graphics, hint, screenWidth - measureText(hint, -1, true) >> 1, 5, -1, 0, 0, 0);
                        }
                    } else {
                        int flagWidth = digitSheet.getWidth() / 6;
                        String levelText = getMessage(116) + " " + level;
                        // digitSheet holds 6 frames side by side. Clipping to one frame and
                        // shifting the image left by index * flagWidth shows the frame for that
                        // side.
                        graphics.setClip(10, 5, flagWidth, digitSheet.getHeight());
                        graphics.drawImage(digitSheet, 10 - codeMap[playerSide] * flagWidth, 5, 20);
                        // status marker after the level label
                        if ((((BaseScreen) this).counters[14] >> (playerSide << 3) & 0xff) > 0
                                || (((BaseScreen) this).counters[12] & 1 << 10 + playerSide) != 0) {
                            int markerX = 14 + measureText(levelText, -1, true) + flagWidth;
                            int markerY = 5 + (digitSheet.getHeight() - normalSprites.getWidth(19) >> 1);
                            normalSprites.setClip(graphics, 0, 0, screenWidth, screenHeight);
                            normalSprites.drawSprite(graphics, markerX, markerY, 19, 0);
                        }
                        int textY = 5 + (digitSheet.getHeight() - largeLineHeight >> 1);
                        drawText(graphics, levelText, flagWidth + 10 + 2, textY, -1, 0, 0, 0);
                        int coinSize = tabImage.getWidth();
                        int coinX = screenWidth - 10 - coinSize;
                        // In subState 8 the pending bonusSlots[0] cost is already taken off the
                        // displayed money.
                        String money = String.valueOf(costs[playerSide] - (subState == 8 ? bonusSlots[0] : 0));
                        // In compact mode, while blinkTick is positive, the money is hidden on
                        // ticks where (blinkTick & 7) <= 3.
                        if (!compactMode || blinkTick <= 0 || (blinkTick & 7) > 3) {
                            drawText(graphics, money, coinX - 2 - measureText(money, -1, true), textY, -1, 0, 0, 0);
                        }
                        int coinY = textY + (largeLineHeight - coinSize >> 1);
                        graphics.setClip(coinX, coinY, coinSize, coinSize);
                        // tabImage is a vertical strip of 7 frames, and frame 6 is the coin. The
                        // code takes its width as the frame size, so frames must be square.
                        graphics.drawImage(tabImage, coinX, coinY - coinSize * 6, 20);
                    }
                }
                if (subState <= 1 && state == 44 && compactMode && busyCount == 0) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(cursorImage, cursorX3 - 2, cursorY3 - 2, 20);
                }
            }
        } else {
            inputHandler.draw(graphics);
        }
        if (state != 19 && (state != 14 || prevState == 8)) {
            if (state != 1 && state != 64 && state != 62) {
                if (state != 3 && state != 4) {
                    if (state == 6) {
                        drawMessageScreen(graphics, "");
                        inputHandler2.draw(graphics);
                        drawFrame(graphics, screenHeight >> 1, -10000, -10000);
                    } else if (state == 5) {
                        drawMessageScreen(graphics, "");
                        drawFrame(graphics, screenHeight >> 1, -10000, -10000);
                        // The mask 0x15 keeps bits 0, 2 and 4, and only bit 4 can bring the result
                        // to 8 or more, so the prompt shows for 16 ticks and then hides for 16.
                        if ((frameTick & 0x15) < 8) {
                            drawText(graphics, getMessage(112), 0,
                                    screenHeight - bottomMargin + (bottomMargin - smallLineHeight >> 1) - 1, 0, 8, 1,
                                    screenWidth - measureText(getMessage(112), 0, false));
                        }
                    } else if (state == 48) {
                        graphics.setColor(backgroundColor3);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(hintImage, screenWidth - hintImage.getWidth() >> 1,
                                screenHeight - hintImage.getHeight() >> 1, 20);
                        int panelOffset = screenWidth / 10;
                        int height = iconImages[codeMap[hoverCard.owner]].getHeight();
                        int width = iconImages[codeMap[hoverCard.owner]].getWidth();
                        // The width of "X 5" is reserved beside each icon for a count label.
                        int countWidth = measureText("X 5", 0, false);
                        for (int line = 0; line < itemYs.length; line++) {
                            int x = textX;
                            int y = itemYs[line] & 0xffff;
                            // bits 16..20 hold the line's icon kind, 26 means the kind is in the top byte
                            int kind;
                            // Kind 0 means plain text at the line's x, 1..26 means an icon before
                            // the text, and 27..31 means centred text with no icon.
                            if ((kind = itemYs[line] >> 16 & 0x1f) != 0 && kind <= 26) {
                                if (kind == 26) {
                                    // The unsigned shift reads the top byte as 0..255 even when
                                    // bit 31 is set.
                                    kind = itemYs[line] >>> 24;
                                }
                                boolean hasImage = iconImages[kind] != null;
                                int iconWidth;
                                int iconHeight;
                                if (hasImage) {
                                    iconWidth = iconImages[kind].getWidth();
                                    iconHeight = iconImages[kind].getHeight();
                                } else {
                                    // With no portrait image, kind - 6 is used as the sprite
                                    // index, which is the same offset applied to
                                    // hoverCard.unitType below.
                                    kind -= 6;
                                    iconWidth = normalSprites.getWidth(kind);
                                    iconHeight = normalSprites.getHeight(kind);
                                }
                                // This centres the icon plus the reserved count width in the space
                                // right of x, leaving a 5 px right margin.
                                int iconX = x + (screenWidth - x - 5 - (iconWidth + countWidth) >> 1);
                                // A line is only drawn once it lies below the horizontal bar
                                // (panelOffset + height + 10), so lines that have scrolled up
                                // under the panel are skipped.
                                if (y + iconHeight + 2 > panelOffset + height + 10) {
                                    if (hasImage) {
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        graphics.setColor(backgroundColor2);
                                        graphics.fillRect(iconX, y, iconWidth, iconHeight);
                                        graphics.drawImage(iconImages[kind], iconX, y, 20);
                                        graphics.setColor(0);
                                        graphics.drawRect(iconX - 1, y - 1, iconWidth + 1, iconHeight + 1);
                                        graphics.setColor(borderColor);
                                        graphics.drawRect(iconX - 2, y - 2, iconWidth + 3, iconHeight + 3);
                                    } else {
                                        normalSprites.drawSprite(graphics, iconX, y, kind, 0);
                                    }
                                }
                                x = iconX + iconWidth;
                                // The shift applies to the whole sum, so the text is centred
                                // against the icon. For example, icon height 20 and line height 13
                                // move it down 4.
                                y += iconHeight + 1 - smallLineHeight >> 1;
                            } else if (kind > 26) {
                                x += screenWidth - x - 5 - measureText(menuItems[line], 0, false) >> 1;
                            }
                            if (y + smallLineHeight > panelOffset + width + 10) {
                                drawText(graphics, menuItems[line], x, y, 0,
                                        kind != 28 && (kind != 27 || (frameTick & 3) <= 1) ? 8 : 12, 0, 0);
                            }
                        }
                        // Both bars grow 32 px per tick up to the screen size, and the card is
                        // only drawn once both are full.
                        int barWidth = frameTick << 5;
                        int barHeight = frameTick << 5;
                        if (barWidth > screenWidth) {
                            barWidth = screenWidth;
                        }
                        if (barHeight > screenHeight) {
                            barHeight = screenHeight;
                        }
                        tileImage(graphics, 0, panelOffset, barWidth, height + 10, tabImageSelected);
                        tileImage(graphics, panelOffset, 0, width + 10, barHeight, tabImageSelected);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(5578777);
                        graphics.drawRect(0, panelOffset, barWidth - 1, height + 9);
                        graphics.drawRect(panelOffset, 0, width + 9, barHeight - 1);
                        if (barWidth == screenWidth && barHeight == screenHeight) {
                            int cardX = panelOffset + 5;
                            int cardY = panelOffset + 5;
                            graphics.setColor(backgroundColor2);
                            graphics.fillRect(cardX, cardY, width, height);
                            graphics.drawImage(iconImages[codeMap[hoverCard.owner]], cardX, cardY, 20);
                            graphics.setColor(0);
                            graphics.drawRect(cardX - 1, cardY - 1, width + 1, height + 1);
                            graphics.setColor(borderColor);
                            graphics.drawRect(cardX - 2, cardY - 2, width + 3, height + 3);
                            int unitX = cardX + (width - normalSprites.getWidth(hoverCard.unitType - 6) >> 1);
                            int unitY = cardY + ((height - normalSprites.getHeight(hoverCard.unitType - 6) >> 1) + height + 10);
                            int unitWidth = normalSprites.getWidth(hoverCard.unitType - 6);
                            int unitHeight = normalSprites.getHeight(hoverCard.unitType - 6);
                            int flagWidth = digitSheet.getWidth() / 6;
                            int flagHeight = digitSheet.getHeight();
                            // Types 7 and 19 put the flag at the unit's x. Type 10 shifts it left
                            // by a quarter of its width, and other types by half.
                            int flagX = unitX - (hoverCard.unitType != 7 && hoverCard.unitType != 19
                                    ? flagWidth >> (hoverCard.unitType == 10 ? 2 : 1) : 0);
                            int flagY = unitY + unitHeight - 3 * (flagHeight >> 1) + (hoverCard.unitType == 19 ? 3 : 0);
                            graphics.setClip(flagX, flagY, flagWidth, flagHeight);
                            graphics.drawImage(digitSheet, flagX - codeMap[hoverCard.owner] * flagWidth, flagY, 20);
                            // 0..33 strength gives 1 pip, 34..67 gives 2 and 68..101 gives 3. The
                            // backing bar is 4 px tall per pip.
                            int pips = hoverCard.strength / 34 + 1;
                            int pipX = flagX + (flagWidth - 5);
                            flagY++;
                            graphics.setColor(0);
                            graphics.fillRect(pipX, flagY, 4, pips << 2);
                            // When animTick is positive the coloured pips blink, while the black
                            // backing stays drawn.
                            if (animTick <= 0 || (frameTick & 7) < 4) {
                                pipX++;
                                flagY++;
                                // The pips are red (0xFF0000) for 1, yellow for 2 and green for 3
                                // or more.
                                graphics.setColor(pips == 1 ? 16711680 : pips == 2 ? 16776960 : 65280);
                                for (byte pip = 0; pip < pips; pip++) {
                                    graphics.fillRect(pipX, flagY, 2, 2);
                                    flagY += 4;
                                }
                            }
                            normalSprites.drawSprite(graphics, unitX, unitY, hoverCard.unitType - 6, 0);
                            if (hoverCard.count > 1) {
                                drawText(graphics, String.valueOf(hoverCard.count), unitX + unitWidth - 6,
                                        unitY + unitHeight - 6, 0, 8, 0, 0);
                            }
                            inputHandler2.draw(graphics);
                        }
                        drawFrame(graphics, screenHeight >> 1, -10000, -10000);
                    } else if (state == 47) {
                        // For animTick % 6 equal to 1 or 2 the screen turns red, so each item gets
                        // one two-tick flash. With 10 items, flashing stops at tick 60.
                        graphics.setColor(animTick % 6 != 0 && animTick % 6 < 3 && animTick < itemYs.length * 6
                                ? 16711680 : backgroundColor3);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(hintImage, screenWidth - hintImage.getWidth() >> 1,
                                screenHeight - hintImage.getHeight() >> 1, 20);
                        graphics.drawImage(labelImage, 0, scrollY, 20);
                        for (int item = 0; item < itemYs.length; item++) {
                            int width = iconImages[menuIds[item]].getWidth();
                            int height = iconImages[menuIds[item]].getHeight();
                            // Only items within one icon height of the visible screen are drawn.
                            if (itemYs[item] < screenHeight + height && itemYs[item] >= -height) {
                                if (itemDelays[item] >> 8 != 0) {
                                    int flameTop = itemYs[item] - height;
                                    // The high bits of itemDelays give the item's starting y, and
                                    // minTop lies 7/8 of the way from there to the current y, so
                                    // the trail is at most 1/8 of the fall. For example, start 40
                                    // and y 120 give 40 + 7 * 10 = 110.
                                    int minTop = (itemDelays[item] >> 8) + 7 * (itemYs[item] - (itemDelays[item] >> 8) >> 3);
                                    if (flameTop < minTop) {
                                        flameTop = minTop;
                                    }
                                    // Flames are drawn as 3 px columns with jittered tops. The
                                    // clip is reset afterwards so the icon is drawn at full
                                    // screen.
                                    for (int x = itemXs[item]; x < itemXs[item] + width; x += 3) {
                                        BorderPainter.fillGradient(graphics, x, flameTop + waveOffset(5), 3,
                                                itemYs[item] + height - flameTop - waveOffset(5), 16729105, 3343617, true);
                                    }
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                }
                                graphics.drawImage(iconImages[menuIds[item]], itemXs[item], itemYs[item], 20);
                            }
                        }
                        BorderPainter.fillGradient(graphics, 0, groundY + 6, screenWidth, screenHeight - groundY - 6,
                                16729105, 3343617, true);
                        graphics.setColor(16729105);
                        for (int x = 0; x < screenWidth; x += 3) {
                            int flameHeight = waveOffset(6);
                            graphics.fillRect(x, groundY + 6 - flameHeight, 3, flameHeight);
                        }
                        // The final portrait appears 40 ticks after the last flash, and the
                        // wrapped message appears 10 ticks after that.
                        if (animTick > itemYs.length * 6 + 40) {
                            int width = iconImages[menuIds[10]].getWidth();
                            int height = iconImages[menuIds[10]].getHeight();
                            int x = screenWidth - width >> 1;
                            int y = screenHeight - height >> 1;
                            graphics.setColor(0);
                            graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
                            graphics.setColor(borderColor);
                            graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
                            graphics.drawImage(iconImages[menuIds[10]], x, y, 20);
                            if (animTick > itemYs.length * 6 + 40 + 10) {
                                String[] lines = wrapText(getMessage(118), screenWidth - (marginX << 1), 12, 0);
                                for (int line = 0; line < lines.length; line++) {
                                    drawText(graphics, lines[line], screenWidth - measureText(lines[line], 0, false) >> 1,
                                            y + height + 10 + (smallLineHeight + 2) * line, 0, 12, 0, 0);
                                }
                            }
                        }
                        drawFrame(graphics, screenHeight >> 1, -10000, -10000);
                    } else if (state != 42 && state != 32 && state != 46 && state != 43 && state != 50) {
                        if (state != 8 && state != 14 && state != 9 && state != 35 && state != 49 && state != 2) {
                            if (state != 13 && (state < 70 || state > 76)) {
                                if (state == 66) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                    graphics.drawImage(bottomImage, screenWidth - bottomImage.getWidth() >> 1,
                                            inputHandler2.getExtent(true) - bottomImage.getHeight() >> 1, 20);
                                    inputHandler2.draw(graphics);
                                } else if (state == 30 || state == 67) {
                                    drawMessageScreen(graphics, "");
                                    inputHandler2.draw(graphics);
                                    if (edgeImage != null) {
                                        drawFrame(graphics, screenHeight >> 1, -10000, -10000);
                                    }
                                }
                            } else {
                                // Here + binds before ?:, so state 13 gives message 16, states
                                // 70..74 give 224..228, and states 75 and 76 give 27 and 28.
                                drawMessageScreen(graphics, getMessage(state == 13 ? 16 : (state >= 75 ? 22 : 224) + (state - 70)));
                                inputHandler2.draw(graphics);
                                drawFrame(graphics, screenHeight >> 1, -10000, -10000);
                            }
                        } else {
                            int messageId = -1;
                            if (state == 35) {
                                messageId = 31;
                            } else if (state == 14) {
                                messageId = 15;
                            } else if (state == 9) {
                                messageId = 10;
                            } else if (state == 49) {
                                messageId = 171;
                            } else if (state == 8) {
                                messageId = altLabelEnabled ? 211 : 204;
                            }
                            drawMessageScreen(graphics, messageId != -1 ? getMessage(messageId)
                                    : state == 2 ? labels[(menuIds[selectedItem] << 2) + 1] : "");
                            drawMenu(graphics);
                            drawFrame(graphics, screenHeight >> 1, -10000, -10000);
                        }
                    } else {
                        graphics.setColor(backgroundColor3);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        int titleY = 0;
                        int titleBottom = 0;
                        // In state 50 the title and corners are drawn while cursor <= 15, the
                        // header while cursor < 7, and the frame edges while cursor < 22.
                        if (state != 50 || cursor <= 15) {
                            int titleHeight = bottomImage.getHeight();
                            graphics.drawImage(hintImage, screenWidth - hintImage.getWidth() >> 1,
                                    titleHeight + (areaY + areaHeight - titleHeight - hintImage.getHeight() >> 1), 20);
                            int cornerWidth = panelImage.getWidth() >> 1;
                            int cornerHeight = panelImage.getHeight() >> 1;
                            int cornerY = screenHeight - cornerHeight;
                            // The panel image holds its two corners side by side. Each half is
                            // clipped, and the right one is shifted left by one corner width.
                            graphics.setClip(0, cornerY, cornerWidth, cornerHeight);
                            graphics.drawImage(panelImage, 0, cornerY, 20);
                            int rightCornerX = screenWidth - cornerWidth;
                            graphics.setClip(rightCornerX, cornerY, cornerWidth, cornerHeight);
                            graphics.drawImage(panelImage, rightCornerX - cornerWidth, cornerY, 20);
                            if (state != 46 && state != 50) {
                                paintCarousel(graphics);
                            }
                            if (state == 46 || state == 50 && cursor < 7) {
                                headerPanel.draw(graphics);
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            if (state != 43 && state != 32) {
                                titleBottom = 0;
                                int startY = -(bottomImage.getHeight() << 1);
                                // animState 1001000 moves the title 16 px per tick, and any other
                                // value moves it 32 px.
                                int speedShift = animState == 1001000 ? 4 : 5;
                                int direction = state == 43 ? 1 : -1;
                                titleY = startY - (frameTick << speedShift) * direction;
                                // direction is always -1 here, because state 43 takes the other
                                // branch. The title therefore slides down, and it snaps to 0 once
                                // it is at least one step (16 or 32 px) below the top.
                                if (direction * (titleY >> speedShift) < 0) {
                                    titleY = 0;
                                }
                            } else {
                                titleY = scrollY;
                            }
                            graphics.drawImage(bottomImage, screenWidth - bottomImage.getWidth() >> 1, titleY, 20);
                        }
                        if (state == 42 || state == 43) {
                            titleBottom = titleY + bottomImage.getHeight();
                            drawFrame(graphics, -10000, titleBottom, -10000);
                            if (gameMode == 35) {
                                titleBottom += groundY - titleBottom - smallLineHeight - 2 >> 1;
                                // the message holds two parts separated by '*'
                                String message;
                                // Message 159 must contain a '*'. messagePart 0 shows the text
                                // before it, and any other value shows the text after it.
                                int separator = (message = getMessage(159)).indexOf(42);
                                drawScrollingText(graphics, titleBottom,
                                        message.substring(messagePart == 0 ? 0 : separator + 1,
                                                messagePart == 0 ? separator : message.length()), 8, 0);
                            }
                        }
                        if (state == 43) {
                            if (titleY > 0) {
                                drawSprites(graphics, titleY - screenHeight, titleY - screenHeight);
                            }
                            int width = iconImages[codeMap[playerSide]].getWidth();
                            int height = iconImages[codeMap[playerSide]].getHeight();
                            // The portrait slides in from the left by width / 8 per tick and stops
                            // at x = 8.
                            int portraitX = -(width << 1) - tabImage.getWidth() + (width >> 3) * frameTick;
                            int portraitY = titleBottom - height - 2;
                            if (portraitX > 8) {
                                portraitX = 8;
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(backgroundColor2);
                            graphics.fillRect(portraitX, portraitY, width, height);
                            graphics.drawImage(iconImages[codeMap[playerSide]], portraitX, portraitY, 20);
                            // Border 1 is black, and borders 2 and 3 use the side colour. Each
                            // ring is 2 px larger than the one before, minus the 1 px drawRect
                            // adds.
                            for (byte border = 1; border < 4; border++) {
                                graphics.setColor(border == 1 ? 0 : sideColors[codeMap[playerSide]]);
                                graphics.drawRect(portraitX - border, portraitY - border, width + (border << 1) - 1,
                                        height + (border << 1) - 1);
                            }
                            int coinX = portraitX + (width + 4);
                            int coinWidth = tabImage.getWidth();
                            int coinHeight = tabImage.getHeight() / 7;
                            int coinY = portraitY + (height - coinHeight >> 1);
                            String money = "" + (costs[playerSide]
                                    - (menuAction == 23 ? selectedValue * (priceTable[selectedIndex] & 0xffffff) : 0));
                            graphics.setClip(coinX, coinY, coinWidth, coinHeight);
                            graphics.drawImage(tabImage, coinX, coinY - coinHeight * 6, 20);
                            int labelX = coinX + (coinWidth + 3);
                            int labelMiddle = coinY + (coinHeight >> 1);
                            drawText(graphics, getMessage(69), labelX, labelMiddle - smallLineHeight - 1, 0, 12, 0, 0);
                            if (blinkTick <= 0 || (blinkTick & 7) > 3) {
                                drawText(graphics, money, labelX, labelMiddle + 1, 0, 8, 0, 0);
                            }
                            if (gameMode == 49) {
                                String hint = getMessage(hintLevel >= 4 ? 171 : 190);
                                if ((frameTick & 7) < 4 || hintLevel >= 4) {
                                    drawText(graphics, hint, screenWidth - measureText(hint, -1, true) >> 1, 5, -1, 0, 0, 0);
                                }
                            }
                        }
                        int frameTop = -10000;
                        int frameBottom = -10000;
                        if (state == 46 || state == 50 && cursor < 22) {
                            frameTop = areaY;
                            frameBottom = areaY + areaHeight;
                        }
                        drawFrame(graphics, screenHeight >> 1, frameTop, frameBottom);
                    }
                } else if (state == 3) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    gauge.draw(graphics, screenWidth - gauge.width >> 1, screenHeight - gauge.height >> 1);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // If there is no logo image, the studio name is measured and drawn as text
                    // instead.
                    int logoWidth = publisherLogo != null ? publisherLogo.getWidth() : measureText("NORTHWIND STUDIO", 0, false);
                    int centerX = screenWidth - logoWidth >> 1;
                    int logoX;
                    if ((logoX = state == 3 ? -logoWidth + (frameTick << 3) : centerX) > centerX) {
                        logoX = centerX;
                    }
                    if (publisherLogo != null) {
                        graphics.drawImage(publisherLogo, logoX, screenHeight - publisherLogo.getHeight() >> 1, 20);
                    } else {
                        drawText(graphics, "NORTHWIND STUDIO", logoX, screenHeight - smallLineHeight >> 1, 0, 8, 0, 0);
                    }
                }
            } else {
                // Each loading state has its own step count, and the bar fills in proportion to
                // cursor + 1, capped at that count.
                int steps = state == 1 ? 12 : state == 62 ? 7 : 10;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (state == 64 && gameMode != 49) {
                    int panelY = headerPanel.getExtent(true);
                    int panelHeight = headerPanel.getExtent(false);
                    // When every line fits, the panel is padded by half a line at top and bottom;
                    // otherwise it gets only 2 px above.
                    if (headerPanel.visibleCount == headerPanel.lines.length) {
                        panelY -= smallLineHeight >> 1;
                        panelHeight += smallLineHeight;
                    } else {
                        panelY -= 2;
                    }
                    int panelWidth = screenWidth - (marginX << 1);
                    graphics.setColor(backgroundColor2);
                    graphics.fillRect(marginX, panelY, panelWidth, panelHeight);
                    graphics.setColor(borderColor);
                    graphics.drawRect(marginX - 2, panelY - 2, panelWidth + 3, panelHeight + 3);
                    headerPanel.draw(graphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                // In state 1 the title is centred vertically; other states sit it 2 px above the
                // bottom bar.
                int titleY = screenHeight - bottomImage.getHeight() - (state == 1 ? 0 : bottomMargin + 2);
                if (state == 1) {
                    titleY >>= 1;
                }
                int titleX = screenWidth - bottomImage.getWidth() >> 1;
                graphics.drawImage(bottomImage, titleX, titleY, 20);
                int progress;
                if ((progress = cursor + 1) > steps) {
                    progress = steps;
                }
                if (labelImage != null) {
                    int barWidth;
                    // For example, a 182 px bar with 10 steps and cursor 4 fills 182 * 5 / 10 = 91
                    // px.
                    int filledWidth = (barWidth = labelImage.getWidth()) * progress / steps;
                    int barX = titleX + (bottomImage.getWidth() - barWidth >> 1);
                    // the bar's offset inside the title depends on which image size was loaded
                    int barY = titleY + (barWidth == 273 ? 63 : barWidth == 182 ? 42 : 31);
                    graphics.setClip(barX, barY, filledWidth, labelImage.getHeight());
                    graphics.drawImage(labelImage, barX, barY, 20);
                }
            }
        } else {
            drawMessageScreen(graphics, getMessage(state == 19 ? 6 : 15));
            drawMenu(graphics);
        }
        // In gameMode 49 during state 43, the softkey bar is hidden unless one of the listed menu
        // conditions holds.
        if (blinkOn && (gameMode != 49 || state != 43 || hintLevel == 4 || menuAction >= 29
                || menuAction != -1 && selectedValue == 2
                || menuAction == -1 && animState == 0 && selectedIndex == 3)) {
            if (showBottomBar) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(frameColorTop);
                graphics.fillRect(0, screenHeight - bottomMargin, screenWidth, bottomMargin);
                graphics.setColor(separatorColor);
                // A 1 px separator line is drawn just above the bottom bar.
                graphics.fillRect(0, screenHeight - bottomMargin - 1, screenWidth, 1);
            }
            int textY = screenHeight - bottomMargin + (bottomMargin - smallLineHeight >> 1) - 1;
            // The text inset grows by a quarter of the corner image width when that image exists.
            int textInset = cornerImage == null ? 4 : (cornerImage.getWidth() >> 2) + 4;
            // softkey labels are compared by identity with the shared label strings
            if (centerText == "") {
                if (bottomText != "" && (gameMode != 49 || (frameTick & 7) >= 4 || (state != 44 || subState != 3)
                        && (state != 43 || (menuAction == -1 || selectedValue != 2)
                        && (menuAction != -1 || animState != 0 || selectedIndex != 3)) || hintLevel == 4
                        || menuAction >= 29 || menuAction < -1 || menuAction == 20)
                        && (state != 44 || !compactMode || (frameTick & 7) >= 4 || bonusCount != 0
                        || bottomText != getMessage(154))) {
                    drawText(graphics, bottomText, textInset, textY, 0, 16, 0, 0);
                }
                if (rightText != "") {
                    drawText(graphics, rightText, -textInset, textY, 0, 16, 2, screenWidth - measureText(rightText, 0, false));
                    return;
                }
            } else {
                drawText(graphics, centerText, screenWidth - measureText(centerText, 0, false) >> 1, textY, 0, 16, 0, 0);
            }
        }
    }
}
