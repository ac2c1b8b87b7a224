package unnamed;

public final class GameEngine implements Layout {
    public static final Object lock = new Object();
    public static boolean paused = false;
    public static boolean active = false;
    public static int frameCount;
    public static int actionCounter;
    private static int state2;
    public static int state;
    public static int lastState;
    public static int stackDepth2;
    public static int[] actionStack = new int[0x32];
    public static AssetLoader background2;
    public static final byte[] dataBuf = new byte[7];
    public static int playerIndex;
    public static int firstVisible;
    public static int[] cursorX = new int[12];
    public static int[] cursorY = new int[12];
    public static byte[] itemFlags2 = new byte[4];
    public static SpriteImage background;
    public static Bitmap font;
    public static Object colorText;
    public static Object dialogImage;
    public static Object previewImage;
    public static Object frameImage;
    public static Object alertImage;
    public static TileLayer[] sprites;
    public static byte[] cardCodes = new byte[24];
    public static int deckSize;
    public static byte[] deckOrder = new byte[106];
    public static int deckPos;
    public static byte[] forgottenIds = new byte[106];
    public static byte[] recordFlags = new byte[5];
    public static int gameMode = 0;
    public static int confirmState;
    public static Player2[] players = new Player2[4];
    public static Player2[] opponentSlots = new Player2[4];

    // caching
    public static Player2 currentPlayer;
    public static int commandIndex;
    public static int gridSlot = 0;
    public static Player2 selectedPlayer;
    public static int remainingSteps;
    public static int reserveIndex;
    public static int savedSlot;
    public static int pendingIndex;
    public static int pendingTile;
    public static int pendingSlot;
    public static byte[] hitList = new byte[4];
    public static int chosenIndex;
    public static byte[] commands = new byte[106];
    public static int menuRow;
    public static int dirtyFlags;
    public static int defaultEffect;
    public static int gameState;
    public static int cursorSlot;
    public static int layerB;
    public static int layerC;
    public static int layerD;
    public static int pendingState;
    public static Bitmap boardSprite;

    // selection indicator
    public static int topSelection;
    public static int bottomSelection;
    public static boolean forceRedraw;

    public static byte[] cardStates = new byte[15];
    public static SpriteUnit hintArrowTop = null;
    public static SpriteUnit hintArrowBottom = null;
    public static short statA;
    public static short offsetX;
    public static short offsetY;
    public static byte[] dataBuffer = new byte[258];
    public static Session soundPlayer;

    public static final int[] anchorX = new int[]{
        Layout.screenWidth / 2, 21, Layout.screenWidth / 2, Layout.widthMinus21
    };

    public static final int[] anchorY = new int[]{
        Layout.screenHeight / 2, Layout.screenHeight / 2 - 40, Layout.screenHeight / 2 - 40, Layout.screenHeight / 2 - 40
    };

