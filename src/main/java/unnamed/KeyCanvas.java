package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game canvas that queues raw key events in a 16-slot ring buffer and folds per-frame key bits
 * into press and hold masks.
 */
public final class KeyCanvas extends Canvas {
   private static KeyCanvas instance;

   private int[] keyCodes;
   private int[] nativeKeyCodes;
   private long[] keyTimes;
   private int keyWriteIndex;
   private int keyReadIndex;

   private static int pressedBits;
   private static int heldBits;
   private static int releasedFrameBits;
   private static int pressedFrameBits;
   private static int repeatedBits;
   private static int releasedBits;
   private static int suppressFrames;

   private GraphicsWrapper layer;
   public GameEngine screen;
   private long paintStartTime;
   private boolean started;

   public final int getWidth() {
      return GameConstants.maxLayerHeight();
   }

   public final int getHeight() {
      return GameConstants.maxLayerWidth();
   }

   public KeyCanvas() {
      this.layer = null;
      this.screen = null;
      this.started = false;
      this.keyCodes = new int[16];
      this.nativeKeyCodes = new int[16];
      this.keyTimes = new long[16];
      this.keyWriteIndex = 0;
      this.keyReadIndex = 0;
      this.paintStartTime = 0L;
      instance = this;
   }

   /**
    * Call once per frame before reading isHeld or isPressed; the bit updates must run before the
    * queue is drained so both see the same frame.
    */
   public final void processKeys() {
      if (suppressFrames > 0) {
         --suppressFrames;
      }

      int oldHeld = pressedBits;
      // A key stays down unless released this frame, and any key pressed this frame is added even
      // if it was also released, so a quick tap is never lost.
      pressedBits = pressedBits & ~releasedBits | pressedFrameBits;
      // Only keys that became down this frame, relative to the previous frame's state.
      heldBits = pressedBits & ~oldHeld;
      // Newly down keys plus auto-repeated keys that are still down; isPressed reads this mask.
      releasedFrameBits = heldBits | pressedBits & repeatedBits;
      // Keeps a release pending for the next frame only when the same key was also pressed this
      // frame, so a tap shows as down for exactly one frame.
      releasedBits &= pressedFrameBits;
      pressedFrameBits = 0;
      repeatedBits = 0;

      while (this.keyWriteIndex != this.keyReadIndex) {
         int keyEventType = this.keyCodes[this.keyReadIndex];
         // Event types 3 and 4 carry their code untranslated; every other type is mapped to a key
         // bit.
         int actualKeyCode =
            this.keyCodes[this.keyReadIndex] == 3
            || this.keyCodes[this.keyReadIndex] == 4
            ? this.nativeKeyCodes[this.keyReadIndex]
            : translateKey(this.nativeKeyCodes[this.keyReadIndex]);
         long eventTime = this.keyTimes[this.keyReadIndex];
         if (FeatureFlags.isLowMemory()) {
            ImageLoader.log("SDKCanvas::"
                            + "updateKeys"
                            + "::processing key event type: "
                            + keyEventType,
                            1);
         }

         ++this.keyReadIndex;
         if (this.keyReadIndex == 16) {
            this.keyReadIndex = 0;
         }

         // Only press events reach the engine; release events are consumed here without a
         // callback.
         if (keyEventType == 1) {
            this.screen.onKeyEvent(actualKeyCode, eventTime);
         }
      }
   }

   /**
    * Maps a native code, sign removed, to one bit: directions and specials use 1 to 64, digits 0
    * to 9 use 128 to 65536, star 131072, pound 262144, and unknown codes give 0.
    */
   private static int translateKey(int keyCode) {
      if (keyCode < 0) {
         keyCode = -keyCode;
      }

      if (keyCode == GameConstants.defaultMode()) {
         return 1;
      } else if (keyCode == GameConstants.frameDelay()) {
         return 2;
      } else if (keyCode == GameConstants.spriteFlags()) {
         return 4;
      } else if (keyCode == GameConstants.paletteMode()) {
         return 8;
      } else if (keyCode == GameConstants.stackOffsetX()) {
         return 16;
      } else if (keyCode == GameConstants.stackOffsetY()) {
         return 32;
      } else if (keyCode == GameConstants.noneFlag()) {
         return 524288;
      } else if (keyCode == GameConstants.stackOffsetZ()) {
         return 64;
      } else if (keyCode >= 48 && keyCode <= 57) {
         // Digit '5' (code 53) gives 128 << 5 = 4096.
         return 128 << keyCode - 48;
      } else if (keyCode == 42) {
         return 131072;
      } else {
         return keyCode == 35 ? 262144 : 0;
      }
   }

