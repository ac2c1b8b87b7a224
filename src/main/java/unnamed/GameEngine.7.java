package unnamed;

public final class GameEngine implements GameConstants {

	public static final Object lock = new Object();
	public static boolean paused = false;
	public static boolean active = false;
	
	public static int frameCount;
	public static int actionCounter;
	
	public static int state;
	public static int lastState;
	
	public static int[] eventQueue = new int[50];
	
	public static int bonusTimer = 0;
	public static int slotMap = 0;
	public static int optionSlotC = 0;
	
	public static final byte[] dataBuf = new byte[7];
	
	public static int playerIndex;
	public static int cursor;
	public static int comboCount;
	public static int extraHeight;
	
	public static boolean editingA = false;
	public static boolean attackLocked = false;
	
	public static Image2 background;
	
	public static byte[] cardCodes = new byte[24];
	public static int deckSize;
	public static byte[] deckOrder = new byte[106];
	public static int deckPos;
	
	public static int scrollPending = 0;
	
	public static int pendingKeyCount = 0;
	public static boolean showPlayerMenu = false;
	
	public static int confirmState;

	public static Player2[] players = new Player2[4];
	public static Player2[] opponentSlots = new Player2[4];

	public static Player2 currentPlayer;
	public static int activeCount;
	public static int focusIndex;
	public static int activePlayer;
	public static int commandIndex;

	public static int gridSlot = 0;
	
	public static int lastTile;
	
	public static int mode;
	
	public static Player2 selectedPlayer;
	public static int activeTab;
	
	public static boolean forcedAttack;
	
	public static int activeFrames;

	public static int groupCount;
	public static Actor[] actors = new Actor[39];

	public static int[][] cardRanges = new int[11][2];
	
	public static int[] sortKeys = new int[39];

	public static int focusRow;
	public static int focusSlot;
	public static int pendingIndex;
	public static int actionCode;
	public static int pendingKind;
	public static int pendingTile;
	public static int pendingSlot;
	public static byte[] hitList = new byte[4];
	/*
	 * tile value whose copies were collected by prepareMeld
	 */
	public static int chosenIndex;
	public static boolean hasPendingTarget;
	/**
	 * number of entries filled in commands
	 */
	public static int slotCount;
	public static byte[] commands = new byte[106];
	public static int lastDiscard;
	public static int menuRow;

	public static int bonusLevel;

	public static byte[] byteBuffer = new byte[20];
	public static byte bufferLength, bufferCount;

	public static boolean dismissed;
	
	public static int actorCount;
	public static byte[] dataBuffer = new byte[258];
	public static int[][] layoutTable;
	