    public final void renderScreen(GraphicsWrapper g) {

		// In gameState 3 the frame is drawn as the state underneath: the stack is walked down past
		// entries equal to 11, and that state is painted, then restored.
		if (gameState == 3) {
			// save state

			int saveState = state;
			int fi = stackDepth2;

			int ps;

			// stackDepth2 must be at least 1 here. If every entry down to the bottom is 11, the
			// bottom entry is still used.
			do {
				ps = actionStack[fi - 1];
			} while (--fi > 0 && ps == 11);

			state = ps;
			paintGameState(g);

			dirtyFlags |= 0x2000;

			// restore state
			state = saveState;
		}
		else {
			if (pendingState == -5) {
                return;
			}

			// 0xffff in cursorSlot means no cursor tile. In that case, or during the -4 claim
			// animation, the frame is repainted as well.
			if (cursorSlot == 0xffff || pendingState == -4) {
				paintFrame();
			}

			if (pendingState == -4) {
				// The claim sprite is spawned exactly on tick 16 of the animation. updateInput
				// checks the same tick, and the frame count of sprites[15] decides when the state
				// pops.
				if (actionCounter == 16)
					new SpriteUnit(4, anchorX[selectedPlayer.roundWind], anchorY[selectedPlayer.roundWind], null, new short[]
					{(short)(selectedPlayer.baseX), (short)(selectedPlayer.baseY), 2, 15, (short)(cursorSlot)});

				g.drawImage(background, 0, 0, 0);

				drawActors(g);
				return;

			}
			else {
				g.drawImage(background, 0, 0, 0);
			}
		}

		TileLayer.setGraphics(g);
        ImageLoader.setGraphics(g);

		int textY = Layout.footerTextY;

		if (gameState >= 6) {
			textY = Layout.menuFooterTextY;
		}

		int widthTile = sprites[4].getFrameSize(0);

		// pendingState of -2 means idle. Values above it are a queued transition, and values below
		// it are animations and dialogs that block input.
		if (pendingState > -2) {
			if (actionCounter < 0) {
				sprites[4].drawPiece(1, actionCounter, Layout.footerX, Layout.footerY, 0);
			}
			else if (gameState == 4) {
                resetState();
			}

		}
		else if (actionCounter  < 1 && pendingState == -2) {
			sprites[4].drawPiece(0, actionCounter, Layout.footerX, Layout.footerY, 0);
		}
		else {
			// draw footer

			if ((dirtyFlags & 0x2000) != 0) {
				sprites[4].drawPiece(0, widthTile - 1, Layout.footerX, Layout.footerY, 0);

				if (gameState < 6)
					drawColorBar(g, -66833, 0, Layout.footerY - 3, Layout.screenWidth, 2);

				sprites[6].drawSlice(0,  0, Layout.footerBarY, 0);

                ImageLoader.useFont(colorText);
                short[] parts = ImageLoader.wrapText(boardSprite, null, Layout.footerTextWidth, (short) 124);
                ImageLoader.drawWrapped(boardSprite, parts, 1, parts[0], Layout.footerTextX, textY, 3);
			}


			if  (gameState >= 6) {
				if (gameState == 6) {
					drawImageLocked(248, Layout.menuX, Layout.menuLabelY, 1, dialogImage);
				} else {
					drawImageLocked(247, Layout.menuX, Layout.menuLabelY, 1, dialogImage);
				}

				sprites[4].drawSlice(1 + (pendingState < -2 ? 1 : 0), Layout.menuX, Layout.menuIconY, 0);

				Player2 p = currentPlayer;

				sprites[4].paletteIndex = p.windCount > 0 ? 0 : 1;
				sprites[4].drawSlice(7, Layout.menuX + (Layout.widthEighth << 1), Layout.menuIconY, 0);

				sprites[4].paletteIndex = 0;
				drawImageLocked(249, Layout.menuX + (Layout.widthEighth << 1), Layout.menuLabelY, 1, dialogImage);
			}

			if (cursorSlot != 0xffff) {
				drawFooterIcons(gameState, cursorSlot, gameState == 8 ? layerB : layerD, actionCounter - 1);
			}

		}

		if (gameState >= 6 && pendingState == -2) {
			// highlight selected option
			sprites[8].drawSlice(0, Layout.menuX + menuRow * Layout.widthEighth, Layout.menuIconY, 0);
		}
	}

    /**
     * A new transition is accepted only when idle (-2), so the first request in a tick wins and
     * later ones are dropped. actionCounter restarts at 0 to time the transition.
     */
    public static final void setPendingState(int lowBits) {
        if (pendingState != -2) return;

        actionCounter = 0;
        pendingState = lowBits;
    }

