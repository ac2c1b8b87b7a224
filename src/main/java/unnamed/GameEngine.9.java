package unnamed;

// Screen drawing for the board, panels, dialogs and menus, plus the sorted actor list and the
// saved map-state stack.
public final class GameEngine implements Layout {
    public static final Object lock = new Object();
    public static boolean started = false;
    public static boolean stopped = false;
    public static int actionCounter;
    private static int baseCount;
    public static int state;
    public static int lastState;
    public static final byte[] scratchBytes = new byte[7];
    public static int subState;
    public static OffscreenImage background;
    public static GraphicsWrapper graphics;
    public static Bitmap font;
    public static Object buffer;
    public static Object iconB;
    public static Object colorText;
    public static Object bottomImage;
    public static Object iconE;
    public static TileLayer[] layers;
    public static int activePlayer = 0;
    public static boolean showPlayerMenu = false;
    public static Player2[] players = new Player2[4];
    public static Player2[] opponentSlots = new Player2[4];
    public static Player2 currentPlayer;
    public static int activeCount;
    public static byte[] letterWidths = new byte[106];
    public static int letterIndex;
    public static int panelIconIndex;
    public static Player2 selectedPlayer;
    public static int remainingSteps;
    public static int activeFrames;
    public static SpriteUnit[] actors = new SpriteUnit[39];
    public static int focusRow;
    public static int focusSlot;
    public static int anchorRow;
    public static int discardCode;
    public static byte[] hitList = new byte[4];
    public static int slotCount;
    public static int dirtyFlags;
    public static int actorCount;
    public static SpriteUnit[] activeActors;
    public static int defaultEffect;
    public static int gameState;
    public static int zoneY;
    public static int cursorSlot;
    public static int layerB;
    public static int layerC;
    public static int layerD;
    public static int pendingState;
    public static int stackDepth3 = -1;
    public static int[] savedMapType = new int[20];
    public static int[] savedZoneX = new int[20];
    public static int[] savedZoneY = new int[20];
    public static int[] savedLayerA = new int[20];
    public static int[] savedLayerB = new int[20];
    public static int[] savedLayerD = new int[20];
    public static int[] savedLayerC = new int[20];
    public static Bitmap boardSprite;
    public static boolean fullDrawFlag;

    public static final void renderField(GraphicsWrapper gfx) {
        TileLayer.setTarget(graphics);
        ImageLoader.setTarget(graphics);
        paintBoard(graphics);
        int yOffset = 0;
        // State 23 moves the actor frames and focused markers down 30 pixels.
        if (state == 23)
            yOffset = 30;
        // Panel 2 is painted first and panel 0 last, after the actors, so panel 0 lies on top.
        paintPanel(graphics, 2);
        for (int seat = 1; seat < 4; seat++)
            if (seat != 2)
                paintPanel(graphics, seat);

        // Bit 8 of dirtyFlags gates the hand bar, level marks and actor frames; bit 32 gates
        // paintSlots below.
        if ((dirtyFlags & 8) != 0) {
            if (state != 23) {
                drawPlayerBar(graphics, currentPlayer.roundWind);
            }
            if (lastState != 28 && state != 22 && state != 21 && state != 23) {
                drawLevelMarks(yOffset - 2);
            }
            for (int idx = 0; idx < activeFrames; idx++) {
                actors[idx].render(graphics, yOffset);
            }
        }
        paintPanel(graphics, 0);
        if (state == 23) {
            int seat = opponentSlots[focusSlot].roundWind;
            SpriteUnit focused;
            if ((focused = players[seat].findSlot(focusRow)) != null) {
                drawIconCell(focusRow, focused.x, focused.y - 30, 54, 64);
            }
        }
        int kind;
        if (selectedPlayer != null && selectedPlayer.isHuman && ((state == 20) || (state == 21))
                && ((kind = subtypeOf(selectedPlayer.pendingTile)) == 5 || kind == 4 || kind == 3)) {
            selectedPlayer.render(graphics, 80);
        }
        if ((dirtyFlags & 32) != 0) {
            if (state != 20) {
                if (state != 21) {
                    if (state != 23) {
                        if (currentPlayer.roundWind == 0) {
                            paintSlots(graphics);
                        }
                    }
                }
            }
        }
        // Everything before this draws into the offscreen graphics; from here drawing goes
        // straight to gfx over the copied background.
        gfx.drawImage(background, 0, 0, 0);
        drawActors(gfx);
        if (activeFrames <= 0) {
            return;
        }
        TileLayer.setTarget(gfx);
        short anchorX = actors[anchorRow].x;
        short anchorY = actors[anchorRow].y;
        int capacity = 0;
        int frameType = 54;
        // In states 21 and 22 the frame is chosen by the anchor tile's capacity: capacity 3 gives
        // frame 56, and the slice below moves 4 right and 9 down per unit of capacity.
        if ((state == 22) || (state == 21)) {
            capacity = capacityOf(actors[anchorRow].data[2]);
            frameType = (54 + (capacity - 1));
        }
        int markerFlag;
        if (state == 23) {
            markerFlag = 65;
        } else if ((state == 20) || (state == 21)) {
            markerFlag = 64;
        } else {
            markerFlag = -1;
        }
        drawIconCell(actors[anchorRow].data[0], actors[anchorRow].x, actors[anchorRow].y + yOffset, frameType, markerFlag);
        layers[8].drawSlice(0, anchorX + (capacity * 4) - 1, anchorY + 10 + yOffset + (capacity * 9) + 5, 0);
    }

