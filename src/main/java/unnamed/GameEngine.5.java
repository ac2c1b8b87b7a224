package unnamed;

import java.util.Random;

/**
 * Central game state: the deck and discard pile, the four table seats, the
 * card attribute lookups and the per-frame state dispatch.
 */
public final class GameEngine implements Layout {
    public static final Object lock = new Object();

    public static boolean paused = false;

    public static boolean active = false;

    /** Frame counter used for the seat message timing. */
    public static int actionCounter;

    /** Current screen/state identifier. */
    public static int state;

    public static SpriteImage background;

    public static GraphicsWrapper graphics;

    public static Object buffer;

    public static TileLayer[] sprites;

    public static Random random = new Random();

    public static final byte[][] itemTable = {
            {1, 0},
            {2, 1},
            {3, 2},
            {4, 3},
            {5, 4},
            {10, 5}};

    /** Indexed colour palette used for card colours. */
    public static final int[] palette = {
            -8763094, -11291142, -3394663, -39406, -2292714, -139520, -14253011, -15252057,
            -15143048, -16052720};

    /** Current colour/value chosen for the switchable cards. */
    public static byte[] cardCodes = new byte[24];

    /** Number of cards left in {@link #deckOrder}. */
    public static int deckSize;

    /** Draw pile. */
    public static byte[] deckOrder = new byte[106];

    /** Number of cards in {@link #forgottenIds}. */
    public static int deckPos;

    /** Discard pile; reshuffled into the draw pile when that runs out. */
    public static byte[] forgottenIds = new byte[106];

    /** Per-card signed values for cards 101..105. */
    public static byte[] recordFlags = new byte[5];

    /** One bit per seat. */
    public static byte flags;

    /** The four seats. */
    public static Player2[] players = new Player2[4];

    public static Player2 currentPlayer;

    public static int commandIndex;

    /** Set when both the draw pile and the discard pile are empty. */
    public static boolean forcedAttack;

    public static int actionCode;

    public static int slotCount;

    public static int alertMode;

    public static boolean dismissed;

    /** Bit mask of the parts of the screen that need a repaint. */
    public static int dirtyFlags;

    public static int actorCount;

    public static final void swapBytes(byte[] bytes, int index1, int index2) {
        byte tmp = bytes[index1];
        bytes[index1] = bytes[index2];
        bytes[index2] = tmp;
    }

    /** Swap two int slots in an array. */
    public static final void swapInts(int[] values, int index1, int index2) {
        int tmp = values[index1];
        values[index1] = values[index2];
        values[index2] = tmp;
    }

    /** Swap two {@link SpriteUnit} elements in a {@link SpriteUnit} array. */
    public static final void swapCards(SpriteUnit[] units, int index1, int index2) {
        SpriteUnit tmp = units[index1];
        units[index1] = units[index2];
        units[index2] = tmp;
    }

    /**
     * Release one cached tile slot.
     *
     * @param index cached-slot index to release
     */
    public static final void releaseSlot(int index) {
        if (sprites[index] == null) {
            return;
        }
        sprites[index].clearAll();
        sprites[index] = null;
    }

    /** Little-endian write of a 16-bit signed short at {@code index}. */
    public static final void writeShort(byte[] bytes, short value, int index) {
        // Low byte first; writeShort followed by readShort at the same index returns the original
        // value.
        bytes[index++] = (byte) (value & 0xFF);
        bytes[index] = (byte) ((value >> 8) & 0xFF);
    }

    /** Little-endian read of a 16-bit signed short at {@code index}. */
    public static final short readShort(byte[] bytes, int index) {
        // Both bytes are masked to 0..255 before combining, so the sign comes only from the final
        // short cast; e.g. bytes {0xFE, 0xFF} read back as -2.
        return (short) ((bytes[index] & 0xFF) + ((bytes[index + 1] & 0xFF) << 8));
    }

    /** Random int in {@code [0, bound)}. */
    public static final int randomBelow(int bound) {
        // Math.abs(Integer.MIN_VALUE) stays negative, so for that one draw the result can be
        // negative unless bound divides it; bound must be positive.
        return Math.abs(random.nextInt()) % bound;
    }

    /** Kind of a card. */
    public static final int typeOf(int index) {
        return unitTable[index][0];
    }