    public static final void updateInput() {
		if (actionCounter == 0 && gameState >= 6 && lastState != 26) {
    		stopSprites();
			showSprite(3);
    		playSound(1000);
		}

		if (gameState >= 6) {
			isKeyPressed(-1, 5);
		}
		else {
			isKeyPressed(-1, 4);
		}

		// -5 pops at once; -4 waits for the claim animation to end. Both mark every region dirty
		// because the whole screen changes.
		if(pendingState < -3) {
			if (pendingState == -5) {
                popState2();
			} else if(pendingState == -4) {
				if(actionCounter == 16)
					new SpriteUnit(4, anchorX[selectedPlayer.roundWind], anchorY[selectedPlayer.roundWind], null, new short[]
					{(short)(selectedPlayer.baseX), (short)(selectedPlayer.baseY), 2, 15, (short)(cursorSlot)});
				else if (actionCounter == 16 + sprites[15].getFrameSize(2)) {
                    popState2();
				}
			}

			dirtyFlags |= 0xFFFF;

		}
		else if(pendingState < -2) {
			dirtyFlags |= 0x2000;

		}
		else if(pendingState != -2 && actionCounter > 0) {

			switch (gameState) {
				case 10:
                    // Leaving state 10 drops two stack entries, plus a third when a 14 lies under
                    // them.
                    dropState();
                    dropState();

                    if (peekState() == 14)
                        dropState();

					break;

				case 9:
                    changeState(17);
                    pushState2();
                    initTurn(opponentSlots[layerD].roundWind, opponentSlots[layerC].roundWind, hitList[0], -1, true, false);

					pendingState = -2;
					// In state 9 the acting player's action count grows by the capacity of the
					// chosen index, not by 1 as in states 8 and 7.
					opponentSlots[layerD].actionCount += capacityOf(chosenIndex);

                    popState();
					return;

				case 8:
                    changeState(17);
                    pushState2();
                    initTurn(opponentSlots[layerD].roundWind, opponentSlots[layerC].roundWind, cursorSlot, layerB, false, false);

					pendingState = -2;
					opponentSlots[layerD].actionCount += 1;

                    popState();
				return;

				case 7:
                    popState2();
					selectedPlayer = opponentSlots[layerC];
					opponentSlots[layerD].claimTile(cursorSlot, true);

					pendingState = -2;
					opponentSlots[layerD].actionCount += 1;

                    popState();

				return;
			}

			if (pendingState < 0) {
                popState2();
				pendingState = -2;
			}
			else {
				if (gameState == 6) {
                    pushState2();
					if (layerD >=0 && layerD < 4)
						showPlayer(opponentSlots[layerD]);
				}

                changeState(pendingState);

				if (gameState != 5)
                    popState();

				pendingState = -2;
			}

			return;
		}

		if (actionCounter > 1) {
			dirtyFlags |= 0x2000;

			if (gameState >= 6) {

				flushPending();
				handleMenuInput();

			}
			else if (actionCounter > 20 && (gameState == 0 || gameState == 2) || KeyCanvas.isHeld(4144) || isSoftKeyPressed(6)) {
                setPendingState(-1);
			}
		}
		else if (pendingState != -2){

			dirtyFlags = 0xFFFF;
		}
		else {
			dirtyFlags |= 0x2000;
        }
    }

    private static void handleMenuInput() {
		// Confirm accepts mask 4112|32 only in gameState 6. Later menu states accept 4112 alone.
		int keypressMask = 4112|32;

		if (gameState > 6) keypressMask = 4112;

		if (pendingState < -2) return;

		if (KeyCanvas.isHeld(keypressMask) || isSoftKeyPressed(6)) {
			// execute selected action

			switch (menuRow) {
			case 0:
				switch (gameState) {
						case 10:

                            if (peekState() == 15)
                                clearTable();

                            popByte();

							setPendingState(-1);

							break;
						case 9:
							setPendingState(-1);

							break;
						case 8:
							setPendingState(-1);

							break;
						case 7:
							setPendingState(-1);

							break;
						default:
							setPendingState(12);
					}

				break;
			case 1:
                pushState2();
                changeState(26);

				break;
			case 2: {
				Player2 p = currentPlayer, owner = currentPlayer;

				int temp = currentPlayer.seatNo;

				if (gameState == 6) {
					owner = selectedPlayer;
				}

				// This needs p.windCount > 0. Otherwise option 2 does nothing, but the method
				// still returns as handled.
				if (p.windCount > 0) {

					int safe = p.findWindTile(6);

					p.removeTile(safe, null);

					pushPending(safe);

					p.setAiLevel(1);
					owner.setAiLevel(10);

					// Outside state 10 the current selection is saved into the reserve fields and
					// state 30 is pushed. Inside state 10 savedSlot and reserveIndex are swapped
					// back and the pushed state is popped.
					if (gameState != 10) {
						savedSlot = temp;
				        reserveIndex  = selectedPlayer.seatNo;
				        pendingIndex   = layerD;
				        pendingTile = cursorSlot;
				        pendingSlot = layerB;
				        pushState2();

                        changeState(30);

						pushByte(safe);

					} else {

						temp =  reserveIndex ;
						reserveIndex  = savedSlot;
						savedSlot = temp;

                        popState2();

						appendByte(safe, true);
					}

                    popState();
					pendingState = -2;
				}
				break;
			}
			}

			return;
		}

		// The menu moves in steps of 2 over rows 0 and 2, wrapping at either end. menuRow 1 cannot
		// be reached with these keys.
		if (KeyCanvas.isPressed(2052)) {
            menuRow -= 2;

			if (menuRow < 0) {
                menuRow = 2;
				return;
			}
		} else if (KeyCanvas.isHeld(8200)) {
            menuRow += 2;

			if (menuRow >= 3) {
                menuRow = 0;
            }
		}
    }