	public static final void initRound(boolean restart) {
		
		int roundstuff1 = -1;
		if (!restart) {
			slotCount = 0;
		}
		int itemindex = 0;
		
		byte currentround = dataBuf[1];
		
		byte[] itemth = new byte[4];
		
		for (int item = 0; item < 4; item++) {
			itemth[item] = -1;
		}
		
		for (int item = 0; item < 4; item++) {
			roundstuff1 = -1;
			
			if (restart) {
				roundstuff1 = dataBuffer[254 + item];
			} else {
				if (confirmState == 0) {
					
					if (item == 0) {
						roundstuff1 = activeTab;
					} else {
						roundstuff1 = -1;
						int slot = optionSlotC;
						if(item == 1) {
							slot = bonusTimer;
						} else if(item == 2) {
							slot = slotMap;
						}
						
						// A layout entry of 4 leaves the seat at -1.
						if (layoutTable[activeTab][slot] != 4) {
							roundstuff1 = layoutTable[activeTab][slot];
						}
					}
					
				} else if (confirmState == 4) {
					roundstuff1 = -1;
					if(item == 0) roundstuff1 = 0;
					else if(item == 2) roundstuff1 = 3;
				} else if(confirmState == 1) {
					
					if(item == 0) {
						roundstuff1 = 4;
						itemth[0] = 4;
					} else {
						// After seat 0, each other seat gets a random distinct value 0 to 3 half
						// the time. The last seat is certain to get one if no value has been
						// handed out before it.
						roundstuff1 = -1;
						int threshold = 50;
						if(itemindex == 0 && item == 3) threshold = 100;
						
						if (randomBelow(100) < threshold) {
							// Redrawing until the value is unused keeps it unique. itemth[0] is 4,
							// so that entry never blocks a draw.
							do {
								roundstuff1 = randomBelow(4);
							} while ( itemth[0] == roundstuff1 || itemth[1] == roundstuff1 ||
									itemth[2] == roundstuff1 || itemth[3] == roundstuff1);
							
							itemth[1 + itemindex] = (byte) roundstuff1;
							itemindex++;
						}
					}
				}
				
			}

			players[item] = null;
			players[item] = new Player2(item, roundstuff1, currentround);
			players[item].startRound(item);
			opponentSlots[item] = players[item];
		}
		
		markReady(0);

		if (restart) {
			
			// On a restart, dataBuffer[2] gives the saved seat to show, and dataBuffer[254..257]
			// give each seat's saved value.
			showPlayer(players[dataBuffer[2]]);
			setCurrentPlayer(players[dataBuffer[2]].roundWind);
		
		} else {
	
			if (isFullVersion()) {
				showPlayer(players[0]);
			} else {
				setCurrentPlayer(pickRandomPlayer().roundWind);
			}
			
		}
		
		activeCount = 0;
		for (int i = 0; i < 4; ++i)
			if(players[i].active)
				++activeCount;
		
		// kanCount is set to 3 so that the level starts at 0.
		currentPlayer.kanCount = 3;
		setLevel(3 - currentPlayer.kanCount);
	}

	public static final void resetPlayers() {
		for(int i = 0; i < 4; ++i) {
			if (players[i] != null) {
				players[i].reset();
			}
			players[i] = null;
			opponentSlots[i] = null;
		}
		
		currentPlayer = null;
		selectedPlayer = null;
	}

	public static final void initTables() {
		int i = 0;
		
		deckSize = 106;
		for (i = 0; i < deckSize; ++i) {
			deckOrder[i] = (byte) i;
		}
		
		shuffleStack(deckSize, deckOrder);
		
		deckPos = 0;
		
		for (i = 0; i < 10; ++i) {
			// Codes 10 to 12 and 22 to 23 are left as zero padding between the two groups copied
			// from cardTable.
			cardCodes[i] = (byte) cardTable[59 + i][1];
		}
		
		for (; i < 13; ++i) {
			cardCodes[i] = (byte) 0;
		}
		
		for (i = 13; i < 22; ++i) {
			cardCodes[i] = (byte) cardTable[48 + i - 13][1];
		}
		
		for (; i < 24; ++i) {
			cardCodes[i] = (byte) 0;
		}
		
	}

	public static final void chooseAction(Player2 player, int choice) {
		if(!player.active) return;
		
		if (isFullVersion()) {
			
			if (!player.isHuman) {
				if(choice < 2) {
					player.addToHand(takeFromStack(0, 0));
				} else {
					player.addToHand(takeFromStack(6, 0));
				}
				return ;
			}
			
			// Subtracting 0 leaves choice unchanged. Values below 0 draw from stack 0, values 0 to
			// 3 from stack 6, 4 from stack 4, and anything above 4 draws nothing.
			if (choice < 0) {
				player.addToHand(takeFromStack(0, 0));

			} else if ((choice -= 0) < 4) {
				player.addToHand(takeFromStack(6, 0));

			} else if ((choice -= 0) == 4) {
				player.addToHand(takeFromStack(4, 0));
			} 

		} else {
			player.addToHand(takeFromStack(-1, -1));
		}
	}

	public static final void markReady(int p) {
		players[p].isHuman = true;
	}
	