    /** Stored value of cards 101..105, or 0 when it is not negative. */
    public static final int tokenValue(int index) {
        // Cards 101..105 map to recordFlags[0..4]; any other index falls outside the array.
        if (recordFlags[index - 101] >= 0) {
            return 0;
        }
        return recordFlags[index - 101];
    }

    public static final void setToken(int index, int value) {
        recordFlags[index - 101] = (byte) value;
    }

    public static final int tokenAt(int index) {
        return recordFlags[index - 101];
    }

    public static final int widthOf(int index) {
        int kind;
        switch (kind = typeOf(index)) {
            case 0:
            case 1:
                return unitTable[index][3];
            case 2:
                return 0;
            case 3:
            case 7:
                return unitStats[unitTable[index][1]][4];
            case 4:
                return 1;
            case 5:
                return 3;
            case 6:
                return itemTable[unitTable[index][1]][0];
            default:
                return 0;
        }
    }

    public static final int spriteOf(int index) {
        int kind;
        switch (kind = typeOf(index)) {
            case 0:
                return unitTable[index][2];
            case 1:
                return 198;
            case 2:
                return 222;
            case 3:
            case 7:
                return unitStats[unitTable[index][1]][2];
            case 4:
            case 5:
                return 199;
            case 6:
                return 233;
            default:
                return 0;
        }
    }

    public static final int subtypeOf(int index) {
        if (typeOf(index) != 3 && typeOf(index) != 7) {
            return -1;
        }
        return unitStats[unitTable[index][1]][0];
    }

    public static final int scoreFor(int index, int sub, boolean flag, int extra) {
        int kind = typeOf(index);

        int bonus = 0;
        if (sub == 3 || (sub == 0 && sub == 0)) {
            return indexFor(index, flag, false);
        }
        if (sub == 0) {
            bonus = extra * 29;
        } else if (sub == 0) {
            bonus = extra * 25;
        } else if (sub == 15) {
            bonus = extra * 25;
        }

        int score = 0;
        // With flag set, kinds other than 0, 1, 2 and 6 score by width minus one instead of by
        // their kind table.
        if (flag && kind != 0 && kind != 1 && kind != 2 && kind != 6) {
            score = widthOf(index) - 1;
        } else {
            switch (kind) {
                case 0:
                    score = 0 + unitTable[index][1];
                    break;
                case 1:
                    // Kind 1 uses two consecutive values per entry of column 4, the second for the
                    // flipped side; e.g. column 4 value 3 flipped gives 10 + 6 + 1 = 17.
                    score = 10 + ((unitTable[index][4]) << 1) + (isFlipped(index) ? 1 : 0);
                    break;
                case 2:
                    score = 24;
                    break;
                case 3:
                case 7:
                    score = 6 + unitStats[unitTable[index][1]][1];
                    break;
                case 4: {
                    int local = (isFlipped(index) ? 1 : 0);
                    score = 18 + ((unitTable[index][3]) << 1) + local;
                    break;
                }
                case 5:
                    if (sub == 1) {
                        score = 28;
                    } else {
                        score = 28;
                    }
                    break;
                case 6:
                    score = unitTable[index][1];
                    break;
                default:
                    break;
            }
        }

        return score + bonus;
    }

    public static final int valueFor(int index, int sub, boolean flag) {
        int kind = typeOf(index);

        if (sub == 3 || sub == 15) {
            return 0;
        } else if (sub == 0 && sub == 0) {
            return 0;
        }

        if (flag && kind != 0 && kind != 1 && kind != 2 && kind != 6) {
            return widthOf(index) - 1;
        }
        switch (kind) {
            case 0:
                return unitTable[index][1] >> 1;
            case 1:
                return unitTable[index][4];
            case 2:
                if (sub == 0) {
                    return 0;
                }
                return 0;
            case 3:
                return widthOf(index) - 1;
            case 5:
                if (sub == 0) {
                    return 2;
                }
                return 2;
            case 6:
                return unitTable[index][1];
            case 7:
                if (subtypeOf(index) == 8) {
                    if (sub == 0) {
                        return 2;
                    }
                    return 2;
                }
                if (sub == 0) {
                    return 3;
                }
                return 3;
            default:
                return 0;
        }
    }

    public static final int baseScore(int index) {
        int kind;
        if ((kind = typeOf(index)) != 0 && kind != 1 && kind != 2) {
            return 0;
        }

        return 0;
    }

