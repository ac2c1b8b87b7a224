/*
 * Fixed settings read across the game; every getter returns a literal, so logging stays off, sound
 * and vibration on, full-screen off and not paused, and callers cannot change them.
 */
package unnamed;

public final class FeatureFlags {

   public static final boolean isLoggingEnabled() {
      return false;
   }

   public static final int getDefaultIndex() {
      return 0;
   }

   public static final boolean isSoundOn() {
      return true;
   }

   public static final boolean isVibrateOn() {
      return true;
   }

   public static final boolean isFullScreenMode() {
      return false;
   }

   public static final boolean isPaused() {
      return false;
   }

   public static final int getFramesPerSecond() {
      return 12;
   }

   public static final int getFrameRate() {
      return 7;
   }
}
