package unnamed;

public final class Player2 implements Layout {
  public static final int[] TURN_ORDER = {1, 0, 2, 1, 0, 2, 2};
  public int handSize;
  public int pendingTile = 0;
  public int secondaryCount = 0;
  public int layer = 0;
  public int phase = 0;
  public int delayA;
  public int delayB;
  public byte[] handTiles;
  public int meldCount;
  public byte[] meldTiles;
  public int sideCount;
  public byte[] sideTiles;
  public int sortedCount;
  public byte[] sortedTiles;
  public boolean isHuman;
  public boolean active;
  public int valueSum;
  public int windCount;
  public int dragonCount;
  public int seatNo;
  public int roundWind;
  public int kanCount;
  public int variant;
  public int pairCount;
  public int distinctCount;
  public byte[] countByType;
  public byte[] concealedCount;
  public SpriteUnit scorer;
  public SpriteUnit[] slots;
  public short[][] coords;
  public Bitmap ai;
  public int baseX;
  public int baseY;
  public int offsetX;
  public int offsetY;
  public int pendingScore;
  public boolean firstTurn;
  public int ruleIndex;
  public int difficulty;
  public int sumA;
  public int sumB;
  public int sumC;
  public int sumD;
  public static final int[][] RULE_TABLE = {{105, 109, 108, 107, 106, 100, 120, 120, 190, 231, 231, 206, 206, 206, 206, 1000, 900, 800, 119}, {205, 209, 208, 207, 206, 200, 100, 100, 170, 231, 231, 6, 6, 6, 206, 1000, 900, 800, 199}, {205, 209, 208, 207, 206, 200, 100, 100, 170, 231, 231, 206, 206, 206, 206, 1000, 900, 800, 500}};
  public int[] scores;
  public static int bestCount;
  public static byte[] bestSet;
  public static int suggestionCount;
  public static byte[][] suggestions = new byte[11][2];
  public static int queueCount;
  public static byte[] queue = new byte[3];
  public static int bestScore;
  public static int poolCount;
  public static byte[] pool;
  public boolean ready;
  public boolean forcedFlag;
  public int[] rule;
  public int[] bonusTaken = new int[4];
  // Read by GameEngine.paintMessage (text 238 when 1, else 239); nothing sets it yet.
  public int promptKind;

  public Player2(int seatNo, int variant, int difficulty) {
    this.handTiles = new byte[12];
    this.meldTiles = new byte[39];
    this.sideTiles = new byte[11];
    this.sortedTiles = new byte[67];
    this.countByType = new byte[11];
    this.concealedCount = new byte[11];
    this.seatNo = seatNo;
    this.roundWind = seatNo;
    this.pendingTile = 0;
    this.secondaryCount = 0;
    this.layer = 0;
    this.phase = 0;
    this.delayA = 0;
    this.delayB = 0;
    this.variant = variant;
    // The scorer unit carries seat and variant. setupWind calls loadStats on it, so it has to
    // exist first.
    this.scorer = new SpriteUnit(3, 0, 0, new byte[]{(byte) this.roundWind, 22, (byte) variant}, null);
    this.scores = new int[106];
    // bestSet and pool are static, so constructing another player replaces the shared buffers.
    bestSet = new byte[106];
    pool = new byte[106];
    this.slots = new SpriteUnit[39];
    this.coords = new short[11][2];
    this.rule = new int[19];
    this.ai = new Bitmap();
    if (variant < 0) {
      this.active = false;
    } else {
      this.active = true;
    }

    this.difficulty = difficulty;
  }

  public final void startRound(int wind) {
    this.handSize = 0;
    this.meldCount = 0;
    this.sortedCount = 0;
    this.valueSum = 0;
    this.pairCount = 0;
    this.kanCount = 0;
    this.distinctCount = 0;
    this.windCount = 0;
    this.dragonCount = 0;
    this.firstTurn = true;
    this.pendingTile = 0;
    this.secondaryCount = 0;
    this.layer = 0;
    this.delayA = 0;
    this.delayB = 0;
    this.phase = 0;
    this.sumA = 0;
    this.sumB = 0;
    this.sumC = 0;
    this.sumD = 0;
    this.ready = true;

    for (int i = 0; i < 11; ++i) {
      this.countByType[i] = 0;
      this.concealedCount[i] = 0;
    }

    if (this.variant >= 0) {
      this.isHuman = false;
      this.active = true;
    }

    this.roundWind = wind;
    this.seatNo = wind;
    this.setupWind();
    int index = 2;
    if (this.variant >= 0) {
      index = TURN_ORDER[this.variant];
    }

    // Players with a negative variant use RULE_TABLE row 2.
    this.setRuleIndex(index);
  }

  public final void resetRound() {
    this.ready = true;
    queueCount = 0;
  }

  public final void setupWind() {
    if (this.roundWind == 3) {
      this.baseX = Layout.shortHeightBCopy;
      this.baseY = 30;
      this.offsetX = -99;
      this.offsetY = -99;
    } else if (this.roundWind == 2) {
      this.baseX = Layout.shortHeightC;
      this.baseY = 30;
      this.offsetX = -99;
      this.offsetY = -99;
    } else if (this.roundWind == 1) {
      this.baseX = 21;
      this.baseY = 30;
      this.offsetX = -99;
      this.offsetY = -99;
    } else {
      this.baseX = 10;
      this.baseY = 110;
    }

    this.scorer.loadStats();
  }

  public final void setRuleIndex(int ruleIndex) {
    this.ruleIndex = ruleIndex;
    // Rows must hold at least 19 entries.
    System.arraycopy(RULE_TABLE[ruleIndex], 0, this.rule, 0, 19);
  }

  public final byte tileAt(int slot) {
    return this.countByType[slot];
  }

  public final byte concealedAt(int slot) {
    return this.concealedCount[slot];
  }

  /**
   * Counts how many tiles could fill `slot`: those in the pile, plus movable meld pair/wild tiles
   * that could be moved there. When includeHand is set and difficulty is 2, hand tiles count as
   * well. Difficulty 0 sees only the pile. When `record` is set, it rewrites the static
   * suggestions list with the moves it used.
   */
  public final int countWithMelds(int slot, boolean record, boolean includeHand) {
    int capacity = GameEngine.setSizeOf(slot);
    int count = this.tileAt(slot);
    if (this.difficulty == 0) {
      return count;
    }

    if (record) {
      suggestionCount = 0;
    }

    // A pile that is already full needs no moves, so the suggestions list stays empty.
    if (count == capacity) {
      return capacity;
    }

    for (int i = 0; i < this.meldCount; ++i) {
      byte meldTile = this.meldTiles[i];
      int type = GameEngine.typeOf(meldTile);
      if (GameEngine.currentColorOf(meldTile) != slot) {
        if (type == 1 && this.isSafeToDiscard(meldTile)) {
          // Calling setCurrentColor-style resolveCurrentColor with -1 flips the pair tile to its other side.
          // Only a flip that lands on this slot counts.
          if (GameEngine.resolveCurrentColor(meldTile, -1, false) == slot) {
            ++count;
            if (record) {
              suggestions[suggestionCount][0] = meldTile;
              suggestions[suggestionCount][1] = (byte) slot;
              ++suggestionCount;
            }

            if (count == capacity) {
              break;
            }
          }
        } else if (type == 2 && this.isSafeToDiscard(meldTile)) {
          ++count;
          if (record) {
            suggestions[suggestionCount][0] = meldTile;
            suggestions[suggestionCount][1] = (byte) slot;
            ++suggestionCount;
          }

          if (count == capacity) {
            break;
          }
        }
      }
    }

    if (includeHand && this.difficulty == 2) {
      for (int i = 0; i < this.handSize; ++i) {
        byte handTile = this.handTiles[i];
        int type = GameEngine.typeOf(handTile);
        // Hand tiles are not capped at capacity, so the count returned can go above the slot
        // capacity.
        if (type == 0 && slot == GameEngine.currentColorOf(handTile) || type == 2
            || type == 1 && (slot == GameEngine.cardTable[handTile][1] || slot == GameEngine.cardTable[handTile][2])) {
          ++count;
        }
      }
    }

    return count;
  }

  public final int countOwnedOf(int tile) {
    SpriteUnit unit;
    if ((unit = this.findSlot(tile)) == null) {
      return 0;
    }
    return unit.data[2];
  }

  public final void addToHand(int tile) {
    // Out-of-range codes and additions to a full 12-tile hand are ignored.
    if (tile < 0 || tile >= 106 || this.handSize == 12) {
      return;
    }

    if (GameEngine.typeOf(tile) == 3) {
      if (GameEngine.subtypeOf(tile) == 6) {
        ++this.windCount;
      } else if (GameEngine.subtypeOf(tile) == 7) {
        ++this.dragonCount;
      }
    }

    this.handTiles[this.handSize++] = (byte) (tile & 255);
    if (GameEngine.typeOf(tile) == 7) {
      GameEngine.setBuildingColor(tile, -2);
    }
  }

  public final boolean removeFromHand(int tile, Player2 receiver) {
    boolean removed = false;

    for (int i = 0; i < this.handSize; ++i) {
      if ((this.handTiles[i] & 255) == tile) {
        System.arraycopy(this.handTiles, i + 1, this.handTiles, i, this.handSize - i - 1);
        --this.handSize;
        removed = true;
        break;
      }
    }

    if (removed && GameEngine.typeOf(tile) == 3) {
      if (GameEngine.subtypeOf(tile) == 6 && this.windCount > 0) {
        --this.windCount;
      }

      if (GameEngine.subtypeOf(tile) == 7 && this.dragonCount > 0) {
        --this.dragonCount;
      }
    }

    if (receiver != null) {
      receiver.addToHand(tile);
    }

    return removed;
  }

  public final int findWindTile(int subtype) {
    for (int i = 0; i < this.handSize; ++i) {
      byte handTile = this.handTiles[i];
      if (GameEngine.typeOf(handTile) == 3 && GameEngine.subtypeOf(handTile) == subtype) {
        return handTile;
      }
    }

    return 0;
  }

