package unnamed;

/**
 * Holds one layer's sprite tables: tiles (source rects and sizes), slices (runs of pieces), pieces
 * (tile plus offset and flags), and frames (runs of elements that each place a slice). Rendering
 * state such as clip, render mode and pixel buffer is static and shared by all layers.
 */
public final class TileLayer implements Layout {
	
	/**
	 * Shared graphics to toolkit adapter
	 */
	public static GraphicsWrapper graphics;
	public static final void setGraphics(GraphicsWrapper g) { graphics = g; }

	// ---- static sprite/transform constants ----
	public static final int[] TRANSFORM_MAP = { 0, 2, 1, 3, 5, 7, 4, 6 };  // transform flag order remap
	public static int[] bounds = new int[4]; // area collected in render mode 1
	public static int renderMode;  // 0: draw, 1: collect covered area

	// ---- per-instance sprite data ----
	public int imageType;
	public int tileCount;
	public short[] tileSrcX, tileSrcY;
	public byte[] tileWidths, tileHeights;
	public int sliceCount;
	public short[] sliceOffsets;
	public int pieceCount;
	public short[] piecePosX, piecePosY;
	public byte[] pieceTiles, pieceFlags;
	public int frameCount;
	public short[] frameOffsets;
	public int elementCount;
	public byte[] elementX, elementY;
	public byte[] elementSlices, elementDurations, elementFlags;
	
	public int currentPalette;
	public SpriteImage[] images; // pre-rendered images (mode 0)
	public SpriteImage[][] cache; // palette image cache [palette][tile]
	public int pixelFormat;
	public int[] pixelOffsets; // pixel data offsets per tile
	public byte[] pixelData;
	public int paletteCount;
	public int[][] palettes;
	// ---- instance fields ----
	public int layerIndex = 0;
	
	/**
	 * Shared scratch output for renderTile; a tile's width times height must not exceed its
	 * length, and each renderTile call overwrites the previous result.
	 */
	public static int[] pixelBuffer = new int[15360];
	
	// clip region state
	public static int clipLeft, clipTop, clipRight, clipBottom;

	public TileLayer() { }

	public TileLayer(int layerIdx) {
		this.layerIndex = layerIdx;
		// Each layer uses two consecutive data indices: header at 10 + 2*layer, palettes and
		// pixels just after; layer 2 reads 14 and 15.
		int baseIdx = 10 + (layerIdx << 1);
		// Must run before loadPalettes, which depends on imageType and tileCount from the header.
		loadHeader(baseIdx);
		loadPalettes(baseIdx + 1);

		if ((GameEngine.layerFlags[layerIdx] & 0x1) != 0)
			configureLayer();
	}

	public final void clearPixelData() {
		pixelData = null;
		pixelOffsets = null;
		palettes = null;
	}

	public final void clearAll() {
		tileSrcX = null;
		tileSrcY = null;
		tileWidths = null;
		tileHeights = null;
		sliceOffsets = null;
		piecePosX = null;
		piecePosY = null;
		pieceTiles = null;
		pieceFlags = null;
		frameOffsets = null;
		elementX = null;
		elementY = null;
		elementSlices = null;
		elementDurations = null;
		elementFlags = null;
		images = null;
		cache = null;
		pixelOffsets = null;
		pixelData = null;
		// Pixel data and palettes are also cleared in clearPixelData; the cached images stay
		// usable until cache is nulled above.
		clearPixelData();
		palettes = null;
	}

