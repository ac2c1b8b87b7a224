/*
 * Runs the application lifecycle and its frame loop. The first startApp builds the canvas, shows
 * it full screen and starts a thread on run; later calls to startApp resume instead. Each frame,
 * run processes keys, updates the current screen with a clock that leaves out paused time,
 * repaints, then sleeps for the rest of the frame. The static running flag ends the loop, through
 * stop or destroyApp. When the loop ends it calls onExit and sets finished, and it calls
 * destroyApp itself unless destroyApp started the shutdown and is waiting on finished.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.FeatureFlags;
import unnamed.ImageLoader;
import unnamed.KeyCanvas;
import unnamed.Session;

public class SDKMIDlet extends MIDlet implements Runnable
{
	public static SDKMIDlet instance;
	/**
	 * Static and volatile because the lifecycle thread clears it while the loop thread reads it.
	 */
	private static volatile boolean running = false;
	/**
	 * Set by the loop thread only after onExit; destroyApp spins until it becomes true.
	 */
	private volatile boolean finished = false;
	/**
	 * Tells run that destroyApp is already shutting down, so run must not call destroyApp a second
	 * time.
	 */
	private boolean destroyCalled;
	private KeyCanvas canvas = null;
	/**
	 * Start of the current statistics window, reset after each 255-frame report.
	 */
	private long startTime = System.currentTimeMillis();
	private long updateTimeTotal = 0;
	private short frameCounter = 0;
	/**
	 * Reset to zero together with updateTimeTotal at the end of each report window.
	 */
	public long paintTimeTotal = 0;
	public boolean paused = false;
	private long pauseStart = 0;
	/**
	 * Sum of all paused milliseconds, subtracted from the frame time so the screen clock does not
	 * jump forward after a resume.
	 */
	public long pausedTotal = 0;
	/**
	 * Target frame length in milliseconds; 20 frames per second would give 50 ms per frame.
	 */
	private static long frameDelay = 1000 / FeatureFlags.getFramesPerSecond();
	/**
	 * Null when logging is off; it is read only inside branches that check that logging is
	 * enabled.
	 */
	private static final String logPrefix = ( ( FeatureFlags.isLoggingEnabled() ) ? "SDKMIDlet::" : null );
	private boolean started = false;

	public SDKMIDlet()
	{
		this.destroyCalled = false;
		SDKMIDlet.instance = this;
	}

	/**
	 * If the loop is running, this stops it and yields until the loop has finished onExit, then
	 * notifies the platform; if the loop is not running, it notifies at once.
	 */
	public final void destroyApp( final boolean unconditional )
	{
		if ( this.canvas != null && SDKMIDlet.running )
		{
			SDKMIDlet.running = false;
			this.destroyCalled = true;
			while ( !this.finished )
			{
				Thread.yield();
			}
		}
		this.notifyDestroyed();
	}

	public final void pauseApp()
	{
		// pause reads canvas.screen, so it cannot run before the first startApp has created the
		// canvas.
		if ( this.canvas != null )
		{
			pause();
		}
	}

	public final void startApp()
	{
		if ( this.canvas == null )
		{
			ImageLoader.init( this );
			// The canvas must exist before the thread starts, because run uses it straight away.
			this.canvas = new KeyCanvas();
			Display.getDisplay( this ).setCurrent( this.canvas );
			this.canvas.setFullScreenMode( true );
			( new Thread( this ) ).start();
		}
		else
		{
			resume();
		}
	}

	public final void resume()
	{
		if ( this.paused )
		{
			// For example, paused at 10000 ms and resumed at 13000 ms adds 3000 to pausedTotal.
			this.pausedTotal += System.currentTimeMillis() - this.pauseStart;
			unnamed.KeyCanvas.resetKeys( 0 );
			this.canvas.screen.onResume();
			this.paused = false;
		}
	}

	public final void pause()
	{
		if (!this.paused)
		{
			this.pauseStart = System.currentTimeMillis();
			if (this.canvas.screen != null)
			{
				this.canvas.screen.onPause();
			}
			this.paused = true;
			// Calls stopAll on the Session instance, so sound stops while the application is
			// paused.
			Session.getInstance().stopAll();
		}
	}

	public final void run()
	{
		final SDKMIDlet sdkMIDlet = this;
		// The one-time setup runs only on the first entry and resets the shutdown handshake flags.
		if (!sdkMIDlet.started)
		{
			sdkMIDlet.started=true;
			sdkMIDlet.canvas.start();
			SDKMIDlet.running = true;
			sdkMIDlet.finished = false;
			sdkMIDlet.destroyCalled = false;
		}
		while (SDKMIDlet.running)
		{
			if (sdkMIDlet.paused)
			{
				try
				{
					// While paused, the loop polls every 500 ms and skips update and paint; an
					// interrupt just continues the loop.
					Thread.sleep(500L);
					continue;
				}
				catch (Exception ex)
				{
					continue;
				}
			}
			final long frameStart=System.currentTimeMillis();
			// The deadline for this frame; with frameDelay 50 and a start at 1000, the frame
			// should end at 1050.
			final long frameEnd = frameStart + SDKMIDlet.frameDelay;
			sdkMIDlet.canvas.processKeys();
			try
			{
				// Exceptions from the screen are logged and swallowed, so one bad frame does not
				// end the loop.
				sdkMIDlet.canvas.screen.update(frameStart - sdkMIDlet.pausedTotal);
			}
			catch (Exception ex)
			{
				if (FeatureFlags.isLoggingEnabled())
				{
					ImageLoader.log(String.valueOf(String.valueOf(SDKMIDlet.logPrefix)).concat(String.valueOf(String.valueOf("run::Application code threw: ".concat(String.valueOf(String.valueOf(ex.getMessage())))))), 4);
				}
			}
			if (FeatureFlags.isLoggingEnabled())
			{
				sdkMIDlet.updateTimeTotal+=System.currentTimeMillis()-frameStart;
			}
			sdkMIDlet.canvas.repaint();
			sdkMIDlet.canvas.serviceRepaints();
			long sleepTime = frameEnd - System.currentTimeMillis();
			// Clamped to at least 1 ms, so the thread still sleeps briefly when a frame has
			// overrun its deadline.
			if (sleepTime<1L)
			{
				sleepTime=1L;
			}
			try
			{
				Thread.sleep(sleepTime);
			}
			catch (InterruptedException ex)	{	}
			if (FeatureFlags.isLoggingEnabled())
			{
				sdkMIDlet.frameCounter++;
				// With logging on, a timing report is written every 255 frames.
				if (sdkMIDlet.frameCounter == 255)
				{
					final int elapsed = (int)(System.currentTimeMillis() - sdkMIDlet.startTime);
					if (elapsed > 0)
					{
						// With updateTimeTotal 1234 and elapsed 10000, the percentage is 12 and
						// the fraction is 1234 % 100 = 34, printed as "12.34%"; a fraction below
						// 10, such as 5, is padded to "05".
						final int updatePercent = (int)(100L * sdkMIDlet.updateTimeTotal / elapsed);
						final int paintPercent = (int)(100L * sdkMIDlet.paintTimeTotal / elapsed);
						final int updateFraction = (int)(10000L * sdkMIDlet.updateTimeTotal / elapsed % 100L);
						final int paintFraction = (int)(10000L * sdkMIDlet.paintTimeTotal / elapsed % 100L);
						String updateFractionText = String.valueOf(updateFraction);
						if (updateFraction < 10)
						{
							updateFractionText = String.valueOf("0".concat(String.valueOf(updateFraction)));
						}
						String paintFractionText = String.valueOf(paintFraction);
						if (paintFraction < 10)
						{
							paintFractionText = String.valueOf("0".concat(String.valueOf(paintFraction)));
						}
						// For example, 255 frames in 12750 ms gives 20 frames per second.
						final int fps = 1000 * sdkMIDlet.frameCounter / elapsed;
						ImageLoader.log(String.valueOf(String.valueOf(SDKMIDlet.logPrefix)).concat(String.valueOf(String.valueOf("fps=".concat(String.valueOf(String.valueOf(fps))).concat(" updateTime=").concat(String.valueOf(String.valueOf(sdkMIDlet.updateTimeTotal))).concat("ms (").concat(String.valueOf(String.valueOf(updatePercent))).concat(".").concat(String.valueOf(String.valueOf(updateFractionText))).concat("%) paintTime=").concat(String.valueOf(String.valueOf(sdkMIDlet.paintTimeTotal))).concat("ms (").concat(String.valueOf(String.valueOf(paintPercent))).concat(".").concat(String.valueOf(String.valueOf(paintFractionText))).concat("%)")))), 2);
					}
					sdkMIDlet.startTime = System.currentTimeMillis();
					sdkMIDlet.updateTimeTotal = 0L;
					sdkMIDlet.paintTimeTotal = 0L;
					sdkMIDlet.frameCounter = 0;
				}
			}
		}
		// This is reached only after running is cleared, by stop or by destroyApp.
		sdkMIDlet.canvas.screen.onExit();
		sdkMIDlet.finished = true;
		if (!sdkMIDlet.destroyCalled)
		{
			sdkMIDlet.destroyApp(false);
		}
	}

	/**
	 * Ends the loop after the current frame; run then calls destroyApp on its own.
	 */
	public static final void stop()
	{
		SDKMIDlet.running = false;
	}

	public static final String getProperty( final String key )
	{
		// Depends on instance, which the constructor sets.
		return SDKMIDlet.instance.getAppProperty( key );
	}
}