  public final int countExcluding(int slot, int excluded) {
    int count = 0;

    for (int i = 0; i < this.handSize; ++i) {
      byte tile = this.handTiles[i];
      if (excluded != tile) {
        int type;
        if ((type = GameEngine.typeOf(tile)) == 0 && GameEngine.currentColorOf(tile) == slot) {
          ++count;
        } else if (type == 1 && (slot == GameEngine.cardTable[tile][1] || slot == GameEngine.cardTable[tile][2])) {
          ++count;
        }
      }
    }

    return count;
  }

  /**
   * A type-7 tile lands on the highest qualifying slot. If there is none, it is discarded into the
   * sorted pile.
   */
  public final boolean tryConcealedKan(int tile) {
    if (GameEngine.typeOf(tile) != 7) {
      return false;
    }
    int target = -1;
    int subtype = GameEngine.subtypeOf(tile);

    for (int slot = 0; slot < 10; ++slot) {
      if (this.hasTileOfType(subtype, slot)) {
        target = slot;
      }
    }

    if (target != -1) {
      this.assignTo(tile, target);
      return true;
    }
    this.discardTile(tile);
    return false;
  }

  public final void discardTile(int tile) {
    this.insertSorted(tile, true, -1);
  }

  public final void insertSortedAt(int tile, int target) {
    this.insertSorted(tile, true, target);
  }

  public final void insertSorted(int tile, boolean notify) {
    this.insertSorted(tile, notify, -1);
  }

  /**
   * Inserts `tile` into sortedTiles, kept in ascending width order, and adds its width to
   * valueSum. Equal widths go before existing ones.
   */
  public final void insertSorted(int tile, boolean notify, int target) {
    byte value = (byte) tile;
    int pos = 0;

    while (pos < this.sortedCount && GameEngine.bankValueOf(this.sortedTiles[pos]) < GameEngine.bankValueOf(value & 255)) {
      ++pos;
    }

    System.arraycopy(this.sortedTiles, pos, this.sortedTiles, pos + 1, this.sortedCount - pos);
    this.sortedTiles[pos] = value;
    ++this.sortedCount;
    this.valueSum += GameEngine.bankValueOf(tile);
    GameEngine.dirtyFlags |= 65535;
    if (GameEngine.typeOf(tile) == 7) {
      GameEngine.setBuildingColor(tile, -1);
    }

    if (notify) {
      GameEngine.showAmountFor(0, this.baseX, this.baseY, GameEngine.bankValueOf(tile), 0, target);
    }
  }

  /**
   * The receiver gets the tile even when it was not found here.
   */
  public final void removeSorted(int tile, Player2 receiver) {
    boolean removed = false;
    int pos = 0;

    while (pos < this.sortedCount) {
      if ((this.sortedTiles[pos] & 255) != tile) {
        ++pos;
      } else {
        System.arraycopy(this.sortedTiles, pos + 1, this.sortedTiles, pos, this.sortedCount - pos - 1);
        this.valueSum -= GameEngine.bankValueOf(tile);
        --this.sortedCount;
        removed = true;
        break;
      }
    }

    if (removed) {
      GameEngine.showAmountFor(0, this.baseX, this.baseY, -GameEngine.bankValueOf(tile), 0, this.roundWind);
    }

    if (receiver != null) {
      receiver.insertSortedAt(tile, receiver.roundWind);
    }
  }

  public final void addMeld(int tile, boolean faceUp) {
    this.addMeld(tile, faceUp, false);
  }

  /**
   * Adds a meld unit to `lane`, or to side lane 10 when `side` is set. pairCount goes up when the
   * pile becomes full, and distinctCount on the first tile in a lane. The meld list is then
   * re-sorted by mode-2 score.
   */
  public final void addMeld(int tile, boolean faceUp, boolean side) {
    int lane = GameEngine.currentColorOf(tile);
    byte count = this.tileAt(lane);
    if (side) {
      lane = 10;
      // The side tile was already appended, so its depth is sideCount - 1.
      count = (byte) (this.sideCount - 1);
      GameEngine.setCurrentColor(tile, 10);
    }

    ++this.countByType[lane];
    // pairCount counts full piles. Three of them win the round, as tryCompleteSet checks.
    if (!side && this.isFullPile(lane)) {
      ++this.pairCount;
    }

    if (this.countByType[lane] == 1) {
      ++this.distinctCount;
    }

    this.meldTiles[this.meldCount++] = (byte) tile;
    SpriteUnit unit = new SpriteUnit(1, 0, 0, new byte[]{(byte) tile, (byte) this.roundWind, (byte) lane, count}, null);
    if (!faceUp) {
      unit.flags |= 16;
    }
    GameEngine.dirtyFlags |= 8;
    this.scoreEach(this.meldCount, this.meldTiles, 2);
    GameEngine.quickSort(this.meldTiles, null, this.scores, 0, this.meldCount - 1);
  }

  public final void addConcealed(int tile, int slot) {
    ++this.concealedCount[slot];
    new SpriteUnit(2, 0, 0, new byte[]{(byte) tile, (byte) this.roundWind, (byte) slot}, null);
    this.meldTiles[this.meldCount++] = (byte) tile;
    GameEngine.dirtyFlags |= 8;
  }

  public final void playTile(int tile, boolean faceUp) {
    this.handleTile(tile, faceUp, -1);
  }

  /**
   * Places a pile tile, i.e. type 0 plain, 1 pair or 2 wild. AI tiles first get a slot, either
   * from scoring or from the given target. If the pile is already full, a pair or wild tile is
   * displaced, or the tile goes to the side lane.
   */
  public final void handleTile(int tile, boolean faceUp, int target) {
    int type = GameEngine.typeOf(tile);
    if (!this.isHuman && (type == 1 || type == 2)) {
      if (target < 0) {
        GameEngine.scoreForPlay(tile, this, true);
      } else if (type == 1) {
        if (GameEngine.currentColorOf(tile) != target) {
          GameEngine.setCurrentColor(tile, -1);
        }
      } else if (type == 2) {
        GameEngine.setCurrentColor(tile, target);
      }
    }

    if (this.isFullPile(GameEngine.currentColorOf(tile))) {
      if (type == 0) {
        this.tryDiscardPair(tile, faceUp);
      } else if (type == 1) {
        if (this.tryDiscardPair(tile, faceUp)) {
          return;
        }

        // Flips the pair tile to its other side before retrying. If both sides are full and cannot
        // give up a wild, it is parked on side lane 10.
        GameEngine.setCurrentColor(tile, -1);
        if (!this.isFullPile(GameEngine.currentColorOf(tile))) {
          this.addMeld(tile, faceUp);
        } else if (!this.tryDiscardPair(tile, faceUp)) {
          this.sideTiles[this.sideCount++] = (byte) tile;
          this.addMeld(tile, faceUp, true);
        }
      } else if (type == 2) {
        GameEngine.scoreForPlay(tile, this, true);
        this.addMeld(tile, faceUp);
      }
    } else {
      this.addMeld(tile, faceUp);
    }
  }

  public final void assignTo(int tile, int slot) {
    GameEngine.setBuildingColor(tile, slot);
    this.addConcealed(tile, slot);
  }

  /**
   * Makes room in a full pile by pulling out a wild tile, or failing that a pair tile (flipped to
   * its other side), and replaying it after the new tile is added. For a pair tile with no wild
   * present, it returns false and changes nothing.
   */
  public final boolean tryDiscardPair(int tile, boolean faceUp) {
    int slot = GameEngine.currentColorOf(tile);
    byte count = this.tileAt(slot);
    byte pairTile = -1;
    byte wildTile = -1;

    // Assumes a full pile holds a unit at every depth, 0 to count-1. findAt returning null there
    // would throw.
    for (int i = 0; i < count; ++i) {
      byte placed = this.findAt(slot, i).data[0];
      int placedType = GameEngine.typeOf(placed);
      if (placedType == 1) {
        pairTile = placed;
      } else if (placedType == 2) {
        wildTile = placed;
      }
    }

    int type = GameEngine.typeOf(tile);
    if (type == 0) {
      if (wildTile != -1) {
        this.takeMeldTile(wildTile, null, false);
        this.addMeld(tile, faceUp);
        this.playTile(wildTile, true);
      } else {
        // With no wild tile found, pairTile may still be -1 if the pile has no pair tile either.
        this.takeMeldTile(pairTile, null, false);
        this.addMeld(tile, faceUp);
        GameEngine.setCurrentColor(pairTile, -1);
        this.playTile(pairTile, true);
      }
    } else if (type == 1) {
      if (wildTile == -1) {
        return false;
      }

      this.takeMeldTile(wildTile, null, false);
      this.addMeld(tile, faceUp);
      this.playTile(wildTile, true);
    }

    return true;
  }

  public final void takeMeldTile(int tile, Player2 receiver, boolean faceUp) {
    this.takeMeldTile(tile, receiver, faceUp, true);
  }

  /**
   * Reverses addMeld or addConcealed for `tile` and optionally hands it to `receiver`. Counters
   * must drop in the same order they rose: the side-lane entry, then pairCount (read while the
   * lane is still full), then countByType and distinctCount.
   */
  public final void takeMeldTile(int tile, Player2 receiver, boolean faceUp, boolean rebalance) {
    int type = GameEngine.typeOf(tile);
    int ownedSlot = 0;
    if (type == 7) {
      // Reads the concealed slot before removeSlot clears the unit that stores it.
      ownedSlot = this.countOwnedOf(tile);
    }

    this.removeSlot(tile);

    for (int i = 0; i < this.meldCount; ++i) {
      if ((this.meldTiles[i] & 255) == tile) {
        System.arraycopy(this.meldTiles, i + 1, this.meldTiles, i, this.meldCount - i - 1);
        --this.meldCount;
        break;
      }
    }

    if (type == 7) {
      --this.concealedCount[ownedSlot];
      if (receiver != null) {
        if (GameEngine.subtypeOf(GameEngine.actionCode) == 5) {
          receiver.addConcealed(tile, ownedSlot);
        } else {
          receiver.tryConcealedKan(tile);
        }
      }
    } else {
      int lane = GameEngine.currentColorOf(tile);
      if (this.isInMeld(tile)) {
        lane = 10;

        for (int i = 0; i < this.sideCount; ++i) {
          if (this.sideTiles[i] == tile) {
            System.arraycopy(this.sideTiles, i + 1, this.sideTiles, i, this.sideCount - i - 1);
            break;
          }
        }

        --this.sideCount;
      } else if (this.isFullPile(lane)) {
        --this.pairCount;
      }

      --this.countByType[lane];
      if (this.countByType[lane] == 0) {
        --this.distinctCount;
      }

      this.updateCoords(true, false);
      if (receiver != null) {
        receiver.playTile(tile, !faceUp);
      }
    }

    // rebalance itself calls this method with rebalance=false, which avoids recursion.
    if (rebalance) {
      this.rebalance();
    }

    this.scoreEach(this.meldCount, this.meldTiles, 2);
    GameEngine.quickSort(this.meldTiles, null, this.scores, 0, this.meldCount - 1);
  }