	public static final void setCurrentPlayer(int winner) {
		if (!players[winner].active) return;
		
		bonusLevel = 0;
		
		if (!players[winner].isHuman) {
			for (int i = 0; i < 4; i++) {
				if (players[i].isHuman) {
					players[i].cursor = 0;
					break;
				}
			}
		}
		
		clearBuffer2();

		focusIndex = players[winner].seatNo;
		activePlayer = winner;
		currentPlayer = players[winner];
		
		currentPlayer.kanCount = 3;
		setLevel(3 - currentPlayer.kanCount);
		
		if (!currentPlayer.firstTurn) {
			currentPlayer.setSelection(-1);
			currentPlayer.setAiLevel(0);
		}
		
		changeState(1);
		
		if (!currentPlayer.firstTurn) {
			pushState2();
			changeState(17);
		}
		
		Player2 opponent = null;
		
		for (int i = 0; i < 4; ++i) {
			opponent = players[i];
			if (opponent == null) continue;
			if (!opponent.active) continue;
			
			opponent.sumA = 0;
			opponent.sumB = 0;
			opponent.sumD = 0;
			opponent.sumC = 0;
		}
		
	}

	public static final void showPlayer(Player2 player) {
		int targX = 0;
		selectPlayer(player, false);
	}

	public static final void selectPlayer(Player2 player, boolean focus) {
		if (!player.active) {
			return;
		}

		bindPlayer(player,  focus, false);
	}

	public static final void bindPlayer(Player2 player, boolean focus, boolean frameGate) {
		if (!player.active) {
			return;
		}
		
		currentPlayer = player;
		activePlayer = player.roundWind;
	}

	public static final void collectRemovals() {
		int k = 0;
		
		int transformedBase = ROW_Y;
		
		setPhase(1);

		// The whole range table has to be cleared, because addTile works out each tile's position
		// from the counts left over in it.
		for (int i = 0; i < cardRanges.length; ++i) {
			cardRanges[i][0] = 0;
			cardRanges[i][1] = 0;
		}
		
		groupCount = 0;
		activeFrames = 0;
		
		Player2 player = null;
		byte code = 0;
		
		switch (state) {
		case 26: case 27: case 29:
			
			// For roundWind 1 the slots are added in reverse, so the group numbers follow the
			// mirrored order of that seat.
			if (currentPlayer.roundWind == 1) {
				
				for (int i = currentPlayer.meldCount-1; i >= 0; --i) {
					addTile(currentPlayer.slots[i], 0);
				}
				
			} else {
				
				for (int i = 0; i < currentPlayer.meldCount; ++i) {
					addTile(currentPlayer.slots[i], 0);
				}
				
			}
			
			break;
		
		case 15:

			transformedBase = CENTREY;
			code = 0;
			player = null;
			
			for (int i = 0; i < 4; ++i) {
				if (i == currentPlayer.roundWind || !players[i].active) continue;
				
				for (int k1 = 0; k1 < players[i].meldCount; ++k1) {
					Actor tile = players[i].slots[k1];
					code = tile.data[2];
					
					// Opponent tiles whose pile is already full are left out. Case 21 is the
					// reverse and keeps only the full ones.
					if (players[i].isFullPile(code)) continue;
					addTile(players[i].slots[k1], 0);
				}
			}
			
			break;
		
		case 20:
			
			code = 0;
			player = null;

			for (int i = 0; i < currentPlayer.meldCount; ++i) {
				
				player = currentPlayer;
				Actor tile = player.slots[i];
				
				code = tile.data[2];

				if (player.isFullPile(code)) continue;
				addTile(currentPlayer.slots[i], 0);
			}
			
			break;
		
		case 21:

			k = 0;
			code = 0;
			player = null;
			
			for (int i = 0; i < currentPlayer.meldCount; ++i) {
				
				Actor tile = currentPlayer.slots[i];
				code = tile.data[2];
				player = currentPlayer;

				if (player.isFullPile(code)) {
					addTile(currentPlayer.slots[i], 0);
				}
			}
			
			break;
		
		case 22:
			
			code = 0;
			
			player = null;
			int typeIndex = subtypeOf(lastTile);
			
			for (int i = 0; i < currentPlayer.meldCount; ++i) {
				byte tileCode;
				
				player = currentPlayer;
				Actor tile = player.slots[i];
				tileCode = tile.data[2];

				if (player.hasMatchingTile(typeIndex, tileCode)) {
					addTile(currentPlayer.slots[i], 0);
				}
			}
			
			break;

		case 23:
			
			code = 0;
			player = null;
			k = 0;

			if (currentPlayer.roundWind == 1) {
				
				for (int i = currentPlayer.meldCount-1; i >= 0; i--) {
					Actor tile = currentPlayer.slots[i];
					
					if (tile == null) continue;
					
					byte tileType = tile.data[0];
					byte tileCode = tile.data[2];

					if (typeOf(tileType) == 7) continue;
					if (currentPlayer.concealedAt(tileCode) > 0)  {
						continue;
					} 
					
					addTile(currentPlayer.slots[i], 0);
					
				}
				
			} else {

				for (int i = 0; i < currentPlayer.meldCount; i++) {
					Actor tile = currentPlayer.slots[i];
					
					if (tile == null) continue;
					
					byte tileType = tile.data[0];
					byte tileCode = tile.data[2];

					if (typeOf(tileType) == 7) continue;
					if (currentPlayer.concealedAt(tileCode) > 0)  {
						continue;
					} 
					
					addTile(currentPlayer.slots[i], 0);
					
				}
			}
			
			break;
		}

		transformTiles(transformedBase);

		buildSortKeys(actors, activeFrames);
		
		// buildSortKeys must run before this, after the tiles have been given their final x and y,
		// or they are drawn in a stale order.
		quickSort(null, actors, sortKeys, 0, activeFrames - 1);
	}

