package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class sorts out the various scripting engines.
 */
public final class ScriptEngines {
	
	/**
	 * Default engine to use for evaluating scripts.
	 */
	private static final ScriptEngineHolder defaultEngine =
		new ScriptEngineHolder();
	
	/**
	 * Default engine name.
	 */
	public static final String defaultName = "clme";
	
	/**
	 * Instance.
	 */
	private static ScriptEngines instance;
	
	/**
	 * Engines sorted by name.
	 */
	private final Hashtable byName = new Hashtable();

	/**
	 * Engines sorted by MIME type
	 */
	private final Hashtable byMime = new Hashtable();
	
	/**
	 * Engines sorted by file extension. 
	 */
	private final Hashtable byExtension = new Hashtable();

	/**
	 * Create a new environment.
	 */
	private ScriptEngines() {
		// Register the default engine
		registerEngine(defaultEngine);
	}
	
	/**
	 * Return an instance.
	 * @return an instance.
	 */
	public static ScriptEngines getInstance() {
		// Lazy creation is not synchronised; two threads arriving together could each build an
		// instance.
		if (instance == null) {
			instance = new ScriptEngines();
		}
		return instance;
	}
	
	/**
	 * Locate an engine by its name.
	 * @param language name 
	 * @return engine or null if none found.
	 */
	public final ScriptEngine findByName(final String language) {
		// Try with the already loaded engine
		ScriptEngineHolder factory =
			(ScriptEngineHolder)byName.get(language);
		
		// A name not yet known triggers one dynamic load attempt; a successful load is registered
		// and reused afterwards.
		if (factory == null) {
			// Try to load the engine dynamically
			if ((factory = loadEngine(language)) == null) {
				return null;	
			}
		}
		
		return factory.getCached(); 
	}

	/**
	 * Locate an engine by its MIME type.
	 * @param mime MIME
	 * @return engine or null if none found.
	 */
	public final ScriptEngine findByMime(final String mime) {
		final ScriptEngineHolder factory =
			(ScriptEngineHolder)byMime.get(mime);
		// MIME lookup never loads engines dynamically; only engines already registered are found.
		if (factory == null) {
			return null;
		}
		
		return factory.getCached();
	}

	/**
	 * Load a specific engine dynamically.
	 */
	private ScriptEngineHolder loadEngine(final String language) {
		try {
			// Create the engine handler
			final ScriptEngineHolder factory =
				(ScriptEngineHolder)Class.forName("com.solvarex.mobin.script." + language + ".ScriptEngineFactory")
					.newInstance();
			registerEngine(factory);
			return factory;	
		}
		catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Add an engine to the engine tables.
	 * @param factory
	 */
	private void registerEngine(ScriptEngineHolder factory) {
		// Register names
		final Vector names = new Vector(1);
		names.addElement("clme");
		for (final Enumeration e = names.elements(); e.hasMoreElements(); ) {
			final String name = (String)e.nextElement();
			byName.put(name, factory);
		}

		// Register types
		final Vector types = new Vector(1);
		types.addElement("application/clme");
		for (final Enumeration e = types.elements(); e.hasMoreElements(); ) {
			final String mime = (String)e.nextElement();
			// The MIME type is also registered as a known content type.
			ContentType.register(mime);
			byMime.put(mime, factory);
		}

		// Register extensions
		final Vector extensions = new Vector(1);
		extensions.addElement("clme");
		for (final Enumeration e = extensions.elements(); e.hasMoreElements(); ) {
			final String extension = (String)e.nextElement();
			byExtension.put(extension, factory);
		}
	}

}