	public final void loadHeader(int dataIdx) {
		// Any read failure is swallowed, leaving later arrays null or partly filled; callers then
		// fail on first use rather than here.
		try {
			DataReader reader = new DataReader(dataIdx);
			imageType = reader.read() & 0xFF;  // imageType
			tileCount = reader.readShort() & 0xFFFF;  // spriteCount

			if (imageType == 0) {
				tileSrcX = GameEngine.readShorts(reader, tileCount, null, 0);  // srcX
				tileSrcY = GameEngine.readShorts(reader, tileCount, null, 0);  // srcY
			}

			// tile dimensions
			tileWidths = new byte[tileCount];
			tileHeights = new byte[tileCount];
			reader.read(tileWidths, 0, tileCount);
			reader.read(tileHeights, 0, tileCount);

			// slice offsets (convert count-per-slice to running totals)
			sliceCount = reader.readShort() & 0xFFFF;
			// Stored as prefix sums so slice s spans pieces sliceOffsets[s] to
			// sliceOffsets[s+1]-1; counts 3,2 give 0,3,5. Totals past 32767 wrap negative in the
			// short cast.
			sliceOffsets = new short[sliceCount + 1];
			sliceOffsets[0] = 0;
			int k = 0;
			for (int g = 1; g <= sliceCount; g++) {
				k += reader.read() & 0xFF;
				sliceOffsets[g] = (short)k;
			}

			// pieces
			pieceCount = reader.readShort() & 0xFFFF;
			piecePosX = GameEngine.readShorts(reader, pieceCount, null, 0);  // pieceX
			piecePosY = GameEngine.readShorts(reader, pieceCount, null, 0);  // pieceY
			pieceTiles = new byte[pieceCount];
			pieceFlags = new byte[pieceCount];
			reader.read(pieceTiles, 0, pieceCount);
			reader.read(pieceFlags, 0, pieceCount);

			// frame offsets
			frameCount = reader.readShort() & 0xFFFF;
			// Same prefix-sum layout as sliceOffsets, indexing the element arrays per frame.
			frameOffsets = new short[frameCount + 1];
			frameOffsets[0] = 0;
			k = 0;
			for (int g = 1; g <= frameCount; g++) {
				k += reader.read() & 0xFF;
				frameOffsets[g] = (short)k;
			}

			// per-element frame data
			elementCount = reader.readShort() & 0xFFFF;
			elementX = new byte[elementCount];
			elementY = new byte[elementCount];
			elementSlices = new byte[elementCount];
			elementDurations = new byte[elementCount];
			elementFlags = new byte[elementCount];
			reader.read(elementX, 0, elementCount);
			reader.read(elementY, 0, elementCount);
			reader.read(elementSlices, 0, elementCount);
			reader.read(elementDurations, 0, elementCount);
			reader.read(elementFlags, 0, elementCount);
		} catch (Exception e) { }
	}

	public final void loadPalettes(int dataIdx) {
		try {
			if (imageType == 1) {
				// palette mode: read all palettes into individual arrays
				DataReader reader = new DataReader(dataIdx);
				pixelFormat = reader.read() & 0xFF;
				int colorFormat = reader.read() & 0xFF;
				int count = reader.read() & 0xFF;     // palette count
				paletteCount = count;
				int entries = reader.read() & 0xFF;  // entries per palette

				// Every palette gets 256 entries so any byte index is in range; entries beyond the
				// stored count stay 0, which has no top alpha bit.
				palettes = new int[count][];
				for (int t = 0; t < count; t++) {
					palettes[t] = new int[256];
					switch (colorFormat) {
					case 5: {  // RGB565 palettes
						short[] pal = GameEngine.readShorts(reader, entries, null, 0);
						for (int z = 0; z < entries; z++) {
							int rgb565 = pal[z] & 0xFFFF;
							int color;
							// Source magenta maps to a value without the top alpha bit, which the
							// bitmask decoder skips as transparent.
							if (rgb565 == 63519) // 0xF81F (transparent magenta)
								color = 16711935; // 0x00FF00FF
							else {
								// Expands 5-6-5 to 8-bit channels with full alpha, low bits zero;
								// 0xFFFF becomes 0xFFF8FCF8.
								color = (0xFF << 24) |
									((rgb565 & 0xF800) << 8) |
									((rgb565 & 0x07E0) << 5) |
									((rgb565 & 0x001F) << 3);
							}
							palettes[t][z] = color;
						}
						break;
					}
					case 129: // 32-bit colors
						for (int z = 0; z < entries; z++)
							palettes[t][z] = reader.readInt();
						break;
					}
				}

				// read pixel data (RLE bitmap data per tile)
				pixelOffsets = new int[tileCount + 1];
				int totalBytes = 0;
				for (int z = 0; z < tileCount; z++) {
					pixelOffsets[z] = totalBytes;
					totalBytes += reader.readShort() & 0xFFFF;
				}
				pixelOffsets[tileCount] = totalBytes;
				pixelData = new byte[totalBytes];
				reader.read(pixelData, 0, totalBytes);
			} else {
				// single pre-rendered image (mode 0)
				images = new SpriteImage[1];
				images[0] = DataReader.loadImage(dataIdx);
			}
		} catch (Exception e) { }
	}