	public static final void distributeCards(int tiles, int wind, int from, boolean delayed) {
		if (tiles <= 0) return;
		
		// wind -1 covers all four seats. Any other value limits the pass to that single seat.
		int end = 4;
		int start = 0;
		
		if (wind != -1) {
			start = wind;
			end = wind+1;
		}
		
		selectedPlayer = players[from];
		selectedPlayer.pendingScore = tiles;

		int i = 0;
		// players without winds, picked from first
		int emptyCount = 0;
		int count = 0;
		int[] roundorder = new int[4];
		
		if (selectedPlayer.isHuman) {
			
			pushState2();
			changeState(14);
			
			Player2 player = null;
			
			for (i = start; i < end; ++i) {
				
				if (i == from) { 
					continue;
				}
				
				player = players[i];
				
				if (!player.active) {
					continue;
				}
				
				// For a human giver, seats with no winds are listed first, and one of them is
				// picked at random to be marked. Computer givers mark no one.
				if (player.windCount <= 0) {
					roundorder[count++] = i;
					++emptyCount;
				}
			}
			
			for (i = start; i < end; ++i) {
				if (i == from) { 
					continue;
				}
				 
				player = players[i];
				
				if (!player.active) {
					continue;
				}
				
				if (player.windCount > 0) {
					roundorder[count++] = i;
				}
			}
			
		} else {
						
			for (i = start; i < end; ++i) {
				
				if (i == from) {
					continue;
				}
				
				if (!players[i].active) {
					continue;
				}
				
				roundorder[count++] = i;
			}
		}
			
		i = -1;
		
		if (emptyCount > 0) {
			if (emptyCount == 1) {
				i = roundorder[0];
			} else {
				i = roundorder[randomBelow(emptyCount)];
			}
		}

		boolean specialguy = false;
		
		Player2 player = null;
		
		for (int h = 0; h < count; ++h) {
			specialguy = false;
			if (roundorder[h] == i) {
				specialguy = true;
			}
			
			player = players[roundorder[h]];
			player.addToHandMarked(tiles, specialguy);
		}

		if (delayed) {

			pushState2();
			
			showPlayer(players[from]);
			
			changeState(17);
			
		}
	}

