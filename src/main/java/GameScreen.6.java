import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BitmapMenuScreen
{
    private Image titleImage;
    public int backgroundColor3;
    public int bottomMargin;
    public TextPanel headerPanel;
    private boolean rankLoaded;
    private Image bottomImage;
    private int textWidth;
    private String hintText;
    private Image backImage;
    private boolean compactLayout;
    private int[] bonusSlots;
    private int[] changeEntries;
    private int areaY;
    private int areaHeight;
    private int tutorialTimer;
    private int cameraX;
    private int cameraY;
    /** Last drawn buffer offsets; 1000000 marks the buffer for a full redraw */
    private int cooldown;
    private int lastOffsetY;
    private Image digitSheet;
    private BorderPainter mapFile;
    /** Image (Temporary buffer) */
    private Image bufferImage;
    public BorderPainter normalSprites;
    public BorderPainter buildingFile;
    private Image[] iconImages;
    public int[] itemXs;
    public int[] itemYs;
    public int[] itemWidths2;
    public int[] itemDelays;
    private int menuPhase;
    private byte focusUnit;
    private byte hoverUnit;
    private int cursorX2;
    private int cursorY2;
    private int animTimer;
    private int changeDelay;
    private Card battleUnit;
    private Image statusIcons;
    private Image bannerFrames;
    private Image bannerImage;
    private Image claw01;
    private int[] bannerX;
    private int[] bannerY;
    private byte[] bannerFrame;
    private int[] markersShow;
    private int[] markersYs;
    private byte[] markersPos;
    private static short[] levelThresholds;
    private static short[] offsetXs;
    private static short[] offsetYs;
    private byte[] choices;
    private short[] chosenOffsets;
    private int animFrame;

    /**
     * Skips the full-screen fill on screen 19, and on screen 14 unless stage is 8, so those
     * screens keep what is already drawn behind the message.
     */
    private void drawMessageScreen(Graphics g, String s)
    {
        if(screenId != 19 && (screenId != 14 || stage == 8))
        {
            g.setColor(backgroundColor3);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if(titleImage != null && stage != 44)
        {
            // Anchor 20 is Graphics.TOP | LEFT, so the image is centred horizontally at the top
            // edge.
            g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, 0, 20);
            if(rankLoaded)
            {
                if(bottomImage != null)
                {
                    g.drawImage(bottomImage, screenWidth - bottomImage.getWidth() >> 1, screenHeight - bottomImage.getHeight() - bottomMargin - largeLineHeight - 1, 20);
                }
                for(int i = 0; i < 2; i++)
                {
                    // Icon positions are shifted right 8 bits (1/256 pixel units). The sine term
                    // makes each icon bob, and using the icon height in the phase keeps icons of
                    // different heights out of step.
                    g.drawImage(iconImages[i], itemXs[i] >> 8, (itemYs[i] >> 8) + (lookupSin(frameFlags + (iconImages[i].getHeight() << 1)) >> 6), 20);
                }
            }
        }
        if(s != "")
        {
            drawScrollingText(g, textWidth - largeLineHeight >> 1, s, 4, -1);
        }
    }
    /** Scroll the ground */
    private void scrollGround()
    {
        // The buffer is a wrap-around tile of the ground. dx/dy is where the seam falls, always
        // 1..w and 1..h. With w=128 and cameraX=300: x=256 and dx=128-44=84.
        int w = bufferImage.getWidth();
        int h = bufferImage.getHeight();
        int x = cameraX / w * w;
        int y = cameraY / h * h;
        int dx = w - cameraX % w;
        int dy = h - cameraY % h;
        Graphics g = bufferImage.getGraphics();
        // A seam that moved on both axes at once, or jumped more than 32 pixels on either, cannot
        // be patched strip by strip, so the whole buffer is marked for a redraw.
        if(cooldown != 0xf4240 && (cooldown != dx && lastOffsetY != dy || Math.abs(cooldown - dx) > 32 || Math.abs(lastOffsetY - dy) > 32))
        {
            cooldown = 0xf4240;
        }
        // flag/flag1 mean the full width/height must be redrawn on that axis, either because of a
        // full redraw or because the seam did not move on it.
        boolean flag = cooldown == 0xf4240 || cooldown == dx;
        boolean flag1 = cooldown == 0xf4240 || lastOffsetY == dy;
        // Each of the four blocks repaints only the strip of its quadrant exposed by the seam's
        // move. After a full redraw, all four quadrants are painted whole.
        if(cooldown == 0xf4240 || dx > cooldown || dy > lastOffsetY)
        {
            drawGroundQuadrant(g, x, y, flag ? 0 : cooldown, flag1 ? 0 : lastOffsetY, dx, dy);
        }
        if(cooldown == 0xf4240 || dx < cooldown || dy > lastOffsetY)
        {
            drawGroundQuadrant(g, x + w, y, dx, flag1 ? 0 : lastOffsetY, flag ? w : cooldown, dy);
        }
        if(cooldown == 0xf4240 || dx > cooldown || dy < lastOffsetY)
        {
            drawGroundQuadrant(g, x, y + h, flag ? 0 : cooldown, dy, dx, flag1 ? h : lastOffsetY);
        }
        if(cooldown == 0xf4240 || dx < cooldown || dy < lastOffsetY)
        {
            drawGroundQuadrant(g, x + w, y + h, dx, dy, flag ? w : cooldown, flag1 ? h : lastOffsetY);
        }
        // Stored only after drawing, so the comparisons above still see the previous seam.
        cooldown = dx;
        lastOffsetY = dy;
    }
    /** Draw a quadrant of the map */
    private void drawGroundQuadrant(Graphics g, int x, int y, int l, int i1, int j1, int k1)
    {
        // l, i1, j1 and k1 are left, top, right and bottom in buffer coordinates. Width and height
        // are their differences.
        tileImage(g, l, i1, j1 - l, k1 - i1, titleImage);
        mapFile.clipRegion(g, l, i1, j1, k1);
        mapFile.drawSprite(g, -cameraX + cursorX + x, -cameraY + cursorY + y, 0, 0);
        // Slots with cardFlags -1 are skipped, as are slots whose bounding box lies entirely off
        // screen.
        for(int i = 0; i < 41; i++)
        {
            if( cardFlags[i] != -1 
                && cursorX + itemXs[i] <= screenWidth && cursorY + itemYs[i] <= screenHeight 
                && cursorX + itemWidths2[i] >= 0 && cursorY + itemDelays[i] >= 0)
            {
                mapFile.drawSprite(g, -cameraX + cursorX + x, -cameraY + cursorY + y, i + 1, rawCosts[codeMap[cardFlags[i]]]);
            }
        }
    }
    /** Draw sprites */
    private void drawSprites(Graphics g, int dy, int dx)
    {
        int k = 0;
        int l = bufferImage.getWidth();
        int i1 = bufferImage.getHeight();
        int j1 = cameraX % l;
        int k1 = cameraY % i1;
        // Java % keeps the sign of cameraX, so a negative camera would otherwise give negative
        // split points.
        j1 = Math.abs(j1);
        k1 = Math.abs(k1);
        // The buffer is blitted as four pieces around the seam, which undoes the wrap-around
        // layout from scrollGround.
        if(!clipTo(g, j1, dy + k1, l - j1, i1 - k1, dx, null))
        {
            g.drawImage(bufferImage, j1, dy + k1, 20);
        }
        if(!clipTo(g, 0, dy + k1, j1, i1 - k1, dx, null))
        {
            g.drawImage(bufferImage, -l + j1, dy + k1, 20);
        }
        if(!clipTo(g, j1, dy, l - j1, k1, dx, null))
        {
            g.drawImage(bufferImage, j1, -i1 + k1 + dy, 20);
        }
        if(!clipTo(g, 0, dy, j1, k1, dx, null))
        {
            g.drawImage(bufferImage, -l + j1, -i1 + k1 + dy, 20);
        }
        dy += cursorY;
        if(screenId == 44)
        {
            // (frameFlags & 7) > 3 shows the highlight on 4 of every 8 frames. 16777215 is
            // 0xFFFFFF.
            if(variant == 0 && compactMode && hoverUnit == -1 && focusUnit != -1 && cardFlags[focusUnit] == playerSide && (frameFlags & 7) > 3 && cursorX + itemXs[focusUnit] <= screenWidth && cursorY + itemYs[focusUnit] <= screenHeight && cursorX + itemWidths2[focusUnit] >= 0 && cursorY + itemDelays[focusUnit] >= 0 && !clipTo(g, 0, 0, screenWidth, screenHeight, dx, mapFile))
            {
                mapFile.drawSprite(g, cursorX, cursorY, focusUnit + 1, 16777215);
            }
            if((variant == 1 || ( variant == 5 && rank == 1 )) && compactMode || gameMode == 49 && level == 0 )
            {
                for(int i2 = 0; i2 < cardLevels.length; i2++)
                {
                    if(cardLevels[i2] >= 41)
                    {
                        continue;
                    }
                    // The focused unit uses mask 15, so it blinks at half the rate of the others:
                    // on 8 of every 16 frames, not 4 of 8.
                    int j2 = cardLevels[i2] != focusUnit ? 7 : 15;
                    if((frameFlags & j2) <= j2 >> 1 || cursorX + itemXs[cardLevels[i2]] > screenWidth || cursorY + itemYs[cardLevels[i2]] > screenHeight || cursorX + itemWidths2[cardLevels[i2]] < 0 || cursorY + itemDelays[cardLevels[i2]] < 0 || clipTo(g, 0, 0, screenWidth, screenHeight, dx, mapFile))
                    {
                        continue;
                    }
                    mapFile.drawSprite(g, cursorX, dy, cardLevels[i2] + 1, j2 != 15 ? 16777215 : rawCosts[codeMap[playerSide]]);
                    if(j2 == 15)
                    {
                        mapFile.drawSprite(g, cursorX, dy, cardLevels[i2] + 1, 0x1000000 + rawCosts[codeMap[playerSide]]);
                    }
                }

            } 
            else if(variant == 7 && (frameFlags & 7) > 3 && frameFlags < 16 && cursorX + itemXs[focusUnit] <= screenWidth && cursorY + itemYs[focusUnit] <= screenHeight && cursorX + itemWidths2[focusUnit] >= 0 && cursorY + itemDelays[focusUnit] >= 0 && !clipTo(g, 0, 0, screenWidth, screenHeight, dx, mapFile))
            {
                mapFile.drawSprite(g, cursorX, dy, focusUnit + 1, rawCosts[codeMap[lastIndex]]);
            }
        }
        int img_w = statusIcons.getWidth() >> 2;
        int img_h = statusIcons.getHeight() >> 2;
        int l3 = 0;
        for(int k3 = 0; k3 < 40; k3++)
        {
            int j5 = cursorX + offsetXs[chosenOffsets[k3]];
            int l5 = dy + offsetYs[chosenOffsets[k3]];
            if(clipTo(g, j5, l5, img_w, img_h, dx, null))
            {
                continue;
            }
            // Only choices below 28 get an icon. The column is the index of the first threshold
            // above the offset, or 3 if none is; the row is choices & 3.
            if(choices[k3] < 28)
            {
                l3 = 3;
                for(byte byte3 = 0; byte3 < levelThresholds.length; byte3 = (byte)(byte3 + 1))
                {
                    if(chosenOffsets[k3] >= levelThresholds[byte3])
                    {
                        continue;
                    }
                    l3 = byte3;
                    break;
                }
                // The 4x4 sheet is drawn shifted by column and row, so the wanted cell lands at
                // (j5, l5), the one-cell rectangle passed to clipTo.
                g.drawImage(statusIcons, j5 - l3 * img_w, l5 - (choices[k3] & 3) * img_h, 20);
            }
        }
        img_w = claw01.getWidth();
        img_h = claw01.getHeight() >> 2;
        for(int l2 = 0; l2 < markersPos.length; l2++)
        {
            int l4 = cursorX + markersShow[l2];
            int i6 = dy + markersYs[l2];
            if(markersPos[l2] > 4 || clipTo(g, l4, i6, img_w, img_h, dx, null))
            {
                continue;
            }
            g.drawImage(claw01, l4, i6 - markersPos[l2] * img_h, 20);
        }
        img_w = digitSheet.getWidth() / 6;
        img_h = digitSheet.getHeight();
        // Slots run from 40 down to 0, then -1 for selectedCard and -2 for battleUnit. Each slot's
        // building is drawn before its card, so the card sits on top.
        for(int j2 = 40; j2 >= -2; j2--)
        {
            if(j2 > -1 && typeCodes[j2] != -1)
            {
                byte byte4 = typeCodes[j2];
                int l5 = buildingFile.spriteWidth(byte4);
                int j6 = buildingFile.spriteHeight(byte4);
                int l6 = cursorX + xPositions[j2] - (l5 >> 1);
                int j7 = dy + yPositions[j2] - j6;
                if(variant == 8 && j2 == (startValues[playerSide] & 0xff))
                {
                    // For 7 of every 8 frames the building shakes ±2 pixels. On the eighth, frame
                    // animFrame/8 of the six-frame iconImage strip is drawn instead.
                    if((k = animFrame % 8) != 0)
                    {
                        l6 += (k & 3) < 2 ? 2 : -2;
                    }
                    else if(!clipTo(g, cursorX2, (cursorY2 + dy) - cursorY, iconImage.getWidth(), iconImage.getHeight() / 6, dx, null))
                    {
                        g.drawImage(iconImage, cursorX2, cursorY2 - (animFrame / 8) * (iconImage.getHeight() / 6), 20);
                    }
                }
                if(!clipTo(g, l6, j7, l5, j6, dx, buildingFile))
                {
                    buildingFile.drawSprite(g, l6, j7, byte4, 0);
                }
            }
            Card card = null;
            if(j2 == -1)
            {
                if(variant != 2 && variant != 3 && variant != 6)
                {
                    // A break here also skips slot -2, so battleUnit is only drawn when slot -1
                    // was allowed.
                    break;
                }
                if(menuAction == 25 || menuAction == 26)
                {
                    break;
                }
                card = selectedCard;
            } else if(j2 == -2)
            {
                if(variant != 6)
                {
                    break;
                }
                card = battleUnit;
            } else
            {
                card = cards[j2];
            }
            if(card == null)
            {
                continue;
            }
            int j3 = normalSprites.spriteWidth(card.type - 6);
            int i4 = normalSprites.spriteHeight(card.type - 6);
            int i5 = cursorX - (j3 >> 1);
            int i6 = dy - i4;
            if(card.type == 14 || card.type == 24 || card.type == 9)
            {
                // Types 14, 24 and 9 bob. The phase mixes type, owner and slot, so units in
                // neighbouring slots bob out of step.
                i6 += (lookupSin(animTimer + (card.type << 3) + (card.owner + 2 << 4) + (j2 + 1 << 5) << 2) >> 7) - 2;
            }
            int k6;
            int i7;
            if(j2 > -1)
            {
                k6 = i5 + xPositions[j2];
                i7 = i6 + yPositions[j2];
            } else
            {
                k6 = i5 + (cursorX2 >> 8);
                i7 = i6 + (cursorY2 >> 8);
            }
            boolean flag2 = false;
            // flag2 hides the unit on frames 5..7 of every 8. This applies to the hovered own,
            // ready unit in variant 0, and always to battleUnit.
            if(screenId == 44 && (frameFlags & 7) > 4 && (hoverUnit != -1 && j2 == hoverUnit && cards[hoverUnit].owner == playerSide && cards[hoverUnit].moveDelay == 0 && variant == 0 && compactMode || j2 == -2))
            {
                flag2 = true;
            }
            // Owner badges exist only for owners 0..3. The digit sheet has six columns, picked
            // through codeMap.
            if(card.owner != -1 && card.owner < 4 && !flag2)
            {
                int j7 = k6 - (card.type == 7 || card.type == 19 ? 0 : img_w >> (card.type == 10 ? 2 : 1));
                int l7 = i7 + i4 - 3 * (img_h >> 1) + (card.type == 19 ? 3 : 0);
                if(!clipTo(g, j7, l7, img_w, img_h, dx, null))
                {
                    g.drawImage(digitSheet, j7 - img_w * codeMap[card.owner], l7, 20);
                    if(compactMode && (variant == 1 || j2 == hoverUnit) || j2 == -1)
                    {
                        // One pip per 34 health, plus one. Health 20 gives 1 red pip, 50 gives 2
                        // yellow and 100 gives 3 green (65280 is 0x00FF00).
                        int j8 = card.health / 34 + 1;
                        j7 += img_w - 5;
                        l7++;
                        g.setColor(0);
                        g.fillRect(j7, l7, 4, j8 << 2);
                        l7++;
                        j7++;
                        g.setColor(j8 == 1 ? 0xff0000 : j8 == 2 ? 0xffff00 : 65280);
                        for(byte byte5 = 0; byte5 < j8; byte5 = (byte)(byte5 + 1))
                        {
                            g.fillRect(j7, l7, 2, 2);
                            l7 += 4;
                        }

                    }
                }
            }
            if(flag2)
            {
                continue;
            }
            if(!clipTo(g, k6, i7, j3, i4, dx, normalSprites))
            {
                normalSprites.drawSprite(g, k6, i7, card.type - 6, 0);
                if(card.stack > 1)
                {
                    drawText(g, String.valueOf(card.stack), (k6 + j3) - 6, (i7 + i4) - 6, 0, 8, 0, 0);
                }
                if(j2 == -2)
                {
                    int k8 = k6 + (j3 - 7 >> 1);
                    int k7 = i7 + (i4 - 7 >> 1);
                    // clipTo leaves a narrowed clip behind, so the clip is reset to the full
                    // screen before the marker is drawn.
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawCrossMarker(g, k8, k7, 7, battleUnit.owner == -1 ? 0xff0000 : rawCosts[codeMap[battleUnit.owner]], 0xbbbbbb);
                }
            }
        }
        if(bonusSlots != null && variant != 8)
        {
            int entry = 0;
            int i6;
            int i7;
            do
            {
                // The high bits of an entry hold the building index it floats above. The low byte
                // is 1 for display-only changes and 6 otherwise.
                int k5 = changeEntries[entry] >> 8;
                i6 = (dy + yPositions[k5]) - 40;
                // Each entry starts 12 pixels below the previous one and rises with animFrame. It
                // is drawn only during its first 20 pixels above its start line.
                i7 = (i6 - animFrame) + entry * 12;
                if(i7 > i6 - 20)
                {
                    String s = "";
                    if((changeEntries[entry] & 0xff) == 1)
                    {
                        s += getMessage(157) + ": ";
                    } else
                    {
                        s += '\u00fb';
                    }
                    s += bonusSlots[entry] <= 0 ? "" : "+";
                    s += bonusSlots[entry];
                    drawText(g, s, (cursorX + xPositions[k5]) - (measureText(s, 0, false) >> 1), i7, 0, (entry & 1) != 0 ? 12 : 8, 0, 0);
                }
                entry++;
            } while(i7 < i6 && entry < bonusSlots.length);
        }
        img_w = bannerFrames.getWidth();
        img_h = bannerFrames.getHeight() >> 2;
        for(int l8 = 0; l8 < bannerFrame.length; l8++)
        {
            // The first pass draws bannerImage offset by (w/8, 2h) behind each banner; the second
            // draws the banner frames over it. Positions are in 1/256 pixels.
            int j9 = cursorX + (bannerX[l8] >> 8) + (img_w >> 3);
            int l10 = dy + (bannerY[l8] >> 8) + (img_h << 1);
            if(clipTo(g, j9, l10, img_w, img_h, dx, null))
            {
                continue;
            }
            g.drawImage(bannerImage, j9, l10 - bannerFrame[l8] * img_h, 20);
        }

        for(int i9 = 0; i9 < bannerFrame.length; i9++)
        {
            int k10 = cursorX + (bannerX[i9] >> 8);
            int i11 = dy + (bannerY[i9] >> 8);
            if(clipTo(g, k10, i11, img_w, img_h, dx, null))
            {
                continue;
            }
            g.drawImage(bannerFrames, k10, i11 - bannerFrame[i9] * img_h, 20);
        }

    }
   
    /** Apply a value change and queue it for display above its building */
    public final void addValueChange(int index, int amount, int scale, int divisor, int type)
    {
        // A scale of 99999 means display only: costs and changeDelay are left untouched.
        if(scale != 99999)
        {
            // Integer division truncates. Amount 10, scale 3 and divisor 2 give 15, while -5, 1, 2
            // gives -2. Costs never go below 0.
            amount = (amount * scale) / divisor;
            costs[index] += amount;
            if(costs[index] < 0)
            {
                costs[index] = 0;
            }
            if(variant != 8)
            {
                changeDelay = 24;
            }
        }
        int i;
        if(changeEntries == null)
        {
            i = 0;
            changeEntries = new int[1];
            bonusSlots = new int[1];
        } else
        {
            // Both arrays grow by one on every call and are always kept the same length, because
            // drawSprites indexes them together.
            i = changeEntries.length;
            int ai[] = new int[i + 1];
            int ai1[] = new int[i + 1];
            for(int j = 0; j < i; j++)
            {
                ai[j] = changeEntries[j];
                ai1[j] = bonusSlots[j];
            }

            changeEntries = ai;
            bonusSlots = ai1;
        }
        changeEntries[i] = (scale == 99999 ? 1 : 6) + (type << 8);
        bonusSlots[i] = amount;
        if(compactMode)
        {
            updateBonus();
        }
        // The first queued entry restarts animFrame, so its rise begins at the bottom.
        if(i == 0)
        {
            animFrame = 0;
        }
    }
    /** Show an alert box */
    public final void showMessage(int action, String hint, String text, boolean embed)
    {
        compactLayout = false;
        if(screenId != 43)
        {
            backImage = null;
        }
        menuAction = action;
        if(screenId == 11 || action == 200 || compactMode || action == 20 || action == 27 || action == 111)
        {
            // In game mode 49, actions 31..99 are tutorial steps. Action 45 gives menuPhase 4 and
            // level 10, which selects hint line 1.
            if(gameMode == 49 && screenId != 11 && action >= 31 && action < 100)
            {
                tutorialTimer = 0;
                menuPhase = (action - 31) % 10;
                level = action - 31 - menuPhase;
                hintText = wrapText(getMessage(173), 8000000, 8, 0)[level / 10];
                if(menuPhase == 4)
                {
                    text = getMessage(180) + ":\\N" + getMessage(182 + level / 10) + (level <= 10 ? "" : "\\N\\N" + getMessage(181));
                } else if(menuPhase == 5)
                {
                    text = getMessage(172);
                } else
                {
                    text = getMessage(189) + "\\N" + getMessage(174 + menuPhase);
                }
            } else
            {
                hintText = hint;
            }
            if(screenId == 44 || screenId == 11)
            {
                backImage = loadIcon(action);
            }
            int i = 2;
            if(screenId != 43)
            {
                if(compactLayout)
                {
                    int tmpAction = action != 24 ? action : 101;
                    BorderPainter tsf = tmpAction < 100 ? normalSprites : buildingFile;
                    i = tsf.spriteHeight(tmpAction - (tmpAction < 100 ?  6 : 100)) + 2;
                } else if(backImage != null)
                {
                    // Divides the icon height by its frame count: 7 frames for actions -10 and
                    // below, 6 for 9..11, otherwise 1.
                    i += backImage.getHeight() / (action > -10 ? action < 9 || action > 11 ? 1 : 6 : 7);
                }
                if(i != 2)
                {
                    i += 5;
                }
            }
            i += (borderImage.getHeight() >> 2) + (hintText != null ? largeLineHeight : 0) + (gameMode == 49 && (action >= 31 && action < 100 || action <= -10) ? smallLineHeight + 2 : 0);
            int j = sideImage.getWidth() >> 2;
            if(screenId != 43 && action != 200 && action != 23)
            {
                // The text area is the middle half of the screen: with height 320, areaY is 80 and
                // areaHeight is 160. Screen 43 and actions 200 and 23 keep the previous area.
                areaY = screenHeight >> 2;
                areaHeight = screenHeight - (areaY << 1);
            }
            headerPanel.setContent(text, j, areaY + i, screenWidth - (j << 1), areaHeight - i - (screenId != 11 || inputHandler.pendingItem == null ? 0 : inputHandler.itemOffsets[32] + 4) - (action != 23 ? 0 : smallLineHeight + 5), 8, 0, 1, 0);
            setCommands(embed ? 1 : action != 200 ? 3 : 129, embed ? 2 : screenId != 11 || action == -70 ? action != 23 ? -1 : 30 : 47, -1, false);
        }
        if(screenId == 44 && variant != 4)
        {
            // The previous variant is kept in rank, or 0 if it was 3, or in mode 49 unless it was
            // 1, before switching to variant 3. drawSprites tests rank when the variant is 5.
            rank = variant != 3 && (gameMode != 49 || variant == 1) ? variant : 0;
            variant = 3;
            if(compactMode && action >= 1 && action <= 19)
            {
                updateSubComponent(6);
            }
            
        }

    }

}
