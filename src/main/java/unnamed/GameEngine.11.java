package unnamed;

public final class GameEngine implements Layout {
	public static final Object lock = new Object();
	public static boolean gamePaused = false;
	public static boolean isNewGame = false;
	public static int idleTicks;
	public static int actionCounter;
	private static int pendingSelect;
	private static int stateCode2;
	public static int state;
	public static int frameDelayMs = 0;
	public static final byte[] buf = new byte[7];
	public static int cursor;
	public static int theirDiscs;
	public static int pickIndex;
	public static int[] bestTile = new int[12];
	public static int[] bestSlot = new int[12];
	public static int theirWind;
	public static boolean canCall = false;
	public static boolean moveOverlay = false;
	public static SpriteImage bgSpr;
	public static int turnCount;
	public static SpriteSheet[] sprites;
	public static int confirmState;
	public static Player2[] players = new Player2[4];
	public static Player2[] opponentRows = new Player2[4];
	public static Player2 currentPlayer;
	public static byte[] lastFileNames = new byte[106];
	public static int moveCount;
	public static int letterIndex;
	public static int commandIndex;
	public static boolean batched;
	public static boolean flushing;
	public static Player2 selectedPlayer;
	public static int elapsed;
	public static int reserveIndex;
	public static int savedSlot;
	public static boolean forcedAttack;
	public static int actionCode;
	public static int pendingTile;
	public static int pendingSlot;
	public static byte[] hitList = new byte[4];
	public static int chosenIndex;
	public static boolean hasPendingTarget;
	public static int slotCount;
	public static byte[] commands = new byte[106];
	public static int lastDiscard;
	public static int drawIndex;
	public static int bonusLevel;
	public static byte bufferLength;
	public static byte bufferCount;
	public static boolean dismissed;
	public static int dirtyFlags;

	public static final int[] rowRoleX = {Layout.screenWidth / 2, 21, Layout.screenWidth / 2, Layout.rightSideX};
	public static final int[] rowRoleY = {Layout.screenHeight / 2, Layout.screenHeight / 2 - 40, Layout.screenHeight / 2 - 40, Layout.screenHeight / 2 - 40};

	public static boolean autoPlay;
	public static int[][] animFrames;
	public static int[] animIndex;

	        // Matches held key sequences against animFrames and triggers the action of a completed one.
	        public static final void tickAnimations() {
	            // Cheat sequences are only checked in states 8 and 9 and while some key is held,
	            // so idle frames never reset progress.
	            if (stateCode2 != 9 && stateCode2 != 8 || !KeyCanvas.isHeld(1048575))
	                return;

	            // Progress array is created lazily on first use and sized to the number of
	            // sequences.
	            if (animIndex == null) animIndex = new int[animFrames.length];

	            for (int i = 0; i < animFrames.length; i++) {
	                // Each sequence advances only while its next key is held; any other key resets
	                // it to the start.
	                if (KeyCanvas.isHeld(animFrames[i][animIndex[i]])) {
	                    animIndex[i]++;
	                    // A completed sequence wraps to zero before its action runs, so it can be
	                    // entered again.
	                    if (animIndex[i] >= animFrames[i].length) {
	                        animIndex[i] = 0;
	                        handleAction(i);
	                    }
	                } else {
	                    animIndex[i] = 0;
	                }
	            }
	        }