    public static final void drawLevelMarks(int y) {
        if (state == 21) {
            return;
        }
        int spacing = computeSpacing();
        int left = computeWidth(spacing);
        for (int suit = 0; suit < 10; suit++) {
            byte level = currentPlayer.tileAt(suit);
            int capacity = capacityOf(suit);
            // Marks show only partly filled suits; a level of 0 or at capacity draws nothing.
            if ((level > 0) && (level < capacity)) {
                layers[20].drawSlice(((0 + capacity) - level) - 1, left + (findSuitIndex(suit) * (spacing + 14)), Layout.MARK_BASE_Y + y + 20 + ((level - 1) * 9), 0);
            }
        }
    }

    public static final void drawIconCell(int tileCode, int x, int y, int frameType, int markerFlag) {
        // Frame 54 is the single-tile frame, so only it draws the tile icon underneath; larger
        // frames draw just the frame.
        if (frameType == 54) {
            int icon = indexFor(tileCode, false, false);
            layers[3].drawSlice(icon, x, y, 0);
        }
        layers[3].drawSlice(frameType, x, y, 0);
        int markerY = y - 2;
        // Marker 64 sits below the frame, lower by 9 pixels per extra unit of capacity; other
        // markers sit 2 pixels above.
        if (markerFlag == 64) {
            if (frameType == 54) {
                markerY = ((y + 20) + 2);
            } else {
                markerY = (((y + 20) + 2) + ((capacityOf(slotOf(tileCode)) - 1) * 9));
            }
        }
        if (markerFlag != -1) {
            layers[3].drawSlice(markerFlag, x, markerY, 0);
        }
    }

    public static final void drawPlayerBar(GraphicsWrapper gfx, int index) {
        Player2 player = players[index];
        int step = 13;
        // Icons are 20 wide and overlap by 20-step; with 10 tiles and step 13: 10*20 - 9*7 = 137.
        int width = player.sortedCount * 20 - ((player.sortedCount - 1) * 7);
        // tighten the overlap until the bar fits
        while ((width > Layout.BAR_MAX_WIDTH) && (step > 1)) {
            step--;
            width = player.sortedCount * 20 - ((player.sortedCount - 1) * (20 - step));
        }
        int x = Layout.BAR_CENTER_X - (width >> 1) + 10;
        for (int i = 0; i < player.sortedCount; i++) {
            int icon = indexFor(player.sortedTiles[i], true, true);
            layers[3].drawSlice(icon, x, 50, 0);
            x += step;
        }
    }

    public static final void initScreen(GraphicsWrapper gfx) {
        paintFrame();
        drawSelections(graphics);
    }

    public static final void drawStatus(GraphicsWrapper gfx) {
        TileLayer.setTarget(graphics);
        ImageLoader.setTarget(graphics);
        fullDrawFlag = true;
        paintFrame();
        int x = (Layout.SCREEN_HEIGHT * 1) / 3;
        int y = (Layout.SCREEN_WIDTH * 1) / 3;
        drawUnitPiece(letterWidths[letterIndex], x + (letterIndex * 10), y + (letterIndex * 10), 0, false);
        gfx.drawImage(background, 0, 0, 0);
        TileLayer.setTarget(gfx);
        ImageLoader.setTarget(gfx);
    }

