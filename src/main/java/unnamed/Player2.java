package unnamed;

public final class Player2 implements Layout {
  public static final int[] PLAY_STYLE_BY_CHARACTER = {1, 0, 2, 1, 0, 2, 2};
  public int handSize;
  public int lastActionCard = 0;
  public int doubleRentsPlayed = 0;
  public int setsTaken = 0;
  public int propertiesTaken = 0;
  public int delayA;
  public int largestPaymentReceived;
  public byte[] handCards;
  public int tableCount;
  public byte[] tableCards;
  public int overflowCount;
  public byte[] overflowCards;
  public int bankCount;
  public byte[] bankCards;
  public boolean isHuman;
  public boolean active;
  public int bankTotal;
  public int counterCardCount;
  public int doubleRentCardCount;
  public int seatNo;
  public int seat;
  public int playsLeft;
  public int character;
  public int completeSetCount;
  public int occupiedColorCount;
  public byte[] propertyCounts;
  public byte[] buildingCounts;
  public SpriteUnit portrait;
  public SpriteUnit[] tableActors;
  public short[][] pilePositions;
  public Bitmap remark;
  public int bankX;
  public int bankY;
  public int handCountX;
  public int handCountY;
  public int debt;
  public boolean firstTurn;
  public int playStyle;
  public int difficulty;
  public int unshownMoneyChange;
  public int unshownPropertyChange;
  public int unshownSetChange;
  public int unshownCardsDrawn;
  public static final int[][] PLAY_WEIGHTS = {{105, 109, 108, 107, 106, 100, 120, 120, 190, 231, 231, 206, 206, 206, 206, 1000, 900, 800, 119}, {205, 209, 208, 207, 206, 200, 100, 100, 170, 231, 231, 6, 6, 6, 206, 1000, 900, 800, 199}, {205, 209, 208, 207, 206, 200, 100, 100, 170, 231, 231, 206, 206, 206, 206, 1000, 900, 800, 500}};
  public int[] scores;
  public static int chosenCount;
  public static byte[] chosenCards;
  public static int plannedMoveCount;
  public static byte[][] plannedMoves = new byte[11][2];
  public static int queueCount;
  public static byte[] queue = new byte[3];
  public static int paymentRemainder;
  public static int paymentCandidateCount;
  public static byte[] paymentCandidates;
  public boolean ready;
  public boolean hasWinningPlan;
  public int[] playWeights;
  public int[] onceRemarksSaid = new int[4];
  // Read by GameEngine.paintMessage (text 238 when 1, else 239); nothing sets it yet.
  public int promptKind;

  public Player2(int seatNo, int character, int difficulty) {
    this.handCards = new byte[12];
    this.tableCards = new byte[39];
    this.overflowCards = new byte[11];
    this.bankCards = new byte[67];
    this.propertyCounts = new byte[11];
    this.buildingCounts = new byte[11];
    this.seatNo = seatNo;
    this.seat = seatNo;
    this.lastActionCard = 0;
    this.doubleRentsPlayed = 0;
    this.setsTaken = 0;
    this.propertiesTaken = 0;
    this.delayA = 0;
    this.largestPaymentReceived = 0;
    this.character = character;
    // The portrait unit carries seat and character. setupSeatLayout calls placeAtSeat on it, so it has to
    // exist first.
    this.portrait = new SpriteUnit(3, 0, 0, new byte[]{(byte) this.seat, 22, (byte) character}, null);
    this.scores = new int[106];
    // chosenCards and paymentCandidates are static, so constructing another player replaces the shared buffers.
    chosenCards = new byte[106];
    paymentCandidates = new byte[106];
    this.tableActors = new SpriteUnit[39];
    this.pilePositions = new short[11][2];
    this.playWeights = new int[19];
    this.remark = new Bitmap();
    if (character < 0) {
      this.active = false;
    } else {
      this.active = true;
    }

    this.difficulty = difficulty;
  }

  public final void startRound(int seat) {
    this.handSize = 0;
    this.tableCount = 0;
    this.bankCount = 0;
    this.bankTotal = 0;
    this.completeSetCount = 0;
    this.playsLeft = 0;
    this.occupiedColorCount = 0;
    this.counterCardCount = 0;
    this.doubleRentCardCount = 0;
    this.firstTurn = true;
    this.lastActionCard = 0;
    this.doubleRentsPlayed = 0;
    this.setsTaken = 0;
    this.delayA = 0;
    this.largestPaymentReceived = 0;
    this.propertiesTaken = 0;
    this.unshownMoneyChange = 0;
    this.unshownPropertyChange = 0;
    this.unshownSetChange = 0;
    this.unshownCardsDrawn = 0;
    this.ready = true;

    for (int i = 0; i < 11; ++i) {
      this.propertyCounts[i] = 0;
      this.buildingCounts[i] = 0;
    }

    if (this.character >= 0) {
      this.isHuman = false;
      this.active = true;
    }

    this.seat = seat;
    this.seatNo = seat;
    this.setupSeatLayout();
    int playStyle = 2;
    if (this.character >= 0) {
      playStyle = PLAY_STYLE_BY_CHARACTER[this.character];
    }

    // Players with a negative character use PLAY_WEIGHTS row 2.
    this.setPlayStyle(playStyle);
  }

  public final void resetAiTurn() {
    this.ready = true;
    queueCount = 0;
  }

  public final void setupSeatLayout() {
    if (this.seat == 3) {
      this.bankX = Layout.seat3BankX;
      this.bankY = 30;
      this.handCountX = -99;
      this.handCountY = -99;
    } else if (this.seat == 2) {
      this.bankX = Layout.seat2BankX;
      this.bankY = 30;
      this.handCountX = -99;
      this.handCountY = -99;
    } else if (this.seat == 1) {
      this.bankX = 21;
      this.bankY = 30;
      this.handCountX = -99;
      this.handCountY = -99;
    } else {
      this.bankX = 10;
      this.bankY = 110;
    }

    this.portrait.placeAtSeat();
  }

  public final void setPlayStyle(int playStyle) {
    this.playStyle = playStyle;
    // Rows must hold at least 19 entries.
    System.arraycopy(PLAY_WEIGHTS[playStyle], 0, this.playWeights, 0, 19);
  }

  public final byte propertyCountOf(int color) {
    return this.propertyCounts[color];
  }

  public final byte buildingCountOf(int color) {
    return this.buildingCounts[color];
  }

  /**
   * Counts how many cards could fill `color`: those in the pile, plus movable table pair/wild cards
   * that could be moved there. When includeHand is set and difficulty is 2, hand cards count as
   * well. Difficulty 0 sees only the pile. When `recordMoves` is set, it rewrites the static
   * plannedMoves list with the moves it used.
   */
  public final int countPropertiesFor(int color, boolean recordMoves, boolean includeHand) {
    int capacity = GameEngine.setSizeOf(color);
    int count = this.propertyCountOf(color);
    if (this.difficulty == 0) {
      return count;
    }

    if (recordMoves) {
      plannedMoveCount = 0;
    }

    // A pile that is already full needs no moves, so the plannedMoves list stays empty.
    if (count == capacity) {
      return capacity;
    }

    for (int i = 0; i < this.tableCount; ++i) {
      byte tableCard = this.tableCards[i];
      int type = GameEngine.typeOf(tableCard);
      if (GameEngine.currentColorOf(tableCard) != color) {
        if (type == 1 && this.isMovable(tableCard)) {
          // resolveCurrentColor with -1 and store false gives the pair card's other side without flipping it.
          // Only a flip that would land on this color counts.
          if (GameEngine.resolveCurrentColor(tableCard, -1, false) == color) {
            ++count;
            if (recordMoves) {
              plannedMoves[plannedMoveCount][0] = tableCard;
              plannedMoves[plannedMoveCount][1] = (byte) color;
              ++plannedMoveCount;
            }

            if (count == capacity) {
              break;
            }
          }
        } else if (type == 2 && this.isMovable(tableCard)) {
          ++count;
          if (recordMoves) {
            plannedMoves[plannedMoveCount][0] = tableCard;
            plannedMoves[plannedMoveCount][1] = (byte) color;
            ++plannedMoveCount;
          }

          if (count == capacity) {
            break;
          }
        }
      }
    }

    if (includeHand && this.difficulty == 2) {
      for (int i = 0; i < this.handSize; ++i) {
        byte handCard = this.handCards[i];
        int type = GameEngine.typeOf(handCard);
        // Hand cards are not capped at capacity, so the count returned can go above the color's
        // capacity.
        if (type == 0 && color == GameEngine.currentColorOf(handCard) || type == 2
            || type == 1 && (color == GameEngine.cardTable[handCard][1] || color == GameEngine.cardTable[handCard][2])) {
          ++count;
        }
      }
    }

    return count;
  }

  public final int tableColorOf(int card) {
    SpriteUnit unit;
    if ((unit = this.findActor(card)) == null) {
      return 0;
    }
    return unit.data[2];
  }

  public final void addToHand(int card) {
    // Out-of-range codes and additions to a full 12-tile hand are ignored.
    if (card < 0 || card >= 106 || this.handSize == 12) {
      return;
    }

    if (GameEngine.typeOf(card) == 3) {
      if (GameEngine.subtypeOf(card) == 6) {
        ++this.counterCardCount;
      } else if (GameEngine.subtypeOf(card) == 7) {
        ++this.doubleRentCardCount;
      }
    }

    this.handCards[this.handSize++] = (byte) (card & 255);
    if (GameEngine.typeOf(card) == 7) {
      GameEngine.setBuildingColor(card, -2);
    }
  }

  public final boolean removeFromHand(int card, Player2 receiver) {
    boolean removed = false;

    for (int i = 0; i < this.handSize; ++i) {
      if ((this.handCards[i] & 255) == card) {
        System.arraycopy(this.handCards, i + 1, this.handCards, i, this.handSize - i - 1);
        --this.handSize;
        removed = true;
        break;
      }
    }

    if (removed && GameEngine.typeOf(card) == 3) {
      if (GameEngine.subtypeOf(card) == 6 && this.counterCardCount > 0) {
        --this.counterCardCount;
      }

      if (GameEngine.subtypeOf(card) == 7 && this.doubleRentCardCount > 0) {
        --this.doubleRentCardCount;
      }
    }

    if (receiver != null) {
      receiver.addToHand(card);
    }

    return removed;
  }

  public final int findActionCard(int subtype) {
    for (int i = 0; i < this.handSize; ++i) {
      byte handCard = this.handCards[i];
      if (GameEngine.typeOf(handCard) == 3 && GameEngine.subtypeOf(handCard) == subtype) {
        return handCard;
      }
    }

    return 0;
  }

  public final int countHandPropertiesFor(int color, int excludedCard) {
    int count = 0;

    for (int i = 0; i < this.handSize; ++i) {
      byte card = this.handCards[i];
      if (excludedCard != card) {
        int type;
        if ((type = GameEngine.typeOf(card)) == 0 && GameEngine.currentColorOf(card) == color) {
          ++count;
        } else if (type == 1 && (color == GameEngine.cardTable[card][1] || color == GameEngine.cardTable[card][2])) {
          ++count;
        }
      }
    }

    return count;
  }