	        public static final void handleAction(int action) {
	            switch (action) {
	                case 0:
	                    if (stateCode2 == 8 && state != 31 && currentPlayer != null && currentPlayer.isHuman) {
	                        currentPlayer.pairCount = 3;
	                        currentPlayer.update();
	                    }
	                    break;

	                case 1:
	                    if (stateCode2 == 8 && state != 31) {
	                        for (int i = 0; i < 4; i++) {
	                            if (players[i].active && !players[i].isHuman) {
	                                players[i].pairCount = 3;
	                                players[i].update();
	                                // Only the first active computer player is affected.
	                                break;
	                            }
	                        }
	                    }
	                    break;

	                case 2:
	                    if (stateCode2 == 8 && state != 31) {
	                        forcedAttack = true;
	                        if (currentPlayer != null) {
	                            currentPlayer.pairCount = 3;
	                            currentPlayer.update();
	                        }
	                    }
	                    break;

	                case 5:
	                    if (stateCode2 == 8) {
	                        autoPlay = !autoPlay;
	                    }
	                    break;

	                case 6:
	                    if (gamePaused) {
	                        gamePaused = false;
	                        // Resuming from pause resets the state of all 15 cards.
	                        for (int i = 0; i < 15; i++) setCardState(i, 0);
	                    } else {
	                        gamePaused = true;
	                    }
	                    break;

	                default:
	                    break;
	            }
	        }

	        public static final boolean resolveAttack(int idx, int srcRole, int tgtRole) {
	            Player2 maxy = players[srcRole];
	            Player2 player = players[tgtRole];
	            int chosen = 0;
	            int n = 0;
	            if (hasPendingTarget) {
	                chosen = chosenIndex;
	                n = capacityOf(chosen);
	            }

	            int x = maxy.baseX;
	            int y = maxy.baseY;
	            boolean empty = isEmptyCell(idx);
	            int soundChannel = 6;
	            // Empty cells use a per-seat sound channel, 6 plus roundWind, so seat 3 uses
	            // channel 9.
	            if (empty) soundChannel = 6 + maxy.roundWind;

	            // Tile movement happens only on the first tick; later ticks just drive the
	            // animation.
	            if (actionCounter == 0) {
	                if (empty) {
	                    SpriteUnit slot = maxy.findSlot(idx);
	                    int offsetX = -2;
	                    if (maxy.roundWind == 3) offsetX = 2;
	                    else if (maxy.roundWind == 2) offsetX = 0;
	                    if (slot != null) {
	                        x = slot.x + offsetX;
	                        y = slot.y - 5;
	                    }

	                    if (hasPendingTarget) {
	                        sendEffect(2, x, y, -1, 0);
	                        for (int i = 0; i < n; i++) {
	                            maxy.takeTile(hitList[i], null, true);
	                            player.receiveTile(hitList[i], false, chosenIndex);
	                        }
	                        // Runs from the top of the chosen meld downwards and stops at the
	                        // first missing slot.
	                        for (int i = maxy.concealedCount[chosen] - 1; i >= 0; i--) {
	                            slot = maxy.meldSlot(chosen, i);
	                            if (slot == null) break;
	                            maxy.takeTile(slot.data[0], player, false);
	                        }
	                    } else {
	                        sendEffect(1, x, y, -1, 0);
	                        maxy.takeTile(idx, null, true);
	                    }
	                } else {
	                    maxy.removeTile(idx, null);
	                }
	                if (!dismissed) {
	                    new SpriteUnit(4, x, y, null, new short[]{
	                            (short) rowRoleX[maxy.roundWind],
	                            (short) rowRoleY[maxy.roundWind],
	                            (short) soundChannel, 15, 0});
	                }
	            }

	            int deltaTime = sprites[15].getFrameSize(soundChannel);
	            // Once the first flight finishes, a second one carries the tile from the source
	            // seat to the target seat.
	            if (actionCounter == deltaTime && !dismissed) {
	                new SpriteUnit(4, rowRoleX[maxy.roundWind], rowRoleY[maxy.roundWind], null, new short[]{
	                        (short) rowRoleX[player.roundWind],
	                        (short) rowRoleY[player.roundWind],
	                        -1, 15, (short) idx});
	            } else {
	                int a1;
	                // A further 13 ticks after the flight pass before applyAction is driven, with
	                // a1 counted from that point; a negative a1 is allowed only when skipping.
	                if ((a1 = actionCounter - (deltaTime + 13)) >= 0 || dismissed && a1 < 0) {
	                    return (applyAction(a1, idx, tgtRole, false));
	                }
	            }
	            return false;
	        }