	public static final void refreshHand(int player) {
		Player2 p = players[player];
		for (int i = 0; i < p.meldCount; i++) {
			p.slots[i].setAnimation(0, true);
		}
		
		p.updateDisplay(true, true);
	}

	public static final void resetHand(int player) {
		Player2 p = players[player];
		for (int i = 0; i < p.meldCount; i++) {
			if (typeOf(p.slots[i].data[0]) != 7) {
				p.slots[i].x = p.slots[i].params[0];
				p.slots[i].y = p.slots[i].params[1];
			}
			p.slots[i].setAnimation(0, false);
		}

		p.updateDisplay(true, false);
	}

	public static final void clearTable() {
		setPhase(0);
		for (int i = 0; i < activeFrames; ++i) {
			actors[i] = null;
		}
		activeFrames = 0;
		

		for (int i = 0; i < 4; ++i) {
			if (!players[i].active) continue;
			resetHand(i);
		}
	}

	public static final void setPhase(int g) {
		int i;
		mode = g;
		for (i = 0; i < 4; ++i) {
			if(!players[i].active) continue;
			players[i].setupWind();
		}
	}


	public static final void addTile(Actor tile, int arr) {
		if (tile == null) {
			return;
		}
		
		// This has no bounds check. actors holds 39 entries and cardRanges holds 11 groups, and
		// more tiles or groups than that will throw.
		actors[activeFrames++] = tile;
		
		byte tileType = tile.data[0];
		
		int type = typeOf(tileType);
		int index = slotOf(tileType);

		int i = 0;
		
		for (i = 0; i < groupCount; ++i) {
			if (index == cardRanges[i][0]) {
				break;
			}
		}

		// A tile whose slot is not yet in the table opens a new group. data[3] always gets the
		// group index.
		if (i == groupCount) {
			cardRanges[i][0] = index;
			groupCount++;
		}

		if (type != 7) {
			// Type 7 tiles take no stacking position and do not add to the group's count, so they
			// share the first stacking position with the group's first ordinary tile.
			tile.data[5] = (byte) cardRanges[i][1]++;
		}

		
		tile.data[3] = (byte) i;
	}

	public static final int computeSpacing() {
		int spacing = 5;

		// The gap shrinks until the row fits within TILETOTAL. With 10 groups and a gap of 5 the
		// row is 185 wide, and each step down saves 9. If no gap fits, it can go negative.
		while (groupCount*14 + (groupCount-1)*spacing >= TILETOTAL) {
			spacing--;
		}

		return spacing;
	}

	public static final int computeWidth(int spacing) {
		// This gives the centre x of the first group. For 3 groups with a gap of 5 the row is 52
		// wide, so the first centre is CENTRALX - 26 + 7.
		return CENTRALX - ((groupCount*14 + (groupCount-1)*spacing) >> 1) + 7;
	}


	public static final void transformTiles(int yOffset) {
		int baseX = 0;

		// figure out what the final width of the legal tiles line is going to be
		int szGap = computeSpacing();
		
		baseX = computeWidth(szGap);
		
		int offset = 0;
		
		Actor tile = null;
		int left = 0;
		int top = 0;
		byte tileType = 0;
		
		for (int i = 0; i < activeFrames; ++i) {
			
			tile = actors[i];
			tileType = tile.data[0];

			left = 0;
			top = 0;
			offset = 0;
			
			// Each group is a column 14 wide plus the gap. Inside a column, tiles other than type
			// 7 are stacked 9 pixels apart by their index in data[5].
			left = baseX + tile.data[3]*(szGap + 14);
			top = yOffset;
			
			if (typeOf(tileType) == 7) {
				
				offset = subtypeOf(tileType) == 9 ? -3 : 4;

				actors[i].x = (short) (left + offset);
				actors[i].y = (short) (top -2);
			} else {
				actors[i].x = (short) left;
				actors[i].y = (short) (top + 9*tile.data[5]);
			}
			actors[i].setAnimation(1, false);
		}
	}

