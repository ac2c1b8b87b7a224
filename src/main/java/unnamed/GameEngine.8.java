package unnamed;

// Drawing code of the game engine: the game screen, the player panels, the slot row,
// the unit icons and the message and status overlays.
public final class GameEngine implements Layout {

    public static final Object lock = new Object();
    public static boolean paused = false;
    public static boolean active = false;

    public static int actionCounter;
    private static int baseCursor;
    private static int hintTimer;
    public static int state;
    public static int stackDepth;
    public static int[] actionStack = new int[50];
    public static int stackItem3 = 0;
    public static int stackItem2 = 0;
    public static final byte[] dataBuf = new byte[7];

    public static int firstVisible;
    public static boolean dirty;
    public static SpriteImage background;
    public static GraphicsWrapper graphics;
    public static Bitmap font;

    public static Object colorLight;
    public static Object colorDark;
    public static Object colorText;
    public static Object colorAccent;
    public static Object colorLabel;
    public static Object iconNormal;
    public static Object iconSelected;
    public static Object iconHover;

    public static TileLayer[] sprites;
    public static int clipX;
    public static int clipY;
    public static int clipRight;
    public static int clipBottom;

    public static final int[] palette = {-8763094, -11291142, -3394663, -39406,
            -2292714, -139520, -14253011, -15252057,
            -15143048, -16052720};

    public static Player2[] players = new Player2[4];

    public static Player2 thisPlayer2;
    public static int seatIndex;
    public static int activePlayer;
    public static int commandIndex;
    public static int cursorAnchor;
    public static int secondaryCursor;
    public static int mode;
    public static int barPos;
    public static int barLevel;
    public static boolean canAdvance;
    public static Player2 selectedPlayer;

    public static int slotCount;
    public static byte[] commands = new byte[106];
    public static int alertMode;
    public static int timer3;
    public static int timer2;
    public static int timer1;
    public static int holdTime;
    public static int holdState;
    public static int dirtyFlags;
    public static int gameState;

    public static boolean forceRedraw;

    private void paintGameState(GraphicsWrapper g) {
        // Nothing is painted while actionCounter is negative.
        if (actionCounter < 0) {
            return;
        }
        switch (state) {
            case 1: // '\001'
                paintWorld(g);
                break;

            case 2: // '\002'
                paintWorld(g);
                break;

            case 3: // '\003'
                drawTitle(g);
                break;

            case 4: // '\004'
            case 19: // '\023'
                paintWorld(g);
                break;
            case 5: // '\005'
                drawBackdrop(g);
                break;

            case 6: // '\006'
                initScreen(g);
                break;

            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
                paintOverlay(g);
                break;
            case 10: // '\n'
            case 12: // '\f'
                paintWorld(g);
                drawRoster(g);
                break;
            case 11: // '\013'
                renderScreen(g);
                break;
            case 14: // '\016'
                drawStatus(g);
                break;
            case 16: // '\020'
                drawHelp(g);
                break;
            case 17: // '\021'
            case 18: // '\022'
            case 32: // ' '
                render(g);
                break;

            case 20: // '\024'
            case 21: // '\025'
            case 22: // '\026'
            case 23: // '\027'
            case 24: // '\030'
            case 26: // '\032'
            case 29: // '\035'
                renderField(g);
                break;
            case 27: // '\033'
            case 28: // '\034'
                drawVictory(g);
                break;

            case 30: // '\036'
                drawMessage(g);
                break;
            case 31: // '\037'
                drawEndScreen(g);
                break;

            case 34: // '"'
                drawLoss(g);
                break;
            case 38: // '&'
                drawSelection(g);
                break;

            default:
                break;
        }
        // Every bit is cleared after each paint, so flags set during a frame affect only that
        // frame.
        dirtyFlags = 0;
    }