    public static final void drawTitle(GraphicsWrapper gfx) {
        paintWorld(gfx);
    }

    public static final void drawBackdrop(GraphicsWrapper gfx) {
        paintFrame();
        drawSelections(graphics);
        graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        gfx.drawImage(background, 0, 0, 0);
        TileLayer.setTarget(gfx);
        ImageLoader.setTarget(gfx);
        drawActors(gfx);
    }

    public static final void drawHelp(GraphicsWrapper gfx) {
        paintWorld(gfx);
    }

    public static final void drawDialog(GraphicsWrapper gfx, Bitmap message, int midX, int midY, int preferredWidth, int frameType, boolean flag2, boolean flag3, Object originalGraphics) {
        ImageLoader.setTarget(originalGraphics);
        short[] lines = ImageLoader.measureText(message, null, preferredWidth, (short) 124);
        // lines[0] is the line count; each line is 7 pixels tall.
        int textHeight = lines[0] * 7;
        int width = preferredWidth + 4;
        int height = textHeight + 4;
        if (width < 9) {
            width = 9;
        }
        if (height < 9) {
            height = 9;
        }
        // flag2 adds 14 each way and skips the text, leaving an empty enlarged box.
        if (flag2) {
            width += 14;
            height += 14;
        }
        // round the inner size up to whole 3-pixel border pieces, plus the corners
        int boxWidth = (width - 6 + 3 - 1) / 3 * 3 + 6;
        int boxHeight = (height - 6 + 3 - 1) / 3 * 3 + 6;
        int offsetX = 0;
        int offsetY = 0;
        // Without flag3 the tail frame is 6 plus frameType; with flag3 only frameTypes 0 and 1
        // change it.
        int tailFrame = 6 + frameType;
        if (flag3) {
            if (frameType == 0) {
                tailFrame = 6;
            } else if (frameType == 1) {
                tailFrame = 7;
            }
        }
        // An unknown frameType leaves the box centred on the tail point.
        switch (frameType) {
            case 0:
                // box above and right of the tail
                offsetX = (-6 + (boxWidth >> 1));
                offsetY = -(4 + (boxHeight >> 1));
                if (flag2) {
                    offsetX -= 7;
                }
                break;
            case 1:
                // box above and left of the tail
                offsetX = -(-6 + (boxWidth >> 1));
                offsetY = -((boxHeight >> 1) + 4);
                if (flag2) {
                    offsetX += 7;
                }
                break;
            case 2:
                // box below and right of the tail
                offsetX = (-6 + (boxWidth >> 1));
                offsetY = ((boxHeight >> 1) + 4);
                if (flag2) {
                    offsetX -= 7;
                }
                break;
            case 3:
                // box below and left of the tail
                offsetX = -(-6 + (boxWidth >> 1));
                offsetY = ((boxHeight >> 1) + 4);
                if (flag2) {
                    offsetX += 7;
                }
                break;
            default:
                break;
        }
        drawFrame(gfx, midX + offsetX, midY + offsetY, boxWidth, boxHeight, flag3);
        if (!flag2) {
            ImageLoader.drawText(message, lines, 1, lines[0], midX + offsetX, midY + offsetY, 3);
        }
        layers[18].drawSlice(tailFrame, midX, midY, 0);
    }

