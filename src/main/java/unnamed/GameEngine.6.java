package unnamed;

public final class GameEngine implements Layout {

    public static final Object lock = new Object();

    public static boolean paused = false;

    public static boolean active = false;

    public static int actionCounter;

    private static int baseCursor;

    private static int baseCount;

    private static int animTimer;

    public static int state;

    public static int stackDepth2;

    public static int[] actionStack = new int[50];

    public static int[] eventQueue = new int[50];

    public static int bonusTimer = 0;

    public static int midSlot = 0;

    public static final byte[] dataBuf = new byte[7];

    public static int playerIndex;

    public static int columnWidth;

    public static int comboCount;

    public static TileLayer[] sprites;

    public static Player2[] players = new Player2[4];

    public static Player2[] opponentSlots = new Player2[4];

    public static Player2 currentPlayer;

    public static int activeCount;

    public static byte[] letterWidths = new byte[106];

    public static byte[] sortedOwners = new byte[106];

    public static int moveCount;

    public static int activePlayer;

    public static int commandIndex;

    public static int cursorAnchor;

    public static int secondaryCursor;

    public static int gridSlot = 0;

    public static boolean batched;

    public static boolean flushing;

    public static int barPos;

    public static int barLevel;

    public static boolean canAdvance;

    public static Player2 selectedPlayer;

    public static int remainingSteps;

    public static int restoreIndex;

    public static boolean forcedAttack;

    public static int activeFrames;

    public static int groupCount;

    public static SpriteUnit[] actors = new SpriteUnit[39];

    public static int[][] cardRanges = new int[11][2];

    public static int focusRow;

    public static int focusSlot;

    public static int pendingIndex;

    public static int anchorRow;

    public static int actionCode;

    public static int pendingKind;

    public static int pendingTile;

    public static int pendingSlot;

    public static int chosenIndex;

    public static boolean hasPendingTarget;

    public static int slotCount;

    public static byte[] commands = new byte[106];

    public static byte[] handBuffer = new byte[106];

    public static int alertMode;

    public static int lastDiscard;

    public static int markedPosition;

    public static int hoverSlot;

    public static int lastInputTime;

    public static int holdTime;

    public static int holdState;

    public static boolean dismissed;

    public static int backCount;

    public static int scrollOffset;

    public static int dirtyFlags;

    private void handleNavigation() {
        int special = 0;
        int stateFlag = 0;
        if (isFullVersion() && isCardSeen(11)) {
            special = 1;
        }

        if (state == 19) {
            stateFlag = 1;
        }

        if (stateFlag != 0) {
            isKeyPressed(-1, -1);
        } else if (special != 0) {
            isKeyPressed(6, -1);
        } else {
            isKeyPressed(6, 165);
        }

        if (currentPlayer.isDone()) {
            return;
        }

        // Navigation runs unless advance was pressed; in state 19 and in the special mode it runs
        // even then, so advancing is never reached in those cases.
        if (!KeyCanvas.isHeld(32) && !nextIndex(2) || special != 0
                || stateFlag != 0) {
            if (paused) {
                int idx;

                // In paused mode these keys cycle one tile id over the whole 0..105 range and fill
                // the five hand slots with it, wrapping at both ends.
                if (KeyCanvas.isHeld(16384)) {
                    scrollOffset--;

                    if (scrollOffset < 0) {
                        scrollOffset = 105;
                    }

                    for (idx = 0; idx < 5; idx++) {
                        currentPlayer.handTiles[idx] = (byte) scrollOffset;
                    }

                    currentPlayer.handSize = 5;
                    buildCandidates(0);
                    // All 16 low dirty bits are set so everything is redrawn after the hand is
                    // replaced.
                    dirtyFlags |= 65535;
                } else if (KeyCanvas.isHeld(65536)) {
                    scrollOffset++;

                    if (scrollOffset >= 106) {
                        scrollOffset = 0;
                    }

                    for (idx = 0; idx < 5; idx++) {
                        currentPlayer.handTiles[idx] = (byte) scrollOffset;
                    }

                    currentPlayer.handSize = 5;
                    buildCandidates(0);
                    dirtyFlags |= 65535;
                }
            }

            if (slotCount > 0 && special == 0
                    && (KeyCanvas.isHeld(4112)
                            || nextIndex(4))) {
                pushState2();
                changeState(7);
                return;
            }

            if (KeyCanvas.isHeld(513)
                    || nextIndex(32)) {
                pushState2();
                actionCode = 0;

                if (currentPlayer.meldCount > 0 || currentPlayer.valueSum > 0) {
                    changeState(26);
                    return;
                }

                // changeState(27) is called on both sides of showPlayer, keeping state 27 whatever
                // state showPlayer leaves behind.
                if (special == 0) {
                    changeState(27);
                    showPlayer(players[relativeSeat(1)]);
                    changeState(27);
                }

                return;
            }

            if (special == 0) {
                advanceCursor(slotCount);
            }

            return;
        }

        commandIndex = 0;
        advanceTurn();
    }