	public static final int findTileIndex(int group, int index) {
		Actor tile = null;
		for (int i = 0; i < activeFrames; ++i) {
			tile = actors[i];
			
			if (group == tile.data[3] && index == tile.data[5]) {
				return i;
			}
		}

		return -1;
	}

	public static final void buildSortKeys(Actor[] arr, int len) {
		for (int i = 0; i < len; ++i) {
			// The key sorts by state first, then by y, then by x. This assumes y and x are
			// non-negative and below 4096, or the fields overlap.
			sortKeys[i] = (arr[i].state << 24) + (arr[i].y << 12) + arr[i].x;
		}
	}

	public static final void buildCandidates(int mode) {
		buildDiscardList(mode, -1);
	}

	public static final void buildDiscardList(int mode, int spec) {
		int type = -1;
		int subtype = -1;

		switch (mode)
		{
		case 0:
			if (!currentPlayer.isHuman) {
				return;
			}
			slotCount = 0;
			
			for (int i = 0; i < currentPlayer.handSize; ++i) {
				if (spec == currentPlayer.handTiles[i]) {
					continue;
				}
				commands[slotCount++] = (byte) currentPlayer.handTiles[i];
			}
			
			break;
			
		case 1:
			slotCount = activeFrames;

			for (int i = 0; i < activeFrames; ++i) {
				commands[i] = actors[i].data[0];
			}
			
			break;
		case 2:
			slotCount = 0;

			for (int i = 0; i < currentPlayer.handSize; ++i) {
				
				if (spec == currentPlayer.handTiles[i]) {
					continue;
				}
				
				type = typeOf(currentPlayer.handTiles[i]);
				subtype = subtypeOf(currentPlayer.handTiles[i]);
				 
				if ((type == 4 || type == 5 || subtype == 7) && currentPlayer.hasOwnedOf(currentPlayer.handTiles[i], true)) {
					commands[slotCount++] = (byte) currentPlayer.handTiles[i];
				}
			}
			
			break;
		case 3:
			slotCount = currentPlayer.sortedCount;

			System.arraycopy(currentPlayer.sortedTiles, 0, commands, 0, currentPlayer.sortedCount);
			
			for (int i = 0; i < currentPlayer.meldCount; ++i) {
				byte tile = currentPlayer.meldTiles[i];
				type = typeOf(tile);

				if (state != 12 || type != 2) {
					commands[slotCount++] = (byte) tile;
				}
			}

			break;
		}

		commandIndex = 0;
	}

	public static final void advanceTurn() {
		// When a hand holds more than 7 tiles, a human player has to pick a discard and the turn
		// does not advance. A computer player discards automatically and play continues.
		if (currentPlayer.handSize > 7) {
			if (currentPlayer.isHuman) {
				pushState2();
				changeState(10);
				enterMap(null, 236, 237, 1, 3);
				return;
			} else {
				currentPlayer.discardExtra();
			}

		}
		
		if(dismissed) {
			changeState(34);
			return;
		} else if (currentPlayer.canSkipTurn()) {
			return;
		}
		
		resetTurnState();
		
		int cur = activePlayer;
		// This loop needs at least one active player. If none is active, it never ends.
		do {
			cur = (cur + 1) % 4;
		} while (!players[cur].active);
		
		setCurrentPlayer(cur);
		
		// gridSlot counts laps and goes up only when the turn wraps back round to seat 0.
		if (activePlayer == 0) {
			gridSlot++;
		}
		
		lastDiscard = -1;
		
		setLevel(0);
		
		int level = 0;
	}