    public static final void drawFrame(GraphicsWrapper gfx, int midX, int midY, int preferredWidth, int preferredHeight, boolean flag2) {
        if (preferredWidth < 9) {
            preferredWidth = 9;
        }
        if (preferredHeight < 9) {
            preferredHeight = 9;
        }
        // round the inner size up to whole 3-pixel border pieces, plus the corners
        int boxWidth = (preferredWidth - 6 + 3 - 1) / 3 * 3 + 6;
        int boxHeight = (preferredHeight - 6 + 3 - 1) / 3 * 3 + 6;

        int left = midX - (boxWidth >> 1);
        int top = midY - (boxHeight >> 1);

        ImageLoader.setTarget(gfx);
        TileLayer.setTarget(gfx);
        gfx.setColor(16777215);
        // Fills the body, then the top and bottom strips between corners, leaving 3-pixel corner
        // squares for the corner slices.
        gfx.fillRect(left, top + 3, boxWidth, boxHeight - 6);
        gfx.fillRect(left + 3, top, boxWidth - 6, 3);
        gfx.fillRect(left + 3, top + boxHeight - 3, boxWidth - 6, 3);
        layers[18].drawSlice(0, left, top, 0);  // top left

        // Both branches draw the three remaining corners; flag2 only adds the shadow strips.
        if (flag2) {
            // shadow pieces along the bottom and right edges
            int columns = (boxWidth - 6) / 3;
            for (int i = 0; i < columns; i++) {
                layers[18].drawSlice(4, ((left + 3) + (i * 3)), (top + boxHeight), 0);
            }
            int rows = (boxHeight - 6) / 3;
            for (int i = 0; i < rows; i++) {
                layers[18].drawSlice(5, (left + boxWidth), ((top + 3) + (i * 3)), 0);
            }
            layers[18].drawSlice(1, ((left + boxWidth)), (top), 0);
            layers[18].drawSlice(2, (left), (top + boxHeight), 0);
            layers[18].drawSlice(3, ((left + boxWidth)), ((top + boxHeight)), 0);
        } else {
            layers[18].drawSlice(1, ((left + boxWidth)), (top), 0);
            layers[18].drawSlice(2, (left), (top + boxHeight), 0);
            layers[18].drawSlice(3, ((left + boxWidth)), ((top + boxHeight)), 0);
        }
        // Outline lines stop 3 pixels short of each corner so they meet the corner slices.
        gfx.setColor(2722262);
        gfx.drawLine(left + 3, top, (left + boxWidth) - 3, top);
        gfx.drawLine(left + 3, (top + boxHeight) - 1, (left + boxWidth) - 3, (top + boxHeight) - 1);
        gfx.drawLine(left, top + 3, left, (top + boxHeight) - 3);
        gfx.drawLine((left + boxWidth) - 1, top + 3, (left + boxWidth) - 1, (top + boxHeight) - 3);
    }

    /**
     * Linear step from startValue to endValue, clamped at maxSteps. Integer division truncates
     * toward zero: 0 to 60 over 2 steps gives 0, 30, 60. maxSteps of 0 throws ArithmeticException.
     */
    public static final int interpolate(int startValue, int endValue, int currentStep, int maxSteps) {
        if (currentStep > maxSteps) {
            currentStep = maxSteps;
        }
        int value = startValue + (currentStep * (endValue - startValue) / maxSteps);
        return value;
    }

    public static final boolean drawFooterIcons(int layout, int slot1, int slot2, int progress) {
        boolean ok = true;
        if (layout == 7) {
            drawUnitPiece(slot1, interpolate(0, Layout.SCREEN_WIDTH >> 1, progress, 2), Layout.FOOTER_ICON_Y, 0, false);
        } else if (layout == 8) {
            drawUnitPiece(slot1, interpolate(0, (Layout.SCREEN_WIDTH >> 1) - 14 - 2, progress, 2), Layout.FOOTER_ICON_Y, 0, false);
            drawUnitPiece(slot2, interpolate(0, (Layout.SCREEN_WIDTH >> 1) + 14 + 2, progress, 2), Layout.FOOTER_ICON_Y, 0, false);

            if (progress >= 2) {
                layers[0].frameIndex = 0;
                layers[0].drawSlice(54, (Layout.SCREEN_WIDTH >> 1) - 14 - 2, Layout.FOOTER_ICON_Y, 0);
                layers[19].drawSlice(0, (Layout.SCREEN_WIDTH >> 1), Layout.FOOTER_ARROW_TOP_Y, 0);
                layers[19].drawSlice(1, (Layout.SCREEN_WIDTH >> 1), Layout.FOOTER_ARROW_BOTTOM_Y, 1);
            }
        } else if (layout == 9) {
            int count = capacityOf(slot1);
            // Start x for the first, rightmost piece: with count 3, (14*4)>>2 = 14 right of
            // centre.
            int x = (Layout.SCREEN_WIDTH >> 1) + ((14 * (count + 1)) >> 2);
            int remaining = 2;
            // Pieces are laid out right to left, 14 pixels apart. If a piece has not started yet
            // (progress below i*2) the method returns false at once and later pieces are not
            // drawn.
            for (int i = 0; i < count; i++) {
                // each piece starts two steps after the previous one
                if ((remaining = progress - (i * 2)) < 0) {
                    return false;
                }
                int pieceX = interpolate(0, x, remaining, 2);
                drawUnitPiece(hitList[i], pieceX, Layout.FOOTER_ICON_Y, 0, false);
                x -= 14;
            }
            // remaining holds the last drawn piece's steps; below 2 means it is still moving, so
            // the animation is not finished. With count 0 remaining stays 2 and the result is
            // true.
            if (remaining < 2) {
                ok = false;
            }
        }
        return ok;
    }