  /**
   * A type-7 card lands on the highest qualifying color. If there is none, it is put into the
   * bank.
   */
  public final boolean tryPlaceBuilding(int card) {
    if (GameEngine.typeOf(card) != 7) {
      return false;
    }
    int chosenColor = -1;
    int subtype = GameEngine.subtypeOf(card);

    for (int color = 0; color < 10; ++color) {
      if (this.hasSetForBuilding(subtype, color)) {
        chosenColor = color;
      }
    }

    if (chosenColor != -1) {
      this.placeBuilding(card, chosenColor);
      return true;
    }
    this.bankCard(card);
    return false;
  }

  public final void bankCard(int card) {
    this.addToBank(card, true, -1);
  }

  public final void bankCardFor(int card, int amountSeat) {
    this.addToBank(card, true, amountSeat);
  }

  public final void addToBank(int card, boolean showAmount) {
    this.addToBank(card, showAmount, -1);
  }

  /**
   * Inserts `card` into bankCards, kept in ascending width order, and adds its width to
   * bankTotal. Equal widths go before existing ones.
   */
  public final void addToBank(int card, boolean showAmount, int amountSeat) {
    byte value = (byte) card;
    int pos = 0;

    while (pos < this.bankCount && GameEngine.bankValueOf(this.bankCards[pos]) < GameEngine.bankValueOf(value & 255)) {
      ++pos;
    }

    System.arraycopy(this.bankCards, pos, this.bankCards, pos + 1, this.bankCount - pos);
    this.bankCards[pos] = value;
    ++this.bankCount;
    this.bankTotal += GameEngine.bankValueOf(card);
    GameEngine.dirtyFlags |= 65535;
    if (GameEngine.typeOf(card) == 7) {
      GameEngine.setBuildingColor(card, -1);
    }

    if (showAmount) {
      GameEngine.showAmountFor(0, this.bankX, this.bankY, GameEngine.bankValueOf(card), 0, amountSeat);
    }
  }

  /**
   * The receiver gets the tile even when it was not found here.
   */
  public final void removeFromBank(int card, Player2 receiver) {
    boolean removed = false;
    int pos = 0;

    while (pos < this.bankCount) {
      if ((this.bankCards[pos] & 255) != card) {
        ++pos;
      } else {
        System.arraycopy(this.bankCards, pos + 1, this.bankCards, pos, this.bankCount - pos - 1);
        this.bankTotal -= GameEngine.bankValueOf(card);
        --this.bankCount;
        removed = true;
        break;
      }
    }

    if (removed) {
      GameEngine.showAmountFor(0, this.bankX, this.bankY, -GameEngine.bankValueOf(card), 0, this.seat);
    }

    if (receiver != null) {
      receiver.bankCardFor(card, receiver.seat);
    }
  }

  public final void addToTable(int card, boolean visible) {
    this.addToTable(card, visible, false);
  }

  /**
   * Adds a table unit to `color`, or to overflow lane 10 when `overflow` is set. completeSetCount goes up when the
   * pile becomes full, and occupiedColorCount on the first card of a color. The table list is then
   * re-sorted by mode-2 score.
   */
  public final void addToTable(int card, boolean visible, boolean overflow) {
    int color = GameEngine.currentColorOf(card);
    byte depth = this.propertyCountOf(color);
    if (overflow) {
      color = 10;
      // The overflow card was already appended, so its depth is overflowCount - 1.
      depth = (byte) (this.overflowCount - 1);
      GameEngine.setCurrentColor(card, 10);
    }

    ++this.propertyCounts[color];
    // completeSetCount counts full piles. Three of them win the round, as checkForWin checks.
    if (!overflow && this.isCompleteSet(color)) {
      ++this.completeSetCount;
    }

    if (this.propertyCounts[color] == 1) {
      ++this.occupiedColorCount;
    }

    this.tableCards[this.tableCount++] = (byte) card;
    SpriteUnit unit = new SpriteUnit(1, 0, 0, new byte[]{(byte) card, (byte) this.seat, (byte) color, depth}, null);
    if (!visible) {
      unit.flags |= 16;
    }
    GameEngine.dirtyFlags |= 8;
    this.scoreEach(this.tableCount, this.tableCards, 2);
    GameEngine.quickSort(this.tableCards, null, this.scores, 0, this.tableCount - 1);
  }

  public final void addBuilding(int card, int color) {
    ++this.buildingCounts[color];
    new SpriteUnit(2, 0, 0, new byte[]{(byte) card, (byte) this.seat, (byte) color}, null);
    this.tableCards[this.tableCount++] = (byte) card;
    GameEngine.dirtyFlags |= 8;
  }

  public final void placeProperty(int card, boolean visible) {
    this.placePropertyOn(card, visible, -1);
  }

  /**
   * Places a pile tile, i.e. type 0 plain, 1 pair or 2 wild. AI tiles first get a slot, either
   * from scoring or from the given target. If the pile is already full, a pair or wild tile is
   * displaced, or the tile goes to the side lane.
   */
  public final void placePropertyOn(int card, boolean visible, int color) {
    int type = GameEngine.typeOf(card);
    if (!this.isHuman && (type == 1 || type == 2)) {
      if (color < 0) {
        GameEngine.scoreForPlay(card, this, true);
      } else if (type == 1) {
        if (GameEngine.currentColorOf(card) != color) {
          GameEngine.setCurrentColor(card, -1);
        }
      } else if (type == 2) {
        GameEngine.setCurrentColor(card, color);
      }
    }

    if (this.isCompleteSet(GameEngine.currentColorOf(card))) {
      if (type == 0) {
        this.makeRoomFor(card, visible);
      } else if (type == 1) {
        if (this.makeRoomFor(card, visible)) {
          return;
        }

        // Flips the pair tile to its other side before retrying. If both sides are full and cannot
        // give up a wild, it is parked on overflow lane 10.
        GameEngine.setCurrentColor(card, -1);
        if (!this.isCompleteSet(GameEngine.currentColorOf(card))) {
          this.addToTable(card, visible);
        } else if (!this.makeRoomFor(card, visible)) {
          this.overflowCards[this.overflowCount++] = (byte) card;
          this.addToTable(card, visible, true);
        }
      } else if (type == 2) {
        GameEngine.scoreForPlay(card, this, true);
        this.addToTable(card, visible);
      }
    } else {
      this.addToTable(card, visible);
    }
  }

  public final void placeBuilding(int card, int color) {
    GameEngine.setBuildingColor(card, color);
    this.addBuilding(card, color);
  }

  /**
   * Makes room in a full pile by pulling out a wild tile, or failing that a pair tile (flipped to
   * its other side), and replaying it after the new tile is added. For a pair tile with no wild
   * present, it returns false and changes nothing.
   */
  public final boolean makeRoomFor(int card, boolean visible) {
    int color = GameEngine.currentColorOf(card);
    byte count = this.propertyCountOf(color);
    byte twoColorCard = -1;
    byte anyColorCard = -1;

    // Assumes a full pile holds a unit at every depth, 0 to count-1. findActorAt returning null there
    // would throw.
    for (int i = 0; i < count; ++i) {
      byte placedCard = this.findActorAt(color, i).data[0];
      int placedType = GameEngine.typeOf(placedCard);
      if (placedType == 1) {
        twoColorCard = placedCard;
      } else if (placedType == 2) {
        anyColorCard = placedCard;
      }
    }

    int type = GameEngine.typeOf(card);
    if (type == 0) {
      if (anyColorCard != -1) {
        this.takeFromTable(anyColorCard, null, false);
        this.addToTable(card, visible);
        this.placeProperty(anyColorCard, true);
      } else {
        // With no wild tile found, twoColorCard may still be -1 if the pile has no pair tile either.
        this.takeFromTable(twoColorCard, null, false);
        this.addToTable(card, visible);
        GameEngine.setCurrentColor(twoColorCard, -1);
        this.placeProperty(twoColorCard, true);
      }
    } else if (type == 1) {
      if (anyColorCard == -1) {
        return false;
      }

      this.takeFromTable(anyColorCard, null, false);
      this.addToTable(card, visible);
      this.placeProperty(anyColorCard, true);
    }

    return true;
  }

  public final void takeFromTable(int card, Player2 receiver, boolean hidden) {
    this.takeFromTable(card, receiver, hidden, true);
  }

  /**
   * Reverses addToTable or addBuilding for `card` and optionally hands it to `receiver`. Counters
   * must drop in the same order they rose: the side-lane entry, then completeSetCount (read while the
   * lane is still full), then propertyCounts and occupiedColorCount.
   */
  public final void takeFromTable(int card, Player2 receiver, boolean hidden, boolean rebalance) {
    int type = GameEngine.typeOf(card);
    int buildingColor = 0;
    if (type == 7) {
      // Reads the building's color before removeTableActor clears the unit that stores it.
      buildingColor = this.tableColorOf(card);
    }

    this.removeTableActor(card);

    for (int i = 0; i < this.tableCount; ++i) {
      if ((this.tableCards[i] & 255) == card) {
        System.arraycopy(this.tableCards, i + 1, this.tableCards, i, this.tableCount - i - 1);
        --this.tableCount;
        break;
      }
    }

    if (type == 7) {
      --this.buildingCounts[buildingColor];
      if (receiver != null) {
        if (GameEngine.subtypeOf(GameEngine.actionCode) == 5) {
          receiver.addBuilding(card, buildingColor);
        } else {
          receiver.tryPlaceBuilding(card);
        }
      }
    } else {
      int color = GameEngine.currentColorOf(card);
      if (this.isOverflowCard(card)) {
        color = 10;

        for (int i = 0; i < this.overflowCount; ++i) {
          if (this.overflowCards[i] == card) {
            System.arraycopy(this.overflowCards, i + 1, this.overflowCards, i, this.overflowCount - i - 1);
            break;
          }
        }

        --this.overflowCount;
      } else if (this.isCompleteSet(color)) {
        --this.completeSetCount;
      }

      --this.propertyCounts[color];
      if (this.propertyCounts[color] == 0) {
        --this.occupiedColorCount;
      }

      this.layoutTable(true, false);
      if (receiver != null) {
        receiver.placeProperty(card, !hidden);
      }
    }

    // rebalance itself calls this method with rebalance=false, which avoids recursion.
    if (rebalance) {
      this.rebalance();
    }

    this.scoreEach(this.tableCount, this.tableCards, 2);
    GameEngine.quickSort(this.tableCards, null, this.scores, 0, this.tableCount - 1);
  }