	        public static final void sendEffect(int type, int x, int y, int value, int subtype) {
	             sendMove(type, x, y, value, subtype, -1);
	        }

	         public static final void sendMove(int type, int x, int y, int value, int subtype, int turn__) { Player2 turn_;if (turn__ ==    -1) {
	             turn_ = currentPlayer; } else turn_ = players[turn__];
	            // While dismissed or batching, amounts are accumulated on the player instead of shown.
	            if (dismissed || (batched && !flushing) ) {
	                switch (type) {
	                    case 0:
	                        turn_.sumA += value;
	                        break;
	                    case 1:
	                        turn_.sumB+=value;
	                        break;
	                    case 2:
	                    case 3:
	                        turn_.sumC+=value;
	                        break;
	                    case 4:
	                        turn_.sumD+=value;
	                        break;
	                }
	                // Type 0 amounts stop here; other types also fall through to nothing else
	                // since the else branch is skipped.
	                if (type == 0) return;

	            } else {
	                if (value >= 0) {
	                    switch (type) {
	                        case 3:
	                            stopSprites();
	                            showSprite(5);
	                            break;
	                        case 1:
	                            stopSprites();
	                            showSprite(4);
	                            break;

	                    }
	                }

	                // During a batched flush any stored type 0 amount is folded into the shown
	                // value and cleared.
	                if (batched && flushing) {
	                    value += turn_.sumA;
	                    turn_.sumA = 0;
	                }
	                new SpriteUnit(5, x, y, new byte[]{(byte) type, (byte) value, (byte) subtype}, null);
	            }
	        }

	        public static final void flushPending() {
	            int x =0, y=0;

	            // Clearing dismissed first makes the sendEffect calls below display instead of
	            // accumulating again.
	            if (dismissed) dismissed = false;

	            for (int i = 0; i < 4; i++) {
	                Player2 player = players[i];

	                if (player != null && player.active) {
	                    switch (player.roundWind) {
	                        case 0:
	                            x = Layout.halfWidthC;
	                            y = Layout.barBottomY;
	                            break;
	                        case 1:
	                            x = Layout.iconOffsetX;
	                            y = 50;
	                            break;
	                        case 2:
	                            x = Layout.halfWidthD;
	                            y = 50;
	                            break;
	                        case 3:
	                            x = Layout.labelRightX;
	                            y = 50;
	                            break;
	                        default:
	                            break;
	                    }

	                    // dx is a growing subtype offset so stacked effects of one player do not
	                    // overlap.
	                    int dx = 0;
	                    if (player.sumD!=0) {
	                        sendEffect(4, player.baseX, player.baseY, player.sumD, 0);
	                        player.sumD=0;
	                        dx += 2;
	                    }

	                    if (player.sumA!=0) {
	                        sendEffect(0, player.baseX, player.baseY, player.sumA, dx);
	                        player.sumA=0;
	                        dx += 2;
	                    }

	                    if (player.sumB!=0) {
	                        sendEffect(1, x, y, player.sumB, dx);
	                        player.sumB=0;
	                        dx += 2;
	                    }

	                    if (player.sumC!=0) {
	                        sendEffect(2, x, y, player.sumC, dx);
	                        player.sumC=0;
	                    }

	                }
	            }
	        }

	        public static final int computeOffset(  int idx,  int tmp, boolean first) {
	                    int type = typeOf(idx);

	                    int base = tmp;
	                    if (type == 6) {
	                        return base + 2 + ((first) ? 0 : 0);
	                    }

	                    if ((type == 0) || (type == 1) || (type == 2)) {
	                        return base + 2 + ((first) ? 0 : 0);
	                    }

	                    if (type == 7) {
	                        if (first) {
	                            return 2+base;
	                        } else {
	                            return 2+base;
	                        }
	                    }
	                return 2;
	            }