    /**
     * A new bar position restarts the level at -1, so the next advanceTimer shows frame 0.
     */
    public static final void setLevel(final int barPos) {
        GameEngine.barPos = barPos;
        barLevel = -1;
    }

    public static final boolean isPlayableState() {
        if (state != 2 && state != 3 && state != 4 && state != 10
                && state != 12 && state != 13 && state != 16 && state != 19
                && state != 20 && state != 21 && state != 22 && state != 23
                && state != 24 && state != 26 && state != 27 && state != 28
                && state != 29 && state != 15) {
            return false;
        }

        return true;
    }

    public static final void advanceTimer() {
        canAdvance = false;

        if (!isPlayableState()) {
            return;
        }

        // barLevel is capped at one below the frame count of sprite 7 for barPos, so it always
        // stays a valid frame index.
        barLevel++;
        int limit = sprites[7].getFrameSize(barPos);

        if (barLevel >= limit) {
            barLevel = limit - 1;
        }

        dirtyFlags |= 0x1000;

        // A computer player at barPos 3 or above never sets canAdvance.
        if (!currentPlayer.isHuman && barPos >= 3) {
            return;
        }

        canAdvance = true;
    }

    public final void advanceCursor(final int count) {
        if (count == 0) {
            return;
        }

        if (KeyCanvas.isPressed(8200) || nextIndex(16)) {
            cursorAnchor = commandIndex;

            // The cursor wraps within 0..count-1. In state 12 it skips tiles the player must not
            // hold, so the loop ends only if at least one entry passes shouldHold.
            do {
                commandIndex++;

                if (commandIndex >= count) {
                    commandIndex = 0;
                }
            } while (state == 12
                    && !currentPlayer.shouldHold(commands[commandIndex]));

            baseCursor = getStateFrameCount();
            dirtyFlags |= 1;
        } else if (KeyCanvas.isPressed(2052)
                || nextIndex(8)) {
            cursorAnchor = commandIndex;

            do {
                commandIndex--;

                if (commandIndex < 0) {
                    commandIndex = count - 1;
                }
            } while (state == 12
                    && !currentPlayer.shouldHold(commands[commandIndex]));

            baseCursor = getStateFrameCount();
            dirtyFlags |= 1;
        }

        // For about three frames after a cursor move, bits 0x1020 are kept set so the move can
        // finish drawing.
        if (actionCounter - baseCursor <= 3) {
            dirtyFlags |= 0x1020;
        }
    }

    public final void processInput() {
        isKeyPressed(-1, 7);

        if (KeyCanvas.isHeld(4144)
                || nextIndex(6)) {
            dismissed = true;
        }

        if (currentPlayer.firstTurn) {
            dirtyFlags |= 0x20;

            if (animateCharges(lastInputTime, actionCounter)) {
                currentPlayer.firstTurn = false;
                int seat = activePlayer;

                // Moves to the next active seat, wrapping 3 -> 0. At least one seat must be active
                // or this never ends.
                do {
                    seat = (seat + 1) % 4;
                } while (!players[seat].active);

                setCurrentPlayer(seat);
            }

            if (currentPlayer.isHuman) {
                dirtyFlags |= 0x20;
                return;
            }
        } else {
            if (animateCharges(lastInputTime, actionCounter)) {
                if (currentPlayer.isHuman) {
                    if (gridSlot >= 0) {
                        prepareHumanTurn();
                    }

                    changeState(4);
                } else {
                    changeState(2);
                }
            }

            if (currentPlayer.isHuman) {
                dirtyFlags |= 0x20;
            }
        }
    }