	public static final void processTurn() {
		if (actionCounter == 0 && currentPlayer.isHuman) {
			stopSprites();
			showSprite(9);
		}
		
		pollKeys(-1, 4);

		boolean selectDown = KeyCanvas.isHeld(4144) || isKeyPressed(6);
		if (selectDown) {
			clearActors();
			clearStack();
			
			if (confirmState != 4) {
				StringTable.reset(1);
			}
			
			enterState(17);
		}
	}

	public static final TextString getActionPrompt() {
		
		if (forcedAttack) {
			return StringTable.get(234, (TextString) null);
		}
		
		if (currentPlayer.isHuman) {
			return StringTable.get(241, (TextString) null);
		}
		
		return StringTable.get(240, (TextString) null).append(StringTable.get(446+currentPlayer.variant, (TextString) null));
	}
	
	private void handleInput2() {
		int action = 29;
		int command = -1;
		int subtype = -1;
		int invokedByTick = 0;
		if (actionCounter == 0 && state == 27) {
			if (actionCode >= 0) {
				invokedByTick = activeCount;
			}
		}
		
		int allowExact = 1;
		
		if (lastState == 26 || menuRow == 1) {
		} 
		else if (actionCode >= 0) {
			subtype = subtypeOf(actionCode);
			command = typeOf(actionCode);
			if (command == 5 || subtype == 2) {
				action = -1;
				allowExact = 0;
			} else if (subtype == 3) {
				action = 20;
				allowExact = 0;
			} else if (subtype == 4) {
				action = 20;
				allowExact = 0;
			} else if (subtype == 5) {
				action = 21;
				allowExact = 0;
			}
		}
		
		pollKeys(allowExact != 0 ? 169 : -1, -1);
		
		// The tick trigger only holds in state 27 on the first tick, with actionCode set, exactly
		// two active players and an action other than 29.
		invokedByTick = (invokedByTick == 2 && action != 29) ? 1 : 0;
		if (KeyCanvas.isHeld(4112) 
				|| isKeyPressed(6)
				|| invokedByTick != 0) {
			if (action != -1) {
				// Action 29 is pushed only when the current player has something in slots, while
				// the other actions are pushed regardless.
				if (action != 29 || currentPlayer.meldCount > 0) {
					pushState2();
					changeState(action);
				}
			} else {
				Player2 proposer = currentPlayer;
				popState2();
				resetMoveQueue();

				// Before popState2, proposer keeps the player that was current when the key was
				// pressed, so the wind passed on does not follow any later change of current
				// player.
				distributeCards(selectedPlayer.claimValue(actionCode), proposer.roundWind, activePlayer, true);
				
				bonusLevel = 0;
			}
		} else if ((KeyCanvas.isHeld(32770) || isKeyPressed(64)) && action == 29) {
			popState2();
		} else if (KeyCanvas.isHeld(8200) || isKeyPressed(16)) {
			showPlayer(players[nextActiveSeat(1)]);
			changeState(state);
		} else if (KeyCanvas.isHeld(2052) || isKeyPressed(8)) {
			showPlayer(players[nextActiveSeat(-1)]);
			changeState(state);
		} else if (allowExact != 0 && (KeyCanvas.isHeld(524352) || isKeyPressed(1))) {
			popState2();
		}
	}
	
	
	public static final int nextActiveSeat(int step) {
		int next = currentPlayer.roundWind;
		do {
			next += step;
			
			// This wraps both ways: stepping -1 from 0 lands on 3, and stepping +1 from 3 lands on
			// 0.
			if (next < 0) next = 3;
			if (next >= 4) next = 0;
		} while (next == 0 || !players[next].active);
		return next;
	}
	
	
	public static final void popByte() {
		if(bufferLength > 0) --bufferLength;
	}
	
	public static final void pushByte(int b) {
		appendByte(b, false);
	}
	