			public static final void  checkQueueOverflow() {

			    if (actionCounter ==0 ) {    flushPending(); }
			    int maxX = 8;
			    // Each pending amount adds two ticks of display time before the turn advances,
			    // from 8 up to 16.
			    if (currentPlayer.sumD!= 0) maxX += 2;
			    if (currentPlayer.sumA!= 0) maxX += 2;
			    if (currentPlayer.sumB!= 0) maxX += 2;
			    if (currentPlayer.sumC!= 0) maxX += 2;

			    if (actionCounter > maxX) advanceTurn();
			    }

	            public static final void initTurn( int sendDiceTo,  int receiveDiceFrom,  int gun,  int dice,  boolean enableKan1,  boolean enableKan3) {
	            pendingSlot = dice;
	            hasPendingTarget = enableKan1;
	            pendingTile = gun;
	            // The current state is saved before switching to 16 so popState2 can return to it.
	            if (enableKan3) pushState2();
	            changeState(16);
	            if (sendDiceTo >= 0) {
	                showPlayer(players[sendDiceTo]);
	            }
	            if (receiveDiceFrom >= 0) {
	                selectedPlayer = players[receiveDiceFrom];
	            }
	        }

	        public static final void finishAttack() {
	            isKeyPressed(-1, 7);

	            if (KeyCanvas.isHeld(4144) ||
	                    hasKeyPress(6)) dismissed = true;

	            if (dismissed) resetActorStates();
	            // The first resolveAttack may change dismissed; the saved value is restored before
	            // the second call.
	            boolean dismmiss2 = dismissed;

	            if (pendingSlot != -1) {
	                int temp =     actionCounter;  resolveAttack(pendingSlot, selectedPlayer.roundWind, currentPlayer.roundWind);
	                // When skipping, a negative counter left by the first call is replaced by the
	                // value from before it.
	                if (dismmiss2 && actionCounter < 0) actionCounter = temp;
	            }

	            dismissed =dismmiss2;

	            if (resolveAttack(pendingTile, currentPlayer.roundWind, selectedPlayer.roundWind)) {
	                Player2 tmp = selectedPlayer;
	                if (pendingSlot != -1 && currentPlayer.isHuman) selectedPlayer = currentPlayer;
	                if (selectedPlayer != null && selectedPlayer.isHuman && (confirmState == 0 || confirmState == 4 || confirmState == 1)) {
	                    int type = typeOf(selectedPlayer.pendingTile);
	                    int subtype = (type == 3 ) ? subtypeOf(selectedPlayer.pendingTile) : -1;
	                    if (subtype == 5) { selectedPlayer.layer++; selectedPlayer.phase += capacityOf(slotOf(pendingTile)); }
	                      if (subtype == 3 || subtype == 4) selectedPlayer.phase++;
	                     }
	                if (tmp != selectedPlayer) selectedPlayer = tmp;
	                // The saved state is restored only after the last pending best entry is
	                // handled.
	                Player2.bestCount--; if (Player2.bestCount <= 0) popState2();
	            }
	            dirtyFlags |= 8;
	        }

	        public static final void useSkill() {
	            clearSelections();

	            if (KeyCanvas.isHeld(4144) ||        hasKeyPress(6)) dismissed = true;

	            byte tmp = commands[commandIndex];
	            int sz = 1;
	            if (actionCounter == 0 || dismissed && actionCounter < 0) {
	                clearBuffer2();
	                appendByte( tmp, true);
	                if (bonusLevel > 0) currentPlayer.pendingScore = currentPlayer.claimValue(tmp);
	                    }

	            if (bonusLevel > 0 && !dismissed) {
	                if (actionCounter == 0) {
	                    pushByte(99);
	                    if (bonusLevel > 1) pushByte(99);
	                    }

	                // Display length grows with bonus level: level 1 gives 2 ticks, level 2 gives
	                // 3, level 3 gives 5.
	                sz = 1 + (1 << bonusLevel - 1);
	                // bufferCount never goes past bufferLength - 1.
	                if (actionCounter == 1 && bufferCount < bufferLength-1  ) bufferCount++;
	            }

	            if (actionCounter > sz || dismissed  && actionCounter <= sz)    currentPlayer.playTile(commands[commandIndex], false, true);
	        }