    public static final void drawPanel(GraphicsWrapper gfx) {
        clearSelections();
        paintFrame();
        drawPlayerInfo(gfx, 0, selectedPlayer);
    }

    public static final void drawPlayerInfo(GraphicsWrapper gfx, int playerIdx, Player2 player) {
        TileLayer.setTarget(graphics);
        ImageLoader.setTarget(graphics);
        gfx.drawImage(background, 0, 0, 0);
        TileLayer.setTarget(gfx);
        ImageLoader.setTarget(gfx);
    }

    public static final void drawEndScreen(GraphicsWrapper gfx) {
        // The backdrop, prompt and selections are repainted only when all 16 low dirty bits are
        // set; otherwise only the cached background is copied.
        if ((dirtyFlags & 65535) == 65535) {
            TileLayer.setTarget(graphics);
            ImageLoader.setTarget(graphics);
            graphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
            layers[12].frameIndex = 0;
            layers[12].drawSlice(0, Layout.END_BACKDROP_X, Layout.END_BACKDROP_Y, 0);
            Bitmap prompt = getActionPrompt();
            drawSpriteFromLocked(prompt, Layout.END_PROMPT_X, Layout.END_PROMPT_Y, Layout.END_PROMPT_WIDTH, 3, iconE);
            layers[6].drawSlice(0, Layout.END_ICON_X, Layout.END_ICON_Y, 0);
            drawSelections(graphics);
        }
        gfx.drawImage(background, 0, 0, 0);
    }

    public static final void drawVictory(GraphicsWrapper gfx) {
        TileLayer.setTarget(graphics);
        ImageLoader.setTarget(graphics);
        paintBoard(graphics);
        if ((dirtyFlags & 8) != 0) {
            drawPlayerBar(graphics, currentPlayer.roundWind);
            if (state != 28) {
                drawLevelMarks(0 - 2);
            }
            for (int idx = 0; idx < activeFrames; idx++) {
                actors[idx].render(graphics, 0);
            }
        }
        paintPanel(graphics, 2);
        for (int seat = 0; seat < 4; seat++) {
            if (2 != seat) {
                paintPanel(graphics, seat);
            }
        }
        gfx.drawImage(background, 0, 0, 0);
        drawActors(gfx);
        paintPanelIcon(gfx, panelIconIndex);
        TileLayer.setTarget(gfx);
        ImageLoader.setTarget(gfx);
        int subtype = -1;
        int type = -1;
        if (discardCode >= 0) {
            subtype = subtypeOf(discardCode);
            type = typeOf(discardCode);
        }
        if ((type == 5) || (subtype == 2)) {
            ImageLoader.setTarget(buffer);
            // The first message fades over the first 18 counts; the second appears once
            // actionCounter passes 6.
            if (actionCounter < 18) {
                drawPlayer(gfx, players[0], actionCounter, 18, ImageLoader.getString(425, font), buffer);
            }
            if (actionCounter > 6) {
                drawPlayer(gfx, currentPlayer, 7, 18, ImageLoader.getString(lookupTable(currentPlayer.variant, 19)[0], font), buffer);
            }
        }
    }