    public static final void selectAction(final int mode) {
        if (currentPlayer.firstTurn) {
            chooseAction(currentPlayer, mode);
            return;
        }

        // Only in the full version, for a human within the first five grid slots, do fixed stack
        // positions decide the draw; if takeFromStack gives a negative result, a normal draw is
        // used.
        if (isFullVersion() && currentPlayer.isHuman && gridSlot < 5) {
            int action = -1;

            switch (gridSlot) {
                case 0:
                    if (mode == 0) {
                        action = takeFromStack(3, 2);
                    } else {
                        action = takeFromStack(5, 0);
                    }
                    break;
                case 1:
                    if (mode == 0) {
                        action = takeFromStack(0, 0);
                    } else {
                        action = takeFromStack(3, 1);
                    }
                    break;
                case 2:
                    if (mode == 0) {
                        action = takeFromStack(0, 0);
                    } else {
                        action = takeFromStack(1, 0);
                    }
                    break;
                case 3:
                    if (mode == 0) {
                        action = takeFromStack(2, 0);
                    } else {
                        action = takeFromStack(3, 0);
                    }
                    break;
                default:
                    break;
            }

            if (action >= 0) {
                currentPlayer.addToHand(action);
            } else {
                currentPlayer.addToHand(takeFromStack(-1, -1));
            }
            return;
        }

        currentPlayer.addToHand(takeFromStack(-1, -1));
    }