	        public static final void resetMoveQueue() {
	            moveCount = 0; letterIndex=0;elapsed=0;
	        }

	        public static final void playMoveQueue() {
	            clearSelections();

	            if (KeyCanvas.isHeld(4144) ||       hasKeyPress(6)) dismissed = true;

	            if (moveCount < 1) {
	                popState2();
	                return;
	            }

	            // When skipping, the loop accumulates every remaining move's width in one call.
	            do {
	                elapsed += widthOf(lastFileNames[letterIndex]);
	                if (currentPlayer.delayB < elapsed) currentPlayer.delayB = elapsed;
	                if (dismissed) letterIndex++;
	                } while (dismissed && letterIndex< moveCount-1);
	                // More moves remain, so the counter restarts for the next one.
	                if (letterIndex < moveCount - 1) {
	                    actionCounter = 0;
	                    letterIndex++;
	                    return;
	                }
	                letterIndex++;
	                 popState2();
	            }


			public static final void nextReserve(){
	                isKeyPressed(-1, 7);
	                if (KeyCanvas.isHeld(4144) ||            hasKeyPress(6)) dismissed = true;

		            if (actionCounter > 1 || dismissed && actionCounter <= 1) {
	                    stopSprites(); showSprite(2);
			            // Each remaining buffered byte restarts the counter at 1 and waits another
			            // tick.
			            if (bufferCount < bufferLength - 1) {bufferCount++;actionCounter = 1;
		                       return;
		                }
	                 Player2 temp;

			            temp=  opponentRows[reserveIndex];
			             if (temp.isHuman) {
			                    // A human row that is not the selected player just returns to the
			                    // previous state.
			                    if (temp != selectedPlayer) { popState2(); return; }
				                loadMapWithOffsets(null, 444, -1, 10, 3, 65535, reserveIndex);
				                selectPlayer(opponentRows[reserveIndex], true);
			                    return;
			                }
			              if (!temp.canContinue(false)) {
				                if (temp == selectedPlayer) dropState();
				                showPlayer(temp);
				                changeState(17);
				                pushState2();
	                }
		            }
	}

	        public static final void startAttack() {
	            isKeyPressed(-1, 7);
	            if (KeyCanvas.isHeld(4144) ||        hasKeyPress(6)) dismissed = true;
	            if (dismissed)     resetActorStates();

	            if (currentPlayer.isHuman || checkCountdown(actionCounter)) {

	                // pendingSelect records the tick at which the action started, so applyAction
	                // receives ticks relative to it.
	                if (pendingSelect < 0) pendingSelect = actionCounter;

	                dirtyFlags |= 0x20;
	                        boolean inter = true;
	                if (currentPlayer.isHuman && lastDiscard == 1) {
	                    inter = false;
	                }

	                applyAction(actionCounter - pendingSelect, actionCode, currentPlayer.roundWind, inter);
	            }
	        }

	        public static final void finishTurn() {
	            isKeyPressed(-1, 7);
	        if (KeyCanvas.isHeld(4144) ||        hasKeyPress(6)) dismissed = true;
	            if (!checkCountdown(actionCounter)) return;
	            if (dismissed ) resetActorStates();

	            if (actionCounter == 0) {
	                clearBuffer2();
	                appendByte(actionCode, true);
	            }
	            // The action is applied 15 ticks after start, or immediately when skipping.
	            if (actionCounter >= 15 || dismissed && actionCounter < 15) {
	            Player2 maxy = currentPlayer; popState2();

	            if (bonusLevel > 0) {
	                maxy.kanCount -= bonusLevel;
	                // kanCount is clamped at zero.
	                if (maxy.kanCount < 0) maxy.kanCount = 0;
	            }

	            if (!maxy.isHuman) {
	                maxy.playTile(actionCode, false, false);
	            }

	            if (bonusLevel > 0) {
	                reserveIndex = 0; savedSlot = currentPlayer.seatNo;
	                pushByte(99);
	                changeState(30);
	                if (bonusLevel > 1) pushByte(99);
	            }
	            }
	        }

