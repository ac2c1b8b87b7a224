package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class GameEngine implements Layout {
    public static final Object lock = new Object();

    public static boolean paused = false;
    public static boolean active = false;

    public static int frameCount;
    private static int state2;
    public static int state;
    public static boolean confirmed = false;

    public static byte[] itemFlags2 = new byte[4];

    public static int scrollSteps = 0;
    public static boolean allFit = true;

    public static SpriteImage background;
    public static GraphicsWrapper graphics;

    public static TileLayer[] sprites;

    public static Bitmap font;

    public static Player2[] players = new Player2[4];
    public static Player2 currentPlayer;

    public static int cursor;
    public static short[] itemFlags;
    public static int lastScrollFrame;
    public static int firstVisible;
    public static int lastIndex;
    public static boolean dirty;
    public static int playerIndex;
    public static int itemLimit;

    public static int columnWidth;
    public static int columnHeight;

    public static int comboCount;
    public static int visibleLines;
    public static int contentHeight;
    public static int extraHeight;

    public static Object bottomImage;
    public static Object iconC;
    public static Object fontObj;
    public static Object frame;
    public static Object altFrame;
    public static Object colorText;

    public static int dirtyFlags;

    public static int gridSlot = 0;
    public static int activeTab;

    public static boolean inEditMode = false;

    public static int midSlot = 0;
    public static int optionSlotC = 0;

    public static short offsetX;
    public static short offsetY;
    public static int optionColumn = 1;

    public static int bonusTimer = 0;
    public static int pageStart;

    public static int gameMode = 0;
    public static int confirmState;
    public static boolean dismissed;

    public static final int[][] layoutTable;

    /**
     * Accepts only modes 0, 6, 8, 9 and 10.
     */
    public static final boolean isValidMode(int mode) {
        if (mode != 9 && mode != 6 && mode != 8 && mode != 0 && mode != 10) {
            return false;
        }
        return true;
    }

    /**
     * Maps item ids 71, 72, 73 and 85 to icon kinds 0 to 3, and any other id to -1.
     */
    public static final int toKindIndex(int itemId) {
        switch (itemId) {
            case 71:
                return 0;
            case 72:
                return 1;
            case 73:
                return 2;
            case 85:
                return 3;
            default:
                return -1;
        }
    }

    public final void updateMenuInput() {
        setSoftKeys(3, -1);

        if (KeyCanvas.isHeld(0x80040) || isBitHeld(1)) {
            popState3();
        } else if ((KeyCanvas.isPressed(513) || isBitHeld(32)) && scrollSteps > 0) {
            scrollSteps--;
            dirtyFlags = 65535;
        } else if ((KeyCanvas.isPressed(32770) || isBitHeld(64)) && allFit) {
            scrollSteps++;
            dirtyFlags = 65535;
        }
    }

    public static final void updateCursor() {
        if (KeyCanvas.isHeld(513) || isBitHeld(32)) {
            // Up and down move a whole row of the 3 x 2 grid, adding or subtracting 3 and wrapping
            // modulo 6. Example: 1 - 3 = -2, then + 6 gives 4.
            activeTab = activeTab - 3;
            if (activeTab < 0) {
                activeTab += 6;
            }
            dirtyFlags |= 1024;
        } else if (KeyCanvas.isHeld(32770) || isBitHeld(64)) {
            activeTab = (activeTab + 3) % 6;
            dirtyFlags |= 1024;
        } else if (KeyCanvas.isPressed(2052) || isBitHeld(8)) {
            // Left and right step by one and wrap between 0 and 5, crossing rows.
            activeTab--;
            if (activeTab < 0) {
                activeTab = 5;
            }
            dirtyFlags |= 1024;
        } else if (KeyCanvas.isHeld(8200) || isBitHeld(16)) {
            activeTab++;
            if (activeTab >= 6) {
                activeTab = 0;
            }
            dirtyFlags |= 1024;
        }

        // Confirming only acts on an enabled slot, and the setup runs only when confirmState is 0.
        if ((KeyCanvas.isHeld(4144) || isBitHeld(6)) && isSlotEnabled(activeTab)) {
            gameMode = 0;
            if (confirmState == 0) {
                setState(9);
                loadScreen(2);
                inEditMode = false;

                optionColumn = 1;
                bonusTimer = 0;
                midSlot = 1;
                optionSlotC = 2;

                // Marks all four layoutTable entries for the tab, then clears bit 0 on the three
                // chosen by bonusTimer (0), midSlot (1) and optionSlotC (2). Only
                // layoutTable[activeTab][3] keeps the bit.
                for (int i = 0; i < 4; i++) {
                    itemFlags2[layoutTable[activeTab][i]] |= 1;
                }

                itemFlags2[layoutTable[activeTab][bonusTimer]] &= ~1;
                itemFlags2[layoutTable[activeTab][midSlot]] &= ~1;
                itemFlags2[layoutTable[activeTab][optionSlotC]] &= ~1;
            }
        }
        setSoftKeys(3, isSlotEnabled(activeTab) ? 5 : -1);

        if (KeyCanvas.isHeld(0x80040) || isBitHeld(1)) {
            setState(9);
            loadScreen(1);
        }
    }

    public static final boolean isSlotEnabled(int slot) {
        return isAvailable(slot);
    }

    public static final boolean isAvailable(int slot) {
        return true;
    }

    public static final void renderPanel(GraphicsWrapper g) {
        if (dirtyFlags == 0) {
            return;
        }

        int textY;

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        textY = HALF_HEIGHT_M - 27;
        int offsetY = HALF_HEIGHT_M - 27;

        // A full redraw of the static grid into the off-screen buffer happens only when every low
        // bit is set. A partial flag such as 1024 from cursor movement only redraws the
        // highlighted slot over the cached background.
        if ((dirtyFlags & 0xFFFF) == 65535) {
            ImageLoader.setGraphics(graphics);
            TileLayer.setGraphics(graphics);

            sprites[12].paletteIndex = 1;
            sprites[12].drawSlice(0, HALF_WIDTH_SHIFT2, HALF_HEIGHT_SHIFT, 0);

            sprites[4].drawSlice(20, 0, 0, 0);
            drawImageLocked(455, HALF_WIDTH_SHIFT, 6, 3, colorText);
            sprites[4].drawSlice(20, 0, HEIGHT_MINUS_56, 0);

            graphics.setColor(0xFF1F5381);
            graphics.fillRect(0, 33, SCREEN_WIDTH, 2);
            graphics.fillRect(0, BK_COPY, SCREEN_WIDTH, 2);

            for (int row = 0; row < 2; row++) {
                int x = WIDTH_QUARTER114B;
                for (int col = 0; col < 3; col++) {
                    drawSlot(graphics, row * 3 + col, x, offsetY, false);
                    x += 38 + WIDTH_QUARTER114B;
                }
                offsetY += 27;
            }
        }
        drawSelections(graphics);

        ImageLoader.setGraphics(g);
        TileLayer.setGraphics(g);
        g.drawImage(background, 0, 0, 0);
        // The selected slot position follows the 3 x 2 grid above: column = activeTab % 3 and row
        // = activeTab / 3. Example: activeTab 4 is column 1, row 1.
        drawSlot(g, activeTab, WIDTH_QUARTER114B + (activeTab % 3) * (38 + WIDTH_QUARTER114B), textY + (activeTab / 3) * 27, true);

        int descIdx = -1;
        if (isAvailable(activeTab)) {
            descIdx = 451 + activeTab;
        }

        Bitmap desc = ImageLoader.getText(descIdx, null);

        ImageLoader.setFont(bottomImage);
        short[] lines = ImageLoader.wrapText(desc, null, SCREEN_WIDTH, (short) 124);
        ImageLoader.drawWrapped(desc, lines, 1, lines[0], HALF_WIDTH_L, BK_PLUS_20, 3);

        dirtyFlags = 0;
    }

    public static final void drawSlot(GraphicsWrapper g, int index, int x, int y, boolean selected) {
        int bgX = x + 1;
        int bgY = y + 1;
        boolean drawIcon = true;

        ImageLoader.setGraphics(g);
        TileLayer.setGraphics(g);

        if (selected && isAvailable(index)) {
            g.setClip(bgX, bgY, 36, 20);
            if (state != 38) {
                sprites[12].paletteIndex = 0;
                sprites[12].drawSlice(0, HALF_WIDTH_SHIFT2, HALF_HEIGHT_SHIFT, 0);
            } else {
                drawColorBar(g, 0x50FF0000, bgX, bgY, 36, 20);
            }

            // Restores the full clip after the highlight. State 8 uses the full-size dimensions.
            if (state2 == 8) {
                g.setClip(0, 0, FULL_WIDTH, FULL_HEIGHT);
            } else {
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            }
        } else if (state != 38) {
            drawColorBar(g, 0x88000000, bgX, bgY, 36, 20);
        } else {
            drawColorBar(g, 0x500057FF, bgX, bgY, 36, 20);
        }

        // Slot 4 draws no icon and no name label.
        if (isAvailable(index) && index != 4) {
            sprites[22].drawSlice(index, x + 19, y + 11, 0);
        } else if (index == 4) {
            drawIcon = false;
        }

        int frame = selected ? 24 : 23;
        sprites[4].drawSlice(frame, x + 19, y + 11, 0);

        int nameIdx = -1;
        if (drawIcon) {
            if (isAvailable(index)) {
                nameIdx = 446 + index;
            }

            if (state != 38 && nameIdx != -1) {
                drawImageLocked(nameIdx, x + 38 - 1 - (8), y + 22 - 1 - (21), 40, fontObj);
            }
        }
    }

    public static final void setOpen(boolean open) {
        stopSprites();
        setState(8);
        restartRound(open);

        if (open) {
            changeState(4);
        } else {
            changeState(0);
        }
    }

    public static final void updateScroll() {
        setSoftKeys(-1, 4);

        if (KeyCanvas.isHeld(513) || isBitHeld(32)) {
            if (comboCount > 0) {
                comboCount--;
                visibleLines = 0;
                dirtyFlags |= 65535;
            }
        } else if ((KeyCanvas.isHeld(32770) || isBitHeld(64)) && comboCount + visibleLines < 9) {
            comboCount++;
            visibleLines = 0;
            dirtyFlags |= 65535;
        }

        // visibleLines == 0 signals that the page must be laid out again. Rows starting at
        // comboCount are added until the next one would reach B_V_MINUS_22 pixels.
        if (visibleLines == 0) {
            contentHeight = 0;
            ImageLoader.setFont(fontObj);
            int height7 = ImageLoader.fontHeight() - ImageLoader.fontAscent();
            for (int idx = comboCount; idx < 9; idx++) {
                int rowHeight = rowHeight(idx);
                // The first visible row also carries the font's descent beyond 7.
                if (idx == comboCount) {
                    rowHeight += height7 - 7;
                }
                if (contentHeight + rowHeight >= B_V_MINUS_22) {
                    break;
                }
                contentHeight += rowHeight;
                visibleLines++;
            }
        }

        if (KeyCanvas.isHeld(4144) || isBitHeld(6)) {
            resetState();
        }
    }

    /**
     * Row 0 is collapsed to 0 height unless extraHeight is set. Example: extraHeight 2 gives 27 +
     * 18 = 45. Every other row is 7 pixels high.
     */
    public static final int rowHeight(int index) {
        if (index == 0) {
            if (extraHeight != 0) {
                return 27 + extraHeight * 9;
            }
            return 0;
        }
        return 7;
    }

    public static final void resetState() {
        clearStack2();
        clearStack();
        clearStateStack();
        clearState();

        setState(9);
        loadScreen(1);
        confirmed = false;
    }

    public static final void drawSelectedSlot(
            GraphicsWrapper g,
            int x,
            int y
    ) {
        int skipped = 0;

        // count the visible (not hidden) entries before the cursor
        for (int i = firstVisible; i < cursor; i++) {
            if ((itemFlags[i] & 0x2000) == 0) {
                skipped++;
            }
        }

        int spanX = (lastIndex - 1) * 19;

        int drawY = HALF_WIDTH_M;
        int drawX = x - spanX / 2 + skipped * 19;

        if ((itemFlags[cursor] & 0x2000) == 0) {
            // The 0x2000 and 0x4000 flag bits are masked off to get the item id.
            drawItemCell(g, itemFlags[cursor] & ~0x6000, drawY, drawX, y, true);
        }

        // Item 45 under playerIndex 2 also shows the slot chosen by optionColumn (0, 1 or 2), with
        // arrows when in edit mode.
        if (playerIndex == 2 && (itemFlags[cursor] & ~0x6000) == 45) {
            int val = bonusTimer;

            if (optionColumn == 1) {
                val = midSlot;
            } else if (optionColumn == 2) {
                val = optionSlotC;
            }

            int col = WIDTH_QUARTER114;
            int row = B_E_MINUS_26;

            drawSlot(g, layoutTable[activeTab][val], col + (38 + col) * optionColumn, row, true);

            if (inEditMode) {
                int arrowX = 7 + (38 + col) * optionColumn;
                int arrowY = B_F_PLUS_11;
                sprites[4].drawSlice(21, arrowX, arrowY, 0);
                sprites[4].drawSlice(22, arrowX + 38 - 10, arrowY, 0);
            }
        }
    }

    public static final void drawList(GraphicsWrapper g) {
        if ((dirtyFlags & 0xFFFF) == 0xFFFF) {
            TileLayer.setGraphics(graphics);
            ImageLoader.setGraphics(graphics);
            sprites[12].paletteIndex = 1;
            sprites[12].drawSlice(0, BJ_COPY, BI_COPY, 0);

            drawColorBar(graphics, 0xB01A3146, 0, 0, SCREEN_WIDTH, 10);
            drawColorBar(graphics, 0xB01A3146, 0, 12, SCREEN_WIDTH, 2);
            drawColorBar(graphics, 0xB01A3146, 0, B_C_COPY, SCREEN_WIDTH, SCREEN_HEIGHT - B_C_COPY);
            drawColorBar(graphics, 0xB01A3146, 0, B_C_COPY - 2 - 2, SCREEN_WIDTH, 2);
            drawColorBar(graphics, 0xB01A3146, 0, HALF_GAP_HEIGHT, SCREEN_WIDTH, TWO_THIRDS_HEIGHT_B);

            drawSpriteAt(492, HALF_WIDTH_N, 5, SCREEN_WIDTH, 3, iconC);
            ImageLoader.setFont(fontObj);

            // Centres the measured content vertically around HALF_HEIGHT_S, corrected by half the
            // font descent.
            int row = HALF_HEIGHT_S - (contentHeight >> 1) + (ImageLoader.fontHeight() - ImageLoader.fontAscent() >> 1);
            if (visibleLines < 9) {
                if (comboCount > 0) {
                    sprites[13].drawSlice(13, HALF_WIDTH_S, B_W_PLUS_7, 0);
                }
                if (comboCount + visibleLines < 9) {
                    sprites[13].drawSlice(12, HALF_WIDTH_S, B_W_PLUS_B_V_MINUS_7, 0);
                }
            }

            // first human player
            int playerIndex = 0;
            // Stops at the first human player. This relies on at least one of the four players
            // being human, or players[4] would be out of range.
            for (; playerIndex < 4 && !players[playerIndex].isHuman; playerIndex++) {
            }

            for (int i = comboCount; i < comboCount + visibleLines; i++) {
                // Row 0 is drawn only when it has height, matching rowHeight.
                if (i == 0) {
                    if (extraHeight != 0) {
                        drawColumn(graphics, i, row, playerIndex);
                    }
                } else {
                    drawColumn(graphics, i, row, playerIndex);
                }
                row += rowHeight(i);
            }
            drawSelections(graphics);
        }
        g.drawImage(background, 0, 0, 0);
    }

    public static final void drawItemCell(
            GraphicsWrapper g,
            int itemId,
            int anchorX,
            int drawX,
            int drawY,
            boolean selected
    ) {
        TileLayer.setGraphics(g);
        ImageLoader.setGraphics(g);

        int kind = getItemSlot(itemId);

        if (selected) {
            Object currentLayer = frame;
            if (itemId == 11) {
                currentLayer = altFrame;
            }

            drawPanel(g, anchorX, drawX, drawY, kind);
            if (kind == -1) {
                int centerY = drawX + drawY;

                ImageLoader.setFont(frame);
                drawSpriteAt(itemId, anchorX, centerY, SCREEN_WIDTH, 3, currentLayer);

                int textX = anchorX + ImageLoader.textWidth(font) / 2 + 10;
                sprites[8].drawSlice(0, textX, centerY, 0);
            } else {
                drawHeader(g, itemId, kind, drawX, true);
            }
            return;
        }

        if (kind == -1) {
            Object currentLayer = frame;
            if (itemId == 11) {
                currentLayer = altFrame;
            }

            ImageLoader.setFont(frame);

            sprites[13].drawSlice(4, anchorX, drawX, 0);

            // Side pieces are placed every 4 pixels out from 29 on both sides, one pair per 2
            // units of columnWidth, and the end caps go after them.
            for (int i = 0; i < columnWidth; i += 2) {
                int dx = 29 + (i / 2) * 4;
                sprites[13].drawSlice(5, anchorX + dx + 2, drawX, 0);
                sprites[13].drawSlice(5, anchorX - dx - 2, drawX, 0);
            }

            sprites[13].drawSlice(6, anchorX + 29 + (columnWidth / 2) * 4, drawX, 0);
            sprites[13].drawSlice(7, anchorX - 29 - (columnWidth / 2) * 4, drawX, 0);

            drawSpriteAt(itemId, anchorX, drawX, SCREEN_WIDTH, 3, currentLayer);
        } else {
            drawColorBar(g, 0xB01A3146, 0, drawX - 8, SCREEN_WIDTH, 16);
            drawHeader(g, itemId, kind, drawX, false);
        }
    }

    public static final void drawPanel(GraphicsWrapper g, int x, int y, int offsetY, int kind) {
        g.setClip(0, y - 8, SCREEN_WIDTH, 16);
        sprites[12].paletteIndex = 0;
        sprites[12].drawSlice(0, BJ_COPY, BI_COPY, 0);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawColorBar(g, 0x8099CFFF, 0, y - 10, SCREEN_WIDTH, 1);
        drawColorBar(g, 0x8099CFFF, 0, y + 9, SCREEN_WIDTH, 1);
        if (kind == -1) {
            int centerY = y + offsetY;
            sprites[13].drawSlice(8, x, centerY, 0);
            // The selected panel uses <=, so it is one step wider than the unselected cell.
            for (int i = 0; i <= columnWidth; i++) {
                sprites[13].drawSlice(9, x + 29 + i / 2 * 4 + 2, centerY, 0);
                sprites[13].drawSlice(9, x - 29 - i / 2 * 4 - 2, centerY, 0);
            }
            sprites[13].drawSlice(10, x + 29 + (columnWidth / 2 + 1) * 4, centerY, 0);
            sprites[13].drawSlice(11, x - 29 - (columnWidth / 2 + 1) * 4, centerY, 0);
        }
    }

    public static final void drawSelectorBar(GraphicsWrapper g, int startIdx, int currentIdx, int totalItems) {
        // The whole panel is redrawn into the off-screen graphics only when all 16 low dirty bits
        // are set. Otherwise only the selections and the cached background are drawn. dirtyFlags
        // is cleared at the end either way.
        if ((dirtyFlags & 0xFFFF) == 0xFFFF) {
            TileLayer.setGraphics(graphics);
            ImageLoader.setGraphics(graphics);

            resetClip();
            sprites[12].paletteIndex = 1;
            sprites[12].drawSlice(0, BJ_COPY, BI_COPY, 0);

            drawColorBar(graphics, 0xB01A3146, 0, 0, SCREEN_WIDTH, 10);
            drawColorBar(graphics, 0xB01A3146, 0, 12, SCREEN_WIDTH, 2);

            int headerId = 90;
            if (playerIndex == 4) {
                headerId = 67;
            }
            drawSpriteAt(headerId, HALF_WIDTH_N, 5, SCREEN_WIDTH, 3, iconC);

            ImageLoader.setFont(fontObj);

            if (startIdx > 0) {
                sprites[13].drawSlice(13, HALF_WIDTH_S, 21, 0);
            }

            int minusStart = currentIdx;
            int labelX = LIST_CENTER_Y - 44;
            int firstIdx = 1;

            ImageLoader.setFont(fontObj);

            // find the item and its line at which the scrolled view starts
            int acc = 0;
            // Walks entries from currentIdx, adding their wrapped line counts, until the running
            // total reaches startIdx. firstIdx becomes the 1-based line inside that entry where
            // drawing starts. Example: entries of 3 and 4 lines with startIdx 5 stop on the second
            // entry with firstIdx = 1 + (5 - 3) = 3.
            for (int i = minusStart; i < totalItems; i++) {
                int iconW = 4;
                int kindVal = toKindIndex(i);
                if (kindVal >= 0) {
                    iconW = 40;
                }

                Bitmap image = ImageLoader.getText(i, null);
                int maxW = SCREEN_WIDTH - iconW;

                short[] layout = ImageLoader.wrapText(image, null, maxW, (short) 124);

                // The total already reaching startIdx means this entry starts exactly at the
                // window top, so it is drawn from its first line.
                if (acc >= startIdx) {
                    firstIdx = 1;
                    break;
                }
                if (acc + layout[0] > startIdx) {
                    firstIdx = 1 + (startIdx - acc);
                    break;
                }
                acc += layout[0];
                minusStart++;
            }

            // Starts as true so that a list which ends inside the window counts as fully shown.
            allFit = true;

            // Lays out wrapped entries from minusStart, drawing at most 12 lines (startIdx to
            // startIdx + 12). i counts lines, not entries, and advances by visCount each pass, so
            // a long entry can use up most of the window.
            for (int i = startIdx; i < startIdx + 12 && minusStart < totalItems; ++minusStart) {
                int iconW = 4;
                int offsetX = 0;
                int kindVal = toKindIndex(minusStart);
                if (kindVal >= 0) {
                    iconW = 40;
                    offsetX = 20;
                }

                Bitmap image = ImageLoader.getText(minusStart, null);
                // Entry 92 gets the MIDlet-Version application property inserted into its text.
                if (minusStart == 92) {
                    image = ImageLoader.getText(minusStart, font).withText(SDKMIDlet.getProperty("MIDlet-Version"));
                }

                int maxW = SCREEN_WIDTH - iconW;

                short[] layout = ImageLoader.wrapText(image, null, maxW, (short) 124);

                int visibleCount = layout[0];

                int visCount = layout[0];
                // When the first entry is entered partway, the lines above firstIdx are dropped
                // from the count to draw.
                if (firstIdx > 1) {
                    visCount -= firstIdx - 1;
                    visibleCount -= firstIdx - 1;
                }

                // Clips the last entry so the lines drawn never pass the 12-line window.
                if (i + visibleCount > startIdx + 12) {
                    visCount = startIdx + 12 - i;
                }

                int width = visCount * 8;
                int anchorX = labelX + (width >> 1);
                int iconY = anchorX;

                // For a clipped entry, the text anchor is placed as if the whole entry were drawn,
                // while iconY stays centred on the lines that are visible.
                if (visCount < layout[0]) {
                    anchorX = labelX + ((layout[0] * 8) >> 1);
                    if (firstIdx > 1) {
                        iconY = labelX + ((width) >> 1) - (((firstIdx - 1) * 8) >> 1);
                    } else {
                        iconY = anchorX;
                    }
                }

                ImageLoader.drawWrapped(image, layout, firstIdx, visCount, HALF_WIDTH_T + offsetX, anchorX, 3);

                // allFit is cleared only when the final entry still has lines below the window.
                // updateMenuInput allows scrolling down only while allFit is true, and the down
                // arrow below is drawn only in that state.
                if (minusStart == totalItems - 1 && firstIdx + visCount > layout[0]) {
                    allFit = false;
                }

                // Entries mapped by toKindIndex also get a sprite icon beside the text. The clip
                // keeps the icon between the header and the bottom limit, and the full-screen clip
                // is put back afterwards.
                if (kindVal >= 0) {
                    graphics.setClip(0, 21, SCREEN_WIDTH, HEIGHT_MINUS_6 - 21);
                    TileLayer.setGraphics(graphics);

                    switch (kindVal) {
                        case 0:
                            sprites[3].drawSlice(4, 26, iconY - 10, 0);
                            break;
                        case 1:
                            sprites[3].drawSlice(27, 26, iconY - 10, 0);
                            break;
                        case 2:
                            sprites[3].drawSlice(34, 26, iconY - 10, 0);
                            break;
                        case 3:
                            sprites[3].drawSlice(10, 26, iconY - 10, 0);
                            break;
                    }

                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }

                i += visCount;
                firstIdx = 1;
                labelX += width;
            }

            if (allFit) {
                sprites[13].drawSlice(12, HALF_WIDTH_S, HEIGHT_MINUS_6, 0);
            }
        }
        drawSelections(graphics);
        g.drawImage(background, 0, 0, 0);
        dirtyFlags = 0;
    }

    public static final void drawHeader(
            GraphicsWrapper g,
            int itemId,
            int kindIndex,
            int y,
            boolean selected
    ) {
        int centerX = WIDTH_MINUS_43;

        if (selected) {
            ImageLoader.setFont(frame);

            sprites[13].drawSlice(8, centerX, y, 0);

            for (int i = 0; i < columnHeight; i += 2) {
                int basePx = 29 + (i / 2) * 4;
                sprites[13].drawSlice(9, centerX + basePx + 2, y, 0);
                sprites[13].drawSlice(9, centerX - basePx - 2, y, 0);
            }

            sprites[13].drawSlice(10, centerX + 29 + (columnHeight / 2) * 4, y, 0);
            sprites[13].drawSlice(11, centerX - 29 - (columnHeight / 2) * 4, y, 0);
        } else {
            ImageLoader.setFont(iconC);

            sprites[13].drawSlice(4, centerX, y, 0);

            for (int i = 0; i < columnHeight; i += 2) {
                int basePx = 29 + (i / 2) * 4;
                sprites[13].drawSlice(5, centerX + basePx + 2, y, 0);
                sprites[13].drawSlice(5, centerX - basePx - 2, y, 0);
            }

            sprites[13].drawSlice(6, centerX + 29 + (columnHeight / 2) * 4, y, 0);
            sprites[13].drawSlice(7, centerX - 29 - (columnHeight / 2) * 4, y, 0);
        }

        Bitmap namePanel = ImageLoader.getText(itemId, null);
        drawTextRow(namePanel, 3, y, SCREEN_WIDTH, 6);

        drawPageList(g, kindIndex, y);

        if (selected) {
            sprites[4].drawSlice(21, centerX - 29 - (columnHeight / 2) * 4 - 6 - (6 - 5), y, 0);
            sprites[4].drawSlice(22, centerX + 29 + (columnHeight / 2) * 4 + 6 + (6 - 5), y, 0);

            Bitmap labelPanel = ImageLoader.getText(kindIndex, null);
            int width = ImageLoader.textWidth(labelPanel);

            sprites[8].drawSlice(0, centerX + width / 2 + 10, y, 0);
        }
    }

    public static final void drawPageList(GraphicsWrapper g, int intIndex, int y) {
        ImageLoader.fontHeight();

        Bitmap text = ImageLoader.getText(intIndex, null);

        // Texts of up to 8 characters are drawn whole. Longer ones show 8 characters from
        // pageStart, which must leave at least 8 characters to the end.
        if (text.length <= 8) {
            drawTextRow(text, WIDTH_MINUS_43, y, SCREEN_WIDTH, 3);
            return;
        }

        // longer texts show an 8-character window starting at pageStart
        int start = pageStart;
        drawTextRow(text.substring(start, start + 8), WIDTH_MINUS_43, y, SCREEN_WIDTH, 3);
    }

    /**
     * Index 0 and indices above 8 give plain text 493 + index. Indices 1 to 8 also insert the
     * matching number.
     */
    public static final Bitmap getSlotImage(int intIndex, int playerIndex) {
        Bitmap text;
        switch (intIndex) {
            case 1:
                text = ImageLoader.getText(493 + intIndex, null).withNumber(players[playerIndex].valueSum);
                break;
            case 2:
                text = ImageLoader.getText(493 + intIndex, null).withNumber(players[playerIndex].delayB);
                break;
            case 3:
                text = ImageLoader.getText(493 + intIndex, null).withNumber(players[playerIndex].meldCount);
                break;
            case 4:
                text = ImageLoader.getText(493 + intIndex, null).withNumber(players[playerIndex].phase);
                break;
            case 5:
                text = ImageLoader.getText(493 + intIndex, null).withNumber(players[playerIndex].delayA);
                break;
            case 6:
                text = ImageLoader.getText(493 + intIndex, null).withNumber(gridSlot);
                break;
            case 7:
                text = ImageLoader.getText(493 + intIndex, null).withNumber(offsetX);
                break;
            case 8:
                text = ImageLoader.getText(493 + intIndex, null).withNumber(offsetY);
                break;
            default:
                text = ImageLoader.getText(493 + intIndex, null);
                break;
        }
        return text;
    }

    public static final void drawColumn(GraphicsWrapper g, int intIndex, int y, int playerIndex) {
        Bitmap text = getSlotImage(intIndex, playerIndex);

        drawSpriteFromLocked(text, HALF_WIDTH_T, y, SCREEN_WIDTH, 3, fontObj);
        if (intIndex == 0) {
            int extra = 0;
            for (int i = 0; i < 10; i++) {
                if (currentPlayer.isFullPile(i)) {
                    // Each full pile widens the row by 4 pixels for every unit of capacity beyond
                    // the first.
                    extra += (capacityOf(i) - 1) * 4;
                }
            }

            // shrink the spacing until the row fits
            int capped = 10;
            int stepWidth = 14 + capped;
            int width = 14 + (currentPlayer.pairCount - 1) * stepWidth + extra;
            while (width > WIDTH_MINUS_8) {
                capped--;
                stepWidth = 14 + capped;
                width = 14 + (currentPlayer.pairCount - 1) * stepWidth + extra;
            }

            int startX = (SCREEN_WIDTH - width) / 2;
            int drawY = y + 10;

            for (int i = 0; i < 10; i++) {
                if (currentPlayer.isFullPile(i)) {
                    drawQueue(g, i, startX, drawY);
                    startX += 14 + capped + (capacityOf(i) - 1) * 4;
                }
            }
        }
    }

    public static final boolean isInMenuMode() {
        return (!dismissed) && (state == 4);
    }

    public static final void drawScrollArrows(GraphicsWrapper g, int y) {
        if (lastIndex >= itemLimit) {
            return;
        }
        int hiddenAbove = 0;
        TileLayer.setGraphics(g);
        ImageLoader.setGraphics(g);
        if (playerIndex != 11) {
            // Hidden entries up to firstVisible are discounted, so the up arrow appears only when
            // a shown entry lies above. playerIndex 11 skips this count.
            for (int i = 0; i <= firstVisible; i++) {
                if ((itemFlags[i] & 0x2000) != 0) {
                    hiddenAbove++;
                }
            }
        }
        if (firstVisible - hiddenAbove > 0) {
            // For under 2 frames after a scroll, the arrow for the scroll direction (dirty true
            // means down) is drawn 3 pixels further out. Setting 0x400 requests another frame to
            // draw it back in place.
            if (frameCount - lastScrollFrame < 2 && !dirty) {
                sprites[13].drawSlice(13, SCREEN_WIDTH / 2, y - LIST_HEIGHT / 2 - 3, 0);
                dirtyFlags |= 0x400;
            } else {
                sprites[13].drawSlice(13, SCREEN_WIDTH / 2, y - LIST_HEIGHT / 2, 0);
            }
        }
        int hiddenBelow = 0;
        int count = getItemCount();
        if (playerIndex != 11) {
            for (int i = firstVisible; i < count; i++) {
                if ((itemFlags[i] & 0x2000) != 0) {
                    hiddenBelow++;
                }
            }
        }
        // The down arrow appears only when more entries remain than are visible plus hidden ones.
        if (count - (firstVisible + lastIndex + hiddenBelow) > 0) {
            if (frameCount - lastScrollFrame < 2 && dirty) {
                sprites[13].drawSlice(12, SCREEN_WIDTH / 2, y + LIST_HEIGHT / 2 + 3, 0);
                dirtyFlags |= 0x400;
                return;
            }
            sprites[13].drawSlice(12, SCREEN_WIDTH / 2, y + LIST_HEIGHT / 2, 0);
        }
    }

    public static final void drawGridRow(GraphicsWrapper g, int drawX, int drawY, boolean isSelected) {
        TileLayer.setGraphics(g);
        ImageLoader.setGraphics(g);
        if (isSelected) {
            drawPanel(g, drawX, drawY, 0, -1);
            return;
        }

        sprites[13].drawSlice(4, drawX, drawY, 0);

        for (int i = 0; i < columnWidth; i += 2) {
            int basePx = 29 + (i / 2) * 4;
            sprites[13].drawSlice(5, drawX + basePx + 2, drawY, 0);
            sprites[13].drawSlice(5, drawX - basePx - 2, drawY, 0);
        }

        sprites[13].drawSlice(6, drawX + 29 + (columnWidth / 2) * 4, drawY, 0);
        sprites[13].drawSlice(7, drawX - 29 - (columnWidth / 2) * 4, drawY, 0);
    }
}