  /**
   * Plays `card` as either a normal action or as money (`asMoney`). Type 6 cards always go to the bank.
   * For AI, a matching last planned move supplies the color and is consumed.
   */
  public final void playCard(int card, boolean asMoney, boolean visible) {
    int kind;
    if ((kind = GameEngine.typeOf(card)) == 6) {
      asMoney = true;
    }

    boolean fromHand = this.removeFromHand(card, null);
    byte plannedColor = -1;
    // Consumes the planned move only for table cards, i.e. when the card was not removed from the
    // hand.
    if (!this.isHuman && !fromHand && plannedMoveCount > 0 && card == plannedMoves[plannedMoveCount - 1][0]) {
      plannedColor = plannedMoves[plannedMoveCount - 1][1];
      --plannedMoveCount;
    }

    if (this.isHuman && this == GameEngine.currentPlayer) {
      if (GameEngine.peekPlayState() == 19) {
        GameEngine.dropPlayState();
      }

      if (GameEngine.state != 3 && GameEngine.state != 16) {
        GameEngine.popPlayState();
      }
    }

    // The state is captured after the human-state unwind, so the claim-count decrement below sees
    // the state the action started from.
    int stateBefore = GameEngine.state;
    if (!asMoney && this.isPlayable(card, true) || asMoney && this.isBankable(card)) {
      GameEngine.actionCode = card;
      switch (kind) {
        case 0:
        case 1:
        case 2:
          this.placePropertyOn(card, visible, plannedColor);
          break;
        case 3:
        case 4:
        case 5:
        case 7:
          if (asMoney) {
            this.bankCard(card);
            break;
          }
          this.performAction(card);
          break;
        case 6:
          this.bankCard(card);
          break;
        default:
          break;
      }
    }

    // State 16 leaves playsLeft as it is. Otherwise each action uses up one play and sets the
    // level to 3 - playsLeft.
    if (stateBefore != 16 && (!this.isHuman || !GameEngine.unlimitedPlays) && this.seatNo == GameEngine.turnSeat) {
      if (this.playsLeft > 0) {
        --this.playsLeft;
      }

      GameEngine.startPlaysGauge(3 - this.playsLeft);
    }

    if (this.isHuman && GameEngine.candidateCursor >= GameEngine.candidateCount) {
      GameEngine.candidateCursor = 0;
    }
  }

  public final boolean canPlay(int card) {
    if (GameEngine.turnSeat == this.seatNo && this.playsLeft > 0 && GameEngine.state != 8) {
      boolean either = false;
      switch (GameEngine.typeOf(card)) {
        case 2:
        case 5:
          either = true;
          break;
        default:
          break;
      }
      return this.isPlayable(card, either);
    }
    return false;
  }

  public final boolean canDoAction(int card, int action) {
    switch (action) {
      case 0:
        return this.canPlay(card);
      case 1:
        return this.canBank(card);
      case 2:
        return this.canChangeColor(card);
      default:
        return true;
    }
  }

  /**
   * Checks whether `card` can be used now. With `either` set, pair-style cards may use either
   * side.
   */
  public final boolean isPlayable(int card, boolean either) {
    switch (GameEngine.typeOf(card)) {
      case 1:
        if (either) {
          short first = GameEngine.cardTable[card][1];
          short second = GameEngine.cardTable[card][2];
          if (!this.hasRoomIn(first) && !this.hasRoomIn(second)) {
            return false;
          }
          return true;
        }
        return this.hasRoomIn(GameEngine.currentColorOf(card));
      case 2:
        if (either) {
          return true;
        }
        return !this.isCompleteSet(GameEngine.currentColorOf(card));
      case 3:
      case 7: {
        int subtype = GameEngine.subtypeOf(card);
        switch (subtype) {
          case 3:
            return this.anyOpponentHasIncompleteSet();
          case 4:
            if (this.hasSwappableProperty() && this.anyOpponentHasIncompleteSet()) {
              return true;
            }
            return false;
          case 5:
            return this.anyOpponentHasCompleteSet();
          case 6:
            return false;
          case 7:
            if (this.playsLeft < 2) {
              return false;
            }
            for (int i = 0; i < this.handSize; ++i) {
              int handType;
              if (((handType = GameEngine.typeOf(this.handCards[i])) == 4 || handType == 5) && this.isPlayable(this.handCards[i], true)) {
                return true;
              }
            }
            return false;
          case 8:
            return this.hasSetForBuilding(subtype, -1);
          case 9:
            return this.hasSetForBuilding(subtype, -1);
          default:
            return true;
        }
      }
      case 4:
        if (either) {
          short first = GameEngine.cardTable[card][1];
          short second = GameEngine.cardTable[card][2];
          if (this.propertyCounts[first] <= 0 && this.propertyCounts[second] <= 0) {
            return false;
          }
          return true;
        }
        return this.propertyCounts[GameEngine.currentColorOf(card)] > 0;
      case 5:
        if (either) {
          return this.tableCount > 0;
        }
        return this.propertyCounts[GameEngine.currentColorOf(card)] > 0;
      case 6:
        return false;
      default:
        break;
    }

    return true;
  }

  public final boolean canPayWith(int card) {
    int kind;
    if ((kind = GameEngine.typeOf(card)) == 7 && GameEngine.buildingLocationOf(card) >= 0) {
      if (GameEngine.subtypeOf(card) == 8 && this.buildingCountOf(this.tableColorOf(card)) == 2) {
        return false;
      }
    } else if ((kind == 0 || kind == 1) && this.buildingCountOf(GameEngine.currentColorOf(card)) > 0) {
      return false;
    }

    return true;
  }

  public final boolean hasRoomIn(int color) {
    if (this.isCompleteSet(color)) {
      int count = GameEngine.setSizeOf(color);

      for (int i = 0; i < count; ++i) {
        SpriteUnit unit;
        if ((unit = this.findActorAt(color, i)) != null && GameEngine.typeOf(unit.data[0]) == 2) {
          return true;
        }
      }

      return false;
    }
    return true;
  }

  /**
   * Looks for a complete set in colors 0 to 7 (or only `onlyColor`) whose building count equals subtype -
   * 8. So subtype 8 needs none and subtype 9 needs one.
   */
  public final boolean hasSetForBuilding(int subtype, int onlyColor) {
    int from = 0;
    int to = 7;
    if (onlyColor != -1) {
      from = onlyColor;
      to = onlyColor;
    }

    for (int color = from; color <= to; ++color) {
      if (color != 8 && color != 9 && this.isCompleteSet(color) && this.buildingCountOf(color) == subtype - 8) {
        return true;
      }
    }

    return false;
  }

  public final boolean canChangeColor(int card) {
    if (GameEngine.turnSeat != this.seatNo) {
      return false;
    }
    switch (GameEngine.typeOf(card)) {
      case 1: {
        short first = GameEngine.cardTable[card][1];
        short second = GameEngine.cardTable[card][2];
        short other = GameEngine.currentColorOf(card) == first ? second : first;
        if (this.isCompleteSet(GameEngine.currentColorOf(card)) && this.buildingCountOf(GameEngine.currentColorOf(card)) > 0 && GameEngine.state == 8) {
          return false;
        }
        return this.hasRoomIn(other);
      }
      case 2:
        return GameEngine.state == 8;
      case 4: {
        short first = GameEngine.cardTable[card][1];
        short second = GameEngine.cardTable[card][2];
        short other = GameEngine.currentColorOf(card) == first ? second : first;
        return this.propertyCounts[other] > 0;
      }
      default:
        return false;
    }
  }

  public final boolean isBankable(int card) {
    int kind;
    return (kind = GameEngine.typeOf(card)) != 0 && kind != 1 && kind != 2 && GameEngine.bankValueOf(card) != 0;
  }

  public final boolean canBank(int card) {
    int kind = GameEngine.typeOf(card);
    if (GameEngine.turnSeat == this.seatNo && this.playsLeft > 0 && GameEngine.state != 8 && (kind != 4 && kind != 5 || GameEngine.doubleRentCount <= 0)) {
      return this.isBankable(card);
    }
    return false;
  }