    public static final void drawRoster(GraphicsWrapper gfx) {
        TileLayer.setTarget(gfx);
        ImageLoader.setTarget(gfx);
        int gap = 2;
        int x = Layout.SCREEN_WIDTH / 2;
        if (Player2.bestCount > 1) {
            int width;
            // shrink the gap until the row fits
            for (width = (Player2.bestCount - 1) * 16 + 14; width > Layout.ROSTER_MAX_WIDTH; width = (Player2.bestCount - 1) * (14 + gap) + 14) {
                gap--;
            }
            // Centres the row on the icon centres, hence the 14 subtracted from width.
            x -= (width - 14) >> 1;
        }
        int y = Layout.ROSTER_Y;
        if (state == 12) {
            y += 0;
        }
        for (int i = 0; i < Player2.bestCount; i++) {
            byte tile = Player2.bestTiles[i];
            boolean enabled = true;
            // State 10 disables every tile; otherwise only type 7 tiles with a token value of 0
            // are disabled.
            if (state == 10 || ((typeOf(tile) == 7) && (tokenValue(tile) == 0))) {
                enabled = false;
            }
            drawHandTile(gfx, tile, x, y, enabled);
            x += gap + 14;
        }

        if ((currentPlayer.isHuman)) {
            if (state == 12) {
                ImageLoader.setTarget(gfx);
                if (remainingSteps > 0) {
                    drawPlayer(gfx, selectedPlayer, 7, 18, ImageLoader.getString(430, font).appendNumber(remainingSteps), iconB);
                } else if (remainingSteps == 0) {
                    drawPlayer(gfx, selectedPlayer, 7, 18, ImageLoader.getString(432, font).appendNumber(currentPlayer.pendingScore), iconB);
                } else {
                    drawPlayer(gfx, selectedPlayer, 7, 18, ImageLoader.getString(431, font).appendNumber(-remainingSteps), iconB);
                }
            } else {
                // Counts above 7 give a numbered message; exactly one and none have their own
                // texts.
                int left = slotCount - 7;
                Bitmap message;
                if (left > 1) {
                    message = ImageLoader.getString(456, font).appendNumber(left);
                } else if (left == 1) {
                    message = ImageLoader.getString(457, font);
                } else {
                    message = ImageLoader.getString(458, font);
                }
                ImageLoader.setTarget(buffer);
                if (Player2.bestCount == 0) {
                    drawPlayer(gfx, players[0], 7, 18, message, iconB);
                } else {
                    // Elapsed counts from baseCount; the message is shown for 18 counts, or always
                    // when there are no best tiles.
                    int elapsed = actionCounter - baseCount;
                    if (elapsed < 18) {
                        drawPlayer(gfx, players[0], elapsed, 18, message, iconB);
                    }
                }
            }
        }
    }

    public static final void drawLoss(GraphicsWrapper gfx) {
        paintWorld(gfx);
    }

    public static final void drawSelection(GraphicsWrapper gfx) {
        isKeyPressed(-1, 4);
        TileLayer.setTarget(gfx);
        ImageLoader.setTarget(gfx);
        drawSelections(gfx);
        paintWorld(gfx);
        layers[4].drawSlice(0, Layout.SELECT_BACKDROP_X, Layout.SELECT_BACKDROP_Y, 0);
        if (activeCount == 2) {
            int x = 48;
            for (int seat = 0; seat < 4; seat++) {
                if (players[seat].active && !players[seat].isHuman) {
                    drawSlot(gfx, players[seat].variant, x, 40, (activePlayer == seat));
                    x += 48;
                }
            }
        } else if (activeCount == 3) {
            int x = 21;
            int y = 40;
            int drawn = 0;
            for (int seat = 0; seat < 4; seat++) {
                if (players[seat].active && !players[seat].isHuman) {
                    drawn++;
                    drawSlot(gfx, players[seat].variant, x, y, (activePlayer == seat));
                    x += 48;
                    // Three players: after every second opponent drawn, the next row starts at x
                    // 27, 27 pixels lower.
                    if (drawn % 2 == 0) {
                        x = 27;
                        y += 27;
                    }
                }
            }
        } else if (activeCount == 4) {
            // Four players: opponents are drawn on the upper row at y 16 until the count reaches
            // 2, i.e. one opponent, then the remaining ones from seat 3 down on the lower row at y
            // 43.
            int x = 48;
            int firstLower = 1;
            for (int seat = 0; seat < 4; seat++) {
                if (players[seat].active && !players[seat].isHuman) {
                    firstLower++;
                    drawSlot(gfx, players[seat].variant, x, 16, (activePlayer == seat));
                    x += 48;
                }
                if (firstLower == 2) {
                    break;
                }
            }
            int lowerX = 21;
            for (int seat = 3; seat >= firstLower; seat--) {
                if (players[seat].active && !players[seat].isHuman) {
                    drawSlot(gfx, players[seat].variant, lowerX, 43, (activePlayer == seat));
                    lowerX += 48;
                }
            }
        }
        drawSpriteAt(475, Layout.SELECT_TITLE_X, Layout.SELECT_TITLE_Y, 90, 3, colorText);
        Bitmap prompt;
        if (showPlayerMenu) {
            if (activePlayer == 0) {
                prompt = ImageLoader.getString(66, (Bitmap) null);
            } else {
                prompt = ImageLoader.getString(450, (Bitmap) null).append(ImageLoader.getString(446 + players[activePlayer].variant, (Bitmap) null));
            }
        } else {
            int textId = 446 + players[activePlayer].variant;
            // A human in the active seat gets text 445 instead of its variant's name.
            if (players[activePlayer].isHuman) {
                textId = 445;
            }
            prompt = ImageLoader.getString(textId, (Bitmap) null);
        }
        drawSpriteFromLocked(prompt, Layout.SELECT_PROMPT_X, Layout.SELECT_PROMPT_Y, 90, 3, bottomImage);
    }

