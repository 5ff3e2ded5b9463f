/*
 * Boots a scripted UI and moves between its pages. startApp shows a splash canvas while it
 * registers a logger, a chain of resource loaders, config values and two script scopes, then loads
 * "/main.clme" into a ScreenSaverCanvas root and shows it. loadPage picks a handler from the page
 * extension: an XML layout parser, or a script engine whose script must replace the root's UI.
 * navigate and goBack share the history stack and ScriptAttribute.scope, the global scope pages
 * run in. destroyApp releases what startup registered, so a later startApp can run again.
 */
package com.solvarex.mobin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Builtins;
import unnamed.FileRoot;
import unnamed.ImageLoader;
import unnamed.ImageComponent;
import unnamed.ListenerRegistry;
import unnamed.ObjectRegistry;
import unnamed.Listeners;
import unnamed.LocaleProperties;
import unnamed.AlertLogger;
import unnamed.App;
import unnamed.HttpResourceLoader;
import unnamed.ReadOnlyFileSystem;
import unnamed.RecordStoreFileSystem;
import unnamed.NinePatchImage;
import unnamed.FileStorage;
import unnamed.ScriptEngine;
import unnamed.ScriptAttribute;
import unnamed.StatsLogger;
import unnamed.ScreenSaverCanvas;
import unnamed.ScriptEngines;
import unnamed.MissingFileException;
import unnamed.PropertyTable;
import unnamed.ResourceLoader;
import unnamed.AdvertStore;
import unnamed.SplashCanvas;
import unnamed.WidgetRegistry;
import unnamed.WidgetSuite;
import unnamed.LispException;
import unnamed.Log;
import unnamed.HttpClient;
import unnamed.RmsFileSystem;
import unnamed.Environment;
import unnamed.UiComponent;

public class Main extends MIDlet {
	static {
		Log.setFatalOnly();
	}

	private ScreenSaverCanvas root;
	/**
	 * Entries come in triples pushed as scope, suite, url, so goBack pops them in the reverse
	 * order: url, suite, scope.
	 */
	private final Stack history = new Stack();
	private String currentUrl;
	/**
	 * Becomes true only after the first page is shown; a failed start leaves it false so the next
	 * startApp retries, and destroyApp does nothing unless it is true.
	 */
	private boolean started = false;

	public Main() {
		App.register(this);
	}

	public final ScreenSaverCanvas getRoot() {
		return root;
	}