  /**
   * Starts the effect of an action tile. Humans are sent to selection states, while AI picks
   * targets at once. Every branch pushes the tile as pending first.
   */
  public final void performAction(int card) {
    int type = GameEngine.typeOf(card);
    GameEngine.addToDiscardPile(card);
    this.lastActionCard = card;
    GameEngine.clearSpeakingSeats();
    switch (type) {
      case 3:
        switch (GameEngine.subtypeOf(card)) {
          case 0:
            GameEngine.buildCandidates(0);
            break;
          case 1:
            this.pickRemark(6);
            this.pickOthersRemark(18);
            GameEngine.resetPaymentQueue();
            GameEngine.chargePlayers(2, -1, this.seat, true);
            break;
          case 2:
            if (!this.isHuman) {
              int bestMargin = -1;
              int target = -1;

              for (int seat = 0; seat < 4; ++seat) {
                if (seat != this.seat && GameEngine.players[seat].active) {
                  GameEngine.players[seat].choosePayment(5);
                  int margin;
                  // choosePayment leaves the shortfall in the static paymentRemainder, so margin = 5 -
                  // paymentRemainder. With `>=`, later seats win ties. Seat 0 is a fallback only if no
                  // seat is active.
                  if ((margin = 5 - paymentRemainder) >= bestMargin) {
                    bestMargin = margin;
                    target = seat;
                  }
                }
              }

              GameEngine.resetPaymentQueue();
              GameEngine.chargePlayers(this.chargeAmount(card), target, this.seat, true);
              break;
            }

            GameEngine.selectedPlayer = this;
            GameEngine.pushPlayState();
            GameEngine.setPlayState(27);
            GameEngine.bindPlayer(GameEngine.players[GameEngine.nextComputerSeat(1)], false, false);
            GameEngine.setPlayState(27);
            break;
          case 3: {
            this.pickRemark(8);
            GameEngine.selectedPlayer = this;
            if (this.isHuman) {
              GameEngine.pushPlayState();
              GameEngine.setPlayState(27);
              GameEngine.showPlayer(GameEngine.players[GameEngine.nextComputerSeat(1)]);
              GameEngine.setPlayState(27);
              break;
            }
            SpriteUnit pick = GameEngine.pickBestOpponentProperty(this);
            byte pickedCard = pick.data[0];
            byte owner = pick.data[1];
            GameEngine.players[owner].pickRemark(15);
            GameEngine.pushPlayState();
            GameEngine.setPlayState(17);
            if (GameEngine.players[owner].isHuman) {
              GameEngine.openCardDialog(null, 441, -1, 7, 5, pickedCard, GameEngine.players[owner].seatNo);
              GameEngine.showPlayer(GameEngine.players[owner]);
              break;
            }
            GameEngine.players[owner].giveCardAnimated(pickedCard);
            break;
          }
          case 4: {
            this.pickRemark(9);
            if (this.isHuman) {
              GameEngine.pushPlayState();
              GameEngine.setPlayState(17);
              GameEngine.pushPlayState();
              GameEngine.setPlayState(23);
              GameEngine.pushPlayState();
              GameEngine.setPlayState(27);
              GameEngine.showPlayer(GameEngine.players[GameEngine.nextComputerSeat(1)]);
              GameEngine.setPlayState(27);
              GameEngine.selectedPlayer = this;
              break;
            }
            SpriteUnit lowest = GameEngine.pickLowestOwnProperty(this);
            byte ownCard = lowest.data[0];
            SpriteUnit pick = GameEngine.pickBestOpponentProperty(this);
            byte pickedCard = pick.data[0];
            byte owner = pick.data[1];
            GameEngine.players[owner].pickRemark(16);
            GameEngine.pushPlayState();
            GameEngine.setPlayState(17);
            if (GameEngine.players[owner].isHuman) {
              GameEngine.selectedPlayer = this;
              GameEngine.openCardPairDialog(null, 443, -1, 8, 5, pickedCard, ownCard, GameEngine.players[owner].seatNo);
              GameEngine.showPlayer(GameEngine.players[owner]);
              break;
            }
            GameEngine.startCardTransfer(this.seat, owner, ownCard, pickedCard, false, true);
            break;
          }
          case 5: {
            this.pickRemark(7);
            if (this.isHuman) {
              GameEngine.pushPlayState();
              GameEngine.setPlayState(27);
              GameEngine.showPlayer(GameEngine.players[GameEngine.nextComputerSeat(1)]);
              GameEngine.setPlayState(27);
              GameEngine.selectedPlayer = this;
              break;
            }
            int bestColor = 0;
            int target = 0;
            int bestValue = 0;

            for (int seat = 0; seat < 4; ++seat) {
              if (seat != this.seat && GameEngine.players[seat].active) {
                Player2 other = GameEngine.players[seat];

                for (int color = 0; color < 10; ++color) {
                  int value;
                  // The target is the opponent's full pile with the highest score. Ties go to the
                  // later seat and color.
                  if (other.isCompleteSet(color) && (value = GameEngine.rentOf(color, other)) >= bestValue) {
                    bestValue = value;
                    target = seat;
                    bestColor = color;
                  }
                }
              }
            }

            GameEngine.players[target].pickRemark(16);
            GameEngine.pushPlayState();
            GameEngine.setPlayState(17);
            GameEngine.selectedPlayer = this;
            GameEngine.prepareSetSteal(target, bestColor);
            if (GameEngine.players[target].isHuman) {
              GameEngine.openCardPairDialog(null, 442, -1, 9, 3, bestColor, 65535, GameEngine.players[target].seatNo);
              GameEngine.showPlayer(GameEngine.players[target]);
              break;
            }
            int capacity = GameEngine.setSizeOf(bestColor);
            // The top unit at depth capacity-1 of that full pile is the tile taken.
            GameEngine.startCardTransfer(target, -1, GameEngine.players[target].findActorAt(bestColor, capacity - 1).data[0], -1, true, true);
            break;
          }
          case 7:
            this.pickRemark(4);
            if (this.isHuman) {
              ++GameEngine.doubleRentCount;
              ++this.doubleRentsPlayed;
              GameEngine.counteringSeat = this.seatNo;
              GameEngine.setPlayState(19);
            }
            break;
          default:
            break;
        }
        return;
      case 4: {
        this.pickRemark(3);
        int value = this.chargeAmount(card);
        if (this.isHuman) {
          GameEngine.doubleRentCount = 0;
        }

        this.pickOthersRemark(17);
        GameEngine.actionCode = card;
        GameEngine.resetPaymentQueue();
        GameEngine.chargePlayers(value, -1, this.seat, true);
        return;
      }
      case 5: {
        this.pickRemark(3);
        GameEngine.actionCode = card;
        if (this.isHuman) {
          GameEngine.selectedPlayer = this;
          GameEngine.pushPlayState();
          GameEngine.setPlayState(27);
          GameEngine.bindPlayer(GameEngine.players[GameEngine.nextComputerSeat(1)], false, false);
          GameEngine.setPlayState(27);
          return;
        }
        int bestValue = 0;

        for (int color = 0; color < 10; ++color) {
          int value;
          // The value is this player's own best pile score, then shifted by doubleRentCount. Example:
          // value 3 with doubleRentCount 2 gives 12.
          if ((value = GameEngine.rentOf(color, this)) > bestValue) {
            bestValue = value;
          }
        }

        int target = 0;
        int bestMargin = 0;

        for (int seat = 0; seat < 4; ++seat) {
          if (seat != this.seat && GameEngine.players[seat].active) {
            GameEngine.players[seat].choosePayment(bestValue);
            int margin;
            if ((margin = bestValue - paymentRemainder) > bestMargin) {
              bestMargin = margin;
              target = seat;
            }
          }
        }

        int amount = bestValue << GameEngine.doubleRentCount;
        GameEngine.resetPaymentQueue();
        GameEngine.chargePlayers(amount, target, this.seat, true);
        GameEngine.pushPlayState();
        GameEngine.showPlayer(this);
        GameEngine.setPlayState(17);
        GameEngine.players[target].pickRemark(17);
        return;
      }
      case 7: {
        GameEngine.buildingCard = card;
        if (this.isHuman) {
          GameEngine.pushPlayState();
          GameEngine.setPlayState(22);
          return;
        }
        int subtype = GameEngine.subtypeOf(card);

        // Scans from color 7 down, the opposite of tryPlaceBuilding, so the highest qualifying color
        // is chosen.
        for (int color = 7; color >= 0; --color) {
          if (this.hasSetForBuilding(subtype, color)) {
            this.placeBuilding(card, color);
            break;
          }
        }
        return;
      }
      default:
        return;
    }
  }

  public final boolean checkForWin() {
    // Three full piles win. The order of state pushes and changes shapes the win sequence.
    if (this.completeSetCount >= 3) {
      GameEngine.showPlayer(this);
      GameEngine.activePlayer = this.seat;
      GameEngine.setPlayState(31);
      this.pickOthersRemark(27);
      this.pickRemark(26);
      GameEngine.pushPlayState();
      GameEngine.setPlayState(32);
      if (this.isHuman) {
        ++GameEngine.winStreak;
        ++GameEngine.gamesWon;
      } else {
        GameEngine.winStreak = 0;
      }

      ++GameEngine.gamesPlayed;
      GameEngine.saveStatistics();
      return true;
    }
    return false;
  }

  public final boolean isCompleteSet(int color) {
    if (GameEngine.setSizeOf(color) == this.propertyCounts[color]) {
      return true;
    }
    return false;
  }

  /**
   * Non-positive scores are ignored. In mode 0, a player with no sorted tiles and only wild meld
   * tiles is skipped too.
   */
  public final void demandPayment(int amount, boolean wait) {
    if (amount <= 0) {
      return;
    }

    if (GameEngine.gameMode == 0 && this.bankCount == 0) {
      boolean hasPlain = false;

      for (int i = 0; i < this.tableCount; ++i) {
        if (GameEngine.typeOf(this.tableCards[i]) != 2) {
          hasPlain = true;
          break;
        }
      }

      if (!hasPlain) {
        return;
      }
    }

    this.debt = amount;
    if (!this.isHuman) {
      GameEngine.pushPlayState();
    }

    if (this.isHuman) {
      GameEngine.openCardDialog(null, GameEngine.actionCode, -1, 6, GameEngine.cardKind(GameEngine.actionCode), 65535, this.seatNo);
      GameEngine.showPlayer(this);
    } else {
      GameEngine.showPlayer(this);
      GameEngine.setPlayState(13);
      if (wait) {
        GameEngine.pushPlayState();
        GameEngine.setPlayState(17);
      }
    }

    GameEngine.candidateCursor = 0;
  }

  public final void giveCardAnimated(int card) {
    this.giveCard(card, true);
  }

  public final void giveCard(int card, boolean animated) {
    if (GameEngine.selectedPlayer.isHuman) {
      if (!animated) {
        if (GameEngine.isTableCard(card)) {
          this.takeFromTable(card, GameEngine.selectedPlayer, false);
          return;
        }
        this.removeFromBank(card, GameEngine.selectedPlayer);
        return;
      }
      GameEngine.startCardTransfer(this.seat, -1, card, -1, false, false);
      return;
    }
    GameEngine.startCardTransfer(this.seat, -1, card, -1, false, true);
  }

  public final boolean hasLargeBank() {
    return this.bankTotal >= 11 || this.bankCount >= 5;
  }

  /**
   * Computes the screen anchor in pilePositions for each non-empty color, ordered by pile size (1 to 4)
   * and then by color. The step shrinks until the row fits the seat's maximum width. Focus mode
   * uses the seat-0 layout and pushes piles past the focused one to the right.
   */
  public final void layoutPiles(boolean focused) {
    int x = 0;
    int y = 0;
    int step = 0;
    int seat = this.seat;
    int focusColor = -1;
    byte focusCount = 0;
    if (focused) {
      seat = 0;
      focusColor = GameEngine.currentColorOf(GameEngine.swapTargetCard);
      focusCount = this.propertyCountOf(focusColor);
    }

    switch (seat) {
      case 0:
        step = 6;
        if (focused) {
          step = 8;
        }

        // Example: 10 distinct lanes at step 6 give 9*6+5 = 59 wide. If that is wider than
        // seat0RowMaxWidth, step drops to 5 and so on. When focused the step is not shrunk.
        for (int width = (this.occupiedColorCount - 1) * step + 5; width > Layout.seat0RowMaxWidth && !focused; width = (this.occupiedColorCount - 1) * step + 5) {
          --step;
        }

        x = Layout.seat0RowCenterX - (this.occupiedColorCount - 1) * step / 2;
        y = Layout.seat0RowY;
        if (focused) {
          x -= 5;
        }
        break;
      case 1:
        step = 5;

        // The first width uses a literal 5, which equals the starting step.
        for (int width = (this.occupiedColorCount - 1) * 5 + 5; width > Layout.sideRowMaxWidth; width = (this.occupiedColorCount - 1) * step + 5) {
          --step;
        }

        x = Layout.seat1CenterX - (this.occupiedColorCount - 1) * step / 2;
        y = 50;
        break;
      case 2:
        step = 5;

        for (int width = (this.occupiedColorCount - 1) * 5 + 5; width > Layout.sideRowMaxWidth; width = (this.occupiedColorCount - 1) * step + 5) {
          --step;
        }

        x = Layout.seat2CenterX - (this.occupiedColorCount - 1) * step / 2;
        y = 50;
        break;
      case 3:
        step = 5;

        for (int width = (this.occupiedColorCount - 1) * 5 + 5; width > Layout.sideRowMaxWidth; width = (this.occupiedColorCount - 1) * step + 5) {
          --step;
        }

        x = Layout.seat3CenterX - (this.occupiedColorCount - 1) * step / 2;
        y = 50;
        break;
      default:
        break;
    }

    int placed = 0;

    // Piles are laid out in order of their size, smallest first.
    for (int size = 1; size <= 4; ++size) {
      for (int color = 0; color < 11; ++color) {
        if (this.propertyCounts[color] == size) {
          int shift = 0;
          if (focused) {
            if (color == focusColor) {
              shift = 4;
            } else if (size > focusCount || size == focusCount && color > focusColor) {
              shift = 11;
            }
          }

          this.pilePositions[color][0] = (short) (x + shift);
          this.pilePositions[color][1] = (short) y;
          x += step;
          y += 0;
          ++placed;
          // Stops once every distinct lane is placed. If occupiedColorCount is 0, no return is hit and
          // the loops run to the end.
          if (placed == this.occupiedColorCount) {
            return;
          }
        }
      }
    }
  }