    /**
     * Creates the list on first use, then clears and nulls all 39 slots, not just the first
     * actorCount, so stale entries beyond the count are released too.
     */
    public static final void clearActors() {
        if (activeActors == null) {
            activeActors = new SpriteUnit[39];
        }
        for (int idx = 0; idx < 39; idx++) {
            if (activeActors[idx] != null) {
                activeActors[idx].clear();
            }
            activeActors[idx] = null;
        }
        actorCount = 0;
    }

    // Orders actors by state, then y, then x.
    public static final boolean isBefore(SpriteUnit first, SpriteUnit second) {
        if (first.state != second.state) {
            if (first.state < second.state) {
                return true;
            }
            return false;
        }
        if (first.y != second.y) {
            if (first.y < second.y) {
                return true;
            }
            return false;
        }
        if (first.x < second.x) {
            return true;
        }
        return false;
    }

    /**
     * Inserts actor into list (sorted by isBefore) and returns the new length. A full list of 39
     * is returned unchanged, so the actor is silently dropped. Equal keys go after existing
     * entries, so insertion order is kept among ties.
     */
    public static final int insertActor(SpriteUnit actor, SpriteUnit[] list, int length) {
        if (length == 39) {
            return length;
        }
        int pos = 0;
        while (pos < length && (isBefore(list[pos], actor))) {
            pos++;
        }
        // Shifts the tail right by one to open slot pos; needs list.length > length, which the 39
        // cap guarantees for the 39-entry arrays here.
        System.arraycopy(list, pos, list, pos + 1, length - pos);
        list[pos] = actor;
        length++;
        return length;
    }

    /**
     * Removes the first entry identical to actor (by reference) and returns the new length; an
     * actor not in the list leaves length unchanged. Only the first duplicate is removed.
     */
    public static final int removeActor(SpriteUnit actor, SpriteUnit[] list, int length) {
        for (int idx = 0; idx < length; idx++) {
            if (actor == list[idx]) {
                list[idx] = null;
                // Closes the gap by shifting the tail left; the old last slot keeps a stale
                // reference beyond the new length.
                System.arraycopy(list, idx + 1, list, idx, length - idx - 1);
                length--;
                break;
            }
        }
        return length;
    }

    /**
     * Turns actors of kind 4 or 6 into kind 0, so the next updateActors removes them.
     */
    public static final void resetActorStates() {
        for (int idx = 0; idx < actorCount; idx++) {
            if (activeActors[idx].kind == 4 || activeActors[idx].kind == 6) {
                activeActors[idx].kind = 0;
            }
        }
    }

    /**
     * Updates every actor, then drops those whose kind became 0, keeping the order of the rest.
     */
    public static final void updateActors() {
        for (int idx = 0; idx < actorCount; idx++) {
            activeActors[idx].update();
        }
        for (int idx = 0; idx < actorCount; idx++) {
            if (activeActors[idx].kind == 0) {
                activeActors[idx] = null;
                // After the shift idx is not advanced, so the actor moved into idx is not checked
                // in this pass; two adjacent finished actors leave the second one until the next
                // call.
                System.arraycopy(activeActors, idx + 1, activeActors, idx, actorCount - idx - 1);
                actorCount--;
            }
        }
    }