  /**
   * Plays `tile` as either a normal action or a scoring discard. Type 6 tiles are always scoring.
   * For AI, a matching last suggestion supplies the target slot and is consumed.
   */
  public final void tryAction(int tile, boolean scoring, boolean faceUp) {
    int kind;
    if ((kind = GameEngine.typeOf(tile)) == 6) {
      scoring = true;
    }

    boolean fromHand = this.removeFromHand(tile, null);
    byte target = -1;
    // Consumes the suggestion only for meld tiles, i.e. when the tile was not removed from the
    // hand.
    if (!this.isHuman && !fromHand && suggestionCount > 0 && tile == suggestions[suggestionCount - 1][0]) {
      target = suggestions[suggestionCount - 1][1];
      --suggestionCount;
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
    if (!scoring && this.isActionAllowed(tile, true) || scoring && this.isScoring(tile)) {
      GameEngine.actionCode = tile;
      switch (kind) {
        case 0:
        case 1:
        case 2:
          this.handleTile(tile, faceUp, target);
          break;
        case 3:
        case 4:
        case 5:
        case 7:
          if (scoring) {
            this.discardTile(tile);
            break;
          }
          this.performAction(tile);
          break;
        case 6:
          this.discardTile(tile);
          break;
        default:
          break;
      }
    }

    // State 16 leaves kanCount as it is. Otherwise each action uses up one claim and sets the
    // level to 3 - kanCount.
    if (stateBefore != 16 && (!this.isHuman || !GameEngine.unlimitedPlays) && this.seatNo == GameEngine.turnSeat) {
      if (this.kanCount > 0) {
        --this.kanCount;
      }

      GameEngine.startPlaysGauge(3 - this.kanCount);
    }

    if (this.isHuman && GameEngine.candidateCursor >= GameEngine.candidateCount) {
      GameEngine.candidateCursor = 0;
    }
  }

  public final boolean canClaimPrompt(int tile) {
    if (GameEngine.turnSeat == this.seatNo && this.kanCount > 0 && GameEngine.state != 8) {
      boolean either = false;
      switch (GameEngine.typeOf(tile)) {
        case 2:
        case 5:
          either = true;
          break;
        default:
          break;
      }
      return this.isActionAllowed(tile, either);
    }
    return false;
  }

  public final boolean canDoAction(int tile, int action) {
    switch (action) {
      case 0:
        return this.canClaimPrompt(tile);
      case 1:
        return this.canDiscardNow(tile);
      case 2:
        return this.canRespondTo(tile);
      default:
        return true;
    }
  }

  /**
   * Checks whether `tile` can be used now. With `either` set, pair-style tiles may use either
   * side.
   */
  public final boolean isActionAllowed(int tile, boolean either) {
    switch (GameEngine.typeOf(tile)) {
      case 1:
        if (either) {
          short first = GameEngine.cardTable[tile][1];
          short second = GameEngine.cardTable[tile][2];
          if (!this.hasPlayableSlot(first) && !this.hasPlayableSlot(second)) {
            return false;
          }
          return true;
        }
        return this.hasPlayableSlot(GameEngine.currentColorOf(tile));
      case 2:
        if (either) {
          return true;
        }
        return !this.isFullPile(GameEngine.currentColorOf(tile));
      case 3:
      case 7: {
        int subtype = GameEngine.subtypeOf(tile);
        switch (subtype) {
          case 3:
            return this.anyOtherIncomplete();
          case 4:
            if (this.hasWeakDiscard() && this.anyOtherIncomplete()) {
              return true;
            }
            return false;
          case 5:
            return this.anyOtherPileFull();
          case 6:
            return false;
          case 7:
            if (this.kanCount < 2) {
              return false;
            }
            for (int i = 0; i < this.handSize; ++i) {
              int handType;
              if (((handType = GameEngine.typeOf(this.handTiles[i])) == 4 || handType == 5) && this.isActionAllowed(this.handTiles[i], true)) {
                return true;
              }
            }
            return false;
          case 8:
            return this.hasTileOfType(subtype, -1);
          case 9:
            return this.hasTileOfType(subtype, -1);
          default:
            return true;
        }
      }
      case 4:
        if (either) {
          short first = GameEngine.cardTable[tile][1];
          short second = GameEngine.cardTable[tile][2];
          if (this.countByType[first] <= 0 && this.countByType[second] <= 0) {
            return false;
          }
          return true;
        }
        return this.countByType[GameEngine.currentColorOf(tile)] > 0;
      case 5:
        if (either) {
          return this.meldCount > 0;
        }
        return this.countByType[GameEngine.currentColorOf(tile)] > 0;
      case 6:
        return false;
      default:
        break;
    }

    return true;
  }

  public final boolean isKanCandidate(int tile) {
    int kind;
    if ((kind = GameEngine.typeOf(tile)) == 7 && GameEngine.buildingLocationOf(tile) >= 0) {
      if (GameEngine.subtypeOf(tile) == 8 && this.concealedAt(this.countOwnedOf(tile)) == 2) {
        return false;
      }
    } else if ((kind == 0 || kind == 1) && this.concealedAt(GameEngine.currentColorOf(tile)) > 0) {
      return false;
    }

    return true;
  }

  public final boolean hasPlayableSlot(int lane) {
    if (this.isFullPile(lane)) {
      int count = GameEngine.setSizeOf(lane);

      for (int i = 0; i < count; ++i) {
        SpriteUnit unit;
        if ((unit = this.findAt(lane, i)) != null && GameEngine.typeOf(unit.data[0]) == 2) {
          return true;
        }
      }

      return false;
    }
    return true;
  }

  /**
   * Looks for a full pile in slots 0 to 7 (or only `only`) whose concealed count equals subtype -
   * 8. So subtype 8 needs none and subtype 9 needs one.
   */
  public final boolean hasTileOfType(int subtype, int only) {
    int from = 0;
    int to = 7;
    if (only != -1) {
      from = only;
      to = only;
    }

    for (int slot = from; slot <= to; ++slot) {
      if (slot != 8 && slot != 9 && this.isFullPile(slot) && this.concealedAt(slot) == subtype - 8) {
        return true;
      }
    }

    return false;
  }

  public final boolean canRespondTo(int tile) {
    if (GameEngine.turnSeat != this.seatNo) {
      return false;
    }
    switch (GameEngine.typeOf(tile)) {
      case 1: {
        short first = GameEngine.cardTable[tile][1];
        short second = GameEngine.cardTable[tile][2];
        short other = GameEngine.currentColorOf(tile) == first ? second : first;
        if (this.isFullPile(GameEngine.currentColorOf(tile)) && this.concealedAt(GameEngine.currentColorOf(tile)) > 0 && GameEngine.state == 8) {
          return false;
        }
        return this.hasPlayableSlot(other);
      }
      case 2:
        return GameEngine.state == 8;
      case 4: {
        short first = GameEngine.cardTable[tile][1];
        short second = GameEngine.cardTable[tile][2];
        short other = GameEngine.currentColorOf(tile) == first ? second : first;
        return this.countByType[other] > 0;
      }
      default:
        return false;
    }
  }

  public final boolean isScoring(int tile) {
    int kind;
    return (kind = GameEngine.typeOf(tile)) != 0 && kind != 1 && kind != 2 && GameEngine.bankValueOf(tile) != 0;
  }

  public final boolean canDiscardNow(int tile) {
    int kind = GameEngine.typeOf(tile);
    if (GameEngine.turnSeat == this.seatNo && this.kanCount > 0 && GameEngine.state != 8 && (kind != 4 && kind != 5 || GameEngine.doubleRentCount <= 0)) {
      return this.isScoring(tile);
    }
    return false;
  }

  /**
   * Starts the effect of an action tile. Humans are sent to selection states, while AI picks
   * targets at once. Every branch pushes the tile as pending first.
   */
  public final void performAction(int tile) {
    int type = GameEngine.typeOf(tile);
    GameEngine.addToDiscardPile(tile);
    this.pendingTile = tile;
    GameEngine.clearFlags();
    switch (type) {
      case 3:
        switch (GameEngine.subtypeOf(tile)) {
          case 0:
            GameEngine.buildCandidates(0);
            break;
          case 1:
            this.setAiLevel(6);
            this.notifyOthers(18);
            GameEngine.resetMoveQueue();
            GameEngine.chargePlayers(2, -1, this.roundWind, true);
            break;
          case 2:
            if (!this.isHuman) {
              int bestMargin = -1;
              int target = -1;

              for (int seat = 0; seat < 4; ++seat) {
                if (seat != this.roundWind && GameEngine.players[seat].active) {
                  GameEngine.players[seat].distributeScores(5);
                  int margin;
                  // distributeScores leaves the shortfall in the static bestScore, so margin = 5 -
                  // bestScore. With `>=`, later seats win ties. Seat 0 is a fallback only if no
                  // seat is active.
                  if ((margin = 5 - bestScore) >= bestMargin) {
                    bestMargin = margin;
                    target = seat;
                  }
                }
              }

              GameEngine.resetMoveQueue();
              GameEngine.chargePlayers(this.claimValue(tile), target, this.roundWind, true);
              break;
            }

            GameEngine.selectedPlayer = this;
            GameEngine.pushPlayState();
            GameEngine.setPlayState(27);
            GameEngine.bindPlayer(GameEngine.players[GameEngine.nextComputerSeat(1)], false, false);
            GameEngine.setPlayState(27);
            break;
          case 3: {
            this.setAiLevel(8);
            GameEngine.selectedPlayer = this;
            if (this.isHuman) {
              GameEngine.pushPlayState();
              GameEngine.setPlayState(27);
              GameEngine.showPlayer(GameEngine.players[GameEngine.nextComputerSeat(1)]);
              GameEngine.setPlayState(27);
              break;
            }
            SpriteUnit pick = GameEngine.pickBestOpponentProperty(this);
            byte pickedTile = pick.data[0];
            byte owner = pick.data[1];
            GameEngine.players[owner].setAiLevel(15);
            GameEngine.pushPlayState();
            GameEngine.setPlayState(17);
            if (GameEngine.players[owner].isHuman) {
              GameEngine.openCardDialog(null, 441, -1, 7, 5, pickedTile, GameEngine.players[owner].seatNo);
              GameEngine.showPlayer(GameEngine.players[owner]);
              break;
            }
            GameEngine.players[owner].discardPrompt(pickedTile);
            break;
          }
          case 4: {
            this.setAiLevel(9);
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
            byte ownTile = lowest.data[0];
            SpriteUnit pick = GameEngine.pickBestOpponentProperty(this);
            byte pickedTile = pick.data[0];
            byte owner = pick.data[1];
            GameEngine.players[owner].setAiLevel(16);
            GameEngine.pushPlayState();
            GameEngine.setPlayState(17);
            if (GameEngine.players[owner].isHuman) {
              GameEngine.selectedPlayer = this;
              GameEngine.openCardPairDialog(null, 443, -1, 8, 5, pickedTile, ownTile, GameEngine.players[owner].seatNo);
              GameEngine.showPlayer(GameEngine.players[owner]);
              break;
            }
            GameEngine.startCardTransfer(this.roundWind, owner, ownTile, pickedTile, false, true);
            break;
          }
          case 5: {
            this.setAiLevel(7);
            if (this.isHuman) {
              GameEngine.pushPlayState();
              GameEngine.setPlayState(27);
              GameEngine.showPlayer(GameEngine.players[GameEngine.nextComputerSeat(1)]);
              GameEngine.setPlayState(27);
              GameEngine.selectedPlayer = this;
              break;
            }
            int bestSlot = 0;
            int target = 0;
            int bestValue = 0;

            for (int seat = 0; seat < 4; ++seat) {
              if (seat != this.roundWind && GameEngine.players[seat].active) {
                Player2 other = GameEngine.players[seat];

                for (int slot = 0; slot < 10; ++slot) {
                  int value;
                  // The target is the opponent's full pile with the highest score. Ties go to the
                  // later seat and slot.
                  if (other.isFullPile(slot) && (value = GameEngine.rentOf(slot, other)) >= bestValue) {
                    bestValue = value;
                    target = seat;
                    bestSlot = slot;
                  }
                }
              }
            }

            GameEngine.players[target].setAiLevel(16);
            GameEngine.pushPlayState();
            GameEngine.setPlayState(17);
            GameEngine.selectedPlayer = this;
            GameEngine.prepareSetSteal(target, bestSlot);
            if (GameEngine.players[target].isHuman) {
              GameEngine.openCardPairDialog(null, 442, -1, 9, 3, bestSlot, 65535, GameEngine.players[target].seatNo);
              GameEngine.showPlayer(GameEngine.players[target]);
              break;
            }
            int capacity = GameEngine.setSizeOf(bestSlot);
            // The top unit at depth capacity-1 of that full pile is the tile taken.
            GameEngine.startCardTransfer(target, -1, GameEngine.players[target].findAt(bestSlot, capacity - 1).data[0], -1, true, true);
            break;
          }
          case 7:
            this.setAiLevel(4);
            if (this.isHuman) {
              ++GameEngine.doubleRentCount;
              ++this.secondaryCount;
              GameEngine.counteringSeat = this.seatNo;
              GameEngine.setPlayState(19);
            }
            break;
          default:
            break;
        }
        return;
      case 4: {
        this.setAiLevel(3);
        int value = this.claimValue(tile);
        if (this.isHuman) {
          GameEngine.doubleRentCount = 0;
        }

        this.notifyOthers(17);
        GameEngine.actionCode = tile;
        GameEngine.resetMoveQueue();
        GameEngine.chargePlayers(value, -1, this.roundWind, true);
        return;
      }
      case 5: {
        this.setAiLevel(3);
        GameEngine.actionCode = tile;
        if (this.isHuman) {
          GameEngine.selectedPlayer = this;
          GameEngine.pushPlayState();
          GameEngine.setPlayState(27);
          GameEngine.bindPlayer(GameEngine.players[GameEngine.nextComputerSeat(1)], false, false);
          GameEngine.setPlayState(27);
          return;
        }
        int bestValue = 0;

        for (int slot = 0; slot < 10; ++slot) {
          int value;
          // The value is this player's own best pile score, then shifted by doubleRentCount. Example:
          // value 3 with doubleRentCount 2 gives 12.
          if ((value = GameEngine.rentOf(slot, this)) > bestValue) {
            bestValue = value;
          }
        }

        int target = 0;
        int bestMargin = 0;

        for (int seat = 0; seat < 4; ++seat) {
          if (seat != this.roundWind && GameEngine.players[seat].active) {
            GameEngine.players[seat].distributeScores(bestValue);
            int margin;
            if ((margin = bestValue - bestScore) > bestMargin) {
              bestMargin = margin;
              target = seat;
            }
          }
        }

        int amount = bestValue << GameEngine.doubleRentCount;
        GameEngine.resetMoveQueue();
        GameEngine.chargePlayers(amount, target, this.roundWind, true);
        GameEngine.pushPlayState();
        GameEngine.showPlayer(this);
        GameEngine.setPlayState(17);
        GameEngine.players[target].setAiLevel(17);
        return;
      }
      case 7: {
        GameEngine.buildingCard = tile;
        if (this.isHuman) {
          GameEngine.pushPlayState();
          GameEngine.setPlayState(22);
          return;
        }
        int subtype = GameEngine.subtypeOf(tile);

        // Scans from slot 7 down, the opposite of tryConcealedKan, so the highest qualifying slot
        // is chosen.
        for (int slot = 7; slot >= 0; --slot) {
          if (this.hasTileOfType(subtype, slot)) {
            this.assignTo(tile, slot);
            break;
          }
        }
        return;
      }
      default:
        return;
    }
  }

  public final boolean tryCompleteSet() {
    // Three full piles win. The order of state pushes and changes shapes the win sequence.
    if (this.pairCount >= 3) {
      GameEngine.showPlayer(this);
      GameEngine.activePlayer = this.roundWind;
      GameEngine.setPlayState(31);
      this.notifyOthers(27);
      this.setAiLevel(26);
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

  public final boolean isFullPile(int lane) {
    if (GameEngine.setSizeOf(lane) == this.countByType[lane]) {
      return true;
    }
    return false;
  }

  /**
   * Non-positive scores are ignored. In mode 0, a player with no sorted tiles and only wild meld
   * tiles is skipped too.
   */
  public final void setPendingScore(int score, boolean wait) {
    if (score <= 0) {
      return;
    }

    if (GameEngine.gameMode == 0 && this.sortedCount == 0) {
      boolean hasPlain = false;

      for (int i = 0; i < this.meldCount; ++i) {
        if (GameEngine.typeOf(this.meldTiles[i]) != 2) {
          hasPlain = true;
          break;
        }
      }

      if (!hasPlain) {
        return;
      }
    }

    this.pendingScore = score;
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

  public final void discardPrompt(int tile) {
    this.applyTile(tile, true);
  }

  public final void applyTile(int tile, boolean prompt) {
    if (GameEngine.selectedPlayer.isHuman) {
      if (!prompt) {
        if (GameEngine.isTableCard(tile)) {
          this.takeMeldTile(tile, GameEngine.selectedPlayer, false);
          return;
        }
        this.removeSorted(tile, GameEngine.selectedPlayer);
        return;
      }
      GameEngine.startCardTransfer(this.roundWind, -1, tile, -1, false, false);
      return;
    }
    GameEngine.startCardTransfer(this.roundWind, -1, tile, -1, false, true);
  }

  public final boolean hasEnoughForSet() {
    return this.valueSum >= 11 || this.sortedCount >= 5;
  }

  /**
   * Computes the screen anchor in coords for each non-empty lane, ordered by pile size (1 to 4)
   * and then by slot. The step shrinks until the row fits the seat's maximum width. Focus mode
   * uses the seat-0 layout and pushes piles past the focused one to the right.
   */
  public final void layoutSlots(boolean focused) {
    int x = 0;
    int y = 0;
    int step = 0;
    int wind = this.roundWind;
    int focusSlot = -1;
    byte focusCount = 0;
    if (focused) {
      wind = 0;
      focusSlot = GameEngine.currentColorOf(GameEngine.swapTargetCard);
      focusCount = this.tileAt(focusSlot);
    }

    switch (wind) {
      case 0:
        step = 6;
        if (focused) {
          step = 8;
        }

        // Example: 10 distinct lanes at step 6 give 9*6+5 = 59 wide. If that is wider than
        // handRowMaxWidth, step drops to 5 and so on. When focused the step is not shrunk.
        for (int width = (this.distinctCount - 1) * step + 5; width > Layout.handRowMaxWidth && !focused; width = (this.distinctCount - 1) * step + 5) {
          --step;
        }

        x = Layout.handRowCenterX - (this.distinctCount - 1) * step / 2;
        y = Layout.handRowY;
        if (focused) {
          x -= 5;
        }
        break;
      case 1:
        step = 5;

        // The first width uses a literal 5, which equals the starting step.
        for (int width = (this.distinctCount - 1) * 5 + 5; width > Layout.sideRowMaxWidth; width = (this.distinctCount - 1) * step + 5) {
          --step;
        }

        x = Layout.seat1CenterX - (this.distinctCount - 1) * step / 2;
        y = 50;
        break;
      case 2:
        step = 5;

        for (int width = (this.distinctCount - 1) * 5 + 5; width > Layout.sideRowMaxWidth; width = (this.distinctCount - 1) * step + 5) {
          --step;
        }

        x = Layout.seat2CenterX - (this.distinctCount - 1) * step / 2;
        y = 50;
        break;
      case 3:
        step = 5;

        for (int width = (this.distinctCount - 1) * 5 + 5; width > Layout.sideRowMaxWidth; width = (this.distinctCount - 1) * step + 5) {
          --step;
        }

        x = Layout.seat3CenterX - (this.distinctCount - 1) * step / 2;
        y = 50;
        break;
      default:
        break;
    }

    int placed = 0;

    // Piles are laid out in order of their size, smallest first.
    for (int size = 1; size <= 4; ++size) {
      for (int slot = 0; slot < 11; ++slot) {
        if (this.countByType[slot] == size) {
          int shift = 0;
          if (focused) {
            if (slot == focusSlot) {
              shift = 4;
            } else if (size > focusCount || size == focusCount && slot > focusSlot) {
              shift = 11;
            }
          }

          this.coords[slot][0] = (short) (x + shift);
          this.coords[slot][1] = (short) y;
          x += step;
          y += 0;
          ++placed;
          // Stops once every distinct lane is placed. If distinctCount is 0, no return is hit and
          // the loops run to the end.
          if (placed == this.distinctCount) {
            return;
          }
        }
      }
    }
  }

  public final void updateCoords(boolean resort, boolean focused) {
    this.layoutSlots(focused);

    for (int i = 0; i < this.meldCount; ++i) {
      SpriteUnit unit;
      if ((unit = this.slots[i]) != null) {
        byte tile = unit.data[0];
        byte lane = unit.data[2];
        if (GameEngine.typeOf(tile) == 7) {
          int subtype = GameEngine.subtypeOf(tile);
          unit.x = this.slotCoord(subtype, lane, true, true, focused);
          unit.y = this.slotCoord(subtype, lane, true, false, focused);
        } else {
          int stepX = this.offsetFor(true, focused);
          int stepY = this.offsetFor(false, focused);
          byte depth = unit.data[4];
          unit.x = (short) (this.coords[lane][0] + depth * stepX);
          unit.y = (short) (this.coords[lane][1] + depth * stepY);
          unit.state = 1 + depth;
        }

        unit.params[0] = unit.x;
        unit.params[1] = unit.y;
      }
    }

    if (resort) {
      GameEngine.buildSortKeys(this.slots, this.meldCount);
      GameEngine.quickSort(null, this.slots, GameEngine.sortKeys, 0, this.meldCount - 1);
    }
  }

  public final void placeActor(SpriteUnit unit) {
    this.recalcCoords(unit);
    GameEngine.insertActor(unit, this.slots, this.meldCount - 1);
    GameEngine.buildSortKeys(this.slots, this.meldCount);
    GameEngine.quickSort(null, this.slots, GameEngine.sortKeys, 0, this.meldCount - 1);
  }

  public final SpriteUnit findSlot(int tile) {
    for (int i = 0; i < this.meldCount; ++i) {
      if (this.slots[i].data[0] == tile) {
        return this.slots[i];
      }
    }

    return null;
  }

  public final SpriteUnit findAt(int lane, int index) {
    for (int i = 0; i < this.meldCount; ++i) {
      // Building units (kind 2) have no depth byte data[4], so only pile units are compared.
      if (this.slots[i].kind == 1 && this.slots[i].data[2] == lane && this.slots[i].data[4] == index) {
        return this.slots[i];
      }
    }

    return null;
  }

  public final SpriteUnit findSpecial(int lane, int subtypeOffset) {
    subtypeOffset += 8;
    for (int i = 0; i < this.meldCount; ++i) {
      if (this.slots[i].kind == 2 && this.slots[i].data[2] == lane && GameEngine.subtypeOf(this.slots[i].data[0]) == subtypeOffset) {
        return this.slots[i];
      }
    }

    return null;
  }

  /**
   * Removes the unit for `tile`. Units above it in the same lane shift down one depth and take the
   * position of the one below, so the stack keeps no gaps.
   */
  public final void removeSlot(int tile) {
    SpriteUnit unit;
    if ((unit = this.findSlot(tile)) == null) {
      return;
    }

    if (GameEngine.typeOf(tile) == 7) {
      GameEngine.removeActor(unit, this.slots, this.meldCount);
      return;
    }

    byte lane = unit.data[2];
    byte depth = unit.data[4];
    SpriteUnit previous = unit;

    // Shift the units stacked above the removed one down by one place.
    for (int i = depth + 1; i < this.countByType[lane]; ++i) {
      SpriteUnit above;
      if ((above = this.findAt(lane, i)) != null) {
        above.data[4] = (byte) (i - 1);
        above.x = previous.x;
        above.y = previous.y;
        above.params[0] = above.x;
        above.params[1] = above.y;
        previous = above;
      }
    }

    GameEngine.removeActor(unit, this.slots, this.meldCount);
  }

  public final void recalcCoords(SpriteUnit unit) {
    byte lane = unit.data[2];
    this.updateCoords(false, false);
    byte depth = unit.data[4];
    unit.x = (short) (this.coords[lane][0] + depth * this.offsetFor(true, false));
    unit.y = (short) (this.coords[lane][1] + depth * this.offsetFor(false, false));
    unit.params[0] = unit.x;
    unit.params[1] = unit.y;
  }

  public final void drawHand(GraphicsWrapper graphics, int yOffset) {
    for (int i = 0; i < this.meldCount; ++i) {
      this.slots[i].render(graphics, yOffset);
    }

    for (int lane = 0; lane < 10; ++lane) {
      if (this.isFullPile(lane)) {
        boolean hidden = false;

        for (int i = 0; i < this.meldCount; ++i) {
          SpriteUnit unit;
          if ((unit = this.slots[i]) != null) {
            if (unit.data[2] == lane && (unit.flags & 16) != 0) {
              hidden = true;
              break;
            }
          }
        }

        if (!hidden) {
          GameEngine.sprites[15].drawSlice(65, this.coords[lane][0] - 1, this.coords[lane][1] + yOffset, 0);
        }
      }
    }
  }

  public final boolean anyOtherPileFull() {
    for (int seat = 0; seat < 4; ++seat) {
      if (seat != this.roundWind && GameEngine.players[seat].active) {
        Player2 other = GameEngine.players[seat];

        for (int lane = 0; lane < 10; ++lane) {
          if (other.isFullPile(lane)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  public final boolean anyOtherIncomplete() {
    for (int seat = 0; seat < 4; ++seat) {
      if (seat != this.roundWind && GameEngine.players[seat].active) {
        Player2 other = GameEngine.players[seat];

        for (int i = 0; i < other.meldCount; ++i) {
          if (!other.isFullPile(other.slots[i].data[2])) {
            return true;
          }
        }
      }
    }

    return false;
  }

  public final boolean hasWeakDiscard() {
    for (int i = 0; i < this.meldCount; ++i) {
      byte tile = this.meldTiles[i];
      int type;
      if ((type = GameEngine.typeOf(tile)) == 0 || type == 1 || type == 2) {
        int slot = GameEngine.currentColorOf(tile);
        if (!this.isFullPile(slot) || this.concealedAt(slot) <= 0) {
          return true;
        }
      }
    }

    return false;
  }

  public final void recomputePlacement(SpriteUnit unit) {
    byte lane = unit.data[2];
    int subtype = GameEngine.subtypeOf(unit.data[0]);
    unit.x = this.slotCoord(subtype, lane, true, true, false);
    unit.y = this.slotCoord(subtype, lane, true, false, false);
    GameEngine.insertActor(unit, this.slots, this.meldCount);
  }

  /**
   * Type 3 subtypes 1 and 2 give fixed values 2 and 5. Types 4 and 5 score a pile and double it
   * once per doubleRentCount. Anything else gives 0.
   */
  public final int claimValue(int tile) {
    switch (GameEngine.typeOf(tile)) {
      case 3: {
        int subtype;
        if ((subtype = GameEngine.subtypeOf(tile)) == 1) {
          return 2;
        }

        if (subtype == 2) {
          return 5;
        }
        break;
      }
      case 4: {
        int slot = GameEngine.currentColorOf(tile);
        int value = GameEngine.rentOf(slot, this);
        return value << GameEngine.doubleRentCount;
      }
      case 5: {
        int value;
        if (this.isHuman) {
          value = GameEngine.rentOf(GameEngine.colorCursor, this);
        } else {
          value = GameEngine.rentOf(GameEngine.chosenColors[tile - 59], this);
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
  public final void setAiLevel(int type) {
    if (type < 0) {
      this.ai = new Bitmap();
      return;
    }

    if (type >= 28) {
      return;
    }

    short[] table;
    int length;
    if ((length = (table = GameEngine.speechTextsOf(this.variant, type)).length) > 0) {
      int pick = GameEngine.randomBelow(length);
      if (GameEngine.randomBelow(101) > GameEngine.speechChances[type]) {
        this.ai = new Bitmap();
      } else {
        this.ai = ImageLoader.getText((int) table[pick], null);
      }
      return;
    }
    this.ai = new Bitmap();
  }

  public final void notifyOthers(int type) {
    for (int seat = 0; seat < 4; ++seat) {
      if (GameEngine.players[seat] != this && GameEngine.players[seat].active) {
        GameEngine.players[seat].setAiLevel(type);
      }
    }
  }

  public final boolean canTakeAction() {
    return this.ai != null && this.ai.length > 0 && this.active && GameEngine.isFlagSet(this.roundWind);
  }

  /**
   * Returns the x or y position of a concealed unit just beyond the top of its lane's pile. The
   * pile is always taken at full capacity.
   */
  public final short slotCoord(int subtype, int lane, boolean removing, boolean horizontal, boolean focused) {
    int dx = 0;
    int dy = 0;
    int concealed = this.concealedAt(lane);
    if (removing) {
      --concealed;
    }

    int wind = this.roundWind;
    if (focused) {
      wind = 0;
    }

    if (subtype == 8) {
      if (concealed == 0) {
        switch (wind) {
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
        switch (wind) {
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
      switch (wind) {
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
    int capacity = GameEngine.setSizeOf(lane);
    if (horizontal) {
      return (short) (this.coords[lane][0] + dx + (capacity - 1) * stepX);
    }
    return (short) (this.coords[lane][1] + dy + (capacity - 1) * stepY);
  }

  public final int offsetFor(boolean horizontal, boolean focused) {
    int wind = this.roundWind;
    if (focused) {
      wind = 0;
    }

    switch (wind) {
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

  public final boolean isInMeld(int tile) {
    if (GameEngine.typeOf(tile) == 1) {
      for (int i = 0; i < this.sideCount; ++i) {
        if (tile == this.sideTiles[i]) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Retries each side-lane tile through take-and-replay on this player while a target slot is
   * open. A copy is iterated because takeMeldTile edits sideTiles.
   */
  public final void rebalance() {
    if (this.sideCount <= 0) {
      return;
    }

    int count = this.sideCount;
    byte[] pending = new byte[this.sideCount];
    System.arraycopy(this.sideTiles, 0, pending, 0, this.sideCount);

    for (int i = 0; i < count; ++i) {
      byte tile = pending[i];
      if (this.bestDiscard(tile, true) != -1) {
        this.takeMeldTile(tile, this, false, false);
      }
    }
  }

  public final void release() {
    this.scorer = null;
    this.handTiles = null;
    this.meldTiles = null;
    this.sideTiles = null;
    this.sortedTiles = null;
    this.countByType = null;
    this.scores = null;
    bestSet = null;
    pool = null;

    for (int i = 0; i < this.meldCount; ++i) {
      this.slots[i].clear();
      this.slots[i] = null;
    }

    this.slots = null;
    this.coords = (short[][]) null;
    this.ai = null;
  }

  /**
   * Each bonus type from 22 to 25 fires at most once per player, tracked by bonusTaken. The counts
   * are not reset by startRound.
   */
  public final boolean tryBonus(int type) {
    if (this.bonusTaken[type - 22] == 0) {
      this.setAiLevel(type);
      GameEngine.pushPlayState();
      GameEngine.setPlayState(17);
      this.bonusTaken[type - 22] = 1;
      return true;
    }
    return false;
  }

  public final void checkReadyBonus() {
    if (!GameEngine.isTutorialMode()) {
      return;
    }

    if (GameEngine.roundCount == 0) {
      switch (GameEngine.typeOf(this.handTiles[this.handSize - 1])) {
        case 0:
        case 1:
        case 2:
          this.tryBonus(23);
          return;
        case 3:
        case 4:
        case 5:
          this.tryBonus(24);
          break;
        case 6:
          this.tryBonus(22);
          return;
        case 7:
          this.tryBonus(22);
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
    if (this.ready && this.tryCompleteSet()) {
      return;
    }

    if (this.ready && queueCount <= 0) {
      this.ready = false;
      this.refreshScores();
      // Only the top-scored hand tile (the sort is ascending) is queued, and only when its score
      // is positive and claims remain.
      if (this.kanCount > 0 && this.handSize > 0 && this.scores[this.handSize - 1] > 0) {
        queue[queueCount++] = this.handTiles[this.handSize - 1];
        int type = GameEngine.typeOf(this.handTiles[this.handSize - 1]);
        // Without a forcing plan, on difficulty 2, same-slot hand tiles follow a type 4/5 tile in
        // the queue until the slot would fill or the queue holds 3.
        if (this.difficulty != 0 && !this.forcedFlag && !this.forcedFlag && (type == 4 || type == 5)) {
          int slot = GameEngine.currentColorOf(this.handTiles[this.handSize - 1]);
          int count = this.countWithMelds(slot, true, false);
          if (this.difficulty == 2 && count < GameEngine.setSizeOf(slot)) {
            for (int i = 0; i < this.handSize && queueCount < 3 && count < GameEngine.setSizeOf(slot); ++i) {
              byte handTile = this.handTiles[i];
              int handType = GameEngine.typeOf(handTile);
              if (handType == 0 && slot == GameEngine.currentColorOf(handTile) || handType == 2
                  || handType == 1 && (slot == GameEngine.cardTable[handTile][1] || slot == GameEngine.cardTable[handTile][2])) {
                queue[queueCount++] = handTile;
                ++count;
              }
            }
          }
        }
      }
    }

    // Pending suggestions are played first. While any remain, the queue waits.
    if (this.hasSuggestion()) {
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
        // The boost is the number of dragon tiles spent, at most kanCount - 1. Each one doubles
        // the claim through doubleRentCount. For example, 2 dragons with kanCount 2 give a boost of 1,
        // so the value is shifted left by 1.
        if ((boost = this.dragonCount) > this.kanCount - 1) {
          boost = this.kanCount - 1;
        }

        if (boost > 0) {
          GameEngine.doubleRentCount = boost;

          for (int i = 0; i < boost; ++i) {
            int windTile = this.findWindTile(7);
            this.removeFromHand(windTile, null);
            GameEngine.addToDiscardPile(windTile);
          }
        }
      }

      if (this.isHonorOrCall(GameEngine.actionCode)) {
        GameEngine.setPlayState(5);
      } else {
        GameEngine.setPlayState(3);
      }

      this.ready = true;
      this.checkReadyBonus();
    } else if (!this.tryBonus(25)) {
      this.ready = true;
      GameEngine.advanceTurn();
    }

    // Checked again because playing a queued tile may have completed the third full pile.
    this.tryCompleteSet();
  }

  public final boolean hasSuggestion() {
    if (suggestionCount <= 0) {
      return false;
    }
    if (suggestionCount > 0) {
      GameEngine.startCardTransfer(this.roundWind, this.roundWind, suggestions[suggestionCount - 1][0], -1, false, true);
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
  public final int bestDiscard(int tile, boolean keepSlot) {
    int kind;
    if ((kind = GameEngine.typeOf(tile)) == 1) {
      short first = GameEngine.cardTable[tile][1];
      short second = GameEngine.cardTable[tile][2];
      int firstCapacity = GameEngine.setSizeOf(first);
      int secondCapacity = GameEngine.setSizeOf(second);
      int firstCount = this.countByType[first];
      int secondCount = this.countByType[second];
      if (!keepSlot) {
        if (GameEngine.currentColorOf(tile) == first) {
          --firstCount;
        } else {
          --secondCount;
        }
      }

      int firstExtra = this.countExcluding(first, tile);
      int secondExtra = this.countExcluding(second, tile);
      if ((4 - firstCapacity + firstCount + firstExtra << 4) + GameEngine.rentFor(first, firstCapacity, 0)
          > (4 - secondCapacity + secondCount + secondExtra << 4) + GameEngine.rentFor(second, secondCapacity, 0) && this.hasPlayableSlot(first)) {
        return first;
      }
      if (this.hasPlayableSlot(second)) {
        return second;
      }
      if (this.hasPlayableSlot(first)) {
        return first;
      }
      return -1;
    }

    if (kind == 2) {
      int ownSlot = -1;
      if (!keepSlot) {
        ownSlot = GameEngine.currentColorOf(tile);
      }

      int bestValue = -1;
      int bestSlot = 0;

      for (int slot = 0; slot < 10; ++slot) {
        int need;
        // `need` is 4 - capacity + count + other hand tiles, which measures closeness on a 0 to 4
        // scale whatever the capacity. Example: capacity 3 and count 2 gives need 3.
        if ((!this.isFullPile(slot) || slot == ownSlot) && (need = 4 - GameEngine.setSizeOf(slot) + this.countByType[slot] + this.countExcluding(slot, tile)) < 4) {
          int value = (need << 8) + GameEngine.rentFor(slot, this.countByType[slot] + 1, 0);
          if (this.isHuman) {
            if (value < bestValue || bestValue == -1) {
              bestSlot = slot;
              bestValue = value;
            }
          } else if (value >= bestValue || bestValue == -1) {
            bestSlot = slot;
            bestValue = value;
          }
        }
      }

      return bestSlot;
    }

    return -1;
  }

  /**
   * Plans whether three or more slots can be completed by moving the movable pair and wild tiles.
   * When that holds, forcedFlag is set and suggestions gets the moves for meld tiles that must
   * change slot. If fewer than three slots are reachable, it returns early with no suggestions.
   */
  public final void checkDiscardSet() {
    byte[] settled = new byte[11];
    byte[] meldCover = new byte[11];
    byte[] handCover = new byte[11];
    byte[] pairTiles = new byte[9];
    byte[] wildTiles = new byte[2];
    int meldWilds = 0;
    int wildCount = 0;
    int pairTileCount = 0;
    this.forcedFlag = false;
    suggestionCount = 0;
    int fullSlots = 0;
    int meldPairs = 0;

    // Melds: collect movable pair and wild tiles, count the fixed tiles per slot.
    for (int i = 0; i < this.meldCount; ++i) {
      int type;
      if ((type = GameEngine.typeOf(this.meldTiles[i])) == 1 && this.isSafeToDiscard(this.meldTiles[i]) && !this.isInMeld(this.meldTiles[i])) {
        ++meldCover[GameEngine.cardTable[this.meldTiles[i]][1]];
        ++meldCover[GameEngine.cardTable[this.meldTiles[i]][2]];
        pairTiles[pairTileCount++] = this.meldTiles[i];
        ++meldPairs;
      } else if (type == 2 && this.isSafeToDiscard(this.meldTiles[i])) {
        wildTiles[wildCount++] = this.meldTiles[i];
        ++meldWilds;
      } else if (type == 0 || type == 1 || type == 2) {
        int slot = GameEngine.currentColorOf(this.meldTiles[i]);
        ++meldCover[slot];
        ++settled[slot];
        if (settled[slot] == GameEngine.setSizeOf(slot)) {
          ++fullSlots;
        }
      }
    }

    // Hand: the same for the tiles still held.
    for (int i = 0; i < this.handSize; ++i) {
      int type;
      if ((type = GameEngine.typeOf(this.handTiles[i])) == 1) {
        ++handCover[GameEngine.cardTable[this.handTiles[i]][1]];
        ++handCover[GameEngine.cardTable[this.handTiles[i]][2]];
        pairTiles[pairTileCount++] = this.handTiles[i];
      } else if (type == 2) {
        wildTiles[wildCount++] = this.handTiles[i];
      } else if (type == 0) {
        ++handCover[GameEngine.currentColorOf(this.handTiles[i])];
        ++settled[GameEngine.currentColorOf(this.handTiles[i])];
      }
    }

    int reachable = 0;

    for (int slot = 0; slot < 10; ++slot) {
      // This is an optimistic bound that counts every wild tile toward every slot. Fewer than
      // three reachable slots means no forcing plan can exist.
      if (GameEngine.setSizeOf(slot) <= meldCover[slot] + handCover[slot] + wildCount) {
        ++reachable;
      }
    }

    if (reachable < 3) {
      return;
    }

    int pairLimit = pairTileCount;
    int meldPairLimit = meldPairs;
    byte[] pairSnapshot = new byte[9];
    // The snapshot is iterated while pairTiles itself shrinks. Without it, entries would be
    // skipped during the removal below.
    System.arraycopy(pairTiles, 0, pairSnapshot, 0, 9);

    // Settle pair tiles where one side cannot be completed anyway.
    for (int i = 0; i < pairLimit; ++i) {
      byte pairTile = pairSnapshot[i];
      boolean fromMeld = i < meldPairLimit;
      short first = GameEngine.cardTable[pairTile][1];
      short second = GameEngine.cardTable[pairTile][2];
      // If either side of the pair cannot be completed anyway, the tile is settled at once on the
      // side that is closer to full instead of going to the search.
      if (handCover[first] + meldCover[first] < GameEngine.setSizeOf(first) || handCover[second] + meldCover[second] < GameEngine.setSizeOf(second)) {
        int firstNeed = 4 - GameEngine.setSizeOf(first) + settled[first];
        int secondNeed = 4 - GameEngine.setSizeOf(second) + settled[second];
        int slot = GameEngine.currentColorOf(pairTile);
        // A side that would already be full, with the tile sitting elsewhere in a meld, is ruled
        // out by forcing its need to -1.
        if (firstNeed >= 4 && fromMeld && slot != first) {
          firstNeed = -1;
        }

        if (secondNeed >= 4 && fromMeld && slot != second) {
          secondNeed = -1;
        }

        if (firstNeed > secondNeed && first != slot || secondNeed > firstNeed && second != slot) {
          // Only meld tiles produce suggestions. Hand tiles are placed when they are played.
          if (i < meldPairLimit) {
            short other = slot == first ? second : first;
            suggestions[suggestionCount][0] = pairTile;
            suggestions[suggestionCount][1] = (byte) other;
            ++suggestionCount;
            --meldPairs;
          }

          slot = GameEngine.currentColorOf(pairTile) == first ? (int) second : (int) first;
        }

        ++settled[slot];
        if (settled[slot] == GameEngine.setSizeOf(slot)) {
          ++fullSlots;
        }

        for (int j = 0; j < pairTileCount; ++j) {
          if (pairTiles[j] == pairTile) {
            System.arraycopy(pairTiles, j + 1, pairTiles, j, pairTileCount - j - 1);
            --pairTileCount;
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
    int bestFull = fullSlots;
    byte[] bestCodes = new byte[11];
    byte[] bestSettled = new byte[11];
    System.arraycopy(settled, 0, bestSettled, 0, 11);

    // Try every side assignment of the remaining pair tiles.
    for (int mask = 0; mask < 1 << pairTileCount; ++mask) {
      System.arraycopy(settledBase, 0, settled, 0, 11);
      int full = fullSlots;

      for (int j = 0; j < pairTileCount; ++j) {
        byte slot = GameEngine.setCurrentColor(pairTiles[j], mask >> j & 1);
        ++settled[slot];
        if (GameEngine.setSizeOf(slot) == settled[slot]) {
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
    if (wildCount > 1 && wildTiles[0] > wildTiles[1]) {
      byte swap = wildTiles[1];
      wildTiles[1] = wildTiles[0];
      wildTiles[0] = swap;
    }

    // Give each wild tile to the open slot nearest to completion.
    for (int i = 0; i < wildCount; ++i) {
      int bestNeed = -1;
      int bestSlot = 0;

      for (int slot = 0; slot < 10; ++slot) {
        int need;
        // A slot qualifies only if it is not full and fewer than four tiles are needed. The `>=`
        // comparison lets later slots win ties.
        if (GameEngine.setSizeOf(slot) != settled[slot] && (need = 4 - GameEngine.setSizeOf(slot) + settled[slot] + this.countExcluding(slot, -1)) < 4 && (need >= bestNeed || bestNeed == -1)) {
          bestSlot = slot;
          bestNeed = need;
        }
      }

      ++settled[bestSlot];
      // Subtracting 48 maps a wild tile code into the same index space as chosenColors[13..]. This
      // assumes movable tile codes start at 48.
      bestCodes[wildTiles[i] - 48] = (byte) bestSlot;
      if (settled[bestSlot] + this.countExcluding(bestSlot, -1) >= GameEngine.setSizeOf(bestSlot)) {
        ++bestFull;
      }
    }

    // Puts back the live slot codes so that the search leaves the board state unchanged.
    System.arraycopy(savedCodes, 0, GameEngine.chosenColors, 13, 11);
    if (bestFull >= 3) {
      this.forcedFlag = true;
    }

    if (this.forcedFlag) {
      for (int i = 0; i < pairTileCount; ++i) {
        byte pairTile = pairTiles[i];
        boolean fromMeld = i < meldPairs;
        // A suggestion is only emitted when the planned slot differs from where the meld tile
        // currently is.
        if (GameEngine.currentColorOf(pairTile) != bestCodes[pairTile - 48] && fromMeld) {
          suggestions[suggestionCount][0] = pairTile;
          suggestions[suggestionCount][1] = bestCodes[pairTile - 48];
          ++suggestionCount;
        }
      }

      for (int i = 0; i < wildCount; ++i) {
        byte wildTile = wildTiles[i];
        boolean fromMeld = i < meldWilds;
        if (fromMeld && GameEngine.currentColorOf(wildTile) != bestCodes[wildTile - 48]) {
          suggestions[suggestionCount][0] = wildTile;
          suggestions[suggestionCount][1] = bestCodes[wildTile - 48];
          ++suggestionCount;
        }
      }

      return;
    }

    // With no forcing plan, any suggestions recorded during pre-settling are discarded.
    suggestionCount = 0;
  }

  /**
   * Spends one wind tile. If `initiated`, the selected and this seat are recorded; otherwise the
   * two are swapped back.
   */
  public final boolean trySwapBonus(boolean initiated) {
    if (initiated && !GameEngine.selectedPlayer.isHuman) {
      return false;
    }

    if (this.windCount > 0) {
      if (initiated) {
        GameEngine.answeringSeat = GameEngine.selectedPlayer.seatNo;
        GameEngine.counteringSeat = this.seatNo;
      } else {
        int reserved = GameEngine.answeringSeat;
        GameEngine.answeringSeat = GameEngine.counteringSeat;
        GameEngine.counteringSeat = reserved;
      }

      int windTile = this.findWindTile(6);
      this.removeFromHand(windTile, null);
      GameEngine.addToDiscardPile(windTile);
      GameEngine.pushByte(windTile);
      if (initiated) {
        GameEngine.pushPlayState();
        GameEngine.actionCode = windTile;
        GameEngine.setPlayState(30);
        GameEngine.pushPlayState();
        GameEngine.showPlayer(this);
        this.setAiLevel(1);
        GameEngine.setPlayState(17);
      }

      return true;
    }
    return false;
  }

  public final void resolveDiscards() {
    if (this.trySwapBonus(true)) {
      return;
    }

    // If the previous state was 16, the distribution is taken as already computed, and bestSet is
    // reused as it is.
    if (GameEngine.lastState != 16) {
      GameEngine.debtLeft = this.pendingScore;
      this.distributeScores(this.pendingScore);
    }

    // `end` shrinks from bestCount. Each subtype-8 concealed tile found walking backward is
    // swapped into the last free position, so all of them end up after the other chosen tiles.
    int end = bestCount;

    // Move subtype-8 tiles to the end of the chosen set.
    for (int i = bestCount - 1; i >= 0; --i) {
      if (GameEngine.typeOf(bestSet[i]) == 7 && 8 == GameEngine.subtypeOf(bestSet[i])) {
        --end;
        byte swap = bestSet[i];
        bestSet[i] = bestSet[end];
        bestSet[end] = swap;
      }
    }

    // A human picker receives every chosen tile directly and each move is logged. An AI picker
    // gets only the last chosen tile handed over through the prompt path.
    if (GameEngine.selectedPlayer.isHuman) {
      for (int i = 0; i < bestCount; ++i) {
        GameEngine.paymentCards[GameEngine.paymentCardCount] = bestSet[i];
        GameEngine.payerSeats[GameEngine.paymentCardCount] = (byte) this.roundWind;
        ++GameEngine.paymentCardCount;
        this.applyTile(bestSet[i], false);
      }

      GameEngine.popPlayState();
      return;
    }

    if (bestCount > 0) {
      this.discardPrompt(bestSet[bestCount - 1]);
      return;
    }

    GameEngine.popPlayState();
  }

  /**
   * Picks a subset of the sorted tiles (then meld tiles) whose widths reach `target`, storing it
   * in the static bestSet/bestCount with bestScore as the leftover. bestScore stays positive while
   * the target is not reached, is 0 on an exact hit, and is negative for an overshoot. The results
   * are static, so every player shares one result and the latest call wins.
   */
  public final void distributeScores(int target) {
    int remaining = target;
    bestCount = 0;
    bestScore = target;
    poolCount = 0;

    int start;
    // Finds the first sorted tile whose width is at least the target. The scan then walks back
    // from there toward the smaller widths, so the first tile tried is the smallest one that can
    // cover the target alone.
    for (start = 0; start < this.sortedCount - 1 && GameEngine.bankValueOf(this.sortedTiles[start]) < target; ++start) {
    }

    for (int i = start; i >= 0 && i < this.sortedCount; --i) {
      // bestPickup returns 0 on an exact hit. No better subset exists after that, so the search
      // stops early.
      if ((remaining = bestPickup(this.sortedTiles[i], remaining)) == 0) {
        return;
      }
    }

    // A bestScore of 0 or less means the sorted tiles already reached the target. In that case
    // meld tiles are not touched.
    if (bestScore <= 0) {
      return;
    }

    // Mode 1 scores the meld tiles for giving away, and sorting by that score sets the order in
    // which they join the pool.
    this.scoreEach(this.meldCount, this.meldTiles, 1);
    GameEngine.quickSort(this.meldTiles, null, this.scores, 0, this.meldCount - 1);

    // The empty loop body is intended; the condition does the work, feeding meld tiles until the
    // target is met.
    for (int i = 0; i < this.meldCount && (remaining = bestPickup(this.meldTiles[i], remaining)) > 0; ++i) {
    }

    // A negative remainder means an overshoot. On non-zero difficulty, trailing chosen tiles are
    // dropped whenever the target stays covered without them.
    if (this.difficulty != 0 && remaining < 0) {
      this.scoreEach(bestCount, bestSet, 1);
      GameEngine.quickSort(bestSet, null, this.scores, 0, bestCount - 1);
      int count = bestCount;
      System.arraycopy(bestSet, 0, pool, 0, bestCount);

      // Drop chosen tiles that are not needed to reach the target.
      for (int i = count - 1; i >= 0; --i) {
        byte tile = pool[i];
        int width = GameEngine.bankValueOf(tile);
        // The example figures are made up. If remaining = -3 and width = 2, the result is -1 ≤ 0,
        // so the tile can go. canTakeTile also has to agree, so paired tile groups are not split.
        if (remaining + width <= 0 && this.canTakeTile(tile)) {
          remaining += width;
          this.removeFromBest(pool[i]);
        }
      }
    }
  }

  /**
   * Greedy step of the subset search over the static pool. A positive `remaining` means the target
   * is still short and the tile is appended. Zero or negative means already over, and the tile
   * swaps out the pool entry that leaves the smallest non-negative excess.
   */
  public static final int bestPickup(int tile, int remaining) {
    int width;
    if ((width = GameEngine.bankValueOf(tile)) == 0) {
      return remaining;
    }

    int result;
    if (remaining <= 0) {
      int bestRest = -100;
      int bestIndex = -1;

      for (int i = 0; i < poolCount; ++i) {
        int rest;
        // `bestIndex == -1` makes the first pool entry always count as a candidate, even when its
        // rest is negative. With an empty pool bestIndex stays -1 and the result is -100.
        if ((rest = remaining + GameEngine.bankValueOf(pool[i]) - width) < bestRest && rest >= 0 || bestIndex == -1) {
          bestIndex = i;
          bestRest = rest;
        }
      }

      result = bestRest;
      if (bestIndex != -1) {
        result = bestRest;
        System.arraycopy(pool, bestIndex + 1, pool, bestIndex, poolCount - bestIndex - 1);

        int pos;
        // Keeps the pool ordered by descending width when the new tile replaces the removed one.
        for (pos = 0; pos < poolCount - 1 && width <= GameEngine.bankValueOf(pool[pos]); ++pos) {
        }

        System.arraycopy(pool, pos, pool, pos + 1, poolCount - pos - 1);
        pool[pos] = (byte) tile;
      }

      // Only overshoots (result ≤ 0) that come closer to zero than the current best replace the
      // best set.
      if (result <= 0 && result > bestScore) {
        bestScore = result;
        bestCount = poolCount;
        System.arraycopy(pool, 0, bestSet, 0, bestCount);
      }
    } else {
      // An exact hit ends the search. bestScore 0 tells distributeScores to stop.
      if (width == remaining) {
        pool[poolCount++] = (byte) tile;
        bestCount = poolCount;
        System.arraycopy(pool, 0, bestSet, 0, bestCount);
        bestScore = 0;
        return 0;
      }

      if (width < remaining) {
        result = remaining - width;
        pool[poolCount++] = (byte) tile;
        // Because of the `|| bestScore > 0` branch, the best set is copied whenever the target has
        // not been reached yet, not only when the remainder improves.
        if (result > bestScore && bestScore > 0 || bestScore > 0) {
          bestCount = poolCount;
          System.arraycopy(pool, 0, bestSet, 0, bestCount);
          bestScore = result;
        }
      } else {
        result = remaining - width;
        pool[poolCount++] = (byte) tile;
        // An overshoot replaces the best set if it is larger than the current best, or if the best
        // so far still fell short.
        if (result > bestScore || bestScore > 0) {
          bestScore = result;
          bestCount = poolCount;
          System.arraycopy(pool, 0, bestSet, 0, bestCount);
        }
      }
    }

    return result;
  }

  /**
   * True unless the tile is a pair or wild tile in a full pile that has a concealed tile on top.
   */
  public final boolean isSafeToDiscard(int tile) {
    int type = GameEngine.typeOf(tile);
    int slot = GameEngine.currentColorOf(tile);
    boolean full = this.isFullPile(slot);
    if (type != 1 && type != 2 || !full || this.concealedAt(slot) <= 0) {
      return true;
    }
    return false;
  }

  public final void removeFromBest(int tile) {
    for (int i = 0; i < bestCount; ++i) {
      if (tile == bestSet[i]) {
        System.arraycopy(bestSet, i + 1, bestSet, i, bestCount - i - 1);
        --bestCount;
        return;
      }
    }
  }

  /**
   * Decides whether `tile` may be dropped from bestSet without breaking a tie between concealed
   * tiles and pile tiles. A subtype-8 tile may go only while its subtype-9 partner is chosen and
   * no pile tile of that slot is. A pile tile over one concealed tile needs a chosen subtype 8,
   * and one over two concealed tiles needs two chosen tokens.
   */
  public final boolean canTakeTile(int tile) {
    int type;
    if ((type = GameEngine.typeOf(tile)) == 7) {
      int subtype = GameEngine.subtypeOf(tile);
      int token = GameEngine.buildingColorOf(tile);
      if (subtype == 8) {
        boolean hasFollower = false;
        boolean hasPlain = false;

        for (int i = 0; i < bestCount; ++i) {
          byte chosen = bestSet[i];
          int chosenType = GameEngine.typeOf(chosen);
          if (this.concealedAt(token) > 1 && chosenType == 7 && GameEngine.subtypeOf(chosen) == 9 && GameEngine.buildingColorOf(chosen) == token) {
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

        for (int i = 0; i < bestCount; ++i) {
          byte chosen = bestSet[i];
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
      int slot = GameEngine.currentColorOf(tile);
      byte concealed;
      if ((concealed = this.concealedAt(slot)) == 1) {
        for (int i = 0; i < bestCount; ++i) {
          byte chosen;
          if (GameEngine.typeOf(chosen = bestSet[i]) == 7 && GameEngine.subtypeOf(chosen) == 8 && GameEngine.buildingColorOf(chosen) == slot) {
            return true;
          }
        }

        return false;
      }

      if (concealed == 2) {
        int matches = 0;

        for (int i = 0; i < bestCount; ++i) {
          byte chosen;
          if (GameEngine.typeOf(chosen = bestSet[i]) == 7 && GameEngine.buildingColorOf(chosen) == slot && ++matches == 2) {
            return true;
          }
        }

        return false;
      }
    }

    return true;
  }

  public final boolean shouldHold(int tile) {
    int kind;
    if ((kind = GameEngine.typeOf(tile)) == 7 && GameEngine.buildingLocationOf(tile) >= 0) {
      int token = GameEngine.buildingColorOf(tile);
      if (GameEngine.subtypeOf(tile) == 8 && this.concealedAt(token) > 1) {
        for (int i = 0; i < bestCount; ++i) {
          byte chosen;
          if (GameEngine.typeOf(chosen = bestSet[i]) == 7 && GameEngine.subtypeOf(chosen) == 9 && GameEngine.buildingColorOf(chosen) == token) {
            return true;
          }
        }

        return false;
      }
    } else if (kind == 0 || kind == 1) {
      return this.canTakeTile(tile);
    }

    return true;
  }

  /**
   * Hand tiles are trimmed from the front, which is the lowest-scored end after refreshScores,
   * until seven remain.
   */
  public final void trimHand() {
    while (this.handSize > 7) {
      byte tile = this.handTiles[0];
      this.removeFromHand(tile, null);
      GameEngine.addToDiscardPile(tile);
    }
  }

  public final void scoreEach(int count, byte[] tiles, int mode) {
    for (int i = 0; i < count; ++i) {
      this.scores[i] = GameEngine.scoreCard(tiles[i], mode, this, false);
    }
  }

  public final void refreshScores() {
    if (this.difficulty != 0) {
      this.checkDiscardSet();
    }

    this.scoreEach(this.handSize, this.handTiles, 0);
    GameEngine.quickSort(this.handTiles, null, this.scores, 0, this.handSize - 1);
  }

  public final boolean isHonorOrCall(int tile) {
    int kind;
    if ((kind = GameEngine.typeOf(tile)) == 3) {
      int subtype;
      if ((subtype = GameEngine.subtypeOf(tile)) != 0 && subtype != 8 && subtype != 7 && subtype != 9) {
        return true;
      }
    } else if (kind == 4 || kind == 5) {
      return true;
    }

    return false;
  }
}
