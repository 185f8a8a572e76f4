import javax.microedition.lcdui.Image;

public final class GameScreen extends BitmapMenuScreen {
    // set when an action waits on a menu before it is finished
    private boolean actionMenuPending;
    private String statusText;
    private boolean firstHover;
    // whether the current action has its positive outcome
    private boolean actionSucceeded;
    // whether a new action is being performed or not
    public boolean newAction;
    private boolean ifTrue;
    private int[] bonusSlots;
    // card graphics used in some of the animations
    private Image[] animationImages;
    public int[] cardIndex;
    // animation effect of the action, -1 for none
    private int effectType;
    // number of the action being performed
    private int actionType;
    // share of the board owned by the player, in percent
    private int territoryPercent;
    private int frameDelay;
    // slot whose token was removed
    private byte removedSlot;
    private int transferStep;
    // fixed point position of the animated object
    private int moveCardX;
    private int moveCardY;
    private int menuY;
    // side whose card choice failed, -1 if none
    private int errorSlot;
    // card shown in the attach animation
    private Card attachedCard;
    // life points balls being added to/taken from player
    private int[] changeArray;
    private int ballIndex;

    // updates the game
    public final void onUpdate() {
        updateBase();
        if (variant == 44) {
            // Waits while an animation still runs or bit 21 of cont shows the end step was already
            // queued.
            if (animPhase == 3 || (animPhase == 2 && fastGame)
                    || (animPhase == 6 && prevAnimPhase == 2) || (animPhase == 9)
                    || (cont & 2097152) != 0) {
                return;
            } else {
                if (!fastGame || animPhase == 8) {
                    enqueueAction(-1, -1, 8, true);
                }
                // Adding is safe because the return above is taken whenever bit 21 is set. The bit
                // makes the step run once, and it is the same bit action type 21 uses in cont.
                cont += 2097152;
            }
        } else {
            if (variant == 11) {
                // End of queue is held back while menu 19, 85 or 20 is open.
                if (currentMenu.menuId == 19 || currentMenu.menuId == 85 || currentMenu.menuId == 20) {
                    return;
                } else {
                    onEndOfQueue();
                }
            }
        }
    }