	/**
	 * Builds the per-palette image cache for the layer, keyed on layerIndex. Layer 1 uses a fixed
	 * tile and palette layout and needs at least 31 tiles and 4 palettes.
	 */
	public final void configureLayer() {
		if (imageType == 0)
			return;  // nothing to configure for pre-render mode

		switch (layerIndex) {
		case 1: {
			// per palette: tiles 0..5 and the palette's own pair of tiles
			for (int i = 0; i < 6; i++) {
				updateCache(0, 5, i, false, false);
				// Palette i gets tiles 6+2i and 7+2i; palette 0 gets 6..7, palette 5 gets 16..17.
				updateCache(6 + 2 * i, 6 + 2 * (i + 1) - 1, i, false, false);
			}
			// tiles 24..28 rendered with palette 0 and shared by all palettes
			updateCache(24, 28, 0, true, false);
			updateCache(18, 23, 0, false, false);
			// Copies palette 0's tiles 6..7 and 0..5 into palette 1, overwriting what the loop
			// rendered for it.
			copyCacheRange(6, 7, 0, 0, 2);
			copyCacheRange(0, 5, 0, 0, 2);
			updateCache(23, 23, 2, false, false);
			updateCache(29, 29, 2, false, false);
			// tile 30 with palette 3, then free the pixel data
			updateCache(30, 30, 3, false, true);
			break;
		}
		case 2:
			updateRange(0);
			break;
		case 4:
			updateRange(15);
			break;
		default:
			updateRange(0);
			break;
		}
	}

	// clip region management

	public static final void setClip(int x, int y, int w, int h) {
		clipLeft = x;
		clipTop = y;
		clipRight = x + w;
		clipBottom = y + h;
	}

