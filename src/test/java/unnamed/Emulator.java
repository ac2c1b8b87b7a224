/*
 * setUp runs at most once per JVM, guarded by ready. It builds a headless context, installs the
 * default device through DeviceFactory, then hands MIDletBridge a MicroEmulator whose only working
 * part is an in-memory record store manager. Records therefore last only for the run and are
 * shared by every test in it, while the other callbacks give null, false or nothing.
 */
package unnamed;

import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.FontManager;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The least of MicroEmulator that fonts, images and RMS need in a test JVM: the default device
 * with a display and the AWT font manager, and a bridge giving records kept in memory.
 */
final class Emulator
{
	/**
	 * Set before any setup work, so a setUp that throws is not tried again.
	 */
	private static boolean ready;

	/** A headless emulator context: no window, the default display, the AWT fonts. */
	static EmulatorContext context()
	{
		final DisplayComponent component = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		// A one-element array lets the context hand out a display that can only be built after the
		// context exists, since J2SEDeviceDisplay takes the context.
		final DeviceDisplay display[] = new DeviceDisplay[1];
		EmulatorContext context = new EmulatorContext()
		{
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display[0]; }
			public FontManager getDeviceFontManager() { return fonts; }
			// Resources come from the test classpath.
			public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		display[0] = new J2SEDeviceDisplay(context);
		return context;
	}

	static void setUp()
	{
		if(ready)
		{
			return;
		}
		ready = true;
		EmulatorContext context = context();
		try
		{
			// The IOException from reading the device description is rethrown unchecked, so
			// callers of setUp declare nothing.
			DeviceFactory.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		}
		catch(java.io.IOException e)
		{
			throw new RuntimeException(e);
		}
		// A single manager serves every record store, so records saved by one test can be read by
		// later tests.
		final RecordStoreManager records = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator(new MicroEmulator()
		{
			public RecordStoreManager getRecordStoreManager()
			{
				return records;
			}

			public Launcher getLauncher()
			{
				return null;
			}

			// No application properties and no resources through the bridge: getAppProperty and
			// getResourceAsStream both give null.
			public String getAppProperty(String key)
			{
				return null;
			}

			public InputStream getResourceAsStream(String name)
			{
				return null;
			}

			public void notifyDestroyed(MIDletContext c)
			{
			}

			public void destroyMIDletContext(MIDletContext c)
			{
			}

			public int checkPermission(String permission)
			{
				return 1;
			}

			public boolean platformRequest(String url)
			{
				return false;
			}
		});
	}
}