    public static final Bitmap pickEffectSprite(int position, int valMode) {
		Bitmap img = null;

		if (valMode == 6) {
			int t;

			if ((t = typeOf(position)) == 4 || t== 5) {
                img = ImageLoader.getText(242, (Bitmap) null).withNumber(currentPlayer.pendingScore);

			}
			else if (t == 3) {
				int value;

				if ((value = subtypeOf(position)) == 1) {
                    img = ImageLoader.getText(244, (Bitmap) null);
				} else if (value == 2) {
                    img = ImageLoader.getText(243, (Bitmap) null);
				}
			}

		}
		else {
            img = ImageLoader.getText(defaultEffect, (Bitmap) null);
		}

		return img;
	}

	public static final int cardKind(int position) {
		int t;

		if ((t = typeOf(position)) == 4 || t== 5) {
			return 2;

		}
		else if (t == 3) {
			int value;

			if ((value = subtypeOf(position)) == 1) {
				return 4;
			} else if (value == 2) {
				return 2;
			}
		}

		return 0;
	}

	public static final void isKeyPressed(int second, int first) {
		// dont update selection if it hasn't changed
		if (first == topSelection && second == bottomSelection) return;

		forceRedraw = true;
        dirtyFlags |= 0x0001;

        topSelection = first;
        bottomSelection  = second;
    }

    public static final void drawSelections(GraphicsWrapper g) {
		if (forceRedraw || (dirtyFlags & 0x0001) != 0) {
			forceRedraw = false;

			int w_padding = 0, labelWidth, width;
            int w = Layout.fullWidth;

            ImageLoader.setGraphics(g);
            TileLayer.setGraphics(g);

			sprites[7].drawSlice(9, 0, Layout.bottomY, 0);

            ImageLoader.useFont(frameImage);

			// Selection 165 blinks for a human with no kan, alternating fonts every 5 frames.
			// forceRedraw stays set so the next frame redraws even without dirty flags.
			if (topSelection == 165 && currentPlayer != null && currentPlayer.isHuman &&  currentPlayer.kanCount == 0) {

				if (frameCount % 10 < 5) {
                    ImageLoader.useFont(alertImage);
				}

				forceRedraw = true; // force blinking redraw
			}

			if (topSelection != -1) {
				sprites[7].drawSlice(12, 22, Layout.topY, 0);

				drawImage(topSelection, 1, Layout.topYPlus2, 4);

				width = 1 + ImageLoader.textWidth(font);
				w_padding = width + 4;

				sprites[7].drawSlice(11, w_padding, Layout.bottomY, 0);
			}

            ImageLoader.useFont(frameImage);

			if (bottomSelection == 165 && currentPlayer != null && currentPlayer.isHuman && currentPlayer.kanCount == 0) {

				if (frameCount % 10 < 5) {
                    ImageLoader.useFont(alertImage);
				}

				forceRedraw = true; // force blinking redraw
			}

			if (bottomSelection != -1) {
				sprites[7].drawSlice(12, 105, Layout.topY, 0);

				drawImage(bottomSelection, Layout.widthMinus1, Layout.topYPlus2, 8);

				labelWidth = ImageLoader.textWidth(font);
				// w and w_padding bound the free space between the two labels, and their midpoint
				// centres the card preview. When one side is empty, the screen edge or 0 is used.
				w = Layout.widthMinus1 - labelWidth - 4;

				sprites[7].drawSlice(10, w, Layout.bottomY, 0);
			}

			// show card preview
			if (state2 == 8 && state == 4 && typeOf(commands[commandIndex]) == 3)
				drawImageLocked(spriteOf(commands[commandIndex]), (w + w_padding) >> 1, Layout.topYPlus2, 1, previewImage);
		}
	}