	/**
	 * Transform-aware tile blitter with clipping and RLE/bitmap support
	 */
	public final void drawTransformed(int bpp, int[] pal,
			byte[] src, int srcOff, int w, int h,
			int[] dst, int dstW,
			int x, int y, int flags) {
		// compute clipped destination rect (accounting for flags)
		int left = Math.max(clipLeft, x);
		int top = Math.max(clipTop, y);
		int right;
		int bottom;
		if ((flags & 4) != 0) {
			right = x + h;    // swap w/h when flag 4 set
			bottom = y + w;
		} else {
			right = x + w;
			bottom = y + h;
		}
		right = Math.min(clipRight, right);
		bottom = Math.min(clipBottom, bottom);
		int clipW = right - left;  // clipped width
		int clipH = bottom - top;  // clipped height

		if (clipW <= 0 || clipH <= 0)
			return;  // fully clipped

		// setup iteration parameters based on flag combination
		int dstPos = 0, dstSkip = 0;  // dst start, dst skip at row end
		int srcSkip = 0;    // src pixels skipped per row
		int dstStep = 0;  // dst step per pixel
		int rows = 0;      // row count
		int srcPos = 0;        // src start pixel

		// Flags outside 0..7 leave every parameter zero, so rows stays 0.
		switch (flags) {
		case 0: // no flip
			dstPos = top * dstW + left;
			dstSkip = dstW - clipW;
			dstStep = 1;
			srcPos = (top - y) * w + (left - x);
			srcSkip = w - clipW;
			rows = clipH;
			break;
		case 1: // flip H
			dstPos = top * dstW + left + clipW - 1;
			// Each row runs right to left: after clipW steps of -1, adding dstW + clipW reaches
			// the row below's right end.
			dstSkip = dstW + clipW;
			dstStep = -1;
			srcPos = (top - y) * w + w - (left - x) - clipW;
			srcSkip = w - clipW;
			rows = clipH;
			break;
		case 2: // flip V
			dstPos = (top + clipH - 1) * dstW + left;
			dstSkip = -dstW - clipW;
			dstStep = 1;
			srcPos = (h - (top - y) - clipH) * w + (left - x);
			srcSkip = w - clipW;
			rows = clipH;
			break;
		case 3: // flip H + V
			dstPos = (top + clipH - 1) * dstW + left + clipW - 1;
			dstSkip = -dstW + clipW;
			dstStep = -1;
			srcPos = (h - (top - y) - clipH) * w + w - (left - x) - clipW;
			srcSkip = w - clipW;
			rows = clipH;
			break;
		// transposed variants: source rows run along destination columns
		case 4:
			dstPos = top * dstW + left + clipW - 1;
			// Rows of the source fill destination columns; after clipH steps of dstW, subtracting
			// clipH*dstW and 1 moves to the next column left.
			dstSkip = -clipH * dstW - 1;
			dstStep = dstW;
			srcPos = (h - (left - x) - clipW) * w + (top - y);
			srcSkip = w - clipH;
			rows = clipW;
			break;
		case 5:
			dstPos = (top + clipH - 1) * dstW + left + clipW - 1;
			dstSkip = clipH * dstW - 1;
			dstStep = -dstW;
			srcPos = (h - (left - x) - clipW) * w + w - (top - y) - clipH;
			srcSkip = w - clipH;
			rows = clipW;
			break;
		case 6:
			dstPos = top * dstW + left;
			dstSkip = -clipH * dstW + 1;
			dstStep = dstW;
			srcPos = (left - x) * w + (top - y);
			srcSkip = w - clipH;
			rows = clipW;
			break;
		case 7:
			dstPos = (top + clipH - 1) * dstW + left;
			dstSkip = clipH * dstW + 1;
			dstStep = -dstW;
			srcPos = (left - x) * w + w - (top - y) - clipH;
			srcSkip = w - clipH;
			rows = clipW;
			break;
		}

		// Always equals clipW for flags 0..3 and clipH for 4..7: the source pixels read per row.
		int rowLen = w - srcSkip;

		// decode based on bit depth (17-24 = 1-8 bpp)
		switch (bpp) {
		default:
			return;
		// Formats 49 and default draw nothing; 51 draws only in render mode 0, while 50 and
		// bitmask formats draw in either mode.
		case 49:
			return;
		case 51:  // mixed RLE / raw mode
			if (renderMode == 0)
				decodeMixedRle(pal, src, srcOff, rowLen, dst, dstPos, dstSkip, dstStep, rows, srcPos, srcSkip);
			break;
		case 50: // RLE mode
			decodeRleRows(pal, src, srcOff, rowLen, dst, dstPos, dstSkip, dstStep, rows, srcPos, srcSkip);
			break;
		case 17: case 18: case 19: case 20: case 21: case 22: case 23: case 24: {
			// bitmask mode: 1-8 bits per pixel, unpack bit-packed source
			int bits = bpp - 17 + 1; // bits per pixel
			int mask = (1 << bits) - 1;  // mask
			int bitPos = srcPos * bits;
			int bytePos = srcOff + (bitPos >> 3);      // byte offset
			int shift = 8 - (bitPos & 7);             // bit position
			// Preloads the first byte; the first shift -= bits in the loop lands on the first
			// pixel. The byte is sign-extended, but the mask removes stray high bits.
			int acc = src[bytePos++];

			int row = 0;
			while (true) {
				int col = 0;
				while (col < rowLen) {
					shift -= bits;
					if (shift < 0) {
						shift += 8;
						acc = acc << 8 | src[bytePos++] & 0xFF;
					}

					int index = acc >> shift & mask;
					int color = pal[index];
					// Only negative colors, with the top alpha bit set, are written; anything else
					// leaves dst unchanged.
					if (color < 0)  // colors without the top alpha bit are transparent
						dst[dstPos] = color;
					col++;
					dstPos += dstStep;
				}

				if (++row >= rows)
					break;

				// next row: skip the clipped source pixels
				dstPos += dstSkip;
				// Skips the clipped pixels by moving the bit cursor; on underflow it reloads two
				// bytes so the next pixel extract has bits available.
				shift -= bits * srcSkip;
				if (shift < 0) {
					bytePos += Math.abs(shift) >> 3;
					shift = 8 - (Math.abs(shift) & 7);
					acc = (src[bytePos - 1] & 0xFF) << 8 |
						src[bytePos++] & 0xFF;
				}
			}
			break;
		}
		}
	}

