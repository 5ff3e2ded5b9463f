/*
 * File and storage built-ins, chosen by the reference offset: free and total space, an existence
 * test, directory listing, download and delete. An IOException from any case is rethrown wrapped
 * as an ErrorValue.
 */
package unnamed;

import java.io.IOException;

public final class FileFunctions extends BuiltinBase {
	protected final Datum apply(FunctionRef ref, Pair args, Environment scope, Environment handler) {
		try {
			switch (ref.offset) {
			case 0: {
				long bytes = ResourceLoader.availableSpace();
				// Space is returned as an int, so larger sizes are clamped; for example,
				// 3,000,000,000 bytes become 2147483647.
				int free = (bytes > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)bytes;
				return new IntValue(free);
			}
			case 1: {
				long bytes = ResourceLoader.totalSpace();
				int total = (bytes > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)bytes;
				return new IntValue(total);
			}
			case 2: {
				String href = asString(evaluateArg(args, scope)).value;
				// T if the path is a file or a directory, NIL otherwise.
				if (ResourceLoader.exists(href) || ResourceLoader.isDirectory(href)) {
					return T;
				} else {
					return NIL;
				}
			}
			case 3:
				return listDirectory(args, scope);
			case 4:
				return download(args, scope);
			case 5: {
				String path = asString(evaluateArg(args, scope)).value;
				// A path that exists() reports is deleted directly; any other path is passed to
				// deleteRecursive.
				if (ResourceLoader.exists(path)) {
					return ResourceLoader.delete(path) ? T : NIL;
				} else {
					return ResourceLoader.deleteRecursive(path) ? T : NIL;
				}
			}
			default:
				throw undefinedFunction(ref);
			} // end of switch
		} catch (IOException e) {
			throw ErrorValue.wrap(e);
		}
	}

	private static Datum listDirectory(Pair args, Environment scope) throws IOException {
		String path = asString(evaluateArg(args, scope)).value;
		// By default a missing directory raises an error. `:if-does-not-exist nil` makes it return
		// NIL instead, while any non-NIL value keeps the error. Only the first keyword pair is
		// read.
		boolean fail = true;
		// Keyword options.
		Pair rest = args.getCdr();
		if (rest != NIL) {
			String name = asKeyword(evaluateArg(rest, scope)).getName();
			args = rest.getCdr();
			if (name.equals("if-does-not-exist")) {
				fail = (evaluateArg(args, scope) != NIL);
			} else {
				throw new IllegalArgumentException("Unknown keyword arg: " + name);
			}
		}
		try {
			String[] items;
			// An empty listing returns NIL. Otherwise the names are chained into a fresh list in
			// listing order, each step using the value setCdr returns as the next tail.
			if ((items = ResourceLoader.list(path)).length == 0) {
				return NIL;
			}
			Pair root = new Cons(new LispString(items[0]));
			Pair last = root;
			for (int i=1; i < items.length; i++) {
				last = last.setCdr(new Cons(new LispString(items[i])));
			}
			return root;
		} catch (MissingFileException e) {
			if (fail) {
				throw e;
			} else {
				return NIL;
			}
		}
	}

	private static Datum download(Pair args, Environment scope) throws IOException {
		String href = asString(evaluateArg(args, scope)).value;

		String path  = asString(evaluateArg(args.getCdr(), scope)).value;

		// Automatically track the network activity.
		boolean http;
		// The network indicator is shown only for http or https URLs that are not cached. The
		// finally block turns it off even when the download throws.
		if ((http = (href.startsWith("http://") || href.startsWith("https://")))
		    && !HttpCache.isCached(new ParsedUrl(href))) {
			App.setBusy(true);
			http = true;
		} else {
			http = false;
		}
		try {
			ResourceLoader.copyFile(href, path);
		} finally {
			if (http) {
				App.setBusy(false);
			}
		}
		return NIL;
	}
}