    private static void paintFrame() {
        paintBoard(graphics);

        // the panel of seat 2 is drawn first, then the others
        paintPanel(graphics, 2);
        for (int i = 0; i < 4; i++) {
            if (2 != i) {
                paintPanel(graphics, i);
            }
        }

        // Bit 0x8 repaints the wheel and the pieces of every active player.
        if ((dirtyFlags & 0x8) != 0) {
            if (mode == 0 && state != 10 && (gameState != 1 || state != 11)) {
                sprites[15].drawSlice(52, Layout.centerX, Layout.centerY, 0);
            }
            for (int i = 0; i < 4; i++) {
                if (players[i].active) {
                    players[i].paint(graphics, 0);
                }
            }
        }
        if ((dirtyFlags & 0x1000) != 0) {
            paintMessage(graphics);
        }
        // While activePlayer is not 0 in state 5, the slot row is not painted.
        if (activePlayer != 0 && state == 5) {
            dirtyFlags &= ~0x20;
        }
        // The slot row is never drawn on states 11, 14 and 16.
        if ((dirtyFlags & 0x20) != 0 && state != 11 && state != 14 && state != 16) {
            paintSlots(graphics);
        }
    }

    private static void paintBoard(GraphicsWrapper g) {
        TileLayer.setGraphics(g);
        // Bit 0x1 or forceRedraw restarts the clip and redraws the selections.
        if ((dirtyFlags & 0x1) != 0 || forceRedraw) {
            resetClip();
            drawSelections(g);
        }

        // 0x183a covers the board, panel, slot, message and stacked-panel bits; any of them widens
        // the clip and repaints the background.
        if ((dirtyFlags & 0x183a) != 0) {
            resetClipFull();
            // Bit 0x2 repaints the whole area, so the clip is reset either fully or to the small
            // region instead of being grown piece by piece.
            if ((dirtyFlags & 0x2) != 0) {
                if ((dirtyFlags & 0x10000) != 0) {
                    resetClip();
                } else {
                    resetClipSmall();
                }
            } else {
                if ((dirtyFlags & 0x8) != 0) {
                    if (mode == 0) {
                        expandClip(0, Layout.wheelYcopy, Layout.fullWidthCopy, 108);
                    } else {
                        expandClip(0, Layout.altClipY, Layout.fullWidthCopy2, 108);
                    }
                    if ((dirtyFlags & 0x10) != 0) {
                        resetClipSmall();
                    }
                    // Redrawing the wheel area also forces the message (0x1000) and panel (0x10)
                    // layers on top of it.
                    dirtyFlags |= 0x1010;
                }
                if ((dirtyFlags & 0x8) != 0) {
                    dirtyFlags |= 0x1020;
                }
                if ((dirtyFlags & 0x20) != 0) {// slot
                    expandClip(Layout.PANEL_W, Layout.bottomBarY, 78, 37);
                    // The slot row covers parts of the panels and the wheel, so those bits are set
                    // too.
                    dirtyFlags |= 0x1818;
                }
                if ((dirtyFlags & 0x1000) != 0) {// message box
                    expandClip(Layout.messageClipX, Layout.wheelY, 35, 20);
                    // The message box lies over the wheel, so the wheel layer is redrawn as well.
                    dirtyFlags |= 0x8;
                }
                if ((dirtyFlags & 0x20) != 0) {// slot
                    dirtyFlags |= 0x1000;
                }

            }
            // The clip is the union of the areas grown above, from clipX..clipRight and
            // clipY..clipBottom.
            graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
            switch (mode) {
                case 0:
                    drawColorBar(g, 0xff545c68, 0, 0, Layout.contentWidth, Layout.contentY); // x, y, w, h

                    sprites[5].drawSlice(0, 0, Layout.headerY, 0);
                    // Mode 0 returns right away; mode 1 uses a different header position.
                    return;

                case 1:
                    drawColorBar(g, 0xff545c68, 0, 0, Layout.contentWidth, Layout.contentY);

                    sprites[5].drawSlice(0, 0, Layout.contentX, 0);
                    break;

                default:
                    break;
            }
        }
    }