	/**
	 * RLE decode rows
	 */
	public final void decodeRleRows(int[] pal, byte[] src, int off, int rowLen,
			int[] dst, int dstPos, int dstSkip, int dstStep, int rows,
			int skip, int srcSkip) {
		int colorIndex = 0;
		// A run can cross row boundaries or the skipped region, so the leftover count is carried
		// between rows.
		int carry = -1;  // pixels left in the current run minus one, -1 if none

		// first pass: skip the leading source pixels
		for (int i = skip; i > 0; ) {
			int tag = src[off++] & 0xFF;
			if ((tag & 0x80) != 0) {
				colorIndex = src[off++] & 0xFF;
				int run = tag & 0x7F;
				int len = run + 1;
				if (len > i) {
					carry = run - i;
					i = 0;
				} else {
					carry = -1;
					i -= len;
				}
				continue;
			}
			carry = -1;
			i--;
		}

		// second pass: decode rows
		int row = 0;  // row counter
		while (true) {
			int remaining = rowLen;  // remaining pixels in row

			// continue the run carried over from the last segment
			if (carry >= 0) {
				int len = carry + 1;
				int i;
				if (len > remaining) {
					i = remaining;
					remaining = 0;
					carry -= i;
				} else {
					i = len;
					remaining -= len;
					carry = -1;
				}

				int color = pal[colorIndex];
				while (i > 0) {
					dst[dstPos] = color;
					i--;
					dstPos += dstStep;
				}
			}

			// RLE decode
			while (remaining > 0) {
				int tag = src[off++] & 0xFF;
				if ((tag & 0x80) != 0) {
					colorIndex = src[off++] & 0xFF;
					int i;
					int run = tag & 0x7F;
					int len = run + 1;
					if (len > remaining) {
						i = remaining;
						remaining = 0;
						carry = run - i;
					} else {
						i = len;
						remaining -= len;
						carry = -1;
					}
					int color = pal[colorIndex];
					while (i > 0) {
						dst[dstPos] = color;
						i--;
						dstPos += dstStep;
					}
				} else {
					dst[dstPos] = pal[tag];
					dstPos += dstStep;
					remaining--;
					carry = -1;
				}
			}

			if (++row >= rows)
				break;

			// next row
			dstPos += dstSkip;
			// skip srcSkip pixels minus the carried-over ones
			int toSkip = srcSkip - (carry + 1);
			if (toSkip <= 0) {
				carry -= srcSkip;
			} else {
				do {
					int tag = src[off++] & 0xFF;
					if ((tag & 0x80) != 0) {
						colorIndex = src[off++] & 0xFF;
						int run = tag & 0x7F;
						int len = run + 1;
						if (len > toSkip) {
							carry = run - toSkip;
							toSkip = 0;
						} else {
							carry = -1;
							toSkip -= len;
						}
					} else {
						carry = -1;
						toSkip--;
					}
				} while (toSkip > 0);
			}
		}
	}

