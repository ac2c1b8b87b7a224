package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class GameEngine implements Layout {
    public static final Object lock = new Object();
    public static boolean busy = false;
    public static boolean idle = false;
    public static int frameCount;
    public static int actionCounter;
    private static int pendingSelect;
    private static int baseCursor;
    private static int baseCount;
    private static int state2;
    private static int animTimer;
    public static int state;
    public static int lastState;
    public static short lastKeyCode = 0;
    public static boolean confirmed = false;
    public static int pageStart;
    public static boolean inEditMode = false;
    public static int optionColumn = 1;
    public static int firstSlot = 0;
    public static int midSlot = 0;
    public static int optionSlotC = 0;
    public static AssetLoader background2;
    public static final byte[] dataBuf = new byte[7];
    public static int playerIndex;
    public static int cursor;
    public static short[] itemFlags;
    public static int scrollFrame;
    public static int firstVisible;
    public static int itemLimit;
    public static int lastIndex;
    public static boolean dirty;
    public static int columnWidth;
    public static int columnHeight;
    public static int stackDepth;
    public static int[] cursorX = new int[12];
    public static int[] cursorY = new int[12];
    public static byte[] itemFlags2 = new byte[4];
    public static int pageIndex = 0;
    public static boolean firstRun = true;
    public static int menuResult;
    public static boolean editingA = false;
    public static boolean attackLocked = false;
    public static Bitmap background;
    public static Graphics2 graphics;
    public static Graphics2 screen;
    public static int menuValue;
    public static int lastItem = -1;
    public static int itemCount;
    public static int selectedEntry = -1;
    public static Object fontObj;
    public static Object iconC;
    public static Object menuFont;
    public static Sprite[] sprites;
    public static int pendingKeyCount = 0;
    public static int scrollPending = 0;
    public static boolean showPlayerMenu = false;
    public static int confirmState = 0;
    public static int gameMode;
    public static Player[] opponentSlots = new Player[4];
    public static Player currentPlayer;
    public static int commandIndex;
    public static int cursorAnchor;
    public static int secondaryCursor;
    public static Player selectedPlayer;
    public static int restoreIndex;
    public static int remainingSteps;
    public static int activeTab;
    public static int focusSlot;
    public static int anchorRow;
    public static int slotCount;
    public static byte[] commands = new byte[106];
    public static byte[] handBuffer = new byte[106];
    public static int baseMoveType;
    public static int moveType;
    public static int introTimer;
    public static int lastInputTime;
    public static int drawIndex;
    public static int holdTime;
    public static int holdState;
    public static boolean paused;
    public static int backCount;
    public static int dirtyFlags;
    public static int gameState;
    public static Overlay overlayA = null;
    public static Overlay overlayB = null;
    public static SoundPlayer soundPlayer;
    public static final int[][] layoutTable;
    public static int[] valueTable;

    public static final void changeState(int newState) {
        isKeyPressed(-1, -1);
        // 65535 sets every dirty bit, so the next paint redraws the whole screen rather than only
        // the rows that moved.
        dirtyFlags = 65535;
        // States 3, 2 and 12 start with actionCounter at 0. Every other state sets it to -1.
        if (newState == 3 || newState == 2 || newState == 12) {
            actionCounter = 0;
        } else {
            actionCounter = -1;
        }
        pendingSelect = -1;
        baseCursor = -1;
        baseCount = 0;
        lastState = GameEngine.state;

        boolean keepAlive = true;
        if (lastState == 8) {
            // Before leaving state 8, the secondary cursor steps backwards, wrapping from 0 to
            // slotCount - 1, past entries whose type is 7. The loop only ends if at least one
            // entry in the range is not type 7.
            if ((secondaryCursor >= 0) && (secondaryCursor < slotCount)) {
                // prevent it from landing on a card of the closed quad
                int st = typeOf(commands[secondaryCursor]);
                while (st == 7) {
                    secondaryCursor--;
                    if (secondaryCursor < 0) secondaryCursor = slotCount - 1;
                    st = typeOf(commands[secondaryCursor]);
                }
            }
            // The row the cursor stood on in the state being left is saved in anchorRow. State 8
            // restores it from there on entry.
            anchorRow = secondaryCursor;
        } else if (lastState == 7) {
            anchorRow = commandIndex;
        }

        GameEngine.state = newState;

        switch (newState) {

            case 1: {
                if (currentPlayer.firstTurn) {
                    paused = false;
                }
                if (currentPlayer.isHuman)
                    buildCandidates(0);
                if (commandIndex >= slotCount) {
                    commandIndex = 0;
                }
                cursorAnchor = commandIndex;
                drawIndex = 0;
                lastInputTime = 2;
                // A player with an empty hand gets a lastInputTime of 5 instead of 2.
                if (currentPlayer.handSize == 0) lastInputTime = 5;
            }
            break;

            case 2:
                // When returning from state 16, the turn is not reset, so the player's turn data
                // and Player.turnCounter carry over.
                if (lastState != 16) {
                    currentPlayer.resetTurn();
                    Player.turnCounter = 0;
                }
                break;

            case 3: {
                queueAction(false, false);
                break;
            }

            case 4: {
                clearTable();
                keepAlive = false;
                buildCandidates(0);
                if (commandIndex >= slotCount)
                    commandIndex = 0;
                cursorAnchor = commandIndex;
                startCinematic();
                break;
            }

            case 7:
                holdTime = 0;
                holdState = 0;
                animTimer = 0;
                backCount = 0;
                resetHold();
                break;

            case 8:
                holdTime = 0;
                holdState = 0;
                buildCandidates(1);
                secondaryCursor = anchorRow;
                resetHold();
                break;

            case 9: {
                if (lastState == 26) {
                    anchorRow = secondaryCursor;
                    buildCandidates(1);
                }
                // On a fresh entry, meaning not coming from state 8 or 26, the move type is
                // derived from the card under commandIndex. Coming from those states, it is read
                // from the card under secondaryCursor instead.
                if (lastState != 8 && lastState != 26) {
                    // step through move types until the current player can play the card
                    byte card = commands[commandIndex];
                    moveType = -1;
                    // The first nextMoveType call receives -1, so the search begins at the first
                    // move type. The loop never stops if canPlay stays false for every move type.
                    do {
                        moveType = nextMoveType(moveType);
                        applyMove(card, moveType);
                    } while (!currentPlayer.canPlay(card, false));
                    break;
                }
                byte card = commands[secondaryCursor];
                moveType = moveTypeOf(card);
                baseMoveType = moveType;
                break;
            }

            case 10:
                Player.bestCount = 0;
                buildCandidates(0);
                if (commandIndex >= slotCount)
                    commandIndex = 0;
                // Keeps a copy of the first slotCount candidates in handBuffer, so later changes
                // to commands do not alter it.
                System.arraycopy(commands, 0, handBuffer, 0, slotCount);
                break;

            case 11:
                introTimer = 0;
                keepAlive = false;
                break;

            case 12:
                // In gameState 3 only remainingSteps is restored, and the candidate list is left
                // as it was.
                remainingSteps = restoreIndex;
                if (gameState == 3) {
                    break;
                }
                clearTable();
                buildCandidates(3);
                if (commandIndex >= slotCount)
                    commandIndex = 0;
                currentPlayer.startRound(slotCount, commands, 1);
                // Sorts the candidate commands by the player's scores. The inclusive bounds of 0
                // and slotCount - 1 cover exactly the filled part of the array.
                quickSort(commands, null, currentPlayer.scores, 0, slotCount - 1);
                System.arraycopy(commands, 0, handBuffer, 0, slotCount);
                Player.bestCount = 0;
                // restoreIndex is overwritten only after remainingSteps has taken its old value at
                // entry.
                restoreIndex = currentPlayer.pendingScore;
                break;

            case 14:
                if ((selectedPlayer != null) && selectedPlayer.isHuman)
                    paused = false;
                break;

            case 15:
                clearTable();
                keepAlive = false;
                clearFlags();
                break;

            case 16:
                clearTable();
                break;

            case 17: {
                if ((selectedPlayer != null) && selectedPlayer.isHuman && (lastState != 17))
                    paused = false;

                clearMarks();
                setFlag(currentPlayer.roundWind);
            }
            break;

            case 18:
            case 32:
                setAllFlags();
                break;

            case 19:
                buildCandidates(2);
                if (commandIndex >= slotCount) commandIndex = 0;
                cursorAnchor = commandIndex;
                break;

            case 20:
            case 21:
            case 22:
            case 24:
            case 26:
            case 29:
                clearTable();
                keepAlive = false;
                clearFlags();
                // Entering from state 8 or 26 keeps the cursor row. Any other entry resets it to
                // 0.
                if ((lastState != 8) && (lastState != 26)) {
                    anchorRow = 0;
                    secondaryCursor = 0;
                }
                buildCandidates(0);
                break;

            case 23: {
                clearTable();
                keepAlive = false;
                clearFlags();
                anchorRow = 0;
                secondaryCursor = 0;
                refreshHand(opponentSlots[focusSlot].roundWind);
            }
            break;

            case 27:
            case 28:
                clearTable();
                keepAlive = false;
                clearFlags();
                break;

            case 30:
                baseCursor = -1;
                break;
            case 31:
                pendingSelect = 0;
                break;
            case 38:
                isKeyPressed(3, 4);
                actionCounter = 0;
                pendingKeyCount = 0;
                scrollPending = 0;
                showPlayerMenu = false;
                break;
            default:
                break;
        }

        // Leaving one of the table states clears the table, unless the new state has already
        // cleared it and set keepAlive to false.
        if (keepAlive && ((lastState == 26) ||
        (lastState == 29) ||
        (lastState == 20) ||
        (lastState == 21) ||
        (lastState == 22) ||
        (lastState == 23) ||
        (lastState == 15) ||
        (lastState == 27))) {
            clearTable();
        }
    }

    final public static void lockSlots()
    {
        itemFlags2[0] |= 2;
        itemFlags2[1] |= 2;
    }

    final public static int getItemCount()
    {
        // Screen 11 is a list of entries sized by itemCount. Other menus end with three trailer
        // shorts: a title icon and the left and right soft-key commands, so these are not counted
        // as items.
        if (playerIndex == 11)
            return itemCount;
        else
            return itemFlags.length - 3;
    }

    final public static int getItemType()
    {
        // A title slot of -1 means no title icon, and it is passed through unmasked. Otherwise the
        // hide flags in bits 0x6000 are stripped.
        if (itemFlags[itemFlags.length - 3] == -1) return itemFlags[itemFlags.length - 3];
        return itemFlags[itemFlags.length - 3] & ~0x6000;
    }

    final public static void loadScreen(int col)
    {
        playerIndex = col;
        itemFlags = menus[col];
        updateItemFlags();

        // get initial selected item
        cursor = 0;
        while ((itemFlags[cursor] & 0x2000) != 0) cursor++;
        // The loop advances past rows flagged 0x2000. It assumes at least one row lacks the flag,
        // or the index would run off the array.
        if (isValidMode(playerIndex)) cursor = findItemIndex(37);

        // The last two trailer shorts, the soft-key commands, configure the key handling for this
        // screen.
        isKeyPressed(itemFlags[itemFlags.length - 2], itemFlags[itemFlags.length - 1]);

        // find first visible index & number of visible items
        int iCount = getItemCount();
        firstVisible = -1;
        itemLimit = 0;
        if (playerIndex != 11) {
            for (int i = 0; i < iCount; i++) {
                if ((itemFlags[i] & 0x6000) == 0) {
                    if (firstVisible < 0)
                        firstVisible = i;
                    itemLimit++;
                }
            }
        } else {
            cursor = selectedEntry;
            // Positions the list so the selected entry is the bottom visible row. For example,
            // with visibleRows 5 and a cursor of 7, firstVisible becomes 3, clamped to 0 for small
            // cursors.
            firstVisible = cursor - Layout.visibleRows + 1;
            itemLimit = itemCount;
            if (firstVisible < 0)
                firstVisible = 0;
        }

        // lastIndex is the number of rows drawn, at most visibleRows.
        lastIndex = (itemLimit > Layout.visibleRows) ? Layout.visibleRows : itemLimit;

        computeLayout();

        // load main menu graphics
        if (playerIndex == 1)
        {
            showSprite(0);
            DataReader.release();
            // This runs after the main menu graphics load and the data reader is released, so
            // freed buffers can be reclaimed on small heaps.
            System.gc();
        }
        dirtyFlags = 65535;
    }

    final public static void computeLayout()
    {
        // find the widest label and the widest option text
        StringTable.setFont(menuFont);
        int iCount = getItemCount();
        int w = 0, h = 0, span = 0, first = 0;
        TextString text = new TextString("");
        if (playerIndex == 11)
        {
            for (int i = 0; i < itemCount; i++)
            {
                StringTable.getEntryName(i, 0, text);
                int r;
                if ((r = StringTable.textWidth(text)) > w)
                    w = r;
            }
        }
        else
            for (int i = 0; i < iCount; i++)
            {
                if ((itemFlags[i] & 0x6000) != 0) continue;

                // Plain rows measure their label. Option rows measure their longest choice text,
                // capped at 80 pixels.
                if (getItemSlot(itemFlags[i] & ~0x6000) == -1)
                {
                    TextString title = StringTable.getString(itemFlags[i] & ~0x6000, null);
                    int r = StringTable.textWidth(title);
                    if (r > w) w = r;
                } else
                {
                    switch (itemFlags[i] & ~0x6000)
                    {
                        case 18:
                        case 22:
                            span = 2;
                            first = 43;
                            break;
                        case 21:
                            span = 3;
                            first = 40;
                            break;
                        default:
                            break;
                    }
                    // span and first keep their values from the previous option row when the code
                    // matches no case, so an unlisted option code measures the previous range
                    // again.
                    for (int j = first; j < first + span; j++)
                    {
                        TextString title = StringTable.getString(j, null);
                        int r = StringTable.textWidth(title);
                        if (r > h) h = r;
                    }
                    if (h > 80)
                        h = 80;
                }
            }
        // Converts pixel widths to a tile count, in units of 4, beyond a 70-pixel base, rounded up
        // to even. For example, w of 100 gives (110 - 70) / 4 + 2 = 12.
        columnWidth = ((w + 10) - 58 - 12) / 4 + 2;
        columnHeight = (h - 58 - 12) / 4 + 2;

        if (columnWidth < 0) columnWidth = 0;
        // Keeps the count even so the frame stays symmetric about the centre.
        if ((columnWidth % 2) == 1) columnWidth++;
        if (columnHeight < 0) columnHeight = 0;
        if ((columnHeight % 2) == 1) columnHeight++;
    }

    final public static void updateItemFlags()
    {
        if (playerIndex == 1)
        {
            background2.load(true);
            if (!background2.hasStageData())
                itemFlags[findItemIndex(11)] |= 0x6000;
            else
                itemFlags[findItemIndex(11)] &= ~0x6000;

            if (StringTable.isFlagSet(1))
                itemFlags[findItemIndex(16)] |= 0x6000;
            else itemFlags[findItemIndex(16)] &= ~0x6000;

        } else if (playerIndex == 3)
        {
            if (itemCount <= 1)
                itemFlags[findItemIndex(10)] |= 0x6000;

            if (state2 == 10) {}
        }
        else if (playerIndex == 2)
            pageStart = 0;
        else if (playerIndex == 11)
        {
            if (peekState2() != 3)
            {
                // If the screen did not come from screen 3, the title is cleared and the cursor
                // encodes the selected entry negatively, so -1 maps to entry 0.
                itemFlags[itemFlags.length - 3] = -1;
                cursor = -1 - selectedEntry;
            }
            else itemFlags[itemFlags.length - 3] = 47;
        }
        // hide the first item on the bonus screen
        if (isValidMode(playerIndex))
            itemFlags[0] |= 0x6000;
    }

    final public static int findItemIndex(int index)
    {
        int iCount = getItemCount();
        for (int i = 0; i < iCount; i++)
            if ((itemFlags[i] & ~0x6000) == index) return i;
        // If the code is not found, 0 is returned, so callers land on the first row rather than an
        // invalid index.
        return 0;
    }

    final public static void pushState3()
    {
        // This is a fixed 12-deep stack of screen and cursor pairs. Pushing a thirteenth level
        // overflows the arrays.
        cursorX[stackDepth] = playerIndex;
        cursorY[stackDepth] = cursor;
        stackDepth++;
    }

    final public static void navigateTo(int col)
    {
        pushState3();
        loadScreen(col);
    }

    final public static void popState3()
    {
        if (stackDepth > 0)
        {
            stackDepth--;
            loadScreen(cursorX[stackDepth]);
            // The cursor is set after loadScreen, because loadScreen resets it to the default row.
            cursor = cursorY[stackDepth];
            // scroll so that the restored cursor is visible
            int iCount = 0;
            int hiddenCount = 0;
            int target = 0;
            // Counts the visible rows from the top through the cursor. If there are more than fit
            // on the screen, the top moves down by the excess. It then skips forward over any
            // hidden rows.
            for (int i = firstVisible; i <= cursor; i++)
                if ((itemFlags[i] & 0x6000) == 0) iCount++;
            if (iCount > lastIndex)
                target = firstVisible + (iCount - lastIndex);

            for (int i = firstVisible; i <= target; i++)
                if ((itemFlags[i] & 0x6000) != 0) hiddenCount++;

            firstVisible = target + hiddenCount;
            while ((itemFlags[firstVisible] & 0x6000) != 0) firstVisible++;
        }
    }

    final public static int peekState2()
    {
        if (stackDepth > 0)
            return cursorX[stackDepth - 1];
        return -1;
    }

    final public static void clearStack2()
    {
        stackDepth = 0;
    }

    final public static void handleKey(int index)
    {
        switch (index)
        {
            case 2:
                navigateTo(9);
                return;
            case 3:
                confirmed = false;
                if ((state2 == 10) && (playerIndex == 7))
                {
                    setState(8);
                    changeState(state);
                    return;
                }
                if (playerIndex == 2)
                {
                    popState3();
                    return;
                }
                if (playerIndex == 3)
                {
                    stopSprites();
                }
                popState3();
                return;
            case 5:
                // Command 5 re-dispatches the raw code of the current row, including its flag
                // bits.
                handleKey(itemFlags[cursor]);
                return;
            case 10:
                navigateTo(11);
                return;
            case 11:
                background2.load(false);
                setState(16);
                return;
            case 12:
                navigateTo(8);
                return;
            case 13:
                setState(8);
                changeState(state);
                return;
            case 14:
                // ask for confirmation first unless already confirmed
                if (!StringTable.isFlagSet(1) && !confirmed)
                {
                    lastKeyCode = 14;
                    navigateTo(10);
                    return;
                }
                gameMode = 1;
                confirmState = 0;
                startMatch(false);
                return;
            case 15:
                if (!StringTable.isFlagSet(1) && !confirmed)
                {
                    lastKeyCode = 15;
                    navigateTo(10);
                    return;
                }
                gameMode = 0;
                inEditMode = false;
                optionColumn = 1;
                activeTab = 4;
                firstSlot = layoutTable[activeTab][0];
                midSlot = layoutTable[activeTab][1];
                optionSlotC = layoutTable[activeTab][2];
                navigateTo(2);
                // Clears the "taken" bit for the three chosen slots. The loop then sets it for
                // slot 3 when that slot is not the empty marker 4.
                itemFlags2[layoutTable[activeTab][firstSlot]] &= ~1;
                itemFlags2[layoutTable[activeTab][midSlot]] &= ~1;
                itemFlags2[layoutTable[activeTab][optionSlotC]] &= ~1;
                for (int i = 3; i < 4; i++)
                {
                    if (layoutTable[activeTab][i] != 4)
                    {
                        itemFlags2[layoutTable[activeTab][i]] |= 1;
                    }
                }
                return;
            case 16:
                startMatch(true);
                return;
            case 17:
                navigateTo(3);
                return;
            case 20: {
                int count = 0;
                for (int i = 0; i < 4; i++)
                {
                    if (isAvailable(i) && (itemFlags2[layoutTable[activeTab][i]] & 1) == 0)
                        count++;
                }
                // A match starts only if some available slot is untaken and nothing locks editing.
                if (count > 0 && !editingA && !attackLocked)
                {
                    startMatch(false);
                    return;
                }
                break;
            }
            case 25:
                pageIndex = 0;
                navigateTo(4);
                return;
            case 26:
                pageIndex = 0;
                navigateTo(5);
                return;
            case 29:
                gameMode = 4;
                confirmState = 0;
                resetCardStates();
                startMatch(false);
                return;
            case 36:
                switch (itemFlags[0] & ~0x6000)
                {
                    case 31:
                        SDKMIDlet.stop();
                        return;
                    case 33:
                        dataBuf[3] = 0;
                        setState(3);
                        soundPlayer.setEnabled(true);
                        break;
                    case 34:
                        if (isFullVersion())
                        {
                            if (isCardSeen(11))
                                setCardState(11, 0);
                            if (isCardSeen(10))
                                setCardState(10, 0);
                            overlayA = null;
                            overlayB = null;
                        }
                        resetState();
                        break;
                    case 46:
                        popState3();
                        confirmed = true;
                        StringTable.setFlag(1);
                        handleKey(lastKeyCode);
                        break;
                    default:
                        break;
                }
                return;
            case 37:
                if ((itemFlags[0] & ~0x6000) == 33)
                {
                    dataBuf[3] = 1;
                    setState(3);
                    soundPlayer.setEnabled(false);
                    stopSprites();
                    return;
                }
                popState3();
                break;
            case 45:
                inEditMode = !inEditMode;
                dirtyFlags = 65535;
                return;
            default:
                break;
        }
    }

    final public static void handleInput3()
    {
        if (!KeyCanvas.keyPressed(4144) && !pointerPressed(6))
        {
            // In edit mode, up and down go to the option adjuster instead of moving the cursor.
            if (!KeyCanvas.keyRepeated(33283) && !pointerHeld(96, false) || inEditMode)
            {
                if (!KeyCanvas.keyRepeated(10252) && !pointerHeld(24, false))
                {
                    // soft keys
                    short command;
                    if ((KeyCanvas.keyPressed(524384) || pointerHeld(3, false))
                            && (command = itemFlags[itemFlags.length - (!KeyCanvas.keyRepeated(32) && !pointerPressed(2) ? 2 : 1)]) != -1)
                    {
                        inEditMode = false;
                        handleKey(command);
                        return;
                    }
                }
                else
                {
                    int direction = !KeyCanvas.keyRepeated(2052) && !pointerPressed(8) ? 1 : -1;
                    adjustOption(itemFlags[cursor], direction);
                    dirtyFlags |= 0xffff;
                }
            }
            else
            {
                // move the cursor to the next selectable row
                int iCount = getItemCount();
                int direction = !KeyCanvas.keyRepeated(513) && !pointerPressed(32) ? 1 : -1;
                int index = cursor;
                scrollFrame = frameCount;
                dirty = (direction == 1);
                do
                {
                    // Adding iCount keeps the modulo non-negative when moving up from row 0. Rows
                    // flagged 0x4000 are skipped.
                    cursor = (direction + cursor + iCount) % iCount;
                } while ((itemFlags[cursor] & 0x4000) != 0);
                // Long lists do not wrap: if the move wrapped around, the cursor is put back.
                if ((itemLimit > Layout.visibleRows) &&
                    (((cursor < index) && (direction > 0)) ||
                    ((cursor > index) && (direction < 0))))
                {
                    cursor = index;
                    return;
                }
                dirtyFlags |= 0x400;

                if ((itemFlags[cursor] & 0x2000) != 0) return;
                int anchor = firstVisible;
                if (cursor < firstVisible)
                    firstVisible = cursor;

                // count the hidden rows above the cursor
                int hiddenCount = 0;
                for (int i1 = firstVisible; i1 < cursor; i1++)
                    if ((itemFlags[i1] & 0x2000) != 0)
                        hiddenCount++;
                // The window scrolls down once the cursor passes the last visible row, counting
                // hidden rows.
                if (firstVisible <= cursor - lastIndex - hiddenCount)
                    do
                    {
                        firstVisible++;
                    }
                    while ((firstVisible < iCount) && ((itemFlags[firstVisible] & 0x6000) != 0));
                if (firstVisible != anchor)
                    dirtyFlags |= 0xffff;
                pageStart = 0;
            }
            int limit = 5;
            if ((playerIndex == 2) && (itemFlags[cursor] == 20))
            {
                int count = 0;
                for (int i = 0; i < 4; i++)
                {
                    if (isAvailable(i) && (itemFlags2[layoutTable[activeTab][i]] & 1) == 0)
                        count++;
                }
                // The middle soft key is hidden (-1) unless one to three slots can start a match.
                if (editingA || attackLocked || count <= 0 || count > 3)
                    limit = -1;
            }
            // Option rows take no select key; they are changed with left and right.
            if (getItemSlot(itemFlags[cursor]) != -1)
                limit = -1;

            isKeyPressed(itemFlags[itemFlags.length - 2], limit);
            return;
        }
        handleKey(itemFlags[cursor] & ~0x6000);
    }

    final public static void paint2(Graphics2 graphics2)
    {
        if (dirtyFlags == 0) return;

        int topDraw = Layout.menuTop;
        if (playerIndex == 2)
            topDraw = 40;
        else if (isValidMode(playerIndex)) topDraw = Layout.bonusMenuTop;
        if ((dirtyFlags & 0xffff) == 65535)
            drawItems(topDraw);
        drawSelections(graphics);
        graphics2.drawImage(background, 0, 0, 0);
        int start = 0;
        // Two-frame bounce after scrolling: an offset of -2 on the first frame, then 4, mirrored
        // when scrolling down.
        if (frameCount == scrollFrame)
            start = -2;
        else if (frameCount == scrollFrame + 1) start = 4;
        if (dirty)
            start = -start;
        if (playerIndex == 11)
            drawHud(graphics2, topDraw, start);
        else
            drawSelectedSlot(graphics2, topDraw, start);

        // only keep redrawing if there's actually movement
        if (start != 0) dirtyFlags = 1024;
        else dirtyFlags = 0;
        drawScrollIndicators(graphics2, topDraw);
    }

    final public static int getItemSlot(int itemCode)
    {
        switch (itemCode)
        {
            case 18:
                // dataBuf holds the current choice index of each option, added to the string id of
                // its first choice.
                return 43 + dataBuf[4];
            case 21:
                return 40 + dataBuf[1];
            case 22:
                return 43 + dataBuf[3];
            case 45:
                return 36;
            default:
                return -1;
        }
    }

    final public static int nextIndex(int col, int cmd)
    {
        // skip slots already taken by another column, wrapping around
        do
        {
            // Slot columns range from 0 to 4 and wrap around. Columns used by the other two
            // pickers are skipped unless they hold the empty marker 4.
            if ((col += cmd) < 0) col = 4;
            else if (col > 4) col = 0;
            while ((col == firstSlot ||
                    col == midSlot ||
                    col == optionSlotC) && layoutTable[activeTab][col] != 4)
            {
                if ((col += cmd) < 0)
                {
                    col = 4;
                    continue;
                }
                if (col > 4) col = 0;
            }
        } while (!isAvailable(layoutTable[activeTab][col]));
        return col;
    }

    final public static void adjustOption(int itemCode, int cmd)
    {
        if (getItemSlot(itemFlags[cursor] & ~0x6000) == -1)
            return;
        int b = 0;
        switch (itemCode & ~0x6000)
        {
            case 18:
                b = 2; // two options (on/off)
                // Adding b before the modulo keeps the value in range when cmd is -1. For example,
                // (0 - 1 + 2) % 2 = 1.
                dataBuf[4] = (byte) ((dataBuf[4] + cmd + b) % b);
                if (dataBuf[4] == 0)
                {
                    playSound(500);
                    break;
                }
                resetSprites();
                break;
            case 21:
                b = 3;
                dataBuf[1] = (byte) ((dataBuf[1] + cmd + b) % b);
                break;
            case 22:
                b = 2;
                dataBuf[3] = (byte) ((dataBuf[3] + cmd + b) % b);
                // Choice 0 means sound is on.
                soundPlayer.setEnabled(dataBuf[3] == 0);
                if (dataBuf[3] == 0)
                {
                    stopSprites();
                    showSprite(8);
                    break;
                }
                stopSprites();
                break;

            case 45:
                if (!inEditMode)
                {
                    optionColumn += cmd;
                    if (optionColumn < 0) optionColumn = 2;
                    if (optionColumn > 2) optionColumn = 0;
                    break;
                }
                if (optionColumn == 0)
                {
                    // The old slot is marked taken again and the new slot is freed. Slot 4 is an
                    // empty marker and is never flagged.
                    if (layoutTable[activeTab][firstSlot] != 4)
                        itemFlags2[layoutTable[activeTab][firstSlot]] |= 1;
                    firstSlot = nextIndex(firstSlot, cmd);
                    if (layoutTable[activeTab][firstSlot] != 4)
                        itemFlags2[layoutTable[activeTab][firstSlot]] &= ~1;
                }
                else if (optionColumn == 1)
                {
                    if (layoutTable[activeTab][midSlot] != 4)
                        itemFlags2[layoutTable[activeTab][midSlot]] |= 1;
                    midSlot = nextIndex(midSlot, cmd);
                    if (layoutTable[activeTab][midSlot] != 4)
                        itemFlags2[layoutTable[activeTab][midSlot]] &= ~1;
                }
                else
                {
                    if (layoutTable[activeTab][optionSlotC] != 4)
                        itemFlags2[layoutTable[activeTab][optionSlotC]] |= 1;
                    optionSlotC = nextIndex(optionSlotC, cmd);
                    if (layoutTable[activeTab][optionSlotC] != 4)
                        itemFlags2[layoutTable[activeTab][optionSlotC]] &= ~1;
                }
                dirtyFlags |= 0x400;
                break;
            default:
                break;
        }
        // redraw the row if setting has changed
        if (b > 0) dirtyFlags = 65535;
    }

    /**
     * draws the menu frame: header sprite, bars and optional title icon
     */
    final public static void drawMenuFrame(Graphics2 graphics2, int y, int alignment)
    {
        Sprite.setTarget(graphics);
        StringTable.setGraphics(graphics);
        sprites[12].palette = 1;
        sprites[12].drawFrame(0, Layout.headerX, Layout.headerY, 0);

        drawColorBar(graphics, -1340460730, 0, 0, Layout.screenWidth, 10);
        drawColorBar(graphics, -1340460730, 0, 12, Layout.screenWidth, 2);
        drawColorBar(graphics, -1340460730, 0, y, Layout.screenWidth, Layout.screenHeight - y);
        drawColorBar(graphics, -1340460730, 0, y - 2 - 2, Layout.screenWidth, 2);
        if (alignment != -1)
        {
            drawSpriteAt(alignment, Layout.titleY, 5, Layout.screenWidth, 3, iconC);
        }
        if (isValidMode(playerIndex))
        {
            drawColorBar(graphics, -1340460730, 0, Layout.bannerY, Layout.screenWidth, Layout.bannerHeight);
            TextString itemTitle = StringTable.getString(itemFlags[0] & ~0x6000, null);
            StringTable.setFont(fontObj);
            short[] lines = StringTable.wrapText(itemTitle, null, Layout.screenWidth - 20, (short) 124);
            StringTable.drawLines(itemTitle, lines, 1, lines[0], Layout.screenWidth / 2, Layout.bannerTextY, 3);
        }
    }

    final public static void drawItems(int y)
    {
        Sprite.setTarget(graphics);
        StringTable.setGraphics(graphics);
        drawMenuFrame(graphics, Layout.frameY, getItemType());

        int iCount = getItemCount();
        // Vertically centres the list. Rows are 19 pixels apart, so for 5 rows y moves up by 38.
        int span = (lastIndex - 1) * 19;
        int x = Layout.rowX;
        y -= span / 2;
        TextString s1 = new TextString("");

        StringTable.setFont(menuFont);
        if (playerIndex == 11)
        {
            for (int i = firstVisible, j = 0;
                    i < itemCount && j < lastIndex; i++)
            {
                j++;
                drawGridRow(graphics, x, y, false);
                StringTable.getEntryName(i, 0, s1);
                StringTable.drawText(s1, x, y - 3, 3);
                y += 19;
            }
        }
        else {
            for (int i = firstVisible, j = 0;
                 i < iCount && j < lastIndex; i++)
            {
                // Rows flagged 0x2000 take no space and are not counted in lastIndex.
                if ((itemFlags[i] & 0x2000) == 0)
                {
                    j++;
                    drawItemCell(graphics, itemFlags[i] & ~0x6000, x, y, 0, false);
                    y += 19;
                }
            }
        }
        if (playerIndex == 2)
        {
            int spacer = Layout.slotSpacing;
            x = spacer;
            drawSlot(graphics, layoutTable[activeTab][firstSlot],
                    x, Layout.slotY, false);
            x += Layout.slotSpacing + 38;
            drawSlot(graphics, layoutTable[activeTab][midSlot],
                    x, Layout.slotY, false);
            x += Layout.slotSpacing + 38;
            drawSlot(graphics, layoutTable[activeTab][optionSlotC],
                    x, Layout.slotY, false);

            drawImageLocked(45, Layout.screenWidth / 2, Layout.footerY, 1, iconC);
        }
    }
}