    public static final void paintPanel(GraphicsWrapper g, int seat) {

        // Skip if not active
        if (!players[seat].active) {
            return;
        }
        Player2 player = players[seat];

        // Panels are only redrawn when bit 0x10 or 0x800 is set.
        if ((dirtyFlags & (0x10 | 0x800)) != 0) {

            player.scorer.render(g, 0);

            int nameX = 0;
            int nameY = 0;

            TextRenderer.setFont(colorLight);

            if (0 == seat) {
                TextRenderer.setFont(colorDark);
            }
            // banner of the active player
            if (seat != 0 && state == 27 && seat == activePlayer) {
                sprites[15].drawSlice(56, player.offsetX, player.offsetY, 0);
                TextRenderer.setGraphics(g);
                drawImageFrom(new Bitmap("" + player.handSize),
                        player.offsetX, player.offsetY, 3);
            }

            sprites[15].drawSlice(56, player.baseX + nameX, player.baseY, 0);
            TextRenderer.setGraphics(g);
            drawImageFrom(new Bitmap("" + player.valueSum + "M"),
                    player.baseX + nameX, player.baseY - 3, 3);
        }
    }

    private static void paintSlots(GraphicsWrapper g) {
        // Returns when there are no slots, or when this player is not human.
        if (slotCount == 0) {
            return;
        }

        if (thisPlayer2 == null || !thisPlayer2.isHuman) {
            return;
        }

        // Other seats' rows show only in state 12.
        if (seatIndex != thisPlayer2.seatNo && state != 12) {
            return;
        }

        TileLayer.setGraphics(g);

        int y = Layout.slotRowY;
        if (mode == 1) {
            y = Layout.fullHeightCopy;
        }

        if (state == 12) {
            y += 0;
        }

        int offsetX = Layout.halfWidthOffset;
        int spacing = 7;

        if (state == 12 && slotCount > 1) {
            offsetX = Layout.rightCenterX;
            // Spacing spreads the row over a fixed span: with 72 pixels and 5 slots, 72 / 4 = 18,
            // which the clamp below cuts to 7. With one slot this branch is skipped, so there is
            // no division by zero.
            spacing = 72 / (slotCount - 1);
        } else if (slotCount > 1) {
            spacing = 42 / (slotCount - 1);
        }

        // Spacing never exceeds 7 pixels, so short rows stay packed instead of spreading over the
        // whole span.
        if (spacing > 7) {
            spacing = 7;
        }

        // Shortly after the cursor moved, the marker is shifted and the row splits at the previous cursor
        int offset = actionCounter - baseCursor;
        int startPos = commandIndex;
        int count = 0;
        int currentOffset = 0;
        if (mode == 0) {
            if (baseCursor >= 0) {
                if (offset <= 1) {
                    currentOffset = -(offset + 1) * 1;
                    startPos = cursorAnchor;
                } else if (offset <= 2) {
                    currentOffset = (offset - 1) * 1;
                }
            }
        }

        if (slotCount > 1) {
            // Centres the row on offsetX: with 5 slots at spacing 7 the right end is 4 * 7 / 2 =
            // 14 pixels right of centre, and the second loop starts 14 pixels left of it.
            offsetX += (slotCount - 1) * spacing >> 1;
        }
        int hidden = 0;
        int shown = 0;
        // The right-hand part of the row is drawn first, walking from the last slot down to just
        // past startPos, so slots nearer the start overlap it; the second loop then draws
        // 0..startPos left to right.
        for (int i = slotCount - 1; i > startPos; i--, offsetX -= spacing) {
            int slotY = y;
            int shiftY = 0;
            boolean showPick = false;
            if (state == 12) {
                int lastTile = 0;
                // In state 12 a slot the player cannot use is pushed 8 pixels down.
                if (!thisPlayer2.isPlayable(commands[i])) {
                    shiftY = 8;
                }
                showPick = true;
                // A type 7 slot whose token value is 0 gets no pick highlight.
                if (typeOf(commands[i]) == 7
                        && tokenValue(commands[i]) == 0) {
                    showPick = false;
                }
            }
            // The cursor marker is drawn under the piece at commandIndex, and only in mode 0.
            if (i == commandIndex && mode == 0) {
                sprites[0].paletteIndex = 0;
                slotY += currentOffset;
                sprites[0].drawSlice(54, offsetX, slotY, 0);
            }

            drawUnitPiece(commands[i], offsetX, slotY + shiftY, 0, showPick);
        }
        offsetX = Layout.halfWidthOffset;
        if (state == 12 && slotCount > 1) {
            offsetX = Layout.rightCenterX;
        }
        if (slotCount > 1) {
            offsetX -= (slotCount - 1) * spacing >> 1;
        }
        for (int i = 0; i <= startPos; i++, offsetX += spacing) {
            int slotY = y;
            int shiftY = 0;
            boolean showPick = false;
            if (state == 12) {
                int lastTile = 0;
                showPick = true;
                if (typeOf(commands[i]) == 7
                        && tokenValue(commands[i]) == 0) {
                    showPick = false;
                }
                if (!thisPlayer2.isPlayable(commands[i])) {
                    shiftY = 8;
                }
            }
            if (i == commandIndex && mode == 0) {
                slotY += currentOffset;
                sprites[0].paletteIndex = 0;
                sprites[0].drawSlice(54, offsetX, slotY, 0);
            }

            drawUnitPiece(commands[i], offsetX, slotY + shiftY, 0, showPick);
        }
    }

