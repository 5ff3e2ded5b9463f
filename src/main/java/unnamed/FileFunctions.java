package unnamed;

import java.io.IOException;

public final class FileFunctions extends BuiltinBase {
	protected final Datum apply(FunctionRef ref, Pair args, Environment scope, Environment handler) {
		try {
			switch (ref.offset) {
			case 0: {
				long bytes = ResourceLoader.availableSpace();
				// Byte counts above Integer.MAX_VALUE are clamped, since LispInteger holds an int.
				int free = (bytes > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)bytes;
				return new LispInteger(free);
			}
			case 1: {
				long bytes = ResourceLoader.totalSpace();
				int total = (bytes > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)bytes;
				return new LispInteger(total);
			}
			case 2: {
				String href = asString(evaluateArg(args, scope)).value;
				// T if the path either exists or is a file, NIL otherwise.
				if (ResourceLoader.exists(href) || ResourceLoader.isFile(href)) {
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
				if (ResourceLoader.exists(path)) {
					return ResourceLoader.isDirectory(path) ? T : NIL;
				} else {
					return ResourceLoader.isHidden(path) ? T : NIL;
				}
			}
			default:
				throw undefinedFunction(ref);
			} // end of switch
		} catch (IOException e) {
			throw Condition.fromException(e);
		}
	}

	private static Datum listDirectory(Pair args, Environment scope) throws IOException {
		String path = asString(evaluateArg(args, scope)).value;
		boolean fail = true;
		// Keyword options.
		Pair t = args.getCdr();
		if (t != NIL) {
			String name = asKeyword(evaluateArg(t, scope)).getName();
			args = t.getCdr();
			if (name.equals("if-does-not-exist")) {
				fail = (evaluateArg(args, scope) != NIL);
			} else {
				throw new IllegalArgumentException("Unknown keyword arg: " + name);
			}
		}
		try {
			String[] items;
			// An empty directory yields NIL rather than an empty list.
			if ((items = ResourceLoader.listEntries(path)).length == 0) {
				return NIL;
			}
			Pair root = new ListBuilder(new LispString(items[0]));
			Pair last = root;
			for (int i=1; i < items.length; i++) {
				last = last.setCdr(new ListBuilder(new LispString(items[i])));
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

	private static Datum download(Pair args, Environment scope) {
		String href = asString(evaluateArg(args, scope)).value;

		String path  = asString(evaluateArg(args.getCdr(), scope)).value;

		// Automatically track the network activity.
		boolean http;
		// The network indicator is shown only for http or https URLs that the policy does not
		// block. The finally block turns it off even when the download throws.
		if ((http = (href.startsWith("http://") || href.startsWith("https://")))
		    && !UrlPolicy.isBlocked(new ParsedUrl(href))) {
			Gc.setNetworkActive(true);
			http = true;
		} else {
			http = false;
		}
		try {
			ResourceLoader.download(href, path);
		} finally {
			if (http) {
				Gc.setNetworkActive(false);
			}
		}
		return NIL;
	}
}