	/**
	 * mixed RLE/bitmap decode
	 */
	public final void decodeMixedRle(int[] pal, byte[] src, int off, int rowLen,
			int[] dst, int dstPos, int dstSkip, int dstStep, int rows,
			int skip, int srcSkip) {
		int colorIndex = 0;
		int carry = -1;  // pixels left in the current segment minus one, -1 if none
		boolean raw = false;  // current segment holds raw palette indices

		// first pass: skip the leading source pixels
		for (int toSkip = skip; toSkip > 0; ) {
			int tag = src[off++] & 0xFF;
			if ((tag & 0x80) != 0) {
				colorIndex = src[off++] & 0xFF;
				int run = tag & 0x7F;
				int len = run + 1;
				if (len > toSkip) {
					carry = run - toSkip;
					toSkip = 0;
				} else {
					carry = -1;
					toSkip -= len;
				}
				continue;
			}
			int len = tag + 1;
			if (len > toSkip) {
				carry = tag - toSkip;
				// Positions off inside the raw bytes so the carried part continues from the right
				// byte.
				off += toSkip;
				toSkip = 0;
				raw = true;  // switch to bitmap mode
				continue;
			}
			carry = -1;
			toSkip -= len;
			off += len;
		}

		// second pass: decode rows
		int row = 0;
		while (true) {
			int remaining = rowLen;

			// continue the segment carried over from the last one
			int i;
			if (carry >= 0) {
				int len = carry + 1;
				if (len > remaining) {
					i = remaining;
					remaining = 0;
					carry -= i;
				} else {
					i = len;
					remaining -= len;
					carry = -1;
				}

				if (raw) {
					// bitmap mode
					while (i > 0) {
						int color = pal[src[off++] & 0xFF];
						dst[dstPos] = color;
						i--;
						dstPos += dstStep;
					}
				} else {
					// RLE mode
					int color = pal[colorIndex];
					while (i > 0) {
						dst[dstPos] = color;
						i--;
						dstPos += dstStep;
					}
				}
			}

			// mixed decode
			while (remaining > 0) {
				int tag = src[off++] & 0xFF;
				if ((tag & 0x80) != 0) {
					colorIndex = src[off++] & 0xFF;
					int run = tag & 0x7F;
					int len = run + 1;
					raw = false;
					if (len > remaining) {
						i = remaining;
						remaining = 0;
						carry = run - i;
					} else {
						i = len;
						remaining -= len;
						carry = -1;
					}
					int color = pal[colorIndex];
					while (i > 0) {
						dst[dstPos] = color;
						i--;
						dstPos += dstStep;
					}
					continue;
				}

				// bitmap segment
				raw = true;
				int len = tag + 1;
				if (len > remaining) {
					i = remaining;
					remaining = 0;
					carry = tag - i;
				} else {
					i = len;
					remaining -= len;
					carry = -1;
				}
				while (i > 0) {
					int color = pal[src[off++] & 0xFF];
					dst[dstPos] = color;
					i--;
					dstPos += dstStep;
				}
			}

			if (++row >= rows)
				return;

			// next row with carryover
			dstPos += dstSkip;
			int toSkip = srcSkip - (carry + 1);
			if (toSkip <= 0) {
				carry -= srcSkip;
				continue;
			}

			// Raw segments crossed while skipping here do not advance off past their bytes or set
			// raw, so the stream stays aligned only if no raw segment falls in a between-row skip.
			do {
				int tag = src[off++] & 0xFF;
				if ((tag & 0x80) != 0) {
					colorIndex = src[off++] & 0xFF;
					tag &= 0x7F;
				}
				int len = tag + 1;
				if (len > toSkip) {
					carry = tag - toSkip;
					toSkip = 0;
				} else {
					carry = -1;
					toSkip -= len;
				}
			} while (toSkip > 0);
		}
	}

	// combines two sets of transform flags
	private static int transformFlags(int innerFlags, int outerFlags) {
		// Composes an inner transform with an outer one. When the inner one transposes, outer H
		// and V swap roles; an outer transpose toggles all three bits.
		if ((innerFlags & 0x4) == 0) {
			// no transpose: just XOR with direct transform flags
			return innerFlags ^ outerFlags;
		}
		// transpose: remap H/V bits for the outerFlags
		if ((outerFlags & 0x1) != 0)  // H flip
			innerFlags ^= 0x2;
		if ((outerFlags & 0x2) != 0)  // V flip
			innerFlags ^= 0x1;
		if ((outerFlags & 0x4) != 0)  // transpose toggle
			innerFlags ^= 0x7;
		return innerFlags;
	}