    /**
     * Draws only while canAdvance is set and barLevel is not negative; canAdvance is then cleared,
     * so the prompt is drawn once per request.
     */
    public static final void paintMessage(GraphicsWrapper g) {
        if (canAdvance && barLevel >= 0) {
            TileLayer.setGraphics(g);
            TextRenderer.setGraphics(g);
            int textId = 239;
            if (thisPlayer2.promptKind == 1) {
                textId = 238;
            }
            Bitmap text = TextRenderer.getText(textId, (Bitmap) null);
            TextRenderer.setFont(iconSelected);
            int width = TextRenderer.stringWidth(text) + 2 + 0;
            int frames = sprites[7].frameCount(barPos);
            // frames must be greater than 2, or the division fails. The indent shrinks as barLevel
            // rises: with frames 6, width 40 and barLevel 1, step is 10 and indent is 10 * (4 - 1
            // - 1) = 20.
            int step = width / (frames - 2);
            int indent = 0;
            if (barLevel < frames - 2) {
                indent = step * (frames - 2 - barLevel - 1);
            } else if (barLevel == frames - 2) {
                indent = -(step / 2);
            }
            drawBubble(g, text, indent, Layout.messageY, false);
            // For prompt kind 0 from level 2 upwards, a second bubble replaces the gauge.
            if (thisPlayer2.promptKind == 0 && barLevel >= 2) {
                drawBubble(g, TextRenderer.getText(38, (Bitmap) null), 0, Layout.messageY - 7, true);
            } else {
                sprites[7].drawGauge(barPos, barLevel, Layout.messageRight, Layout.messageY - 7, 0);
            }
            canAdvance = false;
            return;
        }
    }

    public static final void drawBubble(GraphicsWrapper g, Bitmap text, int indent, int y, boolean wide) {
        TextRenderer.setFont(iconSelected);
        int leftFrame = 13;
        int middleFrame = 14;
        int leftWidth = 11;
        int padX = 0;
        int padY = 0;
        if (wide) {
            leftFrame = 15;
            middleFrame = 16;
            leftWidth = 16;
        }
        int textWidth = TextRenderer.stringWidth(text);
        int width = textWidth + 2 + 0 - indent;
        // the body after the left end is tiled from 4 pixel wide pieces
        int pieces = (width - leftWidth + 4 - 1) / 4;
        // The bubble is right-aligned at Layout.messageRight; a larger indent makes it narrower.
        int left = Layout.messageRight - width;
        int x = left;
        sprites[7].drawSlice(leftFrame, x, y, 0);
        x += leftWidth;
        for (int i = 0; i < pieces; i++) {
            sprites[7].drawSlice(middleFrame, x, y, 0);
            x += 4;
        }
        TextRenderer.drawString(text, left + 2, y + 1, 36);
    }

    public static final void paintPanelIcon(GraphicsWrapper g, int seat) {
        short x = players[seat].scorer.x;
        int y = players[seat].scorer.y - 30;
        // Each seat's icon is moved 30 pixels per seat away from seat 2.
        sprites[8].drawSlice(0, x + (2 - seat) * 30, y, 0);
    }