  public final void layoutTable(boolean resort, boolean focused) {
    this.layoutPiles(focused);

    for (int i = 0; i < this.tableCount; ++i) {
      SpriteUnit unit;
      if ((unit = this.tableActors[i]) != null) {
        byte card = unit.data[0];
        byte color = unit.data[2];
        if (GameEngine.typeOf(card) == 7) {
          int subtype = GameEngine.subtypeOf(card);
          unit.x = this.buildingCoord(subtype, color, true, true, focused);
          unit.y = this.buildingCoord(subtype, color, true, false, focused);
        } else {
          int stepX = this.offsetFor(true, focused);
          int stepY = this.offsetFor(false, focused);
          byte depth = unit.data[4];
          unit.x = (short) (this.pilePositions[color][0] + depth * stepX);
          unit.y = (short) (this.pilePositions[color][1] + depth * stepY);
          unit.state = 1 + depth;
        }

        unit.params[0] = unit.x;
        unit.params[1] = unit.y;
      }
    }

    if (resort) {
      GameEngine.buildSortKeys(this.tableActors, this.tableCount);
      GameEngine.quickSort(null, this.tableActors, GameEngine.sortKeys, 0, this.tableCount - 1);
    }
  }

  public final void addCardActor(SpriteUnit unit) {
    this.positionCardActor(unit);
    GameEngine.insertActor(unit, this.tableActors, this.tableCount - 1);
    GameEngine.buildSortKeys(this.tableActors, this.tableCount);
    GameEngine.quickSort(null, this.tableActors, GameEngine.sortKeys, 0, this.tableCount - 1);
  }

  public final SpriteUnit findActor(int card) {
    for (int i = 0; i < this.tableCount; ++i) {
      if (this.tableActors[i].data[0] == card) {
        return this.tableActors[i];
      }
    }

    return null;
  }

  public final SpriteUnit findActorAt(int color, int depth) {
    for (int i = 0; i < this.tableCount; ++i) {
      // Building units (kind 2) have no depth byte data[4], so only pile units are compared.
      if (this.tableActors[i].kind == 1 && this.tableActors[i].data[2] == color && this.tableActors[i].data[4] == depth) {
        return this.tableActors[i];
      }
    }

    return null;
  }

  public final SpriteUnit findBuildingActor(int color, int buildingIndex) {
    buildingIndex += 8;
    for (int i = 0; i < this.tableCount; ++i) {
      if (this.tableActors[i].kind == 2 && this.tableActors[i].data[2] == color && GameEngine.subtypeOf(this.tableActors[i].data[0]) == buildingIndex) {
        return this.tableActors[i];
      }
    }

    return null;
  }

  /**
   * Removes the unit for `card`. Units above it in the same color shift down one depth and take the
   * position of the one below, so the stack keeps no gaps.
   */
  public final void removeTableActor(int card) {
    SpriteUnit unit;
    if ((unit = this.findActor(card)) == null) {
      return;
    }

    if (GameEngine.typeOf(card) == 7) {
      GameEngine.removeActor(unit, this.tableActors, this.tableCount);
      return;
    }

    byte color = unit.data[2];
    byte depth = unit.data[4];
    SpriteUnit previous = unit;

    // Shift the units stacked above the removed one down by one place.
    for (int i = depth + 1; i < this.propertyCounts[color]; ++i) {
      SpriteUnit above;
      if ((above = this.findActorAt(color, i)) != null) {
        above.data[4] = (byte) (i - 1);
        above.x = previous.x;
        above.y = previous.y;
        above.params[0] = above.x;
        above.params[1] = above.y;
        previous = above;
      }
    }

    GameEngine.removeActor(unit, this.tableActors, this.tableCount);
  }

  public final void positionCardActor(SpriteUnit unit) {
    byte color = unit.data[2];
    this.layoutTable(false, false);
    byte depth = unit.data[4];
    unit.x = (short) (this.pilePositions[color][0] + depth * this.offsetFor(true, false));
    unit.y = (short) (this.pilePositions[color][1] + depth * this.offsetFor(false, false));
    unit.params[0] = unit.x;
    unit.params[1] = unit.y;
  }

  public final void drawTable(GraphicsWrapper graphics, int yOffset) {
    for (int i = 0; i < this.tableCount; ++i) {
      this.tableActors[i].render(graphics, yOffset);
    }

    for (int color = 0; color < 10; ++color) {
      if (this.isCompleteSet(color)) {
        boolean hidden = false;

        for (int i = 0; i < this.tableCount; ++i) {
          SpriteUnit unit;
          if ((unit = this.tableActors[i]) != null) {
            if (unit.data[2] == color && (unit.flags & 16) != 0) {
              hidden = true;
              break;
            }
          }
        }

        if (!hidden) {
          GameEngine.sprites[15].drawSlice(65, this.pilePositions[color][0] - 1, this.pilePositions[color][1] + yOffset, 0);
        }
      }
    }
  }