    public static final void clearSelections() {
		forceRedraw = false;

		topSelection = bottomSelection = -1;

		// Clearing selections drops the redraw bit 0x0001 and sets bit 16.
		dirtyFlags &= ~(1);
		dirtyFlags |= 0x01<<16;
	}

    public static final void setCardState(int index, int value) {
		cardStates[index] = (byte) value;
	}

    public static final boolean isCardNew(int index) {
		if (cardStates[index] == 0) return true; else return false;
	}

    public static final boolean isCardSeen(int index) {
		if (cardStates[index] == 1) return true; else return false;
	}

    public static final boolean isCardUsed(int index) {
		if (cardStates[index] == 2) return true; else return false;
	}

    public static final void checkUnlocks() {
		if (!isFullVersion() || currentPlayer == null || state == 11 || state == 3)
		{
			return;
		}

		// Tips are tried from id 14 down to 0. The loop stops as soon as one moves state to 11, so
		// at most one tip dialog opens per call.
		for (byte id = 14; id >= 0; id--) {

			if (!isCardUsed(id))
                tryUnlock(id);

			if (state == 11) {
				return;
			}

		}
	}

    public static final boolean noCardsSeen() {
		for (int i = 0; i < 0xF; i++) {
			if (isCardSeen(i)) return false;
		}

		return true;
	}