	/**
	 * Draw one element of a frame: its slice at the element's offset from (x, y)
	 */
	public final void drawFrameElement(int frame, int element, int x, int y, int xFlags) {
		// Elements of frame f are at frameOffsets[f] + element; element must be below
		// getFrameSize(frame).
		int k = frameOffsets[frame] + element;  // index into element arrays
		// Element offsets are signed bytes, so each is -128..127 from (x, y).
		int sx = x + elementX[k];      // base offset x
		int sy = y + elementY[k];     // base offset y
		int slice = elementSlices[k] & 0xFF;
		int flags = elementFlags[k];

		drawSlice(slice, sx, sy, transformFlags(flags, xFlags));
	}

	/**
	 * Draw all pieces of a slice at position (x, y)
	 */
	public final void drawSlice(int slice, int x, int y, int flags) {
		int count = sliceOffsets[slice + 1] - sliceOffsets[slice];
		for (int i = 0; i < count; i++)
			drawPieceTransformed(slice, i, x, y, flags);
	}

	/**
	 * Draw an individual piece with optional transform flags
	 */
	private void drawPieceTransformed(int slice, int piece, int x, int y, int xflags) {
		// index into the piece tables
		int pos = sliceOffsets[slice] + piece;
		int pieceX = piecePosX[pos];
		int pieceY = piecePosY[pos];
		int tile = pieceTiles[pos] & 0xFF;  // mask byte to unsigned: tile >= 128 must index as 128-255
		int flags = pieceFlags[pos] & 0xFF;

		if ((xflags & 7) != 0) {
			int pieceWidth, pieceHeight;

			// get tile dimensions (swapped if flag 4 set)
			if ((flags & 4) == 0) {
				pieceWidth = tileWidths[tile] & 0xFF;
				pieceHeight = tileHeights[tile] & 0xFF;
			} else {
				pieceWidth = tileHeights[tile] & 0xFF;
				pieceHeight = tileWidths[tile] & 0xFF;
			}

			// apply transform to piece position
			if ((xflags & 1) != 0) // H flip
				pieceX = -pieceX - pieceWidth;
			if ((xflags & 2) != 0) // V flip
				pieceY = -pieceY - pieceHeight;
			if ((xflags & 4) != 0) { // transpose
				int tmp = pieceX;
				// Rotates the already flipped position, using the height after the tile's own
				// transpose.
				pieceX = -pieceY - pieceHeight;
				pieceY = tmp;
			}

			// combine flags
			flags = transformFlags(flags, xflags);
		}

		// draw
		drawTile(tile, x + pieceX, y + pieceY, flags);
	}

	/**
	 * Draw a single tile at position (x, y) with flags
	 */
	public final void drawTile(int tile, int x, int y, int flags) {
		// Mode 0 draws; mode 1 only grows the static bounds with the covered rect; other modes do
		// nothing.
		if (renderMode == 0) {
			// draw to the screen
			int tw = tileWidths[tile] & 0xFF;
			int th = tileHeights[tile] & 0xFF;

			if (imageType == 0) {
				// pre-rendered image mode
				if (images == null)
					return;
				// For pre-rendered layers images has one entry, so currentPalette must be 0 here.
				SpriteImage g = images[currentPalette];
				graphics.drawRegion(g, tileSrcX[tile] & 0xFFFF, tileSrcY[tile] & 0xFFFF, tileWidths[tile] & 0xFF, tileHeights[tile] & 0xFF, TRANSFORM_MAP[flags], x, y, 20);
			} else {
				// cached or freshly-rendered image
				SpriteImage g = null;
				if (cache != null && cache[currentPalette] != null)
					g = cache[currentPalette][tile];

				// Uncached tiles are decoded each draw, which needs pixel data still loaded.
				if (g == null) {
					// render tile to pixel buffer and blit
					int[] pixels = renderTile(tile, flags, currentPalette);
					if ((flags & 4) == 0)
						graphics.drawRGB(pixels, 0, tw, x, y, tw, th, true);
					else
						graphics.drawRGB(pixels, 0, th, x, y, th, tw, true);
				} else {
					graphics.drawRegion(g, 0, 0, tileWidths[tile] & 0xFF, tileHeights[tile] & 0xFF, TRANSFORM_MAP[flags], x, y, 20);
				}
			}
		} else if (renderMode == 1) {
			// only collect the area the tile covers
			int tw = tileWidths[tile] & 0xFF;
			int th = tileHeights[tile] & 0xFF;
			if ((flags & 4) != 0) {
				int tmp = tw;
				tw = th;
				th = tmp;
			}

			// bounds accumulates across calls; callers must reset it before collecting.
			GameEngine.unionRect(bounds, bounds, GameEngine.setRect(GameEngine.tempRect, x, y, tw, th));
		}
	}