    public static final int indexFor(int index, boolean flag, boolean alt) {
        int kind = typeOf(index);

        // Kind 6 and the flagged kinds are offset from 58 when alt is set and from 25 otherwise;
        // e.g. a flagged card of width 3 gives 27, or 60 with alt.
        int base = alt ? 58 : 25;
        if (flag && kind != 0 && kind != 1 && kind != 2 && kind != 6) {
            return base + widthOf(index) - 1;
        }
        switch (kind) {
            case 0:
                return 0 + unitTable[index][1];
            case 1:
                return 10 + ((unitTable[index][4]) << 1) + (isFlipped(index) ? 1 : 0);
            case 2:
                return 24;
            case 3:
            case 7:
                return 31 + unitStats[unitTable[index][1]][1];
            case 4:
                return 43 + ((unitTable[index][3]) << 1) + (isFlipped(index) ? 1 : 0);
            case 5:
                return 53;
            case 6:
                return base + unitTable[index][1];
            default:
                return 0;
        }
    }

    /** Highest step stored for an entry of the score table. */
    public static final int capacityOf(int index) {
        return scoreTable[index][0];
    }

    public static final int countFor(int index, int step, int mode) {
        int bonus = 0;
        // Mode 1 adds 3 and mode 2 adds 7 to the table value; e.g. a table value of 10 with mode 2
        // gives 17.
        if (mode == 1) {
            bonus = 3;
        } else if (mode == 2) {
            bonus = 7;
        }

        // Steps above the entry's stored capacity are clamped to the last stored step, so
        // scoreTable[index][1 + capacity] is the highest column read.
        if (step > capacityOf(index)) {
            step = capacityOf(index);
        }

        return scoreTable[index][1 + step] + bonus;
    }

    public static final int scoreOf(int index, Player2 p) {
        return countFor(index, p.tileAt(index),
                p.concealedAt(index));
    }

    public static final int colorOf(int index, boolean flag) {
        int kind;
        switch (kind = typeOf(index)) {
            case 0:
                return palette[slotOf(index)];

            case 1: {
                int first = palette[unitTable[index][1]];
                int second = palette[unitTable[index][2]];
                if (isFlipped(index)) {
                    if (flag) {
                        return second;
                    } else {
                        return first;
                    }
                } else {
                    if (flag) {
                        return first;
                    } else {
                        return second;
                    }
                }
            }
            default:
                return 0;
        }
    }

    /** Swaps 8 and 9, leaves other indices as they are. */
    public static final int flipIndex(int index) {
        if (index == 8) {
            return 9;
        } else if (index == 9) {
            return 8;
        }

        return index;
    }

    /** Next index in the cycle 0..7, 9, 8, 0. */
    public static final int nextIndex(int index) {
        // The cycle runs 0..7, 9, 8 and back to 0, so 8 and 9 are visited in swapped order;
        // prevIndex walks the same cycle backwards.
        if (index == 7) {
            return 9;
        } else if (index == 8) {
            return 0;
        } else if (index == 9) {
            return 8;
        }

        index++;
        if (index >= 10) {
            index = 0;
        }

        return index;
    }

    public static final int prevIndex(int index) {
        if (index == 8) {
            return 9;
        } else if (index == 9) {
            return 7;
        }

        index--;
        // Stepping back from 0 lands on 8, matching nextIndex(8) == 0.
        if (index < 0) {
            index = 8;
        }

        return index;
    }

    public static final int slotOf(int index) {
        int kind;
        switch (kind = typeOf(index)) {
            case 0:
                return unitTable[index][1];
            case 1:
            case 2:
                // Kinds 1 and 2 use cardCodes from slot 13 up; card 48 maps to slot 13.
                return cardCodes[index - 48 + 13];
            case 4:
            case 5:
                // Kinds 4 and 5 use cardCodes from slot 0 up; card 59 maps to slot 0. Both ranges
                // share the 24-entry cardCodes array.
                return cardCodes[index - 59];
            case 7:
                return tokenAt(index);
            default:
                return 0;
        }
    }

    public static final byte setValueAt(int index, int value) {
        return writeValue(index, value, true);
    }