    public static final void paintWorld(GraphicsWrapper g) {
        switch (state) {
            case 10:
                // States 10 and 12 clear the wheel and message bits before painting the frame.
                // State 12 also asks for panel, slot and background repaint and draws only the
                // selected player's pieces.
                dirtyFlags &= ~0x1008;
                paintFrame();
                players[0].paint(graphics, 0);
                break;
            case 12:
                dirtyFlags &= ~0x1008;
                dirtyFlags |= 0x832;
                paintFrame();
                players[selectedPlayer.tableIndex].paint(graphics, 0);
                break;
            default:
                paintFrame();
                break;
        }
        // The off-screen buffer is copied to the screen before the cursor is drawn straight on
        // top.
        g.drawImage(background, 0, 0, 0);
        TileLayer.setGraphics(g);
        TextRenderer.setGraphics(g);
        drawCursor(g);
    }

    public final void paintOverlay(GraphicsWrapper g) {
        TileLayer.setGraphics(graphics);
        TextRenderer.setGraphics(graphics);
        paintBoard(graphics);
        if ((dirtyFlags & 0x10) != 0) {
            for (int i = 1; i < 4; i++) {
                if (players[i].active) {
                    players[i].scorer.render(graphics, 0);
                }
            }
        }
        int pressed = 0;
        // holdTime 4112 with a running timer1 means a button is held: the panel is redrawn and the
        // pressed button is drawn sunk.
        if (timer1 != 0 && holdTime == 4112) {
            pressed = 1;
            dirtyFlags |= 0x80;
        }
        // A pending hint (0x400) with no preview redraw queued marks the hint area dirty and
        // forces the panel.
        if ((dirtyFlags & 0x400) != 0 && (dirtyFlags & 0x100) == 0) {
            addDirtyArea(Layout.hintAreaX, Layout.hintAreaY, 96, 25);
            dirtyFlags |= 0x80;
        }
        if ((dirtyFlags & 0x80) != 0) {
            sprites[4].drawSlice(0, Layout.panelX, Layout.panelY, 0);
            // Redrawing the panel background also forces the preview (0x100).
            dirtyFlags |= 0x100;
        }
        int spare = 0;
        int cursor;
        if (state == 8) {
            cursor = secondaryCursor;
        } else if (state == 7) {
            cursor = commandIndex;
        } else {
            // stackDepth must be at least 1 here. After actions 8 and 26 the preview follows
            // secondaryCursor.
            int lastAction = actionStack[stackDepth - 1];
            if (lastAction != 8 && lastAction != 26) {
                cursor = commandIndex;
            } else {
                cursor = secondaryCursor;
            }
        }
        int tile = commands[cursor];
        // While paused, the held tile is previewed instead of the one under the cursor.
        if (paused) {
            tile = holdState;
        }
        int type = typeOf(tile);
        boolean canPlay = thisPlayer2.canPlay(tile);
        boolean canTrade = thisPlayer2.canTrade(tile);
        boolean canHold = thisPlayer2.canHold(tile);
        if ((dirtyFlags & 0x100) != 0) {
            drawSlot(tile, Layout.previewX, Layout.previewY);
            if (state != 7 && state != 8) {
                // colour strip, unavailable colours are shaded
                drawColorBar(graphics, -16777216, Layout.colorStripBgX, Layout.colorStripBgY, 62, 20);
                int dimAll = 0;
                // For type 2 tiles already in stock, every colour is shaded.
                if (type == 2 && thisPlayer2.stockOf(slotOf(tile)) > 0) {
                    dimAll = 1;
                }
                int x = Layout.colorStripX;
                int i = 0;
                while (i < 10) {
                    int color = paletteOrder(i);
                    drawColorBar(graphics, palette[color], x, Layout.colorStripY, 6, 18);
                    int shade = -275738480;
                    // For type 5 only colours the player has none of are shaded; for other types,
                    // colours already in use are shaded.
                    if (type == 5) {
                        if (thisPlayer2.colorCount(color) == 0) {
                            drawColorBar(graphics, shade, x, Layout.colorStripY, 6, 18);
                        }
                    } else if (thisPlayer2.usesColor(color) || dimAll != 0) {
                        drawColorBar(graphics, shade, x, Layout.colorStripY, 6, 18);
                    }
                    i++;
                    x += 6;
                }
                if (type != 2 && (dirtyFlags & 0x400) != 0 && thisPlayer2.colorCount(timer3) > 0) {
                    // The cost is shifted left by timer2, so it doubles for each step: cost 3 with
                    // timer2 2 shows 12.
                    int value = costOf(timer3, thisPlayer2) << timer2;
                    Bitmap text = TextRenderer.getText(246, font).append(value);
                    int top = Layout.costTextY - TextRenderer.fontHeight() - 3;
                    drawColorBar(graphics, -7069696, Layout.infoBoxX, top, 90, 1);
                    drawColorBar(graphics, -66833, Layout.infoBoxX, top + 1, 90, TextRenderer.fontHeight() + 1);
                    drawImageFromFont(text, Layout.costTextX, Layout.costTextY, 33, colorAccent);
                }
            } else {
                // three action buttons, greyed out when not allowed
                int buttonX = Layout.buttonX;
                // Button frames 1, 3 and 5 are skipped for the button being pressed, which is
                // drawn later in its sunk frame.
                if (pressed == 0 || alertMode != 0) {
                    sprites[4].paletteIndex = canPlay ? 0 : 1;
                    sprites[4].drawSlice(1, buttonX, Layout.buttonY, 0);
                }
                int secondX = buttonX + Layout.buttonSpacing;
                if (pressed == 0 || alertMode != 1) {
                    sprites[4].paletteIndex = canHold ? 0 : 1;
                    sprites[4].drawSlice(3, secondX, Layout.buttonY, 0);
                }
                int thirdX = secondX + Layout.buttonSpacing;
                if (pressed == 0 || alertMode != 2) {
                    sprites[4].paletteIndex = canTrade ? 0 : 1;
                    sprites[4].drawSlice(5, thirdX, Layout.buttonY, 0);
                }
                sprites[4].paletteIndex = 0;
                Object spareText = null;
                int fromHint = 1;
                Bitmap text;
                // For the first 30 ticks the action hint is preferred; after that, or if there is
                // no hint, the alternate message is shown in the plain text colour.
                if (hintTimer < 30) {
                    if ((text = actionHint(tile, canPlay, canTrade, canHold)) == null) {
                        fromHint = 0;
                        text = alternateMessage(tile);
                    }
                } else {
                    fromHint = 0;
                    text = alternateMessage(tile);
                }
                if (text != null && state != 8) {
                    drawColorBar(graphics, -7069696, Layout.infoBoxX, Layout.infoBoxY, 90, 1);
                    drawColorBar(graphics, -66833, Layout.infoBoxX, Layout.infoBoxY + 1, 90, 35);
                    TextRenderer.setFont(fromHint != 0 ? colorAccent : colorText);
                    short[] lines = TextRenderer.wrap(text, null, 90, (short) 124);
                    int textY = Layout.infoTextY;
                    // Playable type 4 tiles move the text 4 pixels up to leave room for the cost
                    // line.
                    if (canPlay && type == 4) {
                        textY -= 4;
                    }
                    TextRenderer.drawLines(text, lines, 1, lines[0], Layout.infoTextX, textY, 3);
                }
                if (canPlay && fromHint == 0 && type == 4) {
                    int value = costOf(slotOf(tile), thisPlayer2) << timer2;
                    drawImageFromFont(TextRenderer.getText(246, font).append(value), Layout.costTextX, Layout.costTextY, 33, colorAccent);
                }
            }
        }
        if (state != 9) {
            int keyOffset = 0;
            // Alternates frames every 2 ticks: 0,0,1,1.
            int frame = actionCounter % 4 >> 1;
            sprites[4].drawSlice(9 + frame, Layout.leftKeyX, Layout.keyY, 0);
            drawImageFromFont(new Bitmap("1"), Layout.leftKeyLabelX, Layout.keyLabelY, 1, colorText);
            sprites[4].drawSlice(11 + frame, Layout.rightKeyX, Layout.keyY, 0);
            drawImageFromFont(new Bitmap("3"), Layout.rightKeyLabelX, Layout.keyLabelY, 1, colorText);
        }
        if (timer1 != 0 && holdTime == 4112) {
            sprites[4].drawSlice(2 + alertMode * 2, Layout.buttonX + alertMode * Layout.buttonSpacing, Layout.buttonY, 0);
        }
        g.drawImage(background, 0, 0, 0);
        TileLayer.setGraphics(g);
        TextRenderer.setGraphics(g);
        if (state != 7 && state != 8) {
            // frame around the chosen colour
            int pos = paletteOrder(timer3);
            // Three nested rectangles frame the chosen colour; each colour column is 6 pixels
            // wide.
            g.setColor(16725767);
            g.drawRect(Layout.colorStripX + pos * 6 - 3, Layout.colorStripY - 3, 11, 23);
            g.drawRect(Layout.colorStripX + pos * 6 - 2, Layout.colorStripY - 2, 9, 21);
            g.setColor(16443309);
            g.drawRect(Layout.colorStripX + pos * 6 - 1, Layout.colorStripY - 1, 7, 19);
            sprites[8].drawSlice(0, Layout.colorMarkerX + pos * 6, Layout.colorMarkerY, 0);
            drawSelections(graphics);
        } else {
            int shiftY = pressed == 1 ? 2 : 0;
            sprites[8].drawSlice(0, Layout.buttonX + alertMode * Layout.buttonSpacing, Layout.buttonMarkerY + shiftY, 0);
        }
        // The clip is reset after the overlay so the next frame starts from the small region.
        resetClipSmall();
    }