	public static final void tryUnlock(int id) {

		if (currentPlayer.isHuman == false && id != 10) {
			// only the human player gets tips, except tip 10
			return;

		}

		switch (id) {

		case 0:
			// GameEngine.paused forces each tip to show regardless of its game condition.
			if ((currentPlayer.kanCount == 0 && noCardsSeen())|| GameEngine.paused) {
                enterMap(null, 459 + id, -1, 3, 0);

                setCardState(id, 2);
			}

			break;
		case 1:
			byte command = commands[commandIndex];

			if ((state == 7 && typeOf(command) == 6) || GameEngine.paused) {
                enterMap(null, 459 + id, -1, 3, 0);

                setCardState(id, 2);
			}
			break;
		case 2:
			command = commands[commandIndex];

			int t;

			if ((state == 7 && (t = typeOf(command)) == 0) || GameEngine.paused) {
                enterMap(null, 459 + id, -1, 3, 0);

                setCardState(id, 2);
			}

			break;
		case 3:
			command = commands[commandIndex];

			if ((state == 7 && (t = typeOf(command)) == 1) || GameEngine.paused) {
                enterMap(null, 459 + id, -1, 3, 0);

                setCardState(id, 2);
			}

			break;
		case 4:
			command = commands[commandIndex];

			if ((state == 7 && (t = typeOf(command)) == 2) || GameEngine.paused) {
                enterMap(null, 459 + id, -1, 3, 0);

                setCardState(id, 2);
			}

			break;

		case 5:
			command = commands[commandIndex];

            if ((state == 7 && ((t = typeOf(command)) == 3 || t == 7 || t == 4 || t == 5)) || GameEngine.paused) {
                enterMap(null, 459 + id, -1, 3, 0);

                setCardState(id, 2);
			}

			break;

		case 6:
            if ((state == 12) || GameEngine.paused) {
                enterMap(null, 459 + id, -1, 3, 0);

                setCardState(id, 2);
			}
			break;
		case 7:
			if ((state == 12 && remainingSteps < 0) || GameEngine.paused) {
                enterMap(null, 459 + id, -1, 3, 0);

                setCardState(id, 2);
			}

			break;
		case 8:
			if (state == 4 && noCardsSeen() || GameEngine.paused) {
				int kanCount = 0;
				// The loop stops at the first match, so kanCount is only ever 0 or 1.
				for (int i = 0; i < currentPlayer.meldCount; i++) {
					if (typeOf(currentPlayer.meldTiles[i]) == 2) {
						kanCount++;
						break;
					}
				}

				if (kanCount == 1 || GameEngine.paused) {
                    enterMap(null, 459 + id, -1, 3, 0);

                    setCardState(id, 2);
				}

			}
			break;
		case 9:
            if (state == 4 && noCardsSeen() || GameEngine.paused) {
				int kanCount = 0;
				int tripCount = 0;

				for (int i = 0; i < currentPlayer.meldCount; i++) {
					int type = typeOf(currentPlayer.meldTiles[i]);
					if (type == 2 || type == 1) {
						kanCount++;
						break;
					}
				}

				if (kanCount == 1 || GameEngine.paused) {
                    enterMap(null, 459 + id, -1, 3, 0);

                    setCardState(id, 2);
				}

			}
			break;

		case 10:

            if ((state == 26 && !isCardSeen(id) && noCardsSeen()) || GameEngine.paused) {
                enterMap(null, 459 + id, -1, 3, 0);

                if (!GameEngine.paused) {
					hintArrowTop = new SpriteUnit(7, Layout.hintX, Layout.hintTopY, new
						byte[] { 2, 2 }, null);

					hintArrowBottom = new SpriteUnit(7, Layout.hintX, Layout.hintBottomY, new
						byte[] { 3, 8 }, null);
				}

                setCardState(id, 1);

			}

			// Tip 10 stays in state 1 until its arrows are removed: state 4 removes both, and
			// state 27 removes only the top one. It turns to 2 once both are gone.
			if (isCardSeen(id)) {

				if (state == 4) {
					if (hintArrowBottom != null) {
						hintArrowBottom.lifetime = 0;
						hintArrowBottom = null;
					}

					if (hintArrowTop != null) {
						hintArrowTop.lifetime = 0;
						hintArrowTop = null;
					}

				}

				if (state == 27) {
					if (hintArrowTop != null) {
						hintArrowTop.lifetime = 0;
						hintArrowTop = null;
					}

				}

				if ((hintArrowBottom == null && hintArrowTop == null) || GameEngine.paused) {
                    setCardState(id, 2);
				}

			}
			break;
		case 11:
			if (currentPlayer.meldCount == 1 && state == 4 && isCardNew(id) || GameEngine.paused) {
                enterMap(null, 459 + id, -1, 3, 0);

				hintArrowTop = new SpriteUnit(7, Layout.hintX, Layout.hintTopY, new
						byte[] { 2, 2 }, null);

                setCardState(id, 1);
			}

			if ((state == 26 && isCardSeen(id)) || GameEngine.paused) {
				if (hintArrowTop != null) {
					hintArrowTop.lifetime = 0;
					hintArrowTop = null;
				}

                setCardState(id, 2);
			}

			break;
		case 12:
            if ((state == 4 && noCardsSeen() && currentPlayer.handSize > 7) || GameEngine.paused) {
                enterMap(null, 459 + id, -1, 3, 0);

                setCardState(id, 2);
			}
			break;

		case 13:
            if (state == 4 || GameEngine.paused) {
                enterMap(null, 459 + id, -1, 3, 0);

                setCardState(id, 2);
			}

			break;

		case 14:
            // Tip 14 needs two qualifying passes: the first marks it seen, and the second shows
            // it.
            if ((state == 1 && gridSlot > 0) || GameEngine.paused) {

                if (isCardSeen(id)) {
                    enterMap(null, 459 + id, -1, 3, 0);

                    setCardState(id, 2);
				} else {
                    setCardState(id, 1);
				}
			}

			break;
		}
	}

    public static final void resetCardStates() {
		// mark all cards as new
		for (int i = 0; i < 0xF; i++) {
			setCardState(i, 0);
		}
	}

	/**
	 * A confirmState of 4 counts as the full version. In that case card states, settings and card
	 * data are not saved.
	 */
	public static final boolean isFullVersion() {
		return confirmState == 4;
	}

    public static final void saveStates() {
        ImageLoader.saveRecord(0, dataBuf);

		if (confirmState != 4){
            ImageLoader.saveRecord(2, cardStates);
		}
	}

	/**
	 * Record 3 packs statA, offsetY and offsetX as 2-byte shorts at 0, 2 and 4, then four
	 * itemFlags2 bytes at 6..9. loadSettings reads the same order, so both must change together.
	 */
	public static final void saveSettings() {
		if (confirmState == 4) return; // nothing to save in full version

		int idx = 0;

		byte[] settings = new byte[10];

		writeShort(settings, statA, idx);
		idx += 2;

		writeShort(settings, offsetY, idx);

		idx += 2;
		writeShort(settings, offsetX, idx);

		idx += 2;
		System.arraycopy(itemFlags2, 0, settings, idx, 4);

        ImageLoader.saveRecord(3, settings);
	}

