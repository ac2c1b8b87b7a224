/*
 * Collects MIDP key callbacks into per-frame bit masks and a small event queue, then hands them to
 * the game once per frame. keyPressed, keyReleased and keyRepeated set bits in static masks, and
 * presses and releases also go into a 16-slot ring buffer with timestamps. processKeys folds the
 * masks into the down, just-pressed and pressed-or-repeated sets, then drains the buffer and
 * forwards presses to GameEngine.onKeyEvent. paint and the show and hide callbacks pass drawing
 * and pausing through to the engine and SDKMIDlet. The masks are static, so isJustPressed and
 * isPressedOrRepeated need no canvas reference; resetKeys reaches the queue through the last
 * constructed canvas.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class KeyCanvas extends Canvas {
   /**
    * Set by the constructor to the most recent canvas; resetKeys empties the queue through it, so
    * resetKeys must not run before one is built.
    */
   private static KeyCanvas instance;

   /**
    * Three parallel 16-slot arrays form the ring buffer: the write index is the next slot to fill,
    * the read index the next to drain, and equal indices mean empty.
    */
   private int[] eventTypes;
   private int[] nativeKeyCodes;
   private long[] keyTimes;
   private int keyWriteIndex;
   private int keyReadIndex;

   /**
    * Masks of translated key bits; downBits lasts across frames, while the pressed, repeated and
    * released masks gather callbacks until the next processKeys.
    */
   private static int downBits;
   private static int justPressedBits;
   private static int pressedOrRepeatedBits;
   private static int pressedFrameBits;
   private static int repeatedBits;
   private static int releasedBits;
   /**
    * While above zero, key callbacks are ignored; processKeys counts it down by one per call.
    */
   private static int suppressFrames;

   private GraphicsWrapper graphicsWrapper;
   public GameEngine screen;
   private long paintStartTime;
   private boolean started;

   /**
    * Reports GameConstants' size rather than the device canvas, so drawing code works against one
    * fixed screen size.
    */
   public final int getWidth() {
      return GameConstants.screenWidth();
   }

   public final int getHeight() {
      return GameConstants.screenHeight();
   }

   public KeyCanvas() {
      this.graphicsWrapper = null;
      this.screen = null;
      this.started = false;
      this.eventTypes = new int[16];
      this.nativeKeyCodes = new int[16];
      this.keyTimes = new long[16];
      this.keyWriteIndex = 0;
      this.keyReadIndex = 0;
      this.paintStartTime = 0L;
      instance = this;
   }

   /**
    * Call once per frame before reading isJustPressed or isPressedOrRepeated; the bit updates must run before the
    * queue is drained so both see the same frame.
    */
   public final void processKeys() {
      if (suppressFrames > 0) {
         --suppressFrames;
      }

      int previousDownBits = downBits;
      // A key pressed and released between two frames stays down for one frame: with fire (16) in
      // both pressedFrameBits and releasedBits, downBits gains 16 and justPressedBits shows it.
      downBits = downBits & ~releasedBits | pressedFrameBits;
      justPressedBits = downBits & ~previousDownBits;
      // Newly down keys plus auto-repeated keys that are still down; isPressedOrRepeated reads this mask.
      pressedOrRepeatedBits = justPressedBits | downBits & repeatedBits;
      // Keeps release bits only for keys also pressed this frame, so the fire example above leaves
      // downBits on the next call; all other releases were applied just now.
      releasedBits &= pressedFrameBits;
      pressedFrameBits = 0;
      repeatedBits = 0;

      while (this.keyWriteIndex != this.keyReadIndex) {
         int keyEventType = this.eventTypes[this.keyReadIndex];
         // Types 3 and 4 keep the stored code as it is; the other types have their device code
         // turned into a key bit.
         int actualKeyCode =
            this.eventTypes[this.keyReadIndex] == 3
            || this.eventTypes[this.keyReadIndex] == 4
            ? this.nativeKeyCodes[this.keyReadIndex]
            : translateKey(this.nativeKeyCodes[this.keyReadIndex]);
         long eventTime = this.keyTimes[this.keyReadIndex];
         if (FeatureFlags.isLoggingEnabled()) {
            ImageLoader.log("SDKCanvas::"
                            + "updateKeys"
                            + "::processing key event type: "
                            + keyEventType,
                            1);
         }

         // The read index moves before the event is handled, so onKeyEvent runs with the queue
         // already past this entry.
         ++this.keyReadIndex;
         if (this.keyReadIndex == 16) {
            this.keyReadIndex = 0;
         }

         // Only presses reach the engine; release events are drained and dropped here.
         if (keyEventType == 1) {
            this.screen.onKeyEvent(actualKeyCode, eventTime);
         }
      }
   }

   /**
    * Maps a device key code to one bit, making negative codes positive first. Configured game keys
    * are tested before digits, so a game key that shares a digit's code wins. Unknown codes give
    * 0, which sets no mask bit.
    */
   private static int translateKey(int keyCode) {
      if (keyCode < 0) {
         keyCode = -keyCode;
      }

      if (keyCode == GameConstants.upKeyCode()) {
         return 1;
      } else if (keyCode == GameConstants.downKeyCode()) {
         return 2;
      } else if (keyCode == GameConstants.leftKeyCode()) {
         return 4;
      } else if (keyCode == GameConstants.rightKeyCode()) {
         return 8;
      } else if (keyCode == GameConstants.fireKeyCode()) {
         return 16;
      } else if (keyCode == GameConstants.leftSoftKeyCode()) {
         return 32;
      } else if (keyCode == GameConstants.backKeyCode()) {
         return 524288;
      } else if (keyCode == GameConstants.rightSoftKeyCode()) {
         return 64;
      } else if (keyCode >= 48 && keyCode <= 57) {
         return 128 << keyCode - 48;
      } else if (keyCode == 42) {
         return 131072;
      } else {
         return keyCode == 35 ? 262144 : 0;
      }
   }

   public static final boolean isJustPressed(int keyBits) {
      return (justPressedBits & keyBits) != 0;
   }

   public static final boolean isPressedOrRepeated(int keyBits) {
      return (pressedOrRepeatedBits & keyBits) != 0;
   }

   /**
    * Clears every mask and empties the queue by moving the write index onto the read index. With
    * skipFrames 2, input is ignored until two processKeys calls bring the counter to zero.
    */
   public static final void resetKeys(int skipFrames) {
      suppressFrames = skipFrames;
      justPressedBits = 0;
      downBits = 0;
      pressedFrameBits = 0;
      releasedBits = 0;
      pressedOrRepeatedBits = 0;
      repeatedBits = 0;
      instance.keyWriteIndex = instance.keyReadIndex;
   }

   public final void keyPressed(int keyCode) {
      if (suppressFrames <= 0) {
         // Every queued event is stamped with wall-clock time less SDKMIDlet's pausedTotal, so all
         // timestamps share one basis.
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

   private void pushKey(int eventType, int nativeKeyCode, long timestamp) {
      if (FeatureFlags.isLoggingEnabled()) {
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

      this.eventTypes[this.keyWriteIndex] = eventType;
      this.nativeKeyCodes[this.keyWriteIndex] = nativeKeyCode;
      this.keyTimes[this.keyWriteIndex] = timestamp;
      ++this.keyWriteIndex;
      if (this.keyWriteIndex == 16) {
         this.keyWriteIndex = 0;
      }

      // When the write index catches the read index the buffer is full, so the oldest event is
      // dropped by advancing the read index; at most 15 events wait at once.
      if (this.keyWriteIndex == this.keyReadIndex) {
         if (FeatureFlags.isLoggingEnabled()) {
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
         // Nothing is drawn while the MIDlet is paused, or before start has created the engine.
         if (SDKMIDlet.instance.paused) {
            return;
         }

         if (FeatureFlags.isLoggingEnabled()) {
            this.paintStartTime = System.currentTimeMillis();
         }

         this.graphicsWrapper.setGraphics(g);

         // Any Exception from the engine's drawing is swallowed so the frame still ends normally;
         // it is logged only when logging is on.
         try {
            this.screen.paint(this.graphicsWrapper);
         } catch (Exception exception) {
            if (FeatureFlags.isLoggingEnabled()) {
               ImageLoader.log("SDKCanvas::"
                               + "paint/myPaint::Exception thrown by client app while drawing: "
                               + exception.getMessage(),
                               4);
            }
         }

         if (FeatureFlags.isLoggingEnabled()) {
            SDKMIDlet.instance.paintTimeTotal += System.currentTimeMillis() - this.paintStartTime;
         }
      }
   }

   /**
    * Runs only once; the graphics wrapper is created after the engine, and paint does nothing until screen is
    * set.
    */
   public final void start() {
      if (!this.started) {
         this.screen = new GameEngine(this);
         this.screen.reset();
         this.setFullScreenMode(true);
         this.graphicsWrapper = ImageLoader.createGraphicsWrapper();
         this.started = true;
      }
   }

   /**
    * Losing the screen clears the Session's pending state before pausing.
    */
   public final void hideNotify() {
      Session.getInstance().clearPending();
      SDKMIDlet.instance.pause();
   }

   public final void showNotify() {
      SDKMIDlet.instance.resume();
   }
}