  public final boolean anyOpponentHasCompleteSet() {
    for (int seat = 0; seat < 4; ++seat) {
      if (seat != this.seat && GameEngine.players[seat].active) {
        Player2 other = GameEngine.players[seat];

        for (int color = 0; color < 10; ++color) {
          if (other.isCompleteSet(color)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  public final boolean anyOpponentHasIncompleteSet() {
    for (int seat = 0; seat < 4; ++seat) {
      if (seat != this.seat && GameEngine.players[seat].active) {
        Player2 other = GameEngine.players[seat];

        for (int i = 0; i < other.tableCount; ++i) {
          if (!other.isCompleteSet(other.tableActors[i].data[2])) {
            return true;
          }
        }
      }
    }

    return false;
  }

  public final boolean hasSwappableProperty() {
    for (int i = 0; i < this.tableCount; ++i) {
      byte card = this.tableCards[i];
      int type;
      if ((type = GameEngine.typeOf(card)) == 0 || type == 1 || type == 2) {
        int color = GameEngine.currentColorOf(card);
        if (!this.isCompleteSet(color) || this.buildingCountOf(color) <= 0) {
          return true;
        }
      }
    }

    return false;
  }

  public final void addBuildingActor(SpriteUnit unit) {
    byte color = unit.data[2];
    int subtype = GameEngine.subtypeOf(unit.data[0]);
    unit.x = this.buildingCoord(subtype, color, true, true, false);
    unit.y = this.buildingCoord(subtype, color, true, false, false);
    GameEngine.insertActor(unit, this.tableActors, this.tableCount);
  }

  /**
   * Type 3 subtypes 1 and 2 give fixed values 2 and 5. Types 4 and 5 score a pile and double it
   * once per doubleRentCount. Anything else gives 0.
   */
  public final int chargeAmount(int card) {
    switch (GameEngine.typeOf(card)) {
      case 3: {
        int subtype;
        if ((subtype = GameEngine.subtypeOf(card)) == 1) {
          return 2;
        }

        if (subtype == 2) {
          return 5;
        }
        break;
      }
      case 4: {
        int color = GameEngine.currentColorOf(card);
        int value = GameEngine.rentOf(color, this);
        return value << GameEngine.doubleRentCount;
      }
      case 5: {
        int value;
        if (this.isHuman) {
          value = GameEngine.rentOf(GameEngine.colorCursor, this);
        } else {
          value = GameEngine.rentOf(GameEngine.chosenColors[card - 59], this);
        }

        return value << GameEngine.doubleRentCount;
      }
      default:
        break;
    }

    return 0;
  }

  /**
   * Negative types clear the bitmap, and types 28 and up leave it unchanged. Otherwise a random
   * entry is loaded unless a 0 to 100 roll goes above the per-type limit.
   */
  public final void pickRemark(int type) {
    if (type < 0) {
      this.remark = new Bitmap();
      return;
    }

    if (type >= 28) {
      return;
    }

    short[] table;
    int length;
    if ((length = (table = GameEngine.speechTextsOf(this.character, type)).length) > 0) {
      int pick = GameEngine.randomBelow(length);
      if (GameEngine.randomBelow(101) > GameEngine.speechChances[type]) {
        this.remark = new Bitmap();
      } else {
        this.remark = ImageLoader.getText(table[pick], null);
      }
      return;
    }
    this.remark = new Bitmap();
  }

  public final void pickOthersRemark(int type) {
    for (int seat = 0; seat < 4; ++seat) {
      if (GameEngine.players[seat] != this && GameEngine.players[seat].active) {
        GameEngine.players[seat].pickRemark(type);
      }
    }
  }

  public final boolean hasRemarkToShow() {
    return this.remark != null && this.remark.length > 0 && this.active && GameEngine.isSpeakingSeat(this.seat);
  }

  /**
   * Returns the x or y position of a concealed unit just beyond the top of its lane's pile. The
   * pile is always taken at full capacity.
   */
  public final short buildingCoord(int subtype, int color, boolean alreadyPlaced, boolean horizontal, boolean focused) {
    int dx = 0;
    int dy = 0;
    int buildings = this.buildingCountOf(color);
    if (alreadyPlaced) {
      --buildings;
    }

    int seat = this.seat;
    if (focused) {
      seat = 0;
    }

    if (subtype == 8) {
      if (buildings == 0) {
        switch (seat) {
          case 0:
            dx = -1;
            dy = 14;
            break;
          case 1:
            dx = -1;
            dy = -5;
            break;
          case 2:
            dx = -1;
            dy = -5;
            break;
          case 3:
            dx = -1;
            dy = -5;
            break;
          default:
            break;
        }
      } else {
        switch (seat) {
          case 0:
            dx = -1;
            dy = 14;
            break;
          case 1:
            dx = -1;
            dy = -5;
            break;
          case 2:
            dx = -1;
            dy = -5;
            break;
          case 3:
            dx = -1;
            dy = -5;
            break;
          default:
            break;
        }
      }
    } else {
      switch (seat) {
        case 0:
          dx = -5;
          dy = 14;
          break;
        case 1:
          dx = -5;
          dy = -5;
          break;
        case 2:
          dx = -5;
          dy = -5;
          break;
        case 3:
          dx = -5;
          dy = -5;
          break;
        default:
          break;
      }
    }

    int stepX = this.offsetFor(true, false);
    int stepY = this.offsetFor(false, false);
    int capacity = GameEngine.setSizeOf(color);
    if (horizontal) {
      return (short) (this.pilePositions[color][0] + dx + (capacity - 1) * stepX);
    }
    return (short) (this.pilePositions[color][1] + dy + (capacity - 1) * stepY);
  }

  public final int offsetFor(boolean horizontal, boolean focused) {
    int seat = this.seat;
    if (focused) {
      seat = 0;
    }

    switch (seat) {
      case 0:
        return horizontal ? 0 : 4;
      case 1:
        return horizontal ? 0 : -4;
      case 2:
        return horizontal ? 0 : -4;
      case 3:
        return horizontal ? 0 : -4;
      default:
        return 0;
    }
  }

  public final boolean isOverflowCard(int card) {
    if (GameEngine.typeOf(card) == 1) {
      for (int i = 0; i < this.overflowCount; ++i) {
        if (card == this.overflowCards[i]) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Retries each side-lane tile through take-and-replay on this player while a target slot is
   * open. A copy is iterated because takeFromTable edits overflowCards.
   */
  public final void rebalance() {
    if (this.overflowCount <= 0) {
      return;
    }

    int count = this.overflowCount;
    byte[] pending = new byte[this.overflowCount];
    System.arraycopy(this.overflowCards, 0, pending, 0, this.overflowCount);

    for (int i = 0; i < count; ++i) {
      byte card = pending[i];
      if (this.bestColorFor(card, true) != -1) {
        this.takeFromTable(card, this, false, false);
      }
    }
  }

  public final void release() {
    this.portrait = null;
    this.handCards = null;
    this.tableCards = null;
    this.overflowCards = null;
    this.bankCards = null;
    this.propertyCounts = null;
    this.scores = null;
    chosenCards = null;
    paymentCandidates = null;

    for (int i = 0; i < this.tableCount; ++i) {
      this.tableActors[i].clear();
      this.tableActors[i] = null;
    }

    this.tableActors = null;
    this.pilePositions = null;
    this.remark = null;
  }

  /**
   * Each bonus type from 22 to 25 fires at most once per player, tracked by onceRemarksSaid. The counts
   * are not reset by startRound.
   */
  public final boolean trySayOnce(int type) {
    if (this.onceRemarksSaid[type - 22] == 0) {
      this.pickRemark(type);
      GameEngine.pushPlayState();
      GameEngine.setPlayState(17);
      this.onceRemarksSaid[type - 22] = 1;
      return true;
    }
    return false;
  }

  public final void remarkOnTutorialPlay() {
    if (!GameEngine.isTutorialMode()) {
      return;
    }

    if (GameEngine.roundCount == 0) {
      switch (GameEngine.typeOf(this.handCards[this.handSize - 1])) {
        case 0:
        case 1:
        case 2:
          this.trySayOnce(23);
          return;
        case 3:
        case 4:
        case 5:
          this.trySayOnce(24);
          break;
        case 6:
          this.trySayOnce(22);
          return;
        case 7:
          this.trySayOnce(22);
          return;
        default:
          break;
      }
    }
  }

  /**
   * The AI turn runs in three parts. It first tries to win, then builds a queue of up to three
   * tiles to play, then either plays the next queued tile or passes the turn. queue and queueCount
   * are static, so a queue that is only partly played carries over to the next call.
   */
  public final void playTurn() {
    if (this.ready && this.checkForWin()) {
      return;
    }

    if (this.ready && queueCount <= 0) {
      this.ready = false;
      this.refreshScores();
      // Only the top-scored hand tile (the sort is ascending) is queued, and only when its score
      // is positive and claims remain.
      if (this.playsLeft > 0 && this.handSize > 0 && this.scores[this.handSize - 1] > 0) {
        queue[queueCount++] = this.handCards[this.handSize - 1];
        int type = GameEngine.typeOf(this.handCards[this.handSize - 1]);
        // Without a winning plan, on difficulty 2, same-color hand cards follow a type 4/5 card in
        // the queue until the color would fill or the queue holds 3.
        if (this.difficulty != 0 && !this.hasWinningPlan && !this.hasWinningPlan && (type == 4 || type == 5)) {
          int color = GameEngine.currentColorOf(this.handCards[this.handSize - 1]);
          int count = this.countPropertiesFor(color, true, false);
          if (this.difficulty == 2 && count < GameEngine.setSizeOf(color)) {
            for (int i = 0; i < this.handSize && queueCount < 3 && count < GameEngine.setSizeOf(color); ++i) {
              byte handCard = this.handCards[i];
              int handType = GameEngine.typeOf(handCard);
              if (handType == 0 && color == GameEngine.currentColorOf(handCard) || handType == 2
                  || handType == 1 && (color == GameEngine.cardTable[handCard][1] || color == GameEngine.cardTable[handCard][2])) {
                queue[queueCount++] = handCard;
                ++count;
              }
            }
          }
        }
      }
    }

    // Pending planned moves are played first. While any remain, the queue waits.
    if (this.startPlannedMove()) {
      return;
    }

    GameEngine.actionCode = 0;
    GameEngine.doubleRentCount = 0;
    GameEngine.clearCardChain();
    if (queueCount > 0) {
      GameEngine.wholeSetMove = false;
      GameEngine.pushPlayState();
      --queueCount;
      GameEngine.actionCode = queue[queueCount];
      int kind;
      if ((kind = GameEngine.typeOf(GameEngine.actionCode)) == 4 || kind == 5) {
        int boost;
        // The boost is the number of double-rent cards spent, at most playsLeft - 1. Each one doubles
        // the charge through doubleRentCount. For example, 2 double-rent cards with playsLeft 2 give a boost of 1,
        // so the value is shifted left by 1.
        if ((boost = this.doubleRentCardCount) > this.playsLeft - 1) {
          boost = this.playsLeft - 1;
        }

        if (boost > 0) {
          GameEngine.doubleRentCount = boost;

          for (int i = 0; i < boost; ++i) {
            int doubleRentCard = this.findActionCard(7);
            this.removeFromHand(doubleRentCard, null);
            GameEngine.addToDiscardPile(doubleRentCard);
          }
        }
      }

      if (this.affectsOthers(GameEngine.actionCode)) {
        GameEngine.setPlayState(5);
      } else {
        GameEngine.setPlayState(3);
      }

      this.ready = true;
      this.remarkOnTutorialPlay();
    } else if (!this.trySayOnce(25)) {
      this.ready = true;
      GameEngine.advanceTurn();
    }

    // Checked again because playing a queued tile may have completed the third full pile.
    this.checkForWin();
  }

  public final boolean startPlannedMove() {
    if (plannedMoveCount <= 0) {
      return false;
    }
    if (plannedMoveCount > 0) {
      GameEngine.startCardTransfer(this.seat, this.seat, plannedMoves[plannedMoveCount - 1][0], -1, false, true);
    }

    return true;
  }

  /**
   * Chooses a target slot. For a pair tile, the side scored closer to full (need<<4 plus a
   * tie-break) wins if it can take a tile; otherwise the other side; -1 if neither. For a wild
   * tile, the best open slot needing fewer than four tiles wins: lowest value for humans, highest
   * for AI. If nothing qualifies, slot 0 is returned. With keepSlot false, the tile's current slot
   * is ignored or reopened.
   */
  public final int bestColorFor(int card, boolean keepSlot) {
    int kind;
    if ((kind = GameEngine.typeOf(card)) == 1) {
      short first = GameEngine.cardTable[card][1];
      short second = GameEngine.cardTable[card][2];
      int firstCapacity = GameEngine.setSizeOf(first);
      int secondCapacity = GameEngine.setSizeOf(second);
      int firstCount = this.propertyCounts[first];
      int secondCount = this.propertyCounts[second];
      if (!keepSlot) {
        if (GameEngine.currentColorOf(card) == first) {
          --firstCount;
        } else {
          --secondCount;
        }
      }

      int firstExtra = this.countHandPropertiesFor(first, card);
      int secondExtra = this.countHandPropertiesFor(second, card);
      if ((4 - firstCapacity + firstCount + firstExtra << 4) + GameEngine.rentFor(first, firstCapacity, 0)
          > (4 - secondCapacity + secondCount + secondExtra << 4) + GameEngine.rentFor(second, secondCapacity, 0) && this.hasRoomIn(first)) {
        return first;
      }
      if (this.hasRoomIn(second)) {
        return second;
      }
      if (this.hasRoomIn(first)) {
        return first;
      }
      return -1;
    }

    if (kind == 2) {
      int ownColor = -1;
      if (!keepSlot) {
        ownColor = GameEngine.currentColorOf(card);
      }

      int bestValue = -1;
      int bestColor = 0;

      for (int color = 0; color < 10; ++color) {
        int need;
        // `need` is 4 - capacity + count + other hand tiles, which measures closeness on a 0 to 4
        // scale whatever the capacity. Example: capacity 3 and count 2 gives need 3.
        if ((!this.isCompleteSet(color) || color == ownColor) && (need = 4 - GameEngine.setSizeOf(color) + this.propertyCounts[color] + this.countHandPropertiesFor(color, card)) < 4) {
          int value = (need << 8) + GameEngine.rentFor(color, this.propertyCounts[color] + 1, 0);
          if (this.isHuman) {
            if (value < bestValue || bestValue == -1) {
              bestColor = color;
              bestValue = value;
            }
          } else if (value >= bestValue || bestValue == -1) {
            bestColor = color;
            bestValue = value;
          }
        }
      }

      return bestColor;
    }

    return -1;
  }

  /**
   * Plans whether three or more colors can be completed by moving the movable pair and wild cards.
   * When that holds, hasWinningPlan is set and plannedMoves gets the moves for table cards that must
   * change color. If fewer than three colors are reachable, it returns early with no planned moves.
   */
  public final void planWildMoves() {
    byte[] settled = new byte[11];
    byte[] tableCover = new byte[11];
    byte[] handCover = new byte[11];
    byte[] twoColorCards = new byte[9];
    byte[] anyColorCards = new byte[2];
    int tableAnyColorCount = 0;
    int anyColorCount = 0;
    int twoColorCount = 0;
    this.hasWinningPlan = false;
    plannedMoveCount = 0;
    int completeSets = 0;
    int tableTwoColorCount = 0;

    // Melds: collect movable pair and wild tiles, count the fixed tiles per slot.
    for (int i = 0; i < this.tableCount; ++i) {
      int type;
      if ((type = GameEngine.typeOf(this.tableCards[i])) == 1 && this.isMovable(this.tableCards[i]) && !this.isOverflowCard(this.tableCards[i])) {
        ++tableCover[GameEngine.cardTable[this.tableCards[i]][1]];
        ++tableCover[GameEngine.cardTable[this.tableCards[i]][2]];
        twoColorCards[twoColorCount++] = this.tableCards[i];
        ++tableTwoColorCount;
      } else if (type == 2 && this.isMovable(this.tableCards[i])) {
        anyColorCards[anyColorCount++] = this.tableCards[i];
        ++tableAnyColorCount;
      } else if (type == 0 || type == 1 || type == 2) {
        int color = GameEngine.currentColorOf(this.tableCards[i]);
        ++tableCover[color];
        ++settled[color];
        if (settled[color] == GameEngine.setSizeOf(color)) {
          ++completeSets;
        }
      }
    }

    // Hand: the same for the tiles still held.
    for (int i = 0; i < this.handSize; ++i) {
      int type;
      if ((type = GameEngine.typeOf(this.handCards[i])) == 1) {
        ++handCover[GameEngine.cardTable[this.handCards[i]][1]];
        ++handCover[GameEngine.cardTable[this.handCards[i]][2]];
        twoColorCards[twoColorCount++] = this.handCards[i];
      } else if (type == 2) {
        anyColorCards[anyColorCount++] = this.handCards[i];
      } else if (type == 0) {
        ++handCover[GameEngine.currentColorOf(this.handCards[i])];
        ++settled[GameEngine.currentColorOf(this.handCards[i])];
      }
    }

    int reachable = 0;

    for (int color = 0; color < 10; ++color) {
      // This is an optimistic bound that counts every wild tile toward every slot. Fewer than
      // three reachable slots means no forcing plan can exist.
      if (GameEngine.setSizeOf(color) <= tableCover[color] + handCover[color] + anyColorCount) {
        ++reachable;
      }
    }

    if (reachable < 3) {
      return;
    }

    int twoColorLimit = twoColorCount;
    int tableTwoColorLimit = tableTwoColorCount;
    byte[] twoColorSnapshot = new byte[9];
    // The snapshot is iterated while twoColorCards itself shrinks. Without it, entries would be
    // skipped during the removal below.
    System.arraycopy(twoColorCards, 0, twoColorSnapshot, 0, 9);

    // Settle pair tiles where one side cannot be completed anyway.
    for (int i = 0; i < twoColorLimit; ++i) {
      byte twoColorCard = twoColorSnapshot[i];
      boolean fromTable = i < tableTwoColorLimit;
      short first = GameEngine.cardTable[twoColorCard][1];
      short second = GameEngine.cardTable[twoColorCard][2];
      // If either side of the pair cannot be completed anyway, the tile is settled at once on the
      // side that is closer to full instead of going to the search.
      if (handCover[first] + tableCover[first] < GameEngine.setSizeOf(first) || handCover[second] + tableCover[second] < GameEngine.setSizeOf(second)) {
        int firstNeed = 4 - GameEngine.setSizeOf(first) + settled[first];
        int secondNeed = 4 - GameEngine.setSizeOf(second) + settled[second];
        int color = GameEngine.currentColorOf(twoColorCard);
        // A side that would already be full, with the tile sitting elsewhere in a meld, is ruled
        // out by forcing its need to -1.
        if (firstNeed >= 4 && fromTable && color != first) {
          firstNeed = -1;
        }

        if (secondNeed >= 4 && fromTable && color != second) {
          secondNeed = -1;
        }

        if (firstNeed > secondNeed && first != color || secondNeed > firstNeed && second != color) {
          // Only table cards produce planned moves. Hand cards are placed when they are played.
          if (i < tableTwoColorLimit) {
            short other = color == first ? second : first;
            plannedMoves[plannedMoveCount][0] = twoColorCard;
            plannedMoves[plannedMoveCount][1] = (byte) other;
            ++plannedMoveCount;
            --tableTwoColorCount;
          }

          color = GameEngine.currentColorOf(twoColorCard) == first ? second : first;
        }

        ++settled[color];
        if (settled[color] == GameEngine.setSizeOf(color)) {
          ++completeSets;
        }

        for (int j = 0; j < twoColorCount; ++j) {
          if (twoColorCards[j] == twoColorCard) {
            System.arraycopy(twoColorCards, j + 1, twoColorCards, j, twoColorCount - j - 1);
            --twoColorCount;
          }
        }
      }
    }

    byte[] settledBase = new byte[11];
    System.arraycopy(settled, 0, settledBase, 0, 11);
    byte[] savedCodes = new byte[11];
    // GameEngine.chosenColors[13..23] holds the current side of each movable tile. setCurrentColor overwrites
    // those codes during the search, so they are saved here and restored after it.
    System.arraycopy(GameEngine.chosenColors, 13, savedCodes, 0, 11);
    int bestFull = completeSets;
    byte[] bestCodes = new byte[11];
    byte[] bestSettled = new byte[11];
    System.arraycopy(settled, 0, bestSettled, 0, 11);

    // Try every side assignment of the remaining pair tiles.
    for (int mask = 0; mask < 1 << twoColorCount; ++mask) {
      System.arraycopy(settledBase, 0, settled, 0, 11);
      int full = completeSets;

      for (int j = 0; j < twoColorCount; ++j) {
        byte color = GameEngine.setCurrentColor(twoColorCards[j], mask >> j & 1);
        ++settled[color];
        if (GameEngine.setSizeOf(color) == settled[color]) {
          ++full;
        }
      }

      // Only a strictly better completion count updates the plan, so ties keep the earliest mask.
      if (full > bestFull) {
        bestFull = full;
        System.arraycopy(GameEngine.chosenColors, 13, bestCodes, 0, 11);
        System.arraycopy(settled, 0, bestSettled, 0, 11);
      }
    }

    System.arraycopy(bestSettled, 0, settled, 0, 11);
    // Sorts the two wild tiles by code so that the assignment order is stable.
    if (anyColorCount > 1 && anyColorCards[0] > anyColorCards[1]) {
      byte swap = anyColorCards[1];
      anyColorCards[1] = anyColorCards[0];
      anyColorCards[0] = swap;
    }

    // Give each wild tile to the open slot nearest to completion.
    for (int i = 0; i < anyColorCount; ++i) {
      int bestNeed = -1;
      int bestColor = 0;

      for (int color = 0; color < 10; ++color) {
        int need;
        // A color qualifies only if it is not full and fewer than four cards are needed. The `>=`
        // comparison lets later colors win ties.
        if (GameEngine.setSizeOf(color) != settled[color] && (need = 4 - GameEngine.setSizeOf(color) + settled[color] + this.countHandPropertiesFor(color, -1)) < 4 && (need >= bestNeed || bestNeed == -1)) {
          bestColor = color;
          bestNeed = need;
        }
      }

      ++settled[bestColor];
      // Subtracting 48 maps a wild tile code into the same index space as chosenColors[13..]. This
      // assumes movable tile codes start at 48.
      bestCodes[anyColorCards[i] - 48] = (byte) bestColor;
      if (settled[bestColor] + this.countHandPropertiesFor(bestColor, -1) >= GameEngine.setSizeOf(bestColor)) {
        ++bestFull;
      }
    }

    // Puts back the live slot codes so that the search leaves the board state unchanged.
    System.arraycopy(savedCodes, 0, GameEngine.chosenColors, 13, 11);
    if (bestFull >= 3) {
      this.hasWinningPlan = true;
    }

    if (this.hasWinningPlan) {
      for (int i = 0; i < twoColorCount; ++i) {
        byte twoColorCard = twoColorCards[i];
        boolean fromTable = i < tableTwoColorCount;
        // A planned move is only emitted when the planned color differs from where the table card
        // currently is.
        if (GameEngine.currentColorOf(twoColorCard) != bestCodes[twoColorCard - 48] && fromTable) {
          plannedMoves[plannedMoveCount][0] = twoColorCard;
          plannedMoves[plannedMoveCount][1] = bestCodes[twoColorCard - 48];
          ++plannedMoveCount;
        }
      }

      for (int i = 0; i < anyColorCount; ++i) {
        byte anyColorCard = anyColorCards[i];
        boolean fromTable = i < tableAnyColorCount;
        if (fromTable && GameEngine.currentColorOf(anyColorCard) != bestCodes[anyColorCard - 48]) {
          plannedMoves[plannedMoveCount][0] = anyColorCard;
          plannedMoves[plannedMoveCount][1] = bestCodes[anyColorCard - 48];
          ++plannedMoveCount;
        }
      }

      return;
    }

    // With no winning plan, any planned moves recorded during pre-settling are discarded.
    plannedMoveCount = 0;
  }

  /**
   * Spends one counter card. If `initiated`, the selected and this seat are recorded; otherwise the
   * two are swapped back.
   */
  public final boolean tryCounterCard(boolean initiated) {
    if (initiated && !GameEngine.selectedPlayer.isHuman) {
      return false;
    }

    if (this.counterCardCount > 0) {
      if (initiated) {
        GameEngine.answeringSeat = GameEngine.selectedPlayer.seatNo;
        GameEngine.counteringSeat = this.seatNo;
      } else {
        int reserved = GameEngine.answeringSeat;
        GameEngine.answeringSeat = GameEngine.counteringSeat;
        GameEngine.counteringSeat = reserved;
      }

      int counterCard = this.findActionCard(6);
      this.removeFromHand(counterCard, null);
      GameEngine.addToDiscardPile(counterCard);
      GameEngine.pushByte(counterCard);
      if (initiated) {
        GameEngine.pushPlayState();
        GameEngine.actionCode = counterCard;
        GameEngine.setPlayState(30);
        GameEngine.pushPlayState();
        GameEngine.showPlayer(this);
        this.pickRemark(1);
        GameEngine.setPlayState(17);
      }

      return true;
    }
    return false;
  }

  public final void payDebt() {
    if (this.tryCounterCard(true)) {
      return;
    }

    // If the previous state was 16, the distribution is taken as already computed, and chosenCards is
    // reused as it is.
    if (GameEngine.lastState != 16) {
      GameEngine.debtLeft = this.debt;
      this.choosePayment(this.debt);
    }

    // `end` shrinks from chosenCount. Each subtype-8 concealed tile found walking backward is
    // swapped into the last free position, so all of them end up after the other chosen tiles.
    int end = chosenCount;

    // Move subtype-8 tiles to the end of the chosen set.
    for (int i = chosenCount - 1; i >= 0; --i) {
      if (GameEngine.typeOf(chosenCards[i]) == 7 && 8 == GameEngine.subtypeOf(chosenCards[i])) {
        --end;
        byte swap = chosenCards[i];
        chosenCards[i] = chosenCards[end];
        chosenCards[end] = swap;
      }
    }

    // A human picker receives every chosen tile directly and each move is logged. An AI picker
    // gets only the last chosen tile handed over through the prompt path.
    if (GameEngine.selectedPlayer.isHuman) {
      for (int i = 0; i < chosenCount; ++i) {
        GameEngine.paymentCards[GameEngine.paymentCardCount] = chosenCards[i];
        GameEngine.payerSeats[GameEngine.paymentCardCount] = (byte) this.seat;
        ++GameEngine.paymentCardCount;
        this.giveCard(chosenCards[i], false);
      }

      GameEngine.popPlayState();
      return;
    }

    if (chosenCount > 0) {
      this.giveCardAnimated(chosenCards[chosenCount - 1]);
      return;
    }

    GameEngine.popPlayState();
  }

  /**
   * Picks a subset of the bank cards (then table cards) whose widths reach `amount`, storing it
   * in the static chosenCards/chosenCount with paymentRemainder as the leftover. paymentRemainder stays positive while
   * the amount is not reached, is 0 on an exact hit, and is negative for an overshoot. The results
   * are static, so every player shares one result and the latest call wins.
   */
  public final void choosePayment(int amount) {
    int remaining = amount;
    chosenCount = 0;
    paymentRemainder = amount;
    paymentCandidateCount = 0;

    int start;
    // Finds the first bank card whose width is at least the amount. The scan then walks back
    // from there toward the smaller widths, so the first card tried is the smallest one that can
    // cover the amount alone.
    for (start = 0; start < this.bankCount - 1 && GameEngine.bankValueOf(this.bankCards[start]) < amount; ++start) {
    }

    for (int i = start; i >= 0 && i < this.bankCount; --i) {
      // tryPaymentCard returns 0 on an exact hit. No better subset exists after that, so the search
      // stops early.
      if ((remaining = tryPaymentCard(this.bankCards[i], remaining)) == 0) {
        return;
      }
    }

    // A paymentRemainder of 0 or less means the bank cards already reached the amount. In that case
    // table cards are not touched.
    if (paymentRemainder <= 0) {
      return;
    }

    // Mode 1 scores the meld tiles for giving away, and sorting by that score sets the order in
    // which they join paymentCandidates.
    this.scoreEach(this.tableCount, this.tableCards, 1);
    GameEngine.quickSort(this.tableCards, null, this.scores, 0, this.tableCount - 1);

    // The empty loop body is intended; the condition does the work, feeding meld tiles until the
    // amount is met.
    for (int i = 0; i < this.tableCount && (remaining = tryPaymentCard(this.tableCards[i], remaining)) > 0; ++i) {
    }

    // A negative remainder means an overshoot. On non-zero difficulty, trailing chosen tiles are
    // dropped whenever the amount stays covered without them.
    if (this.difficulty != 0 && remaining < 0) {
      this.scoreEach(chosenCount, chosenCards, 1);
      GameEngine.quickSort(chosenCards, null, this.scores, 0, chosenCount - 1);
      int count = chosenCount;
      System.arraycopy(chosenCards, 0, paymentCandidates, 0, chosenCount);

      // Drop chosen cards that are not needed to reach the amount.
      for (int i = count - 1; i >= 0; --i) {
        byte card = paymentCandidates[i];
        int width = GameEngine.bankValueOf(card);
        // The example figures are made up. If remaining = -3 and width = 2, the result is -1 ≤ 0,
        // so the tile can go. canTakeCard also has to agree, so paired tile groups are not split.
        if (remaining + width <= 0 && this.canTakeCard(card)) {
          remaining += width;
          this.removeFromChosen(paymentCandidates[i]);
        }
      }
    }
  }

  /**
   * Greedy step of the subset search over the static paymentCandidates. A positive `remaining` means the amount
   * is still short and the card is appended. Zero or negative means already over, and the card
   * swaps out the paymentCandidates entry that leaves the smallest non-negative excess.
   */
  public static final int tryPaymentCard(int card, int remaining) {
    int width;
    if ((width = GameEngine.bankValueOf(card)) == 0) {
      return remaining;
    }

    int result;
    if (remaining <= 0) {
      int bestRest = -100;
      int bestIndex = -1;

      for (int i = 0; i < paymentCandidateCount; ++i) {
        int rest;
        // `bestIndex == -1` makes the first paymentCandidates entry always count as a candidate, even when its
        // rest is negative. With paymentCandidateCount 0 bestIndex stays -1 and the result is -100.
        if ((rest = remaining + GameEngine.bankValueOf(paymentCandidates[i]) - width) < bestRest && rest >= 0 || bestIndex == -1) {
          bestIndex = i;
          bestRest = rest;
        }
      }

      result = bestRest;
      if (bestIndex != -1) {
        result = bestRest;
        System.arraycopy(paymentCandidates, bestIndex + 1, paymentCandidates, bestIndex, paymentCandidateCount - bestIndex - 1);

        int pos;
        // Keeps paymentCandidates ordered by descending width when the new card replaces the removed one.
        for (pos = 0; pos < paymentCandidateCount - 1 && width <= GameEngine.bankValueOf(paymentCandidates[pos]); ++pos) {
        }

        System.arraycopy(paymentCandidates, pos, paymentCandidates, pos + 1, paymentCandidateCount - pos - 1);
        paymentCandidates[pos] = (byte) card;
      }

      // Only overshoots (result ≤ 0) that come closer to zero than the current best replace the
      // best set.
      if (result <= 0 && result > paymentRemainder) {
        paymentRemainder = result;
        chosenCount = paymentCandidateCount;
        System.arraycopy(paymentCandidates, 0, chosenCards, 0, chosenCount);
      }
    } else {
      // An exact hit ends the search. paymentRemainder 0 tells choosePayment to stop.
      if (width == remaining) {
        paymentCandidates[paymentCandidateCount++] = (byte) card;
        chosenCount = paymentCandidateCount;
        System.arraycopy(paymentCandidates, 0, chosenCards, 0, chosenCount);
        paymentRemainder = 0;
        return 0;
      }

      if (width < remaining) {
        result = remaining - width;
        paymentCandidates[paymentCandidateCount++] = (byte) card;
        // Because of the `|| paymentRemainder > 0` branch, the best set is copied whenever the target has
        // not been reached yet, not only when the remainder improves.
        if (result > paymentRemainder && paymentRemainder > 0 || paymentRemainder > 0) {
          chosenCount = paymentCandidateCount;
          System.arraycopy(paymentCandidates, 0, chosenCards, 0, chosenCount);
          paymentRemainder = result;
        }
      } else {
        result = remaining - width;
        paymentCandidates[paymentCandidateCount++] = (byte) card;
        // An overshoot replaces the best set if it is larger than the current best, or if the best
        // so far still fell short.
        if (result > paymentRemainder || paymentRemainder > 0) {
          paymentRemainder = result;
          chosenCount = paymentCandidateCount;
          System.arraycopy(paymentCandidates, 0, chosenCards, 0, chosenCount);
        }
      }
    }

    return result;
  }

  /**
   * True unless the tile is a pair or wild tile in a full pile that has a concealed tile on top.
   */
  public final boolean isMovable(int card) {
    int type = GameEngine.typeOf(card);
    int color = GameEngine.currentColorOf(card);
    boolean full = this.isCompleteSet(color);
    if (type != 1 && type != 2 || !full || this.buildingCountOf(color) <= 0) {
      return true;
    }
    return false;
  }

  public final void removeFromChosen(int card) {
    for (int i = 0; i < chosenCount; ++i) {
      if (card == chosenCards[i]) {
        System.arraycopy(chosenCards, i + 1, chosenCards, i, chosenCount - i - 1);
        --chosenCount;
        return;
      }
    }
  }

  /**
   * Decides whether `card` may be dropped from chosenCards without breaking a tie between building
   * cards and pile cards. A subtype-8 card may go only while its subtype-9 partner is chosen and
   * no pile card of that color is. A pile card over one building needs a chosen subtype 8,
   * and one over two buildings needs two chosen tokens.
   */
  public final boolean canTakeCard(int card) {
    int type;
    if ((type = GameEngine.typeOf(card)) == 7) {
      int subtype = GameEngine.subtypeOf(card);
      int token = GameEngine.buildingColorOf(card);
      if (subtype == 8) {
        boolean hasFollower = false;
        boolean hasPlain = false;

        for (int i = 0; i < chosenCount; ++i) {
          byte chosen = chosenCards[i];
          int chosenType = GameEngine.typeOf(chosen);
          if (this.buildingCountOf(token) > 1 && chosenType == 7 && GameEngine.subtypeOf(chosen) == 9 && GameEngine.buildingColorOf(chosen) == token) {
            hasFollower = true;
          }

          if (chosenType == 0 || chosenType == 1 || chosenType == 2 && GameEngine.currentColorOf(chosen) == token) {
            hasPlain = true;
          }
        }

        if (!hasPlain && hasFollower) {
          return true;
        }
        return false;
      }

      if (subtype == 9) {
        boolean hasLead = false;
        boolean hasPlain = false;

        for (int i = 0; i < chosenCount; ++i) {
          byte chosen = chosenCards[i];
          int chosenType;
          if ((chosenType = GameEngine.typeOf(chosen)) == 7 && GameEngine.subtypeOf(chosen) == 8 && GameEngine.buildingColorOf(chosen) == token) {
            hasLead = true;
          }

          if (chosenType == 0 || chosenType == 1 || chosenType == 2 && GameEngine.currentColorOf(chosen) == token) {
            hasPlain = true;
          }
        }

        if (!hasPlain && !hasLead) {
          return true;
        }
        return false;
      }
    } else if (type == 0 || type == 1 || type == 2) {
      int color = GameEngine.currentColorOf(card);
      byte buildings;
      if ((buildings = this.buildingCountOf(color)) == 1) {
        for (int i = 0; i < chosenCount; ++i) {
          byte chosen;
          if (GameEngine.typeOf(chosen = chosenCards[i]) == 7 && GameEngine.subtypeOf(chosen) == 8 && GameEngine.buildingColorOf(chosen) == color) {
            return true;
          }
        }

        return false;
      }

      if (buildings == 2) {
        int matches = 0;

        for (int i = 0; i < chosenCount; ++i) {
          byte chosen;
          if (GameEngine.typeOf(chosen = chosenCards[i]) == 7 && GameEngine.buildingColorOf(chosen) == color && ++matches == 2) {
            return true;
          }
        }

        return false;
      }
    }

    return true;
  }

  public final boolean isSelectableForPayment(int card) {
    int kind;
    if ((kind = GameEngine.typeOf(card)) == 7 && GameEngine.buildingLocationOf(card) >= 0) {
      int token = GameEngine.buildingColorOf(card);
      if (GameEngine.subtypeOf(card) == 8 && this.buildingCountOf(token) > 1) {
        for (int i = 0; i < chosenCount; ++i) {
          byte chosen;
          if (GameEngine.typeOf(chosen = chosenCards[i]) == 7 && GameEngine.subtypeOf(chosen) == 9 && GameEngine.buildingColorOf(chosen) == token) {
            return true;
          }
        }

        return false;
      }
    } else if (kind == 0 || kind == 1) {
      return this.canTakeCard(card);
    }

    return true;
  }

  /**
   * Hand tiles are trimmed from the front, which is the lowest-scored end after refreshScores,
   * until seven remain.
   */
  public final void trimHand() {
    while (this.handSize > 7) {
      byte card = this.handCards[0];
      this.removeFromHand(card, null);
      GameEngine.addToDiscardPile(card);
    }
  }

  public final void scoreEach(int count, byte[] tiles, int mode) {
    for (int i = 0; i < count; ++i) {
      this.scores[i] = GameEngine.scoreCard(tiles[i], mode, this, false);
    }
  }

  public final void refreshScores() {
    if (this.difficulty != 0) {
      this.planWildMoves();
    }

    this.scoreEach(this.handSize, this.handCards, 0);
    GameEngine.quickSort(this.handCards, null, this.scores, 0, this.handSize - 1);
  }

  public final boolean affectsOthers(int card) {
    int kind;
    if ((kind = GameEngine.typeOf(card)) == 3) {
      int subtype;
      if ((subtype = GameEngine.subtypeOf(card)) != 0 && subtype != 8 && subtype != 7 && subtype != 9) {
        return true;
      }
    } else if (kind == 4 || kind == 5) {
      return true;
    }

    return false;
  }
}