    public static final byte writeValue(int index, int value, boolean store) {
        int kind = typeOf(index);
        int slot = slotOf(index);
        int cellIndex;
        int result;

        switch (kind) {
            case 1: {
                cellIndex = index - 48 + 13;
                short first = unitTable[index][1];
                short second = unitTable[index][2];
                if (value == 0) {
                    result = first;
                } else if (value == 1) {
                    result = second;
                } else if (value == 10) {
                    result = 10;
                } else {
                    // Any value other than 0, 1 or 10 toggles between the card's two stored codes
                    // based on the current slot value.
                    result = slot == first ? (int) second : (int) first;
                }
                break;
            }
            case 2:
                cellIndex = index - 48 + 13;
                result = value;
                break;
            case 4: {
                cellIndex = index - 59;
                short first = unitTable[index][1];
                short second = unitTable[index][2];
                // Kind 4 always toggles between its two codes; value is ignored.
                result = slot == first ? (int) second : (int) first;
                break;
            }
            case 5:
                cellIndex = index - 59;
                result = value;
                break;
            default:
                return 0;
        }

        // With store false the new code is only computed, letting callers preview the result
        // without changing cardCodes.
        if (store) {
            cardCodes[cellIndex] = (byte) result;
        }
        return (byte) result;
    }

    public static final void storeValue(int index, int value) {
        int kind = typeOf(index);
        int cellIndex;

        switch (kind) {
            case 2:
                cellIndex = index - 48 + 13;
                break;
            case 5:
                cellIndex = index - 59;
                break;
            default:
                return;
        }

        cardCodes[cellIndex] = (byte) value;
    }