	public static final void loadSettings() {
        byte[] settings;

		if ((settings = ImageLoader.loadRecord(3)) == null) {

			return;
		}

		int idx = 0;

		statA = readShort(settings, idx);
		idx += 2;

		offsetY = readShort(settings, idx);
		idx += 2;

		offsetX = readShort(settings, idx);
		idx += 2;

		System.arraycopy(settings, idx, itemFlags2, 0, 4);
	}

	/**
	 * Returns false only when record 0 is missing. When it exists, record 2 is assumed to exist
	 * too with at least 15 bytes, and the copy from it is not checked for null.
	 */
	public static final boolean loadStates() {
        byte[] backup;

		if ((backup = ImageLoader.loadRecord(0)) != null) {
			System.arraycopy(backup, 0, dataBuf, 0, 7);
			System.arraycopy(backup = ImageLoader.loadRecord(2), 0, cardStates, 0, 15);

			return true;
		}

		return false;
	}

	/**
	 * Layout of the 258-byte record: 0 mode, 1 confirmState, 2 current wind, 3..6 active flags by
	 * wind, 7..8 gridSlot little-endian, 12..35 cardCodes, 36..141 one owner code per tile id
	 * 0..105, 142 deck count, 143 onward deckOrder, 249..253 recordFlags, 254..257 variants.
	 */
	public static final void saveCardData() {
		if (confirmState == 4) return; // nothing to save in full version

		dataBuffer[0] = (byte)gameMode;
		dataBuffer[1] = (byte)confirmState;

		dataBuffer[2] = (byte)currentPlayer.roundWind;

		// gridSlot is kept as two bytes, low first, so values up to 65535 round-trip. For example,
		// 300 is stored as 44 and 1.
		dataBuffer[7] = (byte)(gridSlot & 0xff);
		dataBuffer[8] = (byte)((gridSlot >> 8) & 0xff);

		// The draw pile is written first, then the pending list, then each player's tiles, so a
		// tile listed in several places keeps the code written last.
		for (int i = 0; i < deckSize; i++) {
			dataBuffer[36 + deckOrder[i]] = (byte)0;
		}

		for (int i = 0; i < deckPos; i++) {
			dataBuffer[36 + forgottenIds[i]] = (byte)1;
		}

		Object ownerbuf = null;

		for (int i =  0 ; i < 4; i++) {

			Player2 p = players[i];

			// Active flags are indexed by roundWind, but restoreCards reads them back by array
			// index. They only match when players[i].roundWind equals i.
			dataBuffer[3 + p.roundWind] = (byte)(p.active ? 1 : 0);

			for (int j= 0; j < p.meldCount; j++) {
				// Per-player codes are 2, 3 or 4 plus roundWind * 3, which keeps 0 and 1 free for
				// the draw pile and the pending list.
				dataBuffer[36 + p.meldTiles[j]] = (byte)(3 + p.roundWind * 3);
			}

			for (int j= 0; j < p.handSize; j++) {
				dataBuffer[36 + p.handTiles[j]] = (byte)(4 + p.roundWind * 3);
			}

			for (int j= 0; j < p.sortedCount; j++) {
				dataBuffer[36 + p.sortedTiles[j]] = (byte)(2 + p.roundWind * 3);
			}
		}

		// Only the low 8 bits of deckSize are kept. deckSize never exceeds 106, so it fits, and it
		// is read back with & 0xff to avoid sign extension.
		dataBuffer[142] = (byte)(deckSize & 0xff);

		System.arraycopy(deckOrder, 0, dataBuffer, 143, deckSize);

		System.arraycopy(cardCodes, 0, dataBuffer, 12, 24);

		System.arraycopy(recordFlags, 0, dataBuffer, 249, 5);

		if (players != null && players[0] != null) {
			// All four slots are read once slot 0 is set. This relies on players being filled
			// together.
			dataBuffer[254] = (byte)players[0].variant;
			dataBuffer[255] = (byte)players[1].variant;
			dataBuffer[256] = (byte)players[2].variant;
			dataBuffer[257] = (byte)players[3].variant;
		}

        ImageLoader.saveRecord(1, dataBuffer);
	}