    private void startAction(int actionType_p) {
        menuAction = -1;
        actionType = actionType_p;
        newAction = false;
        if (actionType_p < 22 && actionType_p > -1) {
            int actionBit = (1 << actionType_p);
            // Each action below 22 owns bit actionType of cont. Adding only when the bit is clear
            // keeps the addition from carrying into the next bit, and finishAction clears the bit
            // again.
            if ((cont & actionBit) == 0) {
                cont += actionBit;
            }
        }
        enabledPlayers = new boolean[2];
        enabledPlayers[0] = (fastGame == false);
        cardOptions = null;
        if (actionType_p >= 22 && actionType_p != 36 && actionType_p != 38) {
            cardOptions = new Card[2];
            if (levelNumber == 49 && actionType_p == 37) {
                selectedCard = new Card(17, 1, 1);
                cardOptions[1] = new Card(16, 1, 2);
            }
            cardOptions[0] = selectedCard;
        }
        effectType = -1;
        switch (actionType_p) {
            case 1:
            case 2:
                effectType = 6;
                break;
            case 3:
                effectType = 3;
                break;
            case 4:
            case 5:
                effectType = 3;
                break;
            case 6:
                effectType = 4;
                break;
            case 7:
            case 8:
                effectType = 3;
                break;
            case 9:
            case 10:
            case 11:
                effectType = 1;
                break;
            case 12:
                effectType = 4;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
                actionSucceeded = true;
                break;
            case 17:
                effectType = 6;
                break;
            case 18:
                actionSucceeded = true;
                break;
            case 19:
                effectType = 5;
                // share of the board owned by the player
                territoryPercent = 0;
                for (int i = 0; i < 41; ++i) {
                    if (cardFlags[i] == selectedPlayer) {
                        ++territoryPercent;
                    }
                }
                territoryPercent = (territoryPercent * 100) / 41;
                // A set bit 22+selectedPlayer in stateWords[12] doubles the share once and is
                // cleared. With 10 owned slots, 1000 / 41 gives 24, which becomes 48.
                int playerBit = 1 << (22 + selectedPlayer);
                if ((stateWords[12] & playerBit) != 0) {
                    stateWords[12] = stateWords[12] - playerBit;
                    territoryPercent <<= 1;
                }
                break;
            case 27:
                effectType = 7;
                cardOptions[1] = cards[selectedSlot];
                break;
            case 36:
                effectType = 11;
                break;
            case 37:
                effectType = 9;
                break;
            case 38:
                effectType = 10;
                break;
            case 100:
                effectType = 3;
                break;
            case 102:
                effectType = 6;
                break;
            case 103:
                effectType = 4;
                break;
            case 104:
                effectType = 7;
                cardOptions[1] = new Card(13, 1, -1);
                break;
            case 105:
                effectType = 6;
                break;
            case 106:
            case 107:
            case 108:
            case 109:
                effectType = 7;
                // Actions 106 to 109 look for slot types 6 to 9. The first of the 8 slots with
                // that type gives card kind 6+i, and if none is found cardOptions is dropped
                // further down.
                int valueToFind = actionType_p - 100;
                for (int i = 0; i < 8; ++i) {
                    if (slotTypes[i] == valueToFind) {
                        cardOptions[1] = new Card(6 + i, 1, -1);
                        break;
                    }
                }
                break;
            case 111:
                effectType = 7;
                cardOptions[1] = new Card(codeMap[cardFlags[selectedSlot]], 1,
                        cardFlags[selectedSlot]);
                break;
            default:
                break;
        }
        enabledPlayers[1] = enabledPlayers[0];
        if (cardOptions != null) {
            if (cardOptions[1] != null) {
                enabledPlayers[1] = ((cardOptions[1].owner == -1) || (sideCodes[cardOptions[1].owner] == 0));
            } else {
                cardOptions = null;
            }
        }
        // enabledPlayers[0] is true only outside a fast game. When both sides are enabled the
        // outcome is computed here without animation images or a menu.
        boolean bothPlayersEnabled = enabledPlayers[0] & enabledPlayers[1];
        if (!bothPlayersEnabled) {
            animationImages = new Image[33];
            cardIndex = new int[2];
            for (int i = 0; i < 2; ++i) {
                cardIndex[i] = -1;
            }
            packCardData();
        }
        // find which cards to use
        if (cardOptions != null) {
            slotStats = new MoveSearch[2];
            slotChoices = new byte[2];
            for (int i = 0; i < 2; ++i) {
                slotChoices[i] = -1;
            }
            while (true) {
                pickBestSlots();
                if (slotChoices[0] != -1 && slotChoices[1] != -1) {
                    for (int i = 0; i < 2; ++i) {
                        slotStats[i] = buildUnitStats(slotChoices[i],
                                slotChoices[(i + 1) & 1], (i == 0),
                                bothPlayersEnabled ? false : enabledPlayers[i]);
                    }
                }
                if (bothPlayersEnabled) {
                    // make the ai choose which card to use
                    MoveSearch chosenStats = slotStats[0];
                    MoveSearch otherStats = slotStats[1];
                    int v[] = new int[19];
                    int moveSizes = 0;
                    int sideEffects = 0;
                    for (int i = 0; i <= 16; ++i) {
                        int uniqueKind;
                        if (i == 3 || i == 13) {
                            uniqueKind = -1;
                        } else {
                            uniqueKind = 1;
                        }
                        int value;
                        if (i == 0) {
                            value = 30;
                        } else if (i <= 5) {
                            value = 5;
                        } else if (i == 12) {
                            value = 2;
                        } else if (i == 13) {
                            value = 1;
                        } else if (i >= 9 && i <= 14) {
                            value = 10;
                        } else {
                            value = 15;
                        }
                        // Stats 3 and 13 count against a side, all others for it. Each side's stat
                        // is scaled by its own random factor of 50 plus randomBelow(150) and by a
                        // weight: 30 for stat 0, 5 for 1 to 5, 15 for 6 to 8, 10 for 9 to 11 and
                        // 14, 2 for 12, 1 for 13, 15 for 15 and 16. For example, stat 0 of 3
                        // against 2 with both factors at 100 gives 9000 - 6000 = 3000.
                        v[i] = uniqueKind
                                * (chosenStats.getStat(i) * (50 + randomBelow(150)) * value)
                                - uniqueKind
                                * (otherStats.getStat(i)
                                        * (50 + randomBelow(150)) * value);
                        if (i != 4 && i != 5) {
                            moveSizes += v[i];
                        }
                        if (i >= 6 && i <= 14) {
                            sideEffects += v[i];
                        }
                    }
                    boolean selection = (moveSizes > 0);
                    MoveSearch performedMove = selection ? chosenStats
                            : otherStats;
                    // calculate how counters changed
                    for (int i = 0; i <= 3; ++i) {
                        // Only v[0] to v[16] are filled, so v[17] and v[18] stay zero. For i of 2
                        // and 3 only v[i] and sideEffects decide the sign.
                        int changeVal = v[i + 0] + v[i + 15] + sideEffects;
                        if (changeVal != 0) {
                            changeVal /= Math.abs(changeVal);
                        }
                        // The sign moves stat i by 10 to 69 percent of stat i+19. The result is
                        // clamped to 2 at least and to stat i+19 at most, then stored in stat
                        // i+19. For example, 20 + (1 * 40 * 50) / 100 = 40 when stat 19 is 50.
                        changeVal = performedMove.getStat(i + 0)
                                + (changeVal * (randomBelow(60) + 10) * performedMove
                                        .getStat(i + 19)) / 100;
                        if (changeVal < 2) {
                            changeVal = 2;
                        }
                        if (changeVal > performedMove.getStat(i + 19)) {
                            changeVal = performedMove.getStat(i + 19);
                        }
                        performedMove.setStat(i + 19, changeVal);
                    }
                    // retry the choice when the card does not fit
                    if (!cardOptions[selection ? 1 : 0].matches(
                            slotChoices[selection ? 1 : 0],
                            cardOptions[selection ? 0 : 1])) {
                        slotStats[selection ? 1 : 0] = null;
                        slotChoices[selection ? 1 : 0] = -1;
                        continue;
                    }
                    if (actionType_p != 27) {
                        animPhase = 0;
                    }
                    actionSucceeded = cardOptions[0].count > 0;
                    break;
                }
                errorSlot = -1;
                for (int i = 0; i < 2; ++i) {
                    // A side with no choice, or an enabled side whose card offers more than one
                    // option, needs the player's input. The action then completes after menu 42.
                    if (slotChoices[i] == -1
                            || enabledPlayers[i]
                            && cardOptions[i].options.length != 1) {
                        errorSlot = i;
                        break;
                    }
                }
                if (errorSlot != -1) {
                    actionMenuPending = true;
                    enterMenu(42);
                    return;
                }
                // put card images in for animation
                for (int i = 0; i < 2; ++i) {
                    // Equality binds before XOR, so this is (i == 0) XOR enabledPlayers[0]. Image
                    // 27 and 28 swap sides with enabledPlayers[0].
                    animationImages[i == 0 ^ enabledPlayers[0] ? 27 : 28] = loadImage((slotChoices[i] < 6 ? "S"
                            : "A")
                            + slotChoices[i]);
                }
                break;
            }
        } else {
            if (!bothPlayersEnabled) {
                if (actionType_p >= 100) {
                    animationImages[27] = loadImage("A"
                            + selectedCard.kind);
                } else {
                    animationImages[27] = loadImage("S"
                            + codeMap[selectedPlayer]);
                }
                if (actionType_p != 19 && (actionType_p < 9 || actionType_p > 11)) {
                    animationImages[28] = surgeCore(actionType_p);
                    if (ifTrue) {
                        cardIndex[1] = actionType_p;
                    }
                }
            } else {
                animPhase = 0;
                if (!actionSucceeded) {
                    if (actionType_p == 19) {
                        actionSucceeded = true;
                    } else {
                        // Only draws above 60 succeed.
                        actionSucceeded = (randomBelow(100) > 60);
                    }
                }
            }
        }
        // An effect of -1 has no animation to show, so the action finishes at once instead of
        // waiting on menu 64.
        if (bothPlayersEnabled || effectType == -1) {
            finishAction(bothPlayersEnabled, false);
        } else {
            actionMenuPending = true;
            enterMenu(64);
        }
    }