    /** Message explaining why the given card cannot be used now, or null. */
    public final Bitmap checkMove(int index, boolean flag, boolean flag2, boolean flag3) {
        Bitmap result = null;
        int kind = typeOf(index);
        // Having no credits, or state 8, blocks the move before any card checks, except in alert
        // mode 2 with flag2 set.
        if (currentPlayer.credits <= 0 && (!flag2 || alertMode != 2)) {
            result = ImageLoader.load(483, null);
        } else if (state == 8 && (!flag2 || alertMode != 2)) {
            result = ImageLoader.load(489, null);
        } else {
            int subtype = subtypeOf(index);
            switch (alertMode) {
                case 0: {
                    if (!flag) {
                        switch (kind) {
                            case 3:
                                switch (subtype) {
                                    case 3:
                                        result = ImageLoader.load(478, null);
                                        break;
                                    case 4:
                                        result = ImageLoader.load(480, null);
                                        break;
                                    case 5:
                                        result = ImageLoader.load(479, null);
                                        break;
                                    case 6:
                                        result = ImageLoader.load(487, null);
                                        break;
                                    case 7:
                                        result = ImageLoader.load(491, null);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                result = ImageLoader.load(484, null);
                                break;
                            case 5:
                                result = ImageLoader.load(484, null);
                                break;
                            case 6:
                                result = ImageLoader.load(488, null);
                                break;
                            case 7:
                                if (subtype == 8) {
                                    result = ImageLoader.load(481, null);
                                    break;
                                }
                                result = ImageLoader.load(482, null);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case 1: {
                    if (!flag3) {
                        switch (kind) {
                            case 0:
                            case 1:
                            case 2:
                                result = ImageLoader.load(486, null);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    result = ImageLoader.load(474, null);
                    break;
                }
                case 2: {
                    if (!flag2) {
                        switch (kind) {
                            case 0:
                            case 1:
                            case 2:
                                result = ImageLoader.load(477, null);
                                break;
                            case 3:
                            case 7:
                                result = ImageLoader.load(476, null);
                                break;
                            case 4:
                                result = ImageLoader.load(484, null);
                                break;
                            case 5:
                                result = ImageLoader.load(476, null);
                                break;
                            case 6:
                                result = ImageLoader.load(485, null);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        return result;
    }

    public static final Bitmap messageFor(int index) {
        int tile;
        // A -1 in column 6 of the unit stats means no dedicated tile, so the card's sprite is used
        // instead.
        if ((tile = unitStats[unitTable[index][1]][6]) == -1)
            tile = spriteOf(index);
        return ImageLoader.load(tile, null);
    }

    public static final Bitmap secondaryMessage(int index) {
        Bitmap result = null;
        // Indices outside the 106 cards yield no message.
        if ((index < 0) || (index >= 106))
            return result;
        int kind = typeOf(index);
        short tile = -1;
        switch (kind) {
            case 3:
            case 7:
                tile = unitStats[unitTable[index][1]][5];
                break;
            default:
                break;
        }
        if (tile != -1) {
            result = ImageLoader.load(tile, null);
        }
        return result;
    }

    public final Bitmap alternateMessage(int index) {
        Bitmap result = null;
        if ((index < 0) || (index >= 106))
            return result;
        int kind = typeOf(index);
        short tile = -1;
        switch (kind) {
            case 2:
                tile = 223;
                break;
            case 3:
            case 7:
                tile = unitStats[unitTable[index][1]][3];
                break;
            case 4:
                tile = 200;
                break;
            case 5:
                tile = 201;
                break;
            default:
                break;
        }
        if (tile != -1) {
            result = ImageLoader.load(tile, null);
        }
        return result;
    }

    /** True when a two-sided card currently shows its second side. */
    public static final boolean isFlipped(int index) {
        boolean result = false;
        int kind = typeOf(index);
        int paint = 0;
        if (kind == 1) {
            paint = unitTable[index][1];
        } else if (kind == 4) {
            paint = unitTable[index][1];
        }
        // A two-sided card counts as flipped whenever its current code differs from its first
        // code; for other kinds paint stays 0, so any nonzero slot also reports true.
        if (slotOf(index) != paint) {
            result = true;
        }

        return result;
    }

    /** Draw a card of the given kind (and subtype), or any card. */
    public static final int takeFromStack(int first, int second) {
        return takeMatching(-1, first, second);
    }

    /**
     * Removes a card from the draw pile: the given card, else one of the given kind,
     * else the top card. Returns -1 when no cards are left at all.
     */
    public static final int takeMatching(int target, int kind, int subtype) {
        // With both piles empty there is nothing to draw: the game switches to state 31, shows
        // tile 235 and callers must handle the -1 result.
        if (deckSize == 0 && deckPos == 0) {
            forcedAttack = true;
            changeState(31);
            drawSlot(null, 235, -1, 0, 0);
            return -1;
        } else if (deckSize == 0) {
            // Reshuffle the discard pile into the draw pile
            shuffleStack(deckPos, forgottenIds);
            deckPos = 0;
        }

        if (target != -1) {
            // Searches from the top of the pile down; on a hit the cards above it are shifted down
            // one slot so the pile stays contiguous in deckOrder[0..deckSize).
            for (int i = deckSize - 1; i >= 0; i--) {
                if (target == deckOrder[i]) {
                    System.arraycopy(deckOrder, i + 1, deckOrder, i,
                            deckSize - i - 1);
                    deckSize--;
                    return target;
                }
            }
        } else if (kind != -1) {
            for (int i = deckSize - 1; i >= 0; i--) {
                byte card = deckOrder[i];
                if (typeOf(card) == kind) {
                    // For kind 3 the subtype must also match; for any other kind the first card of
                    // that kind from the top is taken.
                    if (kind != 3 || subtypeOf(card) == subtype) {
                        System.arraycopy(deckOrder, i + 1,
                                deckOrder, i,
                                deckSize - i - 1);
                        deckSize--;
                        return card;
                    }
                }
            }
        } else if (isHandicapActive() && !currentPlayer.humanControlled) {
            for (int i = deckSize - 1; i >= 0; i--) {
                byte card = deckOrder[i];
                int kindOf;
                int subOf;
                if ((kindOf = typeOf(card)) != 3
                        || (subOf = subtypeOf(card)) != 5
                        && subOf != 3
                        && subOf != 2
                        && subOf != 7) {
                    System.arraycopy(deckOrder, i + 1, deckOrder, i, deckSize - i - 1);
                    deckSize--;
                    return card;
                }
            }
        }

        // Fallback when no target, kind or handicap match was found: takes the top of the draw
        // pile. After a reshuffle deckSize is at least 1 here, since the empty/empty case returned
        // above.
        return deckOrder[--deckSize];
    }

    /** Put a card on the discard pile. */
    public static final void pushPending(int index) {
        // The masked value is written as a byte, so a card index must fit in 0..255; the pile
        // holds at most 106 entries before deckPos overflows the array.
        forgottenIds[deckPos++] = (byte) (index & 0xFF);
    }

    /** Shuffle the first {@code count} cards of {@code bytes} and make them the draw pile. */
    public static final void shuffleStack(int count, byte[] bytes) {
        deckSize = count;
        // Fisher-Yates shuffle over the first count entries: each step swaps the last unshuffled
        // slot with a random slot at or below it.
        while (count > 1) {
            int pick = randomBelow(count);
            count--;
            byte tmp = bytes[count];
            bytes[count] = bytes[pick];
            bytes[pick] = tmp;
        }

        // The shuffle happens in place in bytes, then the result is copied into deckOrder; with
        // bytes being forgottenIds the discard contents are left permuted but are no longer
        // counted.
        System.arraycopy(bytes, 0, deckOrder, 0, deckSize);
    }

    /** The highest-valued card of the other active seats for {@code target}. */
    public static final SpriteUnit pickForTarget(Player2 target) {
        int bestValue = -1;
        SpriteUnit best = null;
        for (int seat = 0; seat < 4; seat++) {
            // The target's own seat and inactive seats are skipped, as are kind 7 cards below.
            if (seat == target.roundWind || !players[seat].active)
                continue;
            for (int i = 0; i < players[seat].meldCount; i++) {
                SpriteUnit units = players[seat].slots[i];
                int kind;
                if ((kind = typeOf(units.data[0])) == 7) {
                    continue;
                }
                int slot = slotOf(units.data[0]);
                int value;
                if (!players[seat].isFullPile(slot)
                        && ((value = scoreCandidate(units.data[0], target, false)) >= bestValue || bestValue == -1)) {
                    bestValue = value;
                    best = units;
                }
            }

        }

        return best;
    }

    /** The lowest-valued card of {@code target} itself. */
    public static final SpriteUnit pickLowest(Player2 target) {
        int bestValue = -1;
        SpriteUnit best = null;
        for (int i = 0; i < target.meldCount; i++) {
            SpriteUnit units = target.slots[i];
            // Unlike pickForTarget, this checks the pile with data[2] rather than the slot of
            // data[0].
            if (target.isFullPile(units.data[2])) {
                continue;
            }
            int value;
            // Strict < keeps the first card among equal lowest values.
            if ((value = scoreCandidate(units.data[0], target, false)) < bestValue || bestValue == -1) {
                bestValue = value;
                best = units;
            }
        }

        return best;
    }

    /** True for card kinds 0, 1 and 2, and for kind 7 when its stored value is not negative. */
    public static final boolean isEmptyCell(int index) {
        int kind;
        if ((kind = typeOf(index)) == 0
                || kind == 1 || kind == 2) {
            return true;
        } else if (kind == 7) {
            if (tokenValue(index) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Shows the seat messages and leaves the state once they are done or skipped. */
    public static final void prepareRound() {
        resetSelection(-1, 7);
        if (KeyCanvas.isHeld(4144) || isAlertActive(2))
            dismissed = true;

        int seated = 0;
        for (int i = 0; i < 4; i++) {
            Player2 p;
            if ((!(p = players[i]).active)) {
                // Inactive seats get an empty message so render never sees a missing bitmap for
                // them.
                if (p.ai == null) {
                    p.ai = new Bitmap();
                }
            } else {
                if (p.isSeated())
                    seated++;
            }
        }
        // Messages run for 24 frames with one seated player, or 14 frames per seat plus 6
        // otherwise; e.g. three seats give 48 frames.
        int limit = 24;
        if (seated > 1)
            limit = seated * 14 + 6;

        boolean ready = true;
        // The time limit, a dismissal, or no seated players ends the messages; every seat whose
        // bit is set gets an empty message before the bits are cleared.
        if ((actionCounter > limit || dismissed) || seated == 0) {
            ready = false;
            for (int i = 0; i < 4; i++) {
                if (isFlagSet(i)) {
                    players[i].ai = new Bitmap();
                }
            }

            clearFlags();
        }

        if (state == 32) {
            dirtyFlags |= 0x1a;
        }
        if (!(ready) || dismissed) {
            popState2();
            if (state == 32) {
                clearActors();
            }
        }
    }

    public static final void render(GraphicsWrapper g) {
        paintFrame();
        drawSelections(graphics);
        g.drawImage(background, 0, 0, 0);

        drawActors(g);

        TileLayer.setGraphics(g);
        ImageLoader.setGraphics(g);
        ImageLoader.setBuffer(buffer);
        int seated = 0;
        for (int i = 0; i < 4; i++)
            if (players[i].isSeated())
                seated++;
        int step = 18;
        if (seated > 1)
            step = 14;
        int shown = 0;
        for (int i = 0; i < 4; i++)
            if (players[i].isSeated()) {
                // Other seats appear only from frame 6 on and are staggered by step frames each;
                // the current player's seat is drawn at the raw counter.
                if ((actionCounter >= 6 || i == currentPlayer.roundWind)) {
                    int x = ((actionCounter - 6) - shown * step);
                    if (i == currentPlayer.roundWind) {
                        x = actionCounter;
                    }

                    drawPlayer(g, players[i], x, step, players[i].ai, buffer);
                }
                shown++;
            }
    }

    public static final void drawPlayer(GraphicsWrapper g, Player2 p, int x, int y, Bitmap bmp, Object extra) {
        // A negative x means this seat's turn to appear has not come yet.
        if (x < 0) {
            return;
        }
        if (bmp.length < 1) {
            return;
        }

        int w = 0, h = 0;
        switch (p.roundWind) {
            case 0:
                w = 17;
                h = 103;
                break;
            case 1:
                w = 38;
                h = 24;
                break;
            case 2:
                w = 48;
                h = 27;
                break;
            case 3:
                w = 91;
                h = 24;
                break;
            default:
                break;
        }

        int wind = p.roundWind;
        // Seats 1 and 2 are passed on as 2 and 3; other seats keep their number.
        switch (p.roundWind) {
            case 1:
                wind = 2;
                break;
            case 2:
                wind = 3;
                break;
            default:
                break;
        }

        drawDialog(g, bmp, w, h, 50, wind, false, false, extra);
    }

    public static final void setFlag(int index) {
        flags |= (1 << index);
    }

    public static final void clearFlags() {
        flags = 0;
    }

    public static final void setAllFlags() {
        // Sets the low four bits, one for each seat.
        flags = (1 << 4) - 1;

    }

    public static final boolean isFlagSet(int index) {

        if ((flags & (1 << index)) != 0) {
            return true;
        }

        return false;
    }

    public static final short[] lookupTable(int index, int sub) {
        // Index 4 shares the table group of index 0.
        if (index == 4) {
            return spriteGroups[0][sub];
        }
        return spriteGroups[index][sub];
    }

    /** Rebuilds the selection list for the current player when it is controlled by the user. */
    public static final void queueAction(boolean flag, boolean flag2) {
        if (!currentPlayer.humanControlled)
            return;
        int first = -1;
        if ((actionCode >= 0)) {
            first = subtypeOf(actionCode);
        }
        int second = -1;
        if ((flag)) {
            second = actionCode;
        }
        // Subtype 7 uses list mode 2 unless flag2 is set.
        if ((first == 7 && !(flag2))) {
            buildDiscardList(2, second);
        } else {
            buildDiscardList(0, second);
        }
        // The rebuilt list can be shorter than before, so a cursor past its end wraps to the first
        // entry.
        if ((commandIndex >= slotCount)) {
            commandIndex = 0;
        }
        dirtyFlags |= 0x20;
    }

    /** Runs the handler of the current state for one frame. */
    private void processTurn2() {
        updateActors();
        switch (state) {
            case 0:
                changeState(38);
                break;
            case 1:
                processInput();
                break;
            case 2:
                currentPlayer.playTurn();
                break;
            case 3:
                startAttack();
                break;
            case 4:
            case 19:
                handleNavigation();
                break;
            case 5:
                finishTurn();
                break;
            case 6:
                useSkill();
                break;
            case 7:
            case 8:
                handleCursorInput();
                break;
            case 9:
                handleStepInput();
                break;
            case 10:
            case 12:
                handleDropInput();
                break;
            case 11:
                updateInput();
                break;
            case 13:
                currentPlayer.advanceTurn();
                break;
            case 14:
                playMoveQueue();
                break;
            case 15:
                applyPendingAction();
                break;
            case 16:
                finishAttack();
                break;
            case 17:
            case 18:
            case 32:
                prepareRound();
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 26:
            case 29:
                handleCycleInput();
                break;
            case 27:
            case 28:
                handleScrollInput();
                break;
            case 30:
                nextReserve();
                break;
            case 31:
                processTurn();
                break;
            case 34:
                checkQueueOverflow();
                break;
            case 38:
                tickTimer();
                break;
            default:
                break;
        }
        // Unlock checks are skipped during a player's first turn.
        if ((currentPlayer != null) &&
                ((!(currentPlayer.firstTurn)))) {
            checkUnlocks();
        }
        advanceTimer();
        // Held key combination or alert 1 opens screen 7 via state 10, only in menu mode and with
        // a non-negative counter.
        if ((KeyCanvas.isHeld(524352)
                        || isAlertActive(1))
                && isInMenuMode() &&
                actionCounter >= 0) {
            setState(10);
            loadScreen(7);
        }
    }
}
