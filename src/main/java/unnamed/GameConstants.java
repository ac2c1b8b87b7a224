/*
 * Returns fixed values from static methods: a 128 by 149 screen, direction, fire, soft and back
 * key codes, a marker byte, a capacity of 100, an enabled flag and vibration factors.
 */
package unnamed;

public final class GameConstants {
	public static final int screenHeight() {
		return 149;
	}

	public static final int screenWidth() {
		return 128;
	}

	public static final int upKeyCode() {
		return 1;
	}

	public static final int downKeyCode() {
		return 6;
	}

	public static final int leftKeyCode() {
		return 2;
	}

	public static final int rightKeyCode() {
		return 5;
	}

	public static final int fireKeyCode() {
		return 20;
	}

	public static final int leftSoftKeyCode() {
		return 21;
	}

	public static final int rightSoftKeyCode() {
		return 22;
	}

	public static final int backKeyCode() {
		// Negative, so it never equals a code once translateKey drops the sign: no key sets bit 524288.
		return -1024;
	}

	public static final byte markerByte() {
		return 5;
	}

	public static final int capacity() {
		return 100;
	}

	public static final boolean isEnabled() {
		return true;
	}

	/**
	 * A divisor and multiplier of 1 leave any value scaled by both unchanged.
	 */
	public static final int vibrationDivisor() {
		return 1;
	}

	public static final int vibrationMultiplier() {
		return 1;
	}
}
