/*
 * Script built-ins for widget suites, widgets and downloads: apply dispatches on ref.offset to one
 * of 21 operations. Suite lookup, removal, ordering and the current suite all go through the
 * WidgetRegistry singleton. The current suite is shared state that one operation sets and another
 * sets only while its body runs. Java objects reach scripts wrapped in JavaObject, NIL stands for
 * false or absent, and IOExceptions are rethrown wrapped by ErrorValue.wrap.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

public final class WidgetFunctions extends BuiltinBase {
	/**
	 * args holds the call's argument forms, which each case evaluates as it needs. Most use env;
	 * the property setter and the with-suite form use topLevel.
	 */
	public final Datum apply(FunctionRef ref, Pair args, Environment env, Environment topLevel) {
		switch (ref.offset) {
		case 0: // list suites
			return listSuites();
		case 1: { // suite by id
			return getSuiteById(args, env);
		}
		case 2: { // suite install folder
			final WidgetSuite suite = toSuite(evaluateArg(args, env));
			return new LispString(suite.getProperty("_Widget-Install-Folder"));
		}
		case 3: { // widgets of a suite
			final WidgetSuite suite = toSuite(evaluateArg(args, env));
			// The list is built by keeping the last cell so each append is direct: three widgets
			// give (w1 w2 w3), and none gives NIL.
			final Enumeration widgets = suite.widgets.elements();
			Pair list = null;
			Pair last = null;
			while (widgets.hasMoreElements()) {
				Pair pair = new Cons(new JavaObject((WidgetRef)widgets.nextElement()));
				if (last != null) {
					last = last.setCdr(pair);
				}
				else {
					last = list = pair;
				}
			}
			return list != null ? list : NIL;
		}
		case 4: // remove suite
			return removeSuite(args, env);
		case 5: { // suite order
			final Pair tail = args.getCdr();
			final WidgetSuite suite = toSuite(evaluateArg(args, env));
			// The second argument is the new position passed to WidgetRegistry.moveSuite.
			final int order = asNumber(evaluateArg(tail, env)).value;
			WidgetRegistry.getInstance().moveSuite(suite, order);
			return NIL;
		}
		case 6: { // suite deletable flag
			final WidgetSuite suite = toSuite(evaluateArg(args, env));
			if (suite.deletable) {
				return T;
			}
			return NIL;
		}
		case 7: { // widget or suite name
			final Object obj = evaluateArg(args, env).getValue();
			if (obj instanceof WidgetRef) {
				final WidgetRef widget = (WidgetRef)obj;
				// List item 0 overrides the Widget-Name property when present; the icon case uses
				// item 1 over Widget-Icon in the same way.
				final String name = widget.getListItem(0);
				return Environment.wrap(name != null ? name : widget.getProperty("Widget-Name"));
			}
			else if (obj instanceof WidgetSuite) {
				final WidgetSuite suite = (WidgetSuite)obj;
				return Environment.wrap(suite.properties.getProperty("Widget-Name"));
			}
			else {
				throw new ClassCastException(obj + " is not a widget nor a suite.");
			}
		}
		case 8: { // widget or suite icon
			final Object obj = evaluateArg(args, env).getValue();
			if (obj instanceof WidgetRef) {
				final WidgetRef widget = (WidgetRef)obj;
				final String icon = widget.getListItem(1);
				return Environment.wrap(icon != null ? icon : widget.getProperty("Widget-Icon"));
			}
			else if (obj instanceof WidgetSuite) {
				final WidgetSuite suite = (WidgetSuite)obj;
				return Environment.wrap(suite.properties.getProperty("Widget-Icon"));
			}
			else {
				throw new ClassCastException(obj + " is not a widget nor a suite.");
			}
		}
		case 9: { // get property
			final Pair tail = args.getCdr();
			final Object obj = evaluateArg(args, env).getValue();
			final String name = asSymbol(evaluateArg(tail, env)).getName();
			if (obj instanceof WidgetRef) {
				final WidgetRef widget = (WidgetRef)obj;
				return Environment.wrap(widget.getProperty(name));
			}
			else if (obj instanceof WidgetSuite) {
				final WidgetSuite suite = (WidgetSuite)obj;
				return Environment.wrap(suite.getProperty(name));
			}
			else {
				throw new ClassCastException(obj + " is not a widget nor a suite.");
			}
		}
		case 10: { // set or remove property
			final Pair tail = args.getCdr();
			// The first argument's head yields a list whose first element is the target and whose
			// second is the key symbol, both evaluated in topLevel. The second argument is the
			// value, and NIL removes the property. A widget property is stored in the widget's
			// store under "Widget-<id>-<name>", e.g. widgetId 3 with key color gives
			// "Widget-3-color". The value is returned as given.
			final Pair list = asList(evaluateHead(args));
			final Pair keyList = list.getCdr();
			final Object obj = list.getCar().evaluate(topLevel).getValue();
			final LispSymbol key = asSymbol(keyList.getCar().evaluate(topLevel));
			Datum value = evaluateArg(tail, topLevel);
			final String str = value == NIL ? null : asString(value).value;
			if (obj instanceof WidgetRef) {
				final WidgetRef widget = (WidgetRef)obj;
				final String name = key.getName();
				if (str != null) {
					widget.store.setProperty("Widget-" + widget.widgetId + '-' + name, str);
				}
				else {
					widget.store.removeProperty("Widget-" + widget.widgetId + '-' + name);
				}
			}
			else if (obj instanceof WidgetSuite) {
				final WidgetSuite suite = (WidgetSuite)obj;
				if (str != null) {
					suite.setProperty(key.getName(), str);
				}
				else {
					suite.removeProperty(key.getName());
				}
			}
			else {
				throw new ClassCastException(obj + " is not a widget nor a suite.");
			}
			return value;
		}
		case 11: { // widget argument 2
			final WidgetRef widget = toWidget(evaluateArg(args, env));
			// List items 2 to 5 are returned as strings by cases 11 to 14, or NIL when absent.
			final String arg = widget.getListItem(2);
			if (arg == null) {
				return NIL;
			}
			return new LispString(arg);
		}
		case 12: { // widget argument 3
			final WidgetRef widget = toWidget(evaluateArg(args, env));
			final String arg = widget.getListItem(3);
			if (arg == null) {
				return NIL;
			}
			return new LispString(arg);
		}
		case 13: { // widget argument 4
			final WidgetRef widget = toWidget(evaluateArg(args, env));
			final String arg = widget.getListItem(4);
			if (arg == null) {
				return NIL;
			}
			return new LispString(arg);
		}
		case 14: { // widget argument 5
			final WidgetRef widget = toWidget(evaluateArg(args, env));
			final String arg = widget.getListItem(5);
			if (arg == null) {
				return NIL;
			}
			return new LispString(arg);
		}
		case 15: { // set current suite
			Datum suiteArg = evaluateArg(args, env);
			// NIL clears the current suite; the argument itself is returned.
			final WidgetSuite suite = suiteArg != NIL ? toSuite(suiteArg) : null;
			WidgetRegistry.getInstance().setCurrentSuite(suite);
			return suiteArg;
		}
		case 16: {
			return evaluateWithSuite(args, topLevel);
		}
		case 17:
			return newDownload(args, env);
		case 18: {
			return verifyDiskSpace(args, env);
		}
		case 19: {
			return startDownload(args, env, topLevel);
		}
		case 20: { // cancel download
			final RemoteDocument download = (RemoteDocument)evaluateArg(args, env).getValue();
			if (download.cancel()) {
				return T;
			}
			else {
				return NIL;
			}
		}
		default:
			throw undefinedFunction(ref);
		}
	}

	private static Datum listSuites() {
		try {
			final Enumeration suites = WidgetRegistry.getInstance().getSuites();
			Pair first = null;
			Pair last = null;
			while (suites.hasMoreElements()) {
				final WidgetSuite suite = (WidgetSuite)suites.nextElement();
				if (last != null) {
					last = last.setCdr(new Cons(new JavaObject(suite)));
				}
				else {
					last = first = new Cons(new JavaObject(suite));
				}
			}
			return first != null ? first : NIL;
		}
		catch (IOException x) {
			throw ErrorValue.wrap(x);
		}
	}

	private static Datum getSuiteById(Pair args, Environment env) {
		final int id = asNumber(evaluateArg(args, env)).value;
		try {
			final WidgetSuite suite = WidgetRegistry.getInstance().getSuiteById(id);
			return Environment.wrap(suite);
		}
		catch (IOException x) {
			throw ErrorValue.wrap(x);
		}
	}

	private static Datum removeSuite(Pair args, Environment env) {
		final WidgetSuite suite;
		try {
			suite = toSuite(evaluateArg(args, env));
			WidgetRegistry.getInstance().removeSuite(suite);
		}
		catch (IOException x) {
			throw ErrorValue.wrap(x);
		}
		return NIL;
	}

	/**
	 * Sets the current suite from the first element of the head list, evaluates the remaining
	 * forms in order and returns the last value, or NIL when there are none. The previous suite is
	 * restored in the finally block, even on error.
	 */
	private static Datum evaluateWithSuite(Pair args, Environment env) {
		final WidgetRegistry registry = WidgetRegistry.getInstance();
		final WidgetSuite suite = registry.getCurrentSuite();
		final Datum suiteArg = asList(evaluateHead(args)).getCar().evaluate(env);
		Pair pair = args.getCdr();
		registry.setCurrentSuite(suiteArg != NIL ? toSuite(suiteArg) : null);
		try {
			Datum result = NIL;
			while (pair != NIL) {
				Datum expr = pair.getCar();
				result = expr.evaluate(env);
				pair = pair.getCdr();
			}
			return result;
		}
		finally {
			registry.setCurrentSuite(suite);
		}
	}

	private static Datum newDownload(Pair args, Environment env) {
		final String source = asString(evaluateArg(args, env)).value;
		final Datum cacheArg = evaluateArg(args.getCdr(), env);
		// A NIL cache argument is passed on as -1.
		final int cache = cacheArg == NIL ? -1 : asNumber(cacheArg).value;
		try {
			final RemoteDocument download = new RemoteDocument(source, cache);
			return new JavaObject(download);
		}
		catch (IOException x) {
			throw ErrorValue.wrap(x);
		}
	}

	private static Datum verifyDiskSpace(Pair args, Environment env) {
		final RemoteDocument download = (RemoteDocument)evaluateArg(args, env).getValue();
		try {
			// The missing space reported by the document's descriptor is returned as an integer.
			return new IntValue(download.descriptor.getMissingSpace());
		}
		catch (IOException x) {
			throw ErrorValue.wrap(x);
		}
	}

	/**
	 * After the document come keyword/value pairs: download-listener and status-handler, each
	 * optional, with NIL leaving it unset, e.g. (f doc status-handler h). Any other key throws
	 * IllegalArgumentException. The download runs on its own thread, so NIL is returned at once.
	 */
	private static Datum startDownload(Pair args, Environment env, Environment topLevel) {
		final DownloadCallback callback;
		{
			final RemoteDocument document = (RemoteDocument)evaluateArg(args, env).getValue();
			Procedure downloadListener = null;
			Procedure statusHandler = null;
			for (Pair arg = args.getCdr(); arg != NIL;) {
				final String key = asSymbol(evaluateHead(arg)).getName();
				final Pair valPair;
				final Datum val = evaluateArg(valPair = arg.getCdr(), env);
				arg = valPair.getCdr();
				if (key.equals("download-listener")) {
					if (val != NIL) {
						downloadListener = toFunction(val, topLevel);
					}
				}
				else if (key.equals("status-handler")) {
					if (val != NIL) {
						statusHandler = toFunction(val, topLevel);
					}
				}
				else {
					throw new IllegalArgumentException(key);
				}
			}
			callback = new DownloadCallback(downloadListener, statusHandler, topLevel);
			new DownloadThread(document, callback).start();
		}
		return NIL;
	}

	private static WidgetSuite toSuite(Datum datum) {
		final Object value = datum.getValue();
		if (value instanceof WidgetSuite) {
			return (WidgetSuite)value;
		}
		throw new ClassCastException(value.getClass() + " is not a suite.");
	}

	private static WidgetRef toWidget(Datum datum) {
		final Object value = datum.getValue();
		if (value instanceof WidgetRef) {
			return (WidgetRef)value;
		}
		throw new ClassCastException(value.getClass() + " is not a widget.");
	}
}