	public static final void appendByte(int b, boolean flag) {
		// There is no check on the 20-byte buffer limit.
		byteBuffer[bufferLength++] = (byte) b;
		if(flag) ++bufferCount;
	}
	
	public static final void clearBuffer2() {
		bufferCount = bufferLength = 0;
	}
	

	// Carries out the pending action selected by pendingKind (3, 4 or 5).
	public static final void applyPendingAction() {
		if (pendingKind == 3) {
			opponentSlots[pendingIndex].discardPrompt(pendingTile);
			pushState2();
			opponentSlots[pendingIndex].setAiLevel(15);
			changeState(17);
			return;
		}
		if (pendingKind == 4) {
			int player = opponentSlots[focusSlot].roundWind;
			players[player].setAiLevel(16);
			initTurn(-1, player, pendingSlot, focusRow, false, false);
			pushState2();
			changeState(17);
			return;
		}
		if (pendingKind == 5) {
			prepareMeld(pendingIndex, pendingTile);
			int n = capacityOf(pendingTile);
			// The copy at index n-1, the last one prepareMeld looks up, supplies the tile code
			// passed to initTurn.
			Actor d = opponentSlots[pendingIndex].findTileAt(pendingTile, n-1);
			initTurn(opponentSlots[pendingIndex].roundWind, -1, d.data[0], -1, true, false);
			pushState2();
			changeState(17);
		}
	}
	
	// Stores the target value and copies the codes of the matching tiles held by
	// the given opponent slot into hitList.
	public static final void prepareMeld(int player, int targetValue) {
		// Any pending slot is cleared here, and the collected copies are held through chosenIndex
		// and hitList instead.
		pendingSlot = -1;
		hasPendingTarget = true;
		chosenIndex = targetValue;
		
		int n = capacityOf(targetValue);
		
		Player2 p = opponentSlots[player];
		Actor d = null;
		// A copy that findTileAt does not return leaves the old byte in hitList at that index, so
		// entries from an earlier call can remain.
		for (int i = 0; i < n; ++i) {
			d = p.findTileAt(targetValue, i);
			if (d == null) continue;
			hitList[i] = d.data[0];
		}
	}

	// Returns the index of the first of the ten card ranges keyed by command, or 0 if none is.
	public static final int findSuitIndex(int command) {
		// Only the first ten of the eleven range rows are searched, so a command that matches
		// nothing and one that matches row 0 both come back as 0.
		for(int i = 0; i < 10; ++i) {
			if(command == cardRanges[i][0]) {
				return i;
			}
		}
		
		return 0;
	}

	public static final void tickTimer() {
		pollKeys(-1, 4);
		
		 if (actionCounter % 10 == 0) {
			 ++pendingKeyCount;
		 }
		
		// While actionCounter is at or below 20 per active player, the highlight keeps cycling.
		// After that it stops once it reaches activePlayer, and the player menu is shown.
		if (actionCounter > 20 * activeCount){
			if (scrollPending != activePlayer) {
				// The step period grows by one every 10 ticks, so the cycling slows down: every
				// 2nd tick at first, then every 3rd, and so on.
				if (actionCounter % (2+pendingKeyCount) == 0) {

					// The bound of 4 only keeps the loop finite. Each pass moves one seat along,
					// wrapping 3 to 0, and stops at the first active seat.
					while (scrollPending < 4) {
						scrollPending = scrollPending == 3 ? 0 : scrollPending+1;
						
						if (players[scrollPending].active) {
							break;
						}
					}
				}
			} else {
				showPlayerMenu = true;
			}
		} else {
			if (actionCounter % (2+pendingKeyCount) == 0) {
				while(scrollPending < 4) {
					
					scrollPending = scrollPending == 3 ? 0 : scrollPending+1;
					
					if (players[scrollPending].active) {
						break;
					}
				}
			}
		}

		if (KeyCanvas.isHeld(4144) || isKeyPressed(6)) {
			changeState(1);
		}
	}
}