    public static final void drawSlot(int tileId, int tileX, int tileY) {
        drawUnit(tileId, tileX, tileY, false);
    }

    public static final void drawUnit(int tileId, int tileX, int tileY, boolean curve) {
        int tineNum = 1;
        int dieType = typeOf(tileId);
        int hitDirect = 0;
        // Types 0, 1 and 2 use sprite sheet 2, which has no palette variants, so hitDirect stays
        // 0.
        if (dieType == 0 || dieType == 1 || dieType == 2) {
            tineNum = 2;
        }

        int tile = scoreFor(tileId, tineNum, curve, 0);
        if (tineNum != 2) {
            hitDirect = valueFor(tileId, tineNum, curve);
        }
        sprites[tineNum].paletteIndex = hitDirect;
        sprites[tineNum].drawSlice(tile, tileX, tileY, 0);

        // Types 0 and 1 get an upper label box with the width value; type 1 also gets a lower,
        // mirrored box.
        if (dieType == 0 || dieType == 1) {
            drawColorBar(graphics, 0xff000000, tileX - 20, tileY - 34, 41, 16);
            drawColorBar(graphics, colorOf(tileId, true), tileX - 20 + 1, tileY - 34 + 1, 39, 14);
            sprites[2].drawSlice(25, tileX - 16, tileY - 29, 3);
            drawImageFromFont(new Bitmap("" + widthOf(tileId)), tileX - 16, tileY - 29 - 5, 3, colorLabel);
        }
        if (dieType == 1) {
            drawColorBar(graphics, 0xff000000, tileX - 20, tileY + 19, 41, 16);
            drawColorBar(graphics, colorOf(tileId, false), tileX - 20 + 1, tileY + 19 + 1, 39, 14);
            sprites[2].drawSlice(25, tileX + 16, tileY + 29, 3);
            drawImageFromFont(new Bitmap("" + widthOf(tileId)), tileX + 16, tileY + 29 - 5, 3, colorLabel);
        }
        drawUnitIcon(tileId, tileX + 0, tileY + 0, curve, false, 0);
    }