	/**
	 * Number of elements in a frame
	 */
	public final int getFrameSize(int frame) {
		return frameOffsets[frame + 1] - frameOffsets[frame];
	}

	public final int getFrameDuration(int frame, int element) {
		return elementDurations[frameOffsets[frame] + element] & 0xFF;  // duration
	}

	public final void updateRange(int firstSharedTile) {
		if (firstSharedTile > 0) {
			// tiles before the index for every palette
			updateCache(0, firstSharedTile - 1, -1, false, false);
			// remaining tiles from palette 0, shared with the others, then free pixel data
			updateCache(firstSharedTile, -1, 0, true, true);
		} else {
			// all tiles for every palette, then free pixel data
			updateCache(0, -1, -1, false, true);
		}
	}

	/**
	 * Renders tiles start..limit (inclusive, -1 meaning the last tile) for palette paletteIndex, or
	 * every palette when paletteIndex is -1. shareWithAllPalettes shares that palette's images with
	 * every other palette; freePixelData then frees the pixel data.
	 */
	public final void updateCache(int start, int limit, int paletteIndex, boolean shareWithAllPalettes, boolean freePixelData) {
		if (cache == null)
			cache = new SpriteImage[paletteCount][];

		// -1 means all indices
		if (limit == -1)
			limit = tileCount - 1;

		int from, to;
		if ((from = paletteIndex) == -1) {
			from = 0;
			to = paletteCount;
		} else {
			to = paletteIndex + 1;
		}

		// pre-render tiles per palette
		for (int j = from; j < to; j++) {
			if (cache[j] == null)
				cache[j] = new SpriteImage[tileCount];
			for (int l = start; l <= limit; l++)
				cache[j][l] = createTileImage(l, j);
		}

		// Shared, not copied: all palettes reference the same image objects.
		if (shareWithAllPalettes && paletteIndex != -1)
			copyCacheRange(start, limit, paletteIndex, 0, paletteCount);

		if (freePixelData)
			clearPixelData();
	}

	/**
	 * Points the other palettes in [firstPalette, endPalette) at sourcePalette's images for tiles
	 * start..limit; cache[sourcePalette] must already be filled.
	 */
	public final void copyCacheRange(int start, int limit, int sourcePalette,
			int firstPalette, int endPalette) {
		for (int p = firstPalette; p < endPalette; p++) {
			if (p == sourcePalette)
				continue;
			if (cache[p] == null)
				cache[p] = new SpriteImage[tileCount];
			for (int k = start; k <= limit; k++)
				cache[p][k] = cache[sourcePalette][k];
		}
	}

	public final SpriteImage createTileImage(int tile, int paletteIdx) {
		// The tile is always rendered untransformed; transforms are applied by drawRegion at draw
		// time.
		return ImageLoader.createImage(
			renderTile(tile, 0, paletteIdx),
			tileWidths[tile] & 0xFF, tileHeights[tile] & 0xFF,
			256);
	}

	public final int[] renderTile(int tile, int flags, int paletteIdx) {
		int w = tileWidths[tile] & 0xFF;
		int h = tileHeights[tile] & 0xFF;
		int[] pal = palettes[paletteIdx];
		int[] pixels = pixelBuffer;
		int dstW = w;
		int dstH = h;
		if ((flags & 0x4) != 0) {
			dstW = h;
			dstH = w;
		}

		// Renders into the shared pixelBuffer at the origin, clipped to the tile's own size, so
		// the static clip is overwritten. The buffer is cleared first, as transparent pixels are
		// not written.
		setClip(0, 0, dstW, dstH);
		GameEngine.fillIntArray(pixels, 0);
		drawTransformed(pixelFormat, pal, pixelData, pixelOffsets[tile], w, h, pixels, dstW, 0, 0, flags);
		return pixels;
	}
}