    private void handleDropInput() {
        int firstAction = -1;
        int secondAction = -1;

        if (Player2.bestCount > 0) {
            secondAction = 167;
        }

        // With nothing selected, the second softkey label is 169 in state 12, and in state 10 when
        // kanCount is positive; pressing cancel there just pops the state.
        if (Player2.bestCount == 0
                && (state == 12 || currentPlayer.kanCount > 0 && state == 10)) {
            secondAction = 169;
        }

        if (state == 12) {
            if (remainingSteps <= 0 || slotCount == 0) {
                firstAction = 166;
            }
        } else if (slotCount <= 7) {
            firstAction = 168;
        }

        isKeyPressed(secondAction, firstAction);

        if (!KeyCanvas.isHeld(4112)
                && !nextIndex(4)) {
            if (!KeyCanvas.isHeld(32) && !nextIndex(2)) {
                if (KeyCanvas.isHeld(524352)
                        || nextIndex(1)) {
                    int j;

                    if (state == 12 && Player2.bestCount == 0
                            || state == 10 && Player2.bestCount == 0
                                    && currentPlayer.kanCount > 0) {
                        popState2();
                        return;
                    }

                    int slotA = 0;
                    int slotB = 0;

                    for (j = 0; j < Player2.bestCount; j++) {
                        int type;

                        if ((type = typeOf(Player2.bestSet[j])) == 7
                                && tokenValue(Player2.bestSet[j]) == 0) {
                            currentPlayer.setValue(Player2.bestSet[j],
                                    tokenAt(Player2.bestSet[j]));
                        }
                    }

                    // Cancelling puts the picked tiles back: slotCount grows by bestCount,
                    // handBuffer is copied over commands, and the selection is cleared.
                    slotCount += Player2.bestCount;
                    System.arraycopy(handBuffer, 0, commands, 0, slotCount);
                    Player2.bestCount = 0;
                    remainingSteps = currentPlayer.pendingScore;
                    dirtyFlags |= 32;
                    return;
                }

                advanceCursor(slotCount);
                return;
            }

            if (state == 12) {
                int j;

                if (remainingSteps <= 0 || slotCount == 0) {
                    int slotA = 0;

                    moveCount = 0;
                    int sortIdx = -1;

                    // Type-7 tiles with subtype 8 are swapped to the front of bestSet, keeping
                    // their order, so they are handed over before the rest.
                    for (j = 0; j < Player2.bestCount; j++) {
                        int type;

                        if ((type = typeOf(Player2.bestSet[j])) == 7
                                && 8 == subtypeOf(Player2.bestSet[j])) {
                            sortIdx++;
                            byte tile = Player2.bestSet[j];
                            Player2.bestSet[j] = Player2.bestSet[sortIdx];
                            Player2.bestSet[sortIdx] = (byte) tile;
                        }
                    }

                    batched = false;
                    flushing = false;

                    // For a human moving more than one tile in state 12, batched is set, and
                    // flushing is raised only on the last tile, so the moves can be grouped and
                    // handled once at the end.
                    if (currentPlayer.isHuman && state == 12
                            && Player2.bestCount > 1) {
                        batched = true;
                    }

                    for (j = 0; j < Player2.bestCount; j++) {
                        int type = typeOf(Player2.bestSet[j]);

                        if (j == Player2.bestCount - 1 && batched) {
                            flushing = true;
                        }

                        letterWidths[moveCount] = Player2.bestSet[j];
                        sortedOwners[moveCount] = (byte) currentPlayer.roundWind;
                        moveCount++;

                        if (type == 0 || type == 1 || type == 2
                                || type == 7
                                        && tokenValue(Player2.bestSet[j]) >= 0) {
                            currentPlayer.moveTile(Player2.bestSet[j],
                                    selectedPlayer, false);
                        } else {
                            currentPlayer.passTile(Player2.bestSet[j],
                                    selectedPlayer);
                        }
                    }

                    // Both flags are cleared again so later single moves are never treated as part
                    // of a batch.
                    batched = false;
                    flushing = false;
                    restoreIndex -= remainingSteps;

                    // States 31 and 32 can be entered by the moves above; the state stack is then
                    // left as it is.
                    if (state == 31 || state == 32) {
                        return;
                    }

                    // One more state is dropped when the receiver is human, because showing that
                    // player pushed a state of its own.
                    if (selectedPlayer.isHuman) {
                        dropState();
                    }

                    dropState();
                    popState2();
                    return;
                }
            } else if (slotCount <= 7) {
                for (int j = 0; j < Player2.bestCount; j++) {
                    currentPlayer.dropTile(Player2.bestSet[j], null);
                    pushPending(Player2.bestSet[j]);
                }

                popState2();
                advanceTurn();
                return;
            }

            // Release returns here so the selection code below runs only when no action key was
            // pressed.
            return;
        }

        // A tile is taken from the candidate list only while candidates remain, in state 10 only
        // when more than 7 are left, and in state 12 only while remainingSteps is still positive.
        if (slotCount > 0 && (state != 10 || slotCount > 7)
                && (state != 12 || remainingSteps > 0)) {
            byte tile = commands[commandIndex];

            if (state == 10 || currentPlayer.canMove(tile)) {
                int type;

                if ((type = typeOf(tile)) == 7
                        && tokenValue(tile) != -1
                        && tokenValue(tile) != -2) {
                    currentPlayer.moveTile(tile, null, false);
                }

                // remainingSteps drops by the tile's width, so in state 12 the selection closes
                // once the widths use up the budget set from pendingScore.
                remainingSteps -= widthOf(tile);
                Player2.bestSet[Player2.bestCount++] = (byte) tile;
                // The picked entry is removed by shifting the tail left. With slotCount 5 and
                // commandIndex 1, entries 2..4 move to 1..3 and slotCount becomes 4.
                System.arraycopy(commands, commandIndex + 1, commands,
                        commandIndex, slotCount - commandIndex - 1);
                slotCount--;
                commandIndex = 0;
                baseCount = getStateFrameCount();
                dirtyFlags |= 32;
            }
        }
    }