    public static final void drawActors(GraphicsWrapper gfx) {
        for (int idx = 0; idx < actorCount; idx++) {
            activeActors[idx].render(gfx, 0);
        }
    }

    /**
     * Opens a new stack frame and stores the current map fields in it. The arrays hold 20 frames;
     * a 21st push throws ArrayIndexOutOfBoundsException.
     */
    public static final void pushState() {
        stackDepth3++;
        savedMapType[stackDepth3] = defaultEffect;
        savedZoneX[stackDepth3] = gameState;
        savedZoneY[stackDepth3] = zoneY;
        savedLayerA[stackDepth3] = cursorSlot;
        savedLayerB[stackDepth3] = layerB;
        savedLayerD[stackDepth3] = layerD;
        savedLayerC[stackDepth3] = layerC;
    }

    /**
     * Overwrites the top frame without changing depth; needs a prior pushState, since at depth -1
     * the index is out of range.
     */
    public static final void saveState() {
        savedMapType[stackDepth3] = defaultEffect;
        savedZoneX[stackDepth3] = gameState;
        savedZoneY[stackDepth3] = zoneY;
        savedLayerA[stackDepth3] = cursorSlot;
        savedLayerB[stackDepth3] = layerB;
        savedLayerD[stackDepth3] = layerD;
        savedLayerC[stackDepth3] = layerC;
    }

    /**
     * Discards the top frame and restores the fields from the one below. Popping the last frame
     * leaves depth -1 and the fields as they were; popping an empty stack does nothing.
     */
    public static final void popState() {
        if (stackDepth3 < 0) {
            return;
        }
        stackDepth3--;
        if (stackDepth3 >= 0) {
            defaultEffect = savedMapType[stackDepth3];
            gameState = savedZoneX[stackDepth3];
            zoneY = savedZoneY[stackDepth3];
            cursorSlot = savedLayerA[stackDepth3];
            layerB = savedLayerB[stackDepth3];
            layerD = savedLayerD[stackDepth3];
            layerC = savedLayerC[stackDepth3];
            // An effect of -1 keeps the boardSprite currently set instead of picking one.
            if (defaultEffect != -1) {
                boardSprite = pickEffectSprite(defaultEffect, gameState);
            }
        }
    }

    public static final void clearStateStack() {
        stackDepth3 = -1;
    }

    /**
     * Sets the map fields, marks cursor, layerB and layerD as unset with 65535, then pushes them
     * as a new frame after the state change to 11. The push must come last so the frame holds the
     * final values.
     */
    public static final void enterMap(Bitmap sprite, int effect, int baseX, int zoneX, int zoneY) {
        pendingState = -2;
        boardSprite = sprite;
        defaultEffect = effect;
        GameEngine.zoneY = zoneY;
        cursorSlot = 65535;
        layerB = 65535;
        layerD = 65535;
        layerC = currentPlayer.seatNo;
        // With an effect, the sprite passed in is replaced by the one picked for effect and zoneX.
        if (defaultEffect != -1) {
            boardSprite = pickEffectSprite(effect, zoneX);
        }
        gameState = zoneX;
        pushState2();
        changeState(11);
        pushState();
    }

    /**
     * Like enterMap, but then overwrites cursor and layerD and writes them into the frame enterMap
     * just pushed, so a later popState back to it restores these values.
     */
    public static final void loadMapWithOffsets(Bitmap sprite, int effect, int baseX, int zoneX, int zoneY, int tileA, int tileD) {
        enterMap(sprite, effect, baseX, zoneX, zoneY);
        cursorSlot = tileA;
        layerB = 65535;
        layerD = tileD;
        saveState();
    }

    /**
     * Same as loadMapWithOffsets but also sets layerB, which otherwise stays 65535.
     */
    public static final void loadMapWithLayers(Bitmap sprite, int effect, int baseX, int zoneX, int zoneY, int tileA, int tileB, int tileD) {
        enterMap(sprite, effect, baseX, zoneX, zoneY);
        cursorSlot = tileA;
        layerB = tileB;
        layerD = tileD;
        saveState();
    }
}