	public static final boolean animateCharges(int times, int idx) {
	     int lenCharge = sprites[15].getFrameSize(11);

	     // Odd ticks below twice the count launch one charge sprite each.
	     if (!dismissed && (idx % 2 == 1) && idx < times * 2) {

	         int iShowup = rowRoleX[currentPlayer.roundWind];
	         int jShowup = rowRoleY[currentPlayer.roundWind];
	        if (currentPlayer.roundWind == 0) {
	        	int dispGap = 7;
	        	if (slotCount > 1) {
	        	dispGap = 42 / (slotCount - 1);
	        	}
	        	if (dispGap > 7) {
	        	dispGap = 7;
	        	}
	        	int iStart = Layout.halfWidthOffset;
	        	if (slotCount > 1) {
	        	iStart = Layout.halfWidthOffset + 
	        	((slotCount - 1) * dispGap >> 1);
	        	}
	    iShowup = iStart ;
	    jShowup = Layout.bottomBarY;
	}
	         new SpriteUnit(4, Layout.centerX, Layout.centerY, null, new short[]{
	                 (short) iShowup,
	                 (short) jShowup,
	                 11, 15, 0});
	         stopSprites();
	         if ((idx / 2) == 0)  showSprite(7);
	     }

	     // The total effect is sent once all charges and the frame length have elapsed, or at once
	     // when skipping.
	     if (idx == lenCharge + times * 2 || dismissed && idx < lenCharge + times * 2) {

	         int iShowup = rowRoleX[currentPlayer.roundWind];
	         int jShowup = rowRoleY[currentPlayer.roundWind];
	         if (currentPlayer.roundWind == 0) {
	        	 iShowup = Layout.halfWidthOffset;
	        	 jShowup = Layout.bottomBarY;}
	        	 sendEffect(4, iShowup, jShowup, times, 0);
	        }
	     int maxX = lenCharge + times * 2 + 8 + 6;

	        if (dismissed) {
	            // When skipping, all remaining charges are selected in one call.
	            for (int i = drawIndex; i < times; i++)        selectAction(i);
	            if(currentPlayer.isHuman)queueAction(true, false);
	            return true;
	        }


	    if (currentPlayer.roundWind == 0) {
		// The bottom seat finishes 14 ticks sooner.
		maxX -= 14;
	}

	     // After the frame length, each odd tick selects one more charge until times is reached.
	     if ((idx - lenCharge) % 2 == 1 && idx >= lenCharge) {
	         if (drawIndex < times) {
	             selectAction(drawIndex);
	             drawIndex++;
	             if( currentPlayer.roundWind == 0) queueAction(true, false);
	         }
	     }

	     if (idx >= maxX) {

	    	 if( currentPlayer.roundWind == 0) queueAction(true, false);
	    	return true;
	     }
	     return false;
	 }

		 public static final boolean checkCountdown( int animProg) {

		    if (dismissed) return true;
			// Channel is 5 plus roundWind, one below the channel used in resolveAttack.
			int contP = 6 + currentPlayer.roundWind -1;
			int lenCharge = sprites[15].getFrameSize(contP);

		    if (animProg == 0) {
		        new SpriteUnit(4, currentPlayer.baseX, currentPlayer.baseY - 25, null, new short[]{
		                (short) rowRoleX[currentPlayer.roundWind],
		                (short) rowRoleY[currentPlayer.roundWind],
		                (short) contP, 15, 0});
		    }
		    else if (animProg == lenCharge) {
		        new SpriteUnit(6, rowRoleX[currentPlayer.roundWind], rowRoleY[currentPlayer.roundWind], new byte[]{(byte) actionCode, 15}, null);
		    } else if (animProg >= lenCharge + 15)
		        return true;
		    return false;
		    }