    private void handleCycleInput() {
        int flag;

        // flag stays 0 in state 22, and in states 20 and 21 when two or fewer players are active,
        // so cancel is then neither labelled nor accepted.
        isKeyPressed(
                (flag = state != 22 && (state != 21 || activeCount > 2)
                        && (state != 20 || activeCount > 2) ? 1 : 0) != 0 ? 3
                        : -1, -1);

        if (flag != 0
                && (KeyCanvas.isHeld(524352)
                        || nextIndex(1))) {
            if (state == 23) {
                pushState2();
                changeState(27);
                showPlayer(players[relativeSeat(1)]);
                changeState(27);
                return;
            }

            popState2();
            return;
        }

        if (KeyCanvas.isHeld(4112)
                || nextIndex(4)) {
            if (state == 26) {
                if (currentPlayer.meldCount > 0) {
                    pushState2();
                    byte tile;

                    if (typeOf(tile = actors[anchorRow].data[0]) == 2) {
                        secondaryCursor = anchorRow;
                        changeState(9);
                    } else {
                        changeState(8);
                    }

                    return;
                }

                return;
            }

            if (state == 29) {
                pushState2();
                changeState(8);
                return;
            }

            if (state == 22) {
                int seat;
                byte tile;

                chosenIndex = seat = slotOf(tile = actors[anchorRow].data[0]);
                changeState(3);
                return;
            }

            if (activeFrames <= 0) {
                return;
            }

            byte tile = actors[anchorRow].data[0];
            byte target = actors[anchorRow].data[1];
            int sub;

            // A subtype-4 action takes two picks: the first, in state 20, records the tile and
            // seat and pops both states; the second uses them as pendingTile and target seat.
            if ((sub = subtypeOf(actionCode)) == 4 && state == 20) {
                focusRow = tile;
                focusSlot = players[target].seatNo;
                popState2();
                popState2();
            } else {
                int seatOf = players[target].seatNo;

                if (sub == 4) {
                    seatOf = players[focusSlot].seatNo;
                }

                popState2();
                pendingKind = sub;
                int scratch = 0;
                int scratchRow = 0;
                int scratchCol = 0;

                switch (sub) {
                    case 3:
                        pendingTile = tile;
                        // 65535 in pendingSlot marks that no second tile goes with this action.
                        pendingSlot = 65535;
                        pendingIndex = seatOf;
                        break;
                    case 4:
                        pendingTile = focusRow;
                        pendingSlot = tile;
                        pendingIndex = seatOf;
                        break;
                    case 5:
                        pendingTile = slotOf(tile);
                        pendingSlot = 65535;
                        pendingIndex = seatOf;
                        prepareMeld(pendingIndex, pendingTile);
                        break;
                    default:
                        break;
                }

                changeState(15);
                opponentSlots[seatOf].setEnabled(true);
            }

            return;
        }

        if (KeyCanvas.isHeld(513)
                || nextIndex(32)) {
            int prevAnchor = anchorRow;
            anchorRow = getNeighbourIndex(anchorRow, -1, true);

            // In state 26, going back past the first row leaves the row view and shows the player
            // opposite; if that seat is inactive, the seat one to the left is tried, then the one
            // two seats on.
            if (state == 26
                    && (anchorRow == prevAnchor || anchorRow == -1)) {
                pushState2();
                int seat = (currentPlayer.roundWind + 2) % 4;

                if (!players[seat].active) {
                    seat = (seat - 1) % 4;
                }

                if (!players[seat].active) {
                    seat = (seat + 2) % 4;
                }

                bindPlayer(players[seat], false, false);
                changeState(27);
                dirtyFlags |= 8;
            }

            return;
        }

        if (!KeyCanvas.isHeld(32770)
                && !nextIndex(64)) {
            if (KeyCanvas.isHeld(8200) || nextIndex(16)) {
                anchorRow = getNeighbourIndex(anchorRow, 1, false);
            } else if (KeyCanvas.isHeld(2052)
                    || nextIndex(8)) {
                anchorRow = getNeighbourIndex(anchorRow, -1, false);
            }
        } else if (state != 21 && state != 22) {
            int cand;

            // The view is closed when forward stepping finds no candidate, or in states 26 and 27
            // stays on the same row, unless state 11 is under it.
            if (((cand = getNeighbourIndex(anchorRow, 1, true)) == -1 || cand == anchorRow
                    && (state == 26 || state == 27)) && peekState() != 11) {
                popState2();
            }

            anchorRow = cand;
        }
    }