    public static final void drawUnitIcon(int tileId, int tileX, int tileY, boolean curve, boolean unitas, int hitDirect) {
        // Curved pieces carry no text.
        if (curve) {
            return;
        }

        int iconType = typeOf(tileId);
        int subtype = subtypeOf(tileId);
        Object firstText = null;
        Object secondText = null;
        if (!unitas && iconType == 0) {
            if (slotOf(tileId) == 9) {
                TextRenderer.setFont(iconSelected);
            } else {
                TextRenderer.setFont(iconNormal);
            }
            Bitmap mahIcon = TextRenderer.getText(textIdOf(tileId), (Bitmap) null);
            short[] lines = TextRenderer.wrap(mahIcon, null, 34, (short) 124);
            TextRenderer.drawLines(mahIcon, lines, 1, lines[0], tileX + 5, tileY - 26, 3);
            return;
        }
        // Types 3, 4, 5 and 7 fall through to the caption code below; other types draw their own
        // text and return.
        if (iconType != 7 && iconType != 3 && iconType != 5 && iconType != 4) {
            if (!unitas && iconType == 1) {
                if (colorOf(tileId, true) == palette[9]) {
                    TextRenderer.setFont(iconSelected);
                } else {
                    TextRenderer.setFont(iconNormal);
                }
                Bitmap upper = TextRenderer.getText(textIdOf(tileId), (Bitmap) null);
                short[] upperLines = TextRenderer.wrap(upper, null, 34, (short) 124);
                TextRenderer.drawLines(upper, upperLines, 1, upperLines[0], tileX + 5, tileY - 26, 3);
                if (colorOf(tileId, false) == palette[9]) {
                    TextRenderer.setFont(iconSelected);
                } else {
                    TextRenderer.setFont(iconNormal);
                }
                Bitmap lower = TextRenderer.getText(textIdOf(tileId), (Bitmap) null);
                short[] lowerLines = TextRenderer.wrap(lower, null, 34, (short) 124);
                TextRenderer.drawLines(lower, lowerLines, 1, lowerLines[0], tileX - 5, tileY + 26, 3);
                return;
            }
            if (!unitas && iconType == 2) {
                TextRenderer.setFont(iconNormal);
                Bitmap mahIcon = TextRenderer.getText(textIdOf(tileId), (Bitmap) null);
                short[] lines = TextRenderer.wrap(mahIcon, null, 34, (short) 124);
                TextRenderer.drawLines(mahIcon, lines, 1, lines[0], tileX + 2, tileY - 52, 3);
            }
            return;
        }
        Bitmap mahIcon = TextRenderer.getText(textIdOf(tileId), (Bitmap) null);
        if (!unitas && typeOf(tileId) == 3) {
            mahIcon = messageCaption(tileId);
        }
        if (unitas && typeOf(tileId) == 3) {
            mahIcon = messageCaption(tileId);
        }
        // Small icons always use pressHint, which overrides the captions chosen above.
        if (unitas) {
            mahIcon = pressHint(tileId);
        }
        int iconWidth = 34;
        if (unitas) {
            TextRenderer.setFont(iconHover);
            iconWidth = 17;
        } else {
            TextRenderer.setFont(colorLabel);
        }
        int extra = 0;
        if (unitas && subtype == 1) {
            return;
        }
        // Subtype 1 draws no caption, whatever the size.
        if (subtype == 1) {
            return;
        }
        if (mahIcon != null) {
            short[] lines = TextRenderer.wrap(mahIcon, null, iconWidth, (short) 124);
            int offsetY = 0 + iconOffset(tileId, unitas);
            TextRenderer.drawLines(mahIcon, lines, 1, lines[0], tileX, tileY + offsetY, 3);
        }
    }