		      public static final boolean  applyAction( int maxActionCounter, int idx, int kind, boolean immediate) {
		        // This local snapshots the field at entry, so the final return uses the entry
		        // value while earlier checks read GameEngine.dismissed, which callers may change
		        // between ticks.
		        boolean dismissed = GameEngine.dismissed;
		        Player2 maxy = players[kind]; int delta = 0;
		        if (maxy.isHuman) delta = 1;

		        int type = typeOf(idx), subtype = subtypeOf(idx);
		        int charged = computeOffset(idx,kind, immediate);
		        int dur = sprites[15].getFrameSize(charged);

		        int finished = 0;
		        boolean neutral = false;

		        int iShowup = rowRoleX[kind];
		        int jShowup = rowRoleY[kind];

		        // Computer players reset the draw index on their first tick.
		        if (!maxy.isHuman && immediate && maxActionCounter == 0) drawIndex = 0;
		        
		     if (maxy.isHuman) {
		    	    if (immediate && maxActionCounter == delta) {
		    	        drawIndex = 0;
		                int dispGap = 7;
		                if (slotCount > 1) {
		                    // Guards against dividing by zero; with one slot the default gap of 7
		                    // is kept.
		                    dispGap = 42 / (slotCount - 1);
		                }
		                if (dispGap > 7) {
		                    dispGap = 7;
		                }
		    	        int iStart = Layout.halfWidthOffset;
		    	        if (slotCount > 1) {
		    	            iStart = Layout.halfWidthOffset + ((slotCount - 1) * dispGap
		    	                    >> 1);
		    	        }
		                // Worked example: with 4 slots the gap is 42/3 = 14, clamped to 7, so
		                // iStart is halfWidthOffset + 10 and the start moves 7 pixels left per
		                // slot after commandIndex.
		                iShowup = iStart - dispGap * (slotCount - commandIndex);
		jShowup = Layout.bottomBarY;
		            }
		    	    // A human discard of kind 1 is treated as neutral and never immediate.
		    	    if( currentPlayer.isHuman && lastDiscard== 1) {
		                neutral = true;
		                immediate = false;
		            }
		            }
		         // Non-immediate actions for types other than 0, 1, 2 and 7 are neutral.
		         if (!immediate && type != 7 && type != 0 && type != 1 && type != 2) neutral = true;

		        if (maxActionCounter == 0) {
		            queueAction(false, neutral);
				}

				// Before the delay step only a non-dismissed caller waits; when dismissed, every
				// stage below runs in the same call.
				if (maxActionCounter < delta && !GameEngine.dismissed)     return false;

				// Human players start one tick later than others (delta is 1), so the flight
				// sprite is launched on tick delta, or at once when skipping.
				if (maxActionCounter == delta || GameEngine.dismissed && maxActionCounter < delta) {

					int x = maxy.baseX;
		            int y = maxy.baseY;

		            if (type != 0 && type != 1 && type != 2) {
						if (type == 7) {
							if (immediate || !maxy.isHuman) {
								int i;
								if (maxy.isHuman) {
									i = chosenIndex;
								} else {
									// Search downwards for the last meld holding this subtype.
									for (i = 7; i >= 0 && !maxy.hasMeld(subtype, i); i--) {}
								}

								if (i >= 0) {
									x = maxy.meldPosition(subtype, i, false, true, false);
									y = maxy.meldPosition(subtype, i, false, false, false);
								}
							}
						} else if (type != 3 && type != 4 && type != 5) {
							if (immediate && type == 3 && subtypeOf(idx) == 0 && maxy.isHuman) {
								maxy.playTile(idx, neutral, true);
							}
						} else if (!neutral) {
							x = (short) Layout.centerX;
							y = (short) Layout.centerY;
						}
					} else {
		                if (!hasPendingTarget) maxy.playTile(idx, false, false);
		                SpriteUnit slot;
		                if (!neutral && (slot = maxy.findSlot(idx)) != null) {
		                    x = slot.x;
		                    y = slot.y;
		                }
					}

					if (!GameEngine.dismissed) {
						new SpriteUnit(4, iShowup, jShowup, null, new short[]{(short) x, (short) y, (short) charged, 15, 0});
					}
					queueAction(true, neutral);
				}

				// After dur ticks the animation frame count is reached; a further 8 + 6 ticks are
				// allowed before the action counts as finished, e.g. dur 20 finishes at 34.
				if (maxActionCounter >= dur || GameEngine.dismissed && maxActionCounter < dur) {

					if (type != 0 && type != 2 && type != 1) {
						if (immediate && type == 3 && subtypeOf(idx) == 0) {
							if (animateCharges(2, maxActionCounter - dur)) {
								maxy.playTile(idx, neutral, true);
								finished = 1;
							}
						} else if (type == 7) {
							// Only the exact tick dur, or a skip before it, performs the play;
							// later ticks just wait out the tail.
							if (maxActionCounter != dur && (!GameEngine.dismissed || maxActionCounter >= dur)) {
								if (maxActionCounter >= dur + 8 + 6) finished = 1;
							} else {
								boolean mustAct = immediate;
								SpriteUnit slot = null;

								if (!maxy.isHuman) {
									if (immediate) {
										maxy.playTile(idx, false, true);
									} else if (tokenValue(idx) >= 0) {
										mustAct |= maxy.tryClaim(idx);
									} else maxy.playTile(idx, true, true);
								} else if (immediate) {
									maxy.addToMeld(idx, chosenIndex);
									byte dc = maxy.concealedCount[chosenIndex];
									slot = maxy.meldSlot(chosenIndex, dc - 1);
								} else {
									maxy.playTile(idx, !immediate, true);
								}

								if (mustAct) {
									if (slot == null) slot = maxy.findSlot(idx);
									int pt = 5;
									if (subtypeOf(idx) == 9) pt = 6;
									// slot comes from the meld or from findSlot; pt 6 is used for
									// subtype 9, otherwise 5.
									sendEffect(pt, slot.x, slot.y, 1, 0);
								}
							}
						} else if (immediate && type != 6) {
							maxy.playTile(idx, neutral, true);
							finished = 1;
						} else if (maxActionCounter != dur && (!GameEngine.dismissed || maxActionCounter >= dur)) {
							if (maxActionCounter >= dur + 8 + 6) finished = 1;
						} else {
							maxy.playTile(idx, neutral, true);
						}
					} else if (maxActionCounter != dur && (!GameEngine.dismissed || maxActionCounter >= dur)) {
						if (maxActionCounter >= dur + 8 + 6) finished = 1;
					} else {
						if (hasPendingTarget) {
							int cap = capacityOf(chosenIndex);
							for (int i = 0; i < cap; i++) {
								SpriteUnit slot;
								// Clears bit 0x10 on every tile of the claimed set so they are
								// drawn normally again.
								if ((slot = maxy.findSlot(hitList[i])) != null) slot.flags &= ~0x10;
							}
							byte dc = maxy.concealedCount[chosenIndex];
							SpriteUnit slot;
							for (int i = 0; i < dc && (slot = maxy.meldSlot(chosenIndex, i)) != null; i++) {
								slot.flags &= ~0x10;
							}
						} else {
							SpriteUnit slot;
							if ((slot = maxy.findSlot(idx)) != null) {
								slot.flags &= ~0x10;
								int pt = 1;
								// A full pile shows effect 3 instead of 1.
								if (players[kind].isFullPile(slotOf(idx))) pt = 3;
								sendEffect(pt, slot.x, slot.y, 1, 0);
							}
						}
						dirtyFlags |= 8;
					}
				}

				// The state is popped only once the action finished or was skipped, and never for
				// a non-neutral subtype 7.
				if ((finished != 0 || GameEngine.dismissed) && (neutral || subtype != 7)) {
					popState2();
				}
				// Returns true when finished, or when the entry snapshot was already dismissed.
				if (finished == 0 && !dismissed) return false;
				return true;
}

}