    /**
     * alertMode picks the default option for the tile under the cursor: 1 means discard now, 2
     * means suggestion, 0 covers both claim and anything else. In state 8 the tile comes from
     * secondaryCursor.
     */
    private static void computeMoveType() {
        byte tile = commands[commandIndex];

        if (state == 8) {
            tile = commands[secondaryCursor];
        } else if (typeOf(tile) == 4) {
            scoreCandidate(tile, currentPlayer, true);
        }

        int type = typeOf(tile);

        if (currentPlayer.canClaimPrompt(tile)) {
            alertMode = 0;
        } else if (currentPlayer.canDiscardNow(tile) && type != 3 && type != 4
                && type != 5 && type != 7) {
            alertMode = 1;
        } else if (currentPlayer.hasSuggestion(tile)) {
            alertMode = 2;
        } else {
            alertMode = 0;
        }
    }

    private void handleCursorInput() {
        isKeyPressed(3, -1);

        if (state == 7) {
            animTimer++;

            if (animTimer >= 30) {
                dirtyFlags |= 384;
            }
        }

        if (KeyCanvas.isHeld(524352)
                || nextIndex(1)) {
            popState2();

            if (state == 8) {
                popState2();
            }

            return;
        }

        // A pending held action waits a couple of frames before it is applied
        if (holdState != 0) {
            if (holdTime == 0) {
                holdTime = getFrameCount();
                return;
            }

            if (getFrameCount() <= holdTime + 2) {
                return;
            }
        }

        int slots = slotCount;
        int flagged = 0;
        int cur;

        if (state == 8) {
            cur = commands[secondaryCursor];
        } else {
            cur = commands[commandIndex];
        }

        if (paused) {
            cur = backCount;
        }

        int type;

        // A type-4 tile whose suggested move can no longer be made has its stored value reset to
        // -1, and the option falls back to 0.
        if (state == 7
                && (type = typeOf(commands[commandIndex])) == 4
                && currentPlayer.hasSuggestion(cur)
                && !currentPlayer.tryMove(cur, false)) {
            setValueAt(cur, -1);
            alertMode = 0;
        }

        if ((KeyCanvas.isHeld(4112)
                || nextIndex(4)) && holdState == 0 || holdState == 4112) {
            if (!currentPlayer.canUseOption(cur, alertMode)) {
                return;
            }

            // The first pass only latches holdState; the option runs on a later call, after
            // holdTime has been set and the wait has passed.
            if (holdTime == 0) {
                holdState = 4112;
                return;
            }

            holdState = 0;
            holdTime = 0;

            switch (alertMode) {
                case 0: {
                    actionCode = 0;
                    clearBuffer2();
                    hasPendingTarget = false;

                    int type2;

                    if ((type2 = typeOf(cur)) != 5 && type2 != 2) {
                        if (currentPlayer.isHonorOrCall(cur)) {
                            changeState(6);
                        } else {
                            int sub;

                            if ((sub = subtypeOf(cur)) == 8 || sub == 9) {
                                currentPlayer.takeTile(cur, false, false);
                            } else {
                                lastDiscard = alertMode;
                                actionCode = cur;
                                changeState(3);
                            }
                        }
                    } else {
                        pushState2();
                        changeState(9);
                    }

                    break;
                }
                case 1:
                    clearBuffer2();
                    actionCode = cur;
                    changeState(3);
                    break;
                case 2:
                    clearBuffer2();
                    dirtyFlags |= 128;

                    if (currentPlayer.hasSuggestion(cur)) {
                        int type2 = typeOf(commands[commandIndex]);

                        if (state == 8) {
                            type2 = typeOf(commands[secondaryCursor]);
                        }

                        if (type2 == 4 || type2 == 1) {
                            if (state == 8) {
                                dirtyFlags = 65535;
                                currentPlayer.moveTile(cur, null, false);
                                setValueAt(cur, -1);
                                currentPlayer.insertTile(cur, true);
                                // After the tile is reinserted, commands is rebuilt from the melds
                                // and the secondary cursor follows the tile to its new index.
                                slotCount = currentPlayer.meldCount;

                                for (int idx = 0; idx < slotCount; idx++) {
                                    commands[idx] = currentPlayer.slots[idx].data[0];
                                }

                                for (int idx = 0; idx < slotCount; idx++) {
                                    if (commands[idx] == cur) {
                                        secondaryCursor = idx;
                                        lastDiscard = alertMode;
                                        return;
                                    }
                                }

                                lastDiscard = alertMode;
                                return;
                            }

                            setValueAt(cur, -1);
                        } else if (type2 == 2) {
                            pushState2();
                            changeState(9);
                        }
                    }

                    break;
                default:
                    break;
            }

            lastDiscard = alertMode;
            return;
        }

        if ((KeyCanvas.isHeld(1024)
                || nextIndex(2048)) && holdState == 0 || holdState == 1024) {
            dirtyFlags |= 128;

            if (state == 7) {
                animTimer = 0;
            }

            if (holdTime == 0) {
                holdState = 1024;
                return;
            }

            holdState = 0;
            holdTime = 0;

            switch (state) {
                case 7:
                    commandIndex++;
                    animTimer = 0;

                    if (commandIndex >= slots) {
                        commandIndex = 0;
                    }

                    break;
                case 8:
                    secondaryCursor++;

                    if (secondaryCursor >= slots) {
                        secondaryCursor = 0;
                    }

                    break;
                default:
                    break;
            }

            if (paused) {
                backCount++;

                if (backCount >= 106) {
                    backCount = 0;
                }
            }

            computeMoveType();
            return;
        }

        if ((KeyCanvas.isHeld(256)
                || nextIndex(1024)) && holdState == 0 || holdState == 256) {
            dirtyFlags |= 128;

            if (state == 7) {
                animTimer = 0;
            }

            if (holdTime == 0) {
                holdState = 256;
                return;
            }

            holdState = 0;
            holdTime = 0;

            switch (state) {
                case 7:
                    commandIndex--;

                    if (commandIndex < 0) {
                        commandIndex = slots - 1;
                    }

                    break;
                case 8:
                    secondaryCursor--;

                    if (secondaryCursor < 0) {
                        secondaryCursor = slots - 1;
                    }

                    break;
                default:
                    break;
            }

            if (paused) {
                backCount--;

                if (backCount < 0) {
                    backCount = 105;
                }
            }

            computeMoveType();
            return;
        }

        if (KeyCanvas.isHeld(8200) || nextIndex(16)) {
            dirtyFlags |= 128;
            alertMode++;

            if (state == 7) {
                animTimer = 0;
            }

            if (alertMode >= 3) {
                alertMode = 0;
                return;
            }

            return;
        }

        if (KeyCanvas.isHeld(2052)
                || nextIndex(8)) {
            dirtyFlags |= 128;
            alertMode--;

            if (state == 7) {
                animTimer = 0;
            }

            if (alertMode < 0) {
                alertMode = 2;
            }
        }
    }