   public static final boolean isHeld(int keyBits) {
      return (heldBits & keyBits) != 0;
   }

   public static final boolean isPressed(int keyBits) {
      return (releasedFrameBits & keyBits) != 0;
   }

   /**
    * Clears all key state and drops queued events by moving the write index to the read index; key
    * input is ignored for the next skipFrames frames.
    */
   public static final void resetKeys(int skipFrames) {
      suppressFrames = skipFrames;
      heldBits = 0;
      pressedBits = 0;
      pressedFrameBits = 0;
      releasedBits = 0;
      releasedFrameBits = 0;
      repeatedBits = 0;
      instance.keyWriteIndex = instance.keyReadIndex;
   }

   public final void keyPressed(int keyCode) {
      if (suppressFrames <= 0) {
         // Timestamps exclude total paused time so event times keep advancing smoothly across
         // pauses.
         this.pushKey(1, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
         pressedFrameBits |= translateKey(keyCode);
      }
   }

   public final void keyReleased(int keyCode) {
      if (suppressFrames <= 0) {
         releasedBits |= translateKey(keyCode);
         this.pushKey(2, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
      }
   }

   public final void keyRepeated(int keyCode) {
      if (suppressFrames <= 0) {
         repeatedBits |= translateKey(keyCode);
      }
   }

   /**
    * Ring buffer write; when full, the oldest event is discarded by advancing the read index, so
    * at most 15 events are held.
    */
   private void pushKey(int eventType, int nativeKeyCode, long timestamp) {
      if (FeatureFlags.isLowMemory()) {
         ImageLoader.log("SDKCanvas::"
                         + "updateKeys"
                         + "::push(event="
                         + eventType
                         + ", nativeCode="
                         + nativeKeyCode
                         + " (translatedCode="
                         + translateKey(nativeKeyCode)
                         + "), time="
                         + timestamp
                         + ")",
                         1);
      }

      this.keyCodes[this.keyWriteIndex] = eventType;
      this.nativeKeyCodes[this.keyWriteIndex] = nativeKeyCode;
      this.keyTimes[this.keyWriteIndex] = timestamp;
      ++this.keyWriteIndex;
      if (this.keyWriteIndex == 16) {
         this.keyWriteIndex = 0;
      }

      // Equal indices would look like an empty buffer, so the read index is pushed forward
      // instead.
      if (this.keyWriteIndex == this.keyReadIndex) {
         if (FeatureFlags.isLowMemory()) {
            ImageLoader.log("SDKCanvas::" + "key buffer is dropping one key", 1);
         }

         ++this.keyReadIndex;
         if (this.keyReadIndex == 16) {
            this.keyReadIndex = 0;
         }
      }
   }

   public final void paint(Graphics g) {
      if (this.screen != null) {
         // Nothing is drawn while the application is paused.
         if (SDKMIDlet.instance.paused) {
            return;
         }

         if (FeatureFlags.isLowMemory()) {
            this.paintStartTime = System.currentTimeMillis();
         }

         this.layer.setGraphics(g);

         // Exceptions from the game's drawing are swallowed so one bad frame does not end the
         // paint callback.
         try {
            this.screen.paint(this.layer);
         } catch (Exception exception) {
            if (FeatureFlags.isLowMemory()) {
               ImageLoader.log("SDKCanvas::"
                               + "paint/myPaint::Exception thrown by client app while drawing: "
                               + exception.getMessage(),
                               4);
            }
         }

         if (FeatureFlags.isLowMemory()) {
            SDKMIDlet.instance.sdkTime += System.currentTimeMillis() - this.paintStartTime;
         }
      }
   }

   /**
    * Runs only once; the layer is created after the engine, and paint does nothing until screen is
    * set.
    */
   public final void start() {
      if (!this.started) {
         this.screen = new GameEngine(this);
         this.screen.reset();
         this.setFullScreenMode(true);
         this.layer = ImageLoader.createLayer();
         this.started = true;
      }
   }

   public final void hideNotify() {
      // Pending session work is cleared before pausing whenever the canvas is hidden.
      Session.getInstance().clearPending();
      SDKMIDlet.instance.pause();
   }

   public final void showNotify() {
      SDKMIDlet.instance.resume();
   }
}