	public void startApp() {
		if (!started) {
			try {
				// Create loading canvas
				SplashCanvas progressCanvas = new SplashCanvas();
				Display display = Display.getDisplay(this);
				display.setCurrent(progressCanvas);
				progressCanvas.setFullScreenMode(true);
				int progress = 10;
				progressCanvas.setProgress(progress);
				// Configure logger
				AlertLogger logConfig = new AlertLogger();
				logConfig.level = 5;
				Log.addListener(logConfig);
				progressCanvas.setProgress(progress += 10);
				// Extract application name
				String appName = getAppProperty("MIDlet-Name");
				// The name is cut at its first space, e.g. "My App" becomes "My"; the result names
				// the storage folder or record store and fills {0} in config messages.
				int spacePos = appName.indexOf(' ');
				if (spacePos != -1) {
					appName = appName.substring(0, spacePos);
				}
				// Initialize resource loader
				if (FileRoot.rootDir != null) {
					// Loaders are added in a fixed order: writable storage (a folder under
					// FileRoot.rootDir when it is set, otherwise a record store), then read-only,
					// then HTTP.
					ResourceLoader.addLoader(new FileStorage(FileRoot.rootDir + '/' + appName));
				}
				else {
					ResourceLoader.addLoader(new RecordStoreFileSystem(appName));
				}
				ResourceLoader.addLoader(new ReadOnlyFileSystem());
				ResourceLoader.addLoader(new HttpResourceLoader());
				// Load configuration file
				loadConfig("/config.properties", appName);
				// AdvertStore is added only after the config file has been read, so it takes no
				// part in that read.
				ResourceLoader.addLoader(new AdvertStore());
				progressCanvas.setProgress(progress += 10);
				// Initialize components
				progressCanvas.setProgress(progress += 10);
				progressCanvas.setProgress(progress += 10);
				root = new ScreenSaverCanvas();
				progressCanvas.setProgress(progress += 10);
				progressCanvas.setProgress(progress += 10);
				// Initialize script engine
				ScriptEngine engine = ScriptEngines.getInstance().findByName(ScriptEngines.defaultName);
				ListenerRegistry.add(root);
				ListenerRegistry.add(engine.getScope(200));
				ListenerRegistry.add(engine.getScope(100));
				// Scope 100 becomes the global scope that loadPage copies query parameters into
				// and that navigate and goBack swap out.
				ScriptAttribute.scope = engine.getScope(100);
				progressCanvas.setProgress(progress += 10);
				// Initialize widget registry
				WidgetRegistry.getInstance().getSuites();
				WidgetRegistry.getInstance().setCurrentSuite(null);
				progressCanvas.setProgress(progress += 10);
				// A stats setup failure of this kind is only logged as a warning and does not
				// abort startup.
				try {
					StatsLogger.setThreshold();
					StatsLogger.logEvent("1");
				}
				catch (IllegalStateException e) {
					Log.warn(e);
				}
				progressCanvas.setProgress(100);
				try {
					// The busy flag is reset in the finally block even when the first page fails
					// to load.
					App.setBusy(true);
					// Load initial application page
					loadPage("/main.clme");
					// If loading the page put an Alert on screen, the alert stays in front and the
					// root is shown once it is dismissed.
					if (display.getCurrent() instanceof Alert) {
						display.setCurrent((Alert)display.getCurrent(), root);
					}
					else {
						display.setCurrent(root);
					}
				}
				finally {
					App.setBusy(false);
				}
				started = true;
			}
			catch (Throwable x) {
				Log.error(x);
				// What was registered is released, so the next startApp registers it only once.
				ListenerRegistry.clear();
				ResourceLoader.clear();
				Log.clearListeners();
			}
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (started) {
			try {
				ImageComponent.stopLoader();
				Log.clearListeners();
				ListenerRegistry.clear();
				ScriptAttribute.scope = null;
				ResourceLoader.clear();
				StatsLogger.reportLost();
				try {
					App.setBusy(true);
					// The root UI is detached inside a busy bracket, like page loads; history and
					// currentUrl are then reset so a restart begins with no back stack.
					root.setRoot(null);
					root = null;
				}
				finally {
					App.setBusy(false);
				}
				history.removeAllElements();
				currentUrl = null;
				started = false;
			}
			catch (Throwable x) {
				Log.fatal(x);
			}
		}
	}

	/**
	 * Reads a UTF-8 properties file. MSG_ keys are messages for the current locale and every other
	 * key becomes an App property. A missing file is only logged; other IOExceptions propagate to
	 * startApp.
	 */
	private static void loadConfig(String resourceName, final String appName) throws IOException {
		try {
			InputStream in = ResourceLoader.openInput(resourceName);
			try {
				final LocaleProperties messages = LocaleProperties.getInstance();
				final PropertyTable configOptions = new PropertyTable((byte) 0);
				configOptions.load(in, "UTF-8");
				final Enumeration propertyNames = configOptions.keys();
				while (propertyNames.hasMoreElements()) {
					final String key = (String)propertyNames.nextElement();
					final String property = configOptions.getProperty(key);
					if (key.startsWith("MSG_")) {
						// Messages option
						final String suffix = "_" + messages.getLocale();
						if (key.endsWith(suffix)) {
							String message = NinePatchImage.replaceAll(property, "{0}", appName);
							// The pattern is the two characters backslash and n, turned into a
							// real line break.
							message = NinePatchImage.replaceAll(message, "\\n", "\n");
							messages.setProperty(key.substring(0, key.length() - suffix.length()), message);
						}
					}
					else {
						// Ui config option
						App.setProperty(key, property);
					}
				}
			}
			finally {
				in.close();
			}
		}
		catch (MissingFileException ignored) {
			Log.info("Missing config file");
		}
	}

	/**
	 * Each query parameter becomes a variable of the same name in the scope; a null table is a
	 * no-op.
	 */
	private static void copyProperties(Environment scope, PropertyTable properties) {
		if (properties != null) {
			final Enumeration names = properties.keys();
			while (names.hasMoreElements()) {
				final String name = (String)names.nextElement();
				scope.put(name, properties.getProperty(name));
			}
		}
	}

	/**
	 * Returns null when the URL has no '?'; "a?" passes an empty query to HttpClient.parseQuery.
	 */
	private static PropertyTable parseQuery(String url) {
		final String query;
		final int questionMark = url.indexOf('?');
		if (questionMark == -1) {
			query = null;
		}
		else {
			query = url.substring(questionMark + 1);
		}
		if (query == null) {
			return null;
		}
		return HttpClient.parseQuery(query);
	}

	private void loadPage(final String url) {
		try {
			try {
				// The root stays paused for the whole load and is unpaused in the finally block
				// even if loading fails.
				root.setPaused(true);
				ImageComponent.clearQueues();
				Listeners.clear();
				ImageLoader.clearCache();
				final String path;
				final int questionMark = url.indexOf('?');
				if (questionMark == -1) {
					path = url;
				}
				else {
					path = url.substring(0, questionMark);
				}
				final PropertyTable query = parseQuery(url);
				final String mime;
				// The extension search stops at the '?', so "/main.clme?x=1" gives path
				// "/main.clme" and mime "application/clme", "/p.XML" gives "application/xml", and
				// a URL with no dot gives "text/plain".
				int dotPos = url.lastIndexOf('.', questionMark == -1 ? url.length() : questionMark);
				if (dotPos == -1) {
					mime = "text/plain";
				}
				else {
					mime = "application/" + url.substring(dotPos + 1, questionMark == -1 ? url.length() : questionMark).toLowerCase();
				}
				if (mime.equals("application/xml")) {
					// An XML page gets a fresh ObjectRegistry, shared by the scope and the parser,
					// and the parsed component becomes the new root UI.
					final ObjectRegistry registry = new ObjectRegistry();
					final Environment scope = ScriptAttribute.scope;
					copyProperties(scope, query);
					scope.setRegistry(registry);
					final UiComponent ui = (UiComponent)RmsFileSystem.parseResource(path, registry);
					root.setRoot(ui);
				}
				else {
					// A script page must replace root.root itself; the identity of the old UI is
					// kept so the load fails with IllegalStateException when the script left it in
					// place.
					final int oldRoot = System.identityHashCode(root.root);
					try {
						// Initialize and execute script
						final ScriptEngine engine = ScriptEngines.getInstance().findByMime(mime);
						if (engine == null) {
							throw new LispException("Unsupported mime-type " + mime);
						}
						final Environment scope = ScriptAttribute.scope;
						copyProperties(scope, query);
						scope.setRegistry(new ObjectRegistry());
						ScriptEngine.evaluateReader(ResourceLoader.openReader(path, "UTF-8"), scope);
					}
					catch (LispException x) {
						Exception cause;
						if ((cause = x.cause) != null) {
							throw cause;
						}
						else {
							throw x;
						}
					}
					if (oldRoot == System.identityHashCode(root.root)) {
						throw new IllegalStateException("UI root has not been set");
					}
				}
				App.collect();
				// currentUrl changes only after a successful load, so a failed page leaves the
				// previous URL for goBack.
				currentUrl = url;
			}
			finally {
				root.setPaused(false);
			}
		}
		catch (Throwable x) {
			throw rethrow(x);
		}
	}

	public final void navigateTo(String url, boolean releaseOldContent) {
		navigate(url, WidgetRegistry.getInstance().getCurrentSuite(), releaseOldContent);
	}

	/**
	 * With releaseOldContent false, the current scope, suite and URL are saved for goBack.
	 * Switching to another suite detaches the registry of the current scope and builds a new
	 * Builtins scope whose parent is that scope, so the new page still sees the old variables.
	 */
	public final void navigate(String url, WidgetSuite suite, boolean releaseOldContent) {
		WidgetSuite oldSuite = WidgetRegistry.getInstance().getCurrentSuite();
		Environment newScope = ScriptAttribute.scope;
		if (!releaseOldContent) {
			history.push(newScope);
			history.push(oldSuite);
			history.push(currentUrl);
		}
		if (suite != oldSuite) {
			newScope.setRegistry(null);
			final Environment parent = newScope;
			final Builtins builtins = new Builtins();
			if (parent != null) {
				builtins.setParent(parent);
			}
			newScope = builtins;
		}
		WidgetRegistry.getInstance().setCurrentSuite(suite);
		ScriptAttribute.scope = newScope;
		loadPage(url);
	}

	/**
	 * The current page's query variables are first set to null in the current scope. Then up to
	 * steps triples are popped, stopping early when history runs out: with two saved pages,
	 * goBack(5) loads the oldest. With steps of zero or less, the current URL is reloaded.
	 */
	public final void goBack(int steps) {
		String newUrl = currentUrl;
		WidgetSuite newSuite = WidgetRegistry.getInstance().getCurrentSuite();
		Environment newScope = ScriptAttribute.scope;
		if (currentUrl != null) {
			final PropertyTable query = parseQuery(currentUrl);
			if (query != null) {
				final Enumeration names = query.keys();
				while (names.hasMoreElements()) {
					String name = (String)names.nextElement();
					newScope.put(name, null);
				}
			}
		}
		while (steps-- > 0 && !history.isEmpty()) {
			newUrl = (String)history.pop();
			newSuite = (WidgetSuite)history.pop();
			newScope = (Environment)history.pop();
		}
		WidgetRegistry.getInstance().setCurrentSuite(newSuite);
		ScriptAttribute.scope = newScope;
		loadPage(newUrl);
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
