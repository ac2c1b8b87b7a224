package unnamed;

/**
 * Fixed values returned as methods; callers read them by name only.
 */
public final class GameConstants {
	public static final int maxLayerWidth() {
		return 149;
	}

	public static final int maxLayerHeight() {
		return 128;
	}

	public static final int defaultMode() {
		return 1;
	}

	public static final int frameDelay() {
		return 6;
	}

	public static final int spriteFlags() {
		return 2;
	}

	public static final int paletteMode() {
		return 5;
	}

	public static final int stackOffsetX() {
		return 20;
	}

	public static final int stackOffsetY() {
		return 21;
	}

	public static final int stackOffsetZ() {
		return 22;
	}

	public static final int noneFlag() {
		// A negative value, used as a flag and never as a count.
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

	public static final int version() {
		return 1;
	}

	public static final int levelCount() {
		return 1;
	}
}