    private void handleStepInput() {
        if (!KeyCanvas.isHeld(524352)
                && !nextIndex(1)) {
            int kind = actionStack[stackDepth2 - 1];
            int unused = 0;
            byte tile;

            if (kind != 8 && kind != 26) {
                tile = commands[commandIndex];
            } else {
                tile = commands[secondaryCursor];
            }

            if (KeyCanvas.isHeld(4112)
                    || nextIndex(4)) {
                popState2();

                if (kind != 8 && kind != 26) {
                    if (currentPlayer.isHonorOrCall(tile)) {
                        changeState(6);
                    } else {
                        lastDiscard = alertMode;
                        actionCode = tile;
                        changeState(3);
                    }
                } else {
                    if (markedPosition != hoverSlot) {
                        currentPlayer.moveTile(tile, null, false);
                        storeValue(tile, hoverSlot);
                        currentPlayer.insertTile(tile, true);
                        slotCount = currentPlayer.meldCount;

                        for (int idx = 0; idx < slotCount; idx++) {
                            commands[idx] = currentPlayer.slots[idx].data[0];
                        }
                    }

                    popState2();
                }
            } else if (KeyCanvas.isHeld(8200)
                    || nextIndex(16)) {
                // Stepping to a new position repeats until tryMove accepts one. A type-2 tile
                // whose token is already positive is not moved.
                if (typeOf(tile) != 2 || currentPlayer.setToken(slotOf(tile)) <= 0) {
                    do {
                        if (typeOf(commands[commandIndex]) == 5) {
                            markedPosition = hoverSlot;
                        }

                        hoverSlot = nextSlot(hoverSlot);
                        storeValue(tile, hoverSlot);
                    } while (!currentPlayer.tryMove(tile, false));
                }

                if (kind != 8 && kind != 26) {
                    if (kind == 7
                            && markedPosition != hoverSlot
                            && typeOf(commands[commandIndex]) == 5) {
                        dirtyFlags |= 1025;
                    }
                } else {
                    // In states 8 and 26 the step is only a preview, so the stored value goes back
                    // to markedPosition; it is written for real only on confirm, and then only if
                    // the position changed.
                    storeValue(tile, markedPosition);
                }
            } else if (KeyCanvas.isHeld(2052)
                    || nextIndex(8)) {
                if (typeOf(tile) != 2 || currentPlayer.setToken(slotOf(tile)) <= 0) {
                    do {
                        if (typeOf(commands[commandIndex]) == 5) {
                            markedPosition = hoverSlot;
                        }

                        hoverSlot = prevIndex(hoverSlot);
                        storeValue(tile, hoverSlot);
                    } while (!currentPlayer.tryMove(tile, false));
                }

                if (kind != 8 && kind != 26) {
                    if (kind == 7
                            && markedPosition != hoverSlot
                            && typeOf(commands[commandIndex]) == 5) {
                        dirtyFlags |= 1025;
                    }
                } else {
                    storeValue(tile, markedPosition);
                }
            }

            isKeyPressed(169, -1);
        } else {
            popState2();
        }
    }