	public static final void loadCardData() {
        byte[] backup;

		if ((backup = ImageLoader.loadRecord(1)) != null) {
			System.arraycopy(backup, 0, dataBuffer, 0, 258);
		}

	}

	/**
	 * The flag selects the pass: true only reloads record 1 into dataBuffer and takes confirmState
	 * from byte 1; false rebuilds the deck, pending list, players and counters from the buffer
	 * already in memory, so a load pass must run before a rebuild pass.
	 */
	public static final void restoreCards(boolean cantLoadTheFile) {
		if (cantLoadTheFile) {
            loadCardData();

			confirmState = (int)dataBuffer[1];

		}
		else {
			gridSlot = (dataBuffer[7] & 0xff) + ((dataBuffer[8] & 0xff) << 8);

			int  owner;

			System.arraycopy(dataBuffer, 12, cardCodes, 0, 24);

			System.arraycopy(dataBuffer, 249, recordFlags, 0, 5);

			deckSize = 0;
			deckPos = 0;

			int  slot;

			for (int i = 0; i < 106; i++) {
                slot = typeOf(i);

				if ((owner = dataBuffer[36 + i]) == 0) {
					// draw pile
					deckOrder[deckSize++] = (byte)i;
					continue;
				} else if (owner == 1) {
                    pushPending(i);

					continue;
				}

				// Owner codes from 2 up encode seat and pile as 2 + seat * 3 + pile, the inverse
				// of saveCardData. For example, code 10 gives 8, so seat 2 and pile 2, which goes
				// to the hand.
				owner -= 2;

				int seat = owner / 3;

				int pile = owner % 3;

				Player2  ownerBuf = players[seat];

				if (pile == 0) {
					ownerBuf.addTile(i, false);

				} else if (pile == 2) {
					ownerBuf.addToHand(i);
                } else if (pile == 1) {
					if (slot == 7) {
						if ( tokenValue(i) >= 0) {
							owner =  tokenAt(i);

							ownerBuf.addToToken(i,owner);

						}
						else if ( tokenValue(i) == -1) {
                            ownerBuf.addTile(i, false);
						}
						else {
                            ownerBuf.addToHand(i);
						}
					} else {
						ownerBuf.placeTile(i, true, slotOf(i));
					}
				}
			}

			// deckSize is overwritten here with the saved count, and deckOrder is refilled from
			// the ordered copy at 143. The order collected in the loop above only counts tiles and
			// is replaced, so the saved draw order wins.
			deckSize = (int)(dataBuffer[142] & 0xff);

			System.arraycopy(dataBuffer, 143, deckOrder, 0, deckSize);


			for (int i =  0; i < 4; i++) {
				players[i].active = dataBuffer[3 + i] == 1;
				players[i].firstTurn = false;
			}

		}

	}

    public static final void releaseSprites() {
        for (byte i = 0; i < 10; i++) {
            releaseSprite(i);
        }

        DataReader.release();
	}

    public static final void releaseSprite(int index) {
        soundPlayer.unload(56 + index);
	}

	public static final void initSpriteEngine() {
		soundPlayer = Session.getInstance();

        soundPlayer.mode = 1;

        soundPlayer.loader = new Object() {
            public final byte[] read(int id) {
                return DataReader.read(id);
            }
        };

        soundPlayer.setPaused(false);
	}

	public static final void showSprite(int index) {
		// Only indices 0..9 are played, mapped to ids 56..65. Index 0 loops forever, and the
		// others play once.
		if (!soundPlayer.enabled || (index < 0 || index >= 10)) {
			return;
        }

        soundPlayer.setLoopCount(index == 0 ? -1 : 1);
        soundPlayer.play(56 + index);
	}

    public static final void stopSprites() {
        soundPlayer.stop();
	}

	public static final void playSound(int v) {
		// Vibration is skipped when dataBuf[4] is nonzero or the duration is not positive.
		if (dataBuf[4] != 0 || v <= 0) return;

        soundPlayer.vibrate(v);
	}

	public static final void resetSprites() {
        soundPlayer.vibrate(0);
	}
}
