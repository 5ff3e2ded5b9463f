package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.solvarex.mobin.Main;

/**
 * App-wide services built on the one registered MIDlet: properties, busy indicator, UI lock,
 * alerts, stream copy and buffer allocation.
 */
public final class App {
	/**
	 * Set by register; exit, platformRequest and the alert methods use it directly, so register
	 * must run first.
	 */
	private static MIDlet midlet;
	private static final PropertyTable properties = new PropertyTable((byte) 0);
	private static final ThreadSlot lock = new ThreadSlot();
	/**
	 * Depth of nested setBusy(true) calls, guarded by the class monitor.
	 */
	private static int busyCount;

	private App() {
	}

	public static void register(MIDlet m) {
		midlet = m;
	}

	public static MIDlet getApp() {
		return midlet;
	}

	public static void exit() {
		((Main) midlet).destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * True means the MIDlet must exit before the platform can handle the URL.
	 */
	public static boolean platformRequest(String url) throws ConnectionNotFoundException {
		return midlet.platformRequest(url);
	}

	public static void setProperty(String key, String value) {
		properties.put(key, value);
	}

	/**
	 * Looks in the configured properties, then the JAD/manifest, then the system properties.
	 */
	public static String getProperty(String key) {
		String value = properties.getProperty(key);
		if (value == null && midlet != null) {
			value = midlet.getAppProperty(key);
		}
		if (value == null) {
			value = System.getProperty(key);
		}
		return value;
	}

	public static String getPropertyOrDefault(String key, String def) {
		String value = getProperty(key);
		return value != null ? value : def;
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static int[] allocate(int size) {
		return new int[size];
	}

	public static void collect() {
		System.gc();
	}

	/**
	 * Copies to the end of the input, closes both streams and returns the number of bytes copied.
	 */
	public static int copy(InputStream in, OutputStream out) {
		try {
			try {
				byte[] buffer = new byte[1024];
				int total = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					total += n;
				}
				return total;
			}
			finally {
				// The nested finally closes the output even when closing the input throws.
				try {
					in.close();
				}
				finally {
					out.close();
				}
			}
		}
		catch (IOException e) {
			// Passes the IOException on unchecked, so callers need not declare it.
			throw rethrow(e);
		}
	}

	/**
	 * Reentrant UI lock: a thread waits while another thread holds it.
	 */
	public static void setThreadLock(boolean on) {
		Thread current = Thread.currentThread();
		synchronized (lock) {
			if (on) {
				// Only another thread's hold blocks; the owner re-enters and activeCount records
				// the depth.
				while (lock.thread != null && lock.thread != current) {
					try {
						lock.wait();
					}
					catch (InterruptedException e) {
						// keep waiting
					}
				}
				lock.thread = current;
				lock.activeCount++;
			}
			else if (lock.thread == current && --lock.activeCount == 0) {
				// Released only when the outermost hold ends; a release call from a thread that
				// holds nothing changes nothing.
				lock.thread = null;
				// Wakes every waiter; one takes the lock and the rest wait again.
				lock.notifyAll();
			}
		}
	}

	/**
	 * Nested busy indicator: the root canvas shows its waiter after a short delay while any
	 * caller is busy.
	 */
	public static synchronized void setBusy(boolean busy) {
		// Acts only when the count goes from 0 to 1 (start the waiter with delay 500) or from 1 to
		// 0 (stop it with -1).
		if (busy ? busyCount++ == 0 : --busyCount == 0) {
			ScreenSaverCanvas root = midlet != null ? ((Main) midlet).getRoot() : null;
			if (root != null) {
				root.startWaiter(busy ? 500 : -1);
			}
		}
	}

	public static synchronized boolean isBusy() {
		return busyCount > 0;
	}

	public static void showAlert(String message, AlertType type, boolean exitOnDismiss) {
		Alert alert = new Alert(null, message, null, type);
		if (exitOnDismiss) {
			alert.setCommandListener(new AlertDismissListener());
		}
		Display.getDisplay(midlet).setCurrent(alert);
	}

	/**
	 * Blocks until the user picks OK (true) or Cancel (false), then restores the previous screen.
	 */
	public static boolean showConfirm(String message, AlertType type) {
		// One-element box shared with the listener; null means no answer yet.
		Boolean[] flags = new Boolean[1];
		Display display = Display.getDisplay(midlet);
		Displayable previous = display.getCurrent();
		Alert alert = new Alert(null, message, null, type);
		// The alert stays up until a command is chosen.
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(new Command("OK", Command.OK, 1));
		alert.addCommand(new Command("Cancel", Command.CANCEL, 1));
		alert.setCommandListener(new CommandWaiter(flags));
		display.setCurrent(alert);
		// Waits on the array given to the CommandWaiter; an interrupt stops the wait with no
		// answer.
		synchronized (flags) {
			while (flags[0] == null) {
				try {
					flags.wait();
				}
				catch (InterruptedException e) {
					break;
				}
			}
		}
		// The previous screen comes back even after an interrupt.
		display.setCurrent(previous);
		// No answer, after an interrupt, counts as Cancel.
		return flags[0] != null && flags[0].booleanValue();
	}

	/**
	 * The cast to T is erased, so the checked exception escapes as itself; the return type lets
	 * callers write "throw rethrow(e)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