    /**
     * Gives the actor to go to from index. With wrap, it moves step entries within the same layer
     * and stays put at either end. Without wrap, it jumps to the first actor of the next or
     * previous layer, wrapping round the groups. It gives -1 when there are no actors.
     */
    public static final int getNeighbourIndex(final int index,
            final int step, final boolean wrap) {
        if (step == 0) {
            return index;
        }

        if (activeFrames == 0) {
            return -1;
        }

        if (activeFrames == 1) {
            return index;
        }

        SpriteUnit unit = actors[index];
        int scratchRow = 0;
        int scratchCol = 0;
        byte layer = unit.data[3];
        int result = index;

        if (wrap) {
            byte slotVal;
            int target;

            if ((target = (slotVal = unit.data[5]) + step) >= 0
                    && target < cardRanges[layer][1]) {
                result = actorIndexAt(layer, target);
            }
        } else if (groupCount > 1) {
            int target;

            if ((target = layer + step) < 0) {
                target = groupCount - 1;
            }

            if (target >= groupCount) {
                target = 0;
            }

            result = actorIndexAt(target, 0);
        }

        return result;
    }

    public static final void restartRound(final boolean full) {
        forcedAttack = false;
        gridSlot = 0;
        clearBuffer2();
        clearActors();
        initTables();

        // restoreCards(true) runs before initRound and restoreCards(false) after it, so initRound
        // sits between both calls on a full restart.
        if (full) {
            restoreCards(true);
        }

        initRound(full);

        if (full) {
            restoreCards(false);
        }
    }

    public static final void clearState() {
        clearActors();
        resetPlayers();

        // Only the used part of commands and actors is cleared; counts are zeroed after, so the
        // loops use the old bounds.
        for (int idx = 0; idx < slotCount; idx++) {
            commands[idx] = 0;
        }

        slotCount = 0;

        for (int idx = 0; idx < activeFrames; idx++) {
            actors[idx] = null;
        }

        activeFrames = 0;
    }

    /**
     * Picks an active seat at random. At least one seat must be active or this loops forever.
     */
    public static final Player2 pickRandomPlayer() {
        int idx;

        do {
            idx = randomBelow(4);
        } while (!players[idx].active);

        return players[idx];
    }

}