    private void finishAction(boolean bothPlayersEnabled, boolean fromMenu) {
        int savedMenuY = 0;
        changeArray = null;
        if (actionType == 19 || actionType == 7) {
            // Actions 7 and 19 read dice values. A computed turn starts from six zeros, and
            // otherwise the menu's rolls are used.
            changeArray = (bothPlayersEnabled) ? new int[6] : currentMenu.diceRolls;
        }
        // roll a random number
        int d = ((!bothPlayersEnabled && currentMenu != null) ? currentMenu.rollResult
                : randomBelow(100));
        slotStats = null;
        slotChoices = null;
        enabledPlayers = null;
        if (fromMenu) {
            animationImages = null;
            cardIndex = null;
            // Only a menuY of 24 is carried across enterMenu(62).
            if (menuY == 24) {
                savedMenuY = menuY;
            }
            enterMenu(62);
            if (savedMenuY == 24) {
                menuY = savedMenuY;
            }
            if (cardOptions != null) {
                selectedCard = cardOptions[0];
            }
        }
        if (actionType < 22 && actionType > -1) {
            int actionBit = (1 << actionType);
            if ((cont & actionBit) != 0) {
                cont -= actionBit;
            }
        }
        // Actions from 22 up place selectedCard on selectedSlot at the end unless a case clears
        // cardStatus.
        int cardStatus = ((actionType < 22) ? 0 : 1);
        int updateMask = stateWords[12];
        // Low byte of startValues, the player's first stored slot, used to index ROTARY_X.
        int cardPower = startValues[selectedPlayer] & 0xff;
        attachedCard = null;
        int temp1 = 0;
        // Taken only for a successful action 12 or a failed action 2, 3 or 5, the only cases that
        // pick a random entry from deck. temp1 ends as the number of entries filled.
        if (!(actionType != 12 || !actionSucceeded)
                || (((actionType == 5) || (actionType == 3) || (actionType == 2)) && !actionSucceeded)) {
            // collect the player's slots that fit the action
            deck = new byte[41];
            for (byte i = 0; i < 41; ++i) {
                if (cardFlags[i] == selectedPlayer
                        && !((actionType == 5)
                                && ((cards[i] != null && cards[i].owner == selectedPlayer) || typeCodes[i] == 11))
                        && !((actionType == 12) && (cards[i] != null) && cards[i].kind < 14)
                        && !((actionType == 2)
                                && !((cards[i] != null) && cards[i].owner == selectedPlayer))
                        && !((actionType == 3)
                                && (typeCodes[i] != 10 || ((cards[i] != null) && cards[i].owner == selectedPlayer)))) {
                    deck[temp1++] = i;
                }
            }
        }
        // percentage applied to the player's power on action 17
        int powerPercent = 0;
        // perform action depending on what it is
        if (actionSucceeded) {
            boolean stackCard = false;
            switch (actionType) {
                case 6:
                    actionSucceeded = false;
                    break;
                case 9:
                case 10:
                case 11:
                    addValueChange(selectedPlayer, 1000, 1, 1, cardPower);
                    break;
                case 12:
                    byte slotIndex = deck[randomBelow(temp1)];
                    Card c = new Card(9, 1, selectedPlayer);
                    if (cards[slotIndex] == null) {
                        cards[slotIndex] = c;
                    } else {
                        int mergedSlot = cards[slotIndex].mergeWith(c);
                        cards[slotIndex].placeAt(mergedSlot, slotIndex);
                    }
                    // Subtraction rather than masking, so this relies on bit 3 being set.
                    updateMask -= 1 << 3;
                    stateWords[16] = (stateWords[16] & 0xffffff00) + 10;
                    break;
                case 13:
                case 14:
                case 15:
                    // Bit 17 of cont, when set, is consumed and the action does nothing. Otherwise
                    // actions 13 to 15 fall through to the shared bit setting of 16.
                    if ((cont & 0x00020000) != 0) {
                        cont -= 0x00020000;
                        break;
                    }
                case 16:
                    // Actions 13 to 16 use base bits 10, 14, 18 and 22, plus the player. Action 15
                    // for player 1 sets bit 19. Action 16 for player 0 sets bit 22, which is the
                    // doubling bit that action 19 consumes in startAction.
                    int temp5 = 1 << (10 + ((actionType - 13) << 2) + selectedPlayer);
                    if ((temp5 & updateMask) == 0) {
                        updateMask |= temp5;
                    }
                    break;
                case 17:
                    powerPercent = 65;
                    break;
                case 18:
                    addValueChange(selectedPlayer, 1500, 1, 1, cardPower);
                    break;
                case 19:
                    int ballTotal = 0;
                    if (bothPlayersEnabled) {
                        for (int i = 0; i < 6; ++i) {
                            changeArray[i] = 10 + randomBelow(30);
                        }
                    }
                    for (byte i = 0; i < 6; ++i) {
                        ballTotal += changeArray[i];
                    }
                    if (ballTotal != 0) {
                        ballIndex = 0;
                        // Each entry of changeArray covers 8 steps of ballIndex. A non-zero total
                        // means at least one entry is non-zero, so this skip of leading zero
                        // entries stops within the array.
                        while (changeArray[ballIndex / 8] == 0) {
                            ballIndex += 8;
                        }
                        ballImage = loadImage("RSM");
                        animPhase = 8;
                        moveCardX = cursorX + ROTARY_X[cardPower]
                                - (ballImage.getWidth() >> 1);
                        moveCardY = -ballImage.getHeight() / 7;
                    } else {
                        animPhase = 0;
                    }
                    addValueChange(selectedPlayer, ballTotal, territoryPercent, 1,
                            cardPower);
                    break;
                case 27:
                    if (cardOptions[1].owner == -1) {
                        stackCard = true;
                    } else {
                        attachedCard = cards[selectedSlot].attached;
                    }
                    cards[selectedSlot] = null;
                    transferStep = -2;
                    animPhase = 2;
                    cardStatus = 0;
                    selectedCard.attached = null;
                    break;
                case 100:
                case 101:
                    if (actionType == 101) {
                        addValueChange(selectedPlayer, 2000, -1, 1, selectedSlot);
                    }
                    // Replaces only this player's byte with 7. For player 1 the mask clears bits 8
                    // to 15 and 7 << 8 is added.
                    stateWords[14] = (stateWords[14] & (-1 - (255 << (selectedPlayer << 3))))
                            + (7 << (selectedPlayer << 3));
                    break;
                case 102:
                    addValueChange(selectedPlayer, 200, 1, 1, selectedSlot);
                    break;
                case 103:
                    addValueChange(selectedPlayer,
                            600 + randomBelow(600), 1, 1, selectedSlot);
                    break;
                case 104:
                case 106:
                case 107:
                case 108:
                case 109:
                    stackCard = true;
                    break;
                case 105:
                    randomBelow(6);
                    addValueChange(selectedPlayer, costs[selectedPlayer] / 10,
                            1, 1, selectedSlot);
                    break;
                case 111:
                    byte cardToDie = cardFlags[selectedSlot];
                    boolean noFreeSlot = true;
                    // store the slot in the player's first free byte
                    for (int i = 0; i < 3; ++i) {
                        // startValues holds up to three slot numbers per player, one per byte, and
                        // a zero byte means free. The slot goes into the lowest free byte.
                        if (((startValues[selectedPlayer] >> (i << 3)) & 0xff) == 0) {
                            noFreeSlot = false;
                            startValues[selectedPlayer] += (selectedSlot << (i << 3));
                            break;
                        }
                    }
                    boolean dropOut = false;
                    // Returning here skips the rest of finishAction, so stateWords[12], the
                    // selected card's placement and the clearing of selectedCard are left as they
                    // are.
                    if (noFreeSlot) {
                        if (fastGame) {
                            enterMenu(50);
                            return;
                        }
                        dropOut = true;
                    } else {
                        // remove the slot from the previous owner's list
                        int kept = 0;
                        int packed = 0;
                        // Rebuilds the previous owner's list without selectedSlot, closing the
                        // gap. Bytes 5, 12, 30 with 12 removed become 5 + (30 << 8).
                        for (int i = 0; i < 3; ++i) {
                            int extractedCard = (startValues[cardToDie] >> (i << 3)) & 0xff;
                            if (extractedCard == 0) {
                                break;
                            }
                            if (extractedCard != selectedSlot) {
                                packed += (extractedCard << (kept << 3));
                                ++kept;
                            }
                        }
                        startValues[cardToDie] = packed;
                        // An owner left with no slots either drops out when its side code is 1, or
                        // hands every card it holds to the taker with timer 50. Its empty slots
                        // are freed and its side code becomes 3.
                        if (startValues[cardToDie] == 0) {
                            if (sideCodes[cardToDie] == 1) {
                                dropOut = true;
                            } else {
                                for (int i = 0; i < 41; ++i) {
                                    if (cardFlags[i] == cardToDie) {
                                        if (cards[i] != null) {
                                            cards[i].owner = selectedPlayer;
                                            cards[i].timer = 50;
                                            cardFlags[i] = selectedPlayer;
                                        } else {
                                            cardFlags[i] = -1;
                                        }
                                    }
                                }
                                sideCodes[cardToDie] = 3;
                            }
                        }
                    }
                    if (dropOut) {
                        actionSucceeded = false;
                        enterMenu(50);
                        return;
                    }
                    break;
                default:
                    break;
            }
            if (stackCard) {
                // A result of 0 from checkStack means the card joins the stack. Otherwise a
                // transferred card's attachment is animated instead.
                if (selectedCard.checkStack(cardOptions[1]) == 0) {
                    selectedCard.mergeWith(cardOptions[1]);
                    if (cardOptions[1].kind == 10) {
                        stateWords[16] = (stateWords[16] & 0xffff00ff)
                                + (3 << 8);
                    }
                    if (actionType != 27) {
                        // Subtraction relies on bit kind-6 being set in stateWords[12]. Kinds 6 to
                        // 9 from actions 106 to 109 map to bits 0 to 3, and kind 13 from action
                        // 104 maps to bit 7.
                        updateMask -= (1 << (cardOptions[1].kind - 6));
                    }
                } else {
                    if (actionType == 27) {
                        attachedCard = cardOptions[1].attached;
                    }
                }
            }
            // Actions 27 and 19 keep the phases 2 and 8 they started.
            if (actionType != 27 && actionType != 19) {
                animPhase = 0;
            }
        }
        if (!actionSucceeded) {
            switch (actionType) {
                case 1:
                    addValueChange(selectedPlayer, costs[selectedPlayer],
                            -1, 5, cardPower);
                    break;
                case 2:
                    byte slotIndex = deck[randomBelow(temp1)];
                    attachedCard = cards[slotIndex];
                    // Adding 64 marks the card for the hover animation, and the 64 is subtracted
                    // again once attachedCard is handled at the end. Both steps must stay paired.
                    attachedCard.kind += 64;
                    // scroll to the target card
                    moveCardX = ROTARY_X[slotIndex] << 8;
                    moveCardY = ROTARY_Y[slotIndex] << 8;
                    cursorX = -(ROTARY_X[slotIndex] - (screenWidth >> 1));
                    cursorY = -(ROTARY_Y[slotIndex] - (screenHeight >> 1));
                    clampScroll();
                    cards[slotIndex] = null;
                    break;
                case 3:
                case 5:
                    slotIndex = deck[randomBelow(temp1)];
                    capturedOwner = cardFlags[slotIndex];
                    cardFlags[slotIndex] = -1;
                    removedSlot = slotIndex;
                    animPhase = 7;
                    prevAnimPhase = 0;
                    frameFlags = 0;
                    // scroll to the targetted card
                    cursorX = -(ROTARY_X[slotIndex] - (screenWidth >> 1));
                    cursorY = -(ROTARY_Y[slotIndex] - (screenHeight >> 1));
                    clampScroll();
                    break;
                case 6:
                    addValueChange(selectedPlayer,
                            costs[selectedPlayer], -10 - (100 - d) * 9 / 10, 100,
                            cardPower);
                    break;
                case 7:
                    // d is reused here as the penalty: random for a computed turn, else 10 minus
                    // the first roll.
                    d = ((bothPlayersEnabled) ? randomBelow(9) : 10 - changeArray[0]);
                    addValueChange(selectedPlayer,
                            costs[selectedPlayer], -d, 20, cardPower);
                    break;
                case 8:
                    d = 1 << (26 + selectedPlayer);
                    if ((updateMask & d) == 0) {
                        updateMask |= d;
                    }
                    break;
                case 17:
                    powerPercent = 123;
                    break;
                case 27:
                    // Falls through so the failed transfer also shows the attached card and skips
                    // placement.
                    cards[selectedSlot] = cardOptions[1];
                case 104:
                case 106:
                case 107:
                case 108:
                case 109:
                case 111:
                    attachedCard = selectedCard.attached;
                    cardStatus = 0;
                    break;
                case 103:
                    addValueChange(selectedPlayer,
                            600 + randomBelow(600), -1, 1, selectedSlot);
                    break;
                case 105:
                    addValueChange(selectedPlayer, costs[selectedPlayer], -1, 10,
                            selectedSlot);
                    break;
                default:
                    break;
            }
            // Keeps phase 7, the removal animation set by actions 3 and 5.
            if (animPhase != 7) {
                animPhase = 0;
            }
        }
        if (actionType == 17) {
            int playerShift = selectedPlayer << 3;
            // Scales this player's byte of stateWords[15] by 65 percent on success or 123 percent
            // on failure, then clamps it to 1 to 100. 80 becomes 52 or 98, and 90 on failure
            // becomes 110, clamped to 100.
            int power = ((stateWords[15] >> playerShift) & 0xff) * powerPercent / 100;
            if (power > 100) {
                power = 100;
            } else if (power == 0) {
                power = 1;
            }
            stateWords[15] = (stateWords[15] & (0xffffffff - (0x000000ff << playerShift)))
                    + (power << playerShift);
        }
        deck = null;
        if (cardStatus != 0) {
            cardFlags[selectedSlot] = selectedPlayer;
            cards[selectedSlot] = selectedCard;
        }
        // A successful action 27 keeps selectedCard for the transfer animation.
        if (!((actionType == 27) && actionSucceeded)) {
            selectedCard = null;
        }
        cardOptions = null;
        if (!fromMenu) {
            frameDelay = 1000000;
            drawScrollingGround();
        }
        nextVariant = 44;
        stateWords[12] = updateMask;
        // A failed action 4 ends the turn instead.
        if (actionSucceeded || actionType != 4) {
            packCardData();
        } else {
            endTurn();
        }
        actionSucceeded = false;
        if (attachedCard != null) {
            attachedCard.kind -= 64;
            prevAnimPhase = animPhase;
            animPhase = 6;
            frameFlags = 0;
            // firstHover is false when the hover follows the transfer phase 2.
            firstHover = (prevAnimPhase != 2);
        } else {
            if (animPhase == 0 && cont != 0) {
                if (bonusSlots != null) {
                    animPhase = 9;
                    firstHover = false;
                } else if (variant == 44) {
                    showNextHint();
                }
            }
        }
        if (cards[selectedSlot] != null) {
            cards[selectedSlot].attached = null;
        }
        // changeArray stays alive while the ball animation of phase 8 reads it.
        if (animPhase != 8) {
            changeArray = null;
        }
    }
}