    public static final void drawSpriteAt(GraphicsWrapper g, int tileID, int x, int y, boolean curve) {
        int tineNum = 3;
        int idx = indexFor(tileID, curve, false);
        TileLayer.setGraphics(g);
        TextRenderer.setGraphics(g);
        sprites[tineNum].drawSlice(idx, x, y, 0);
    }

    public static final int iconOffset(int tileID, boolean unitas) {
        int subtype = subtypeOf(tileID);
        int offset = 0;
        if (subtype == 1) {
            // Vertical caption shift per subtype: subtype 1 moves up 5 (4 when small), 8 and 9
            // move down 7 (8), and 0 moves up 3 (9).
            offset = unitas ? -4 : -5;
        } else if (subtype == 9 || subtype == 8) {
            offset = unitas ? 7 + 1 : 7;
        } else if (subtype == 0) {
            offset = unitas ? -6 + -3 : -3;
        }
        return offset;
    }

    public static final void drawUnitPiece(int tileID, int x, int y, int hitDirect, boolean curve) {
        // The sprite sheet is picked by baseScore, unlike drawUnit, which always uses sheet 1 or
        // 2.
        int tineNum = baseScore(tileID);
        int hitNumX = 0;
        int idx = scoreFor(tileID, tineNum, curve, hitDirect);
        int hitVal = valueFor(tileID, tineNum, curve);

        sprites[tineNum].paletteIndex = hitVal;
        sprites[tineNum].drawSlice(idx, x, y, 0);
        drawUnitIcon(tileID, x, y, curve, true, hitDirect);
    }

}
