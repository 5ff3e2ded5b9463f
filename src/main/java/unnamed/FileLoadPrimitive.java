package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

/**
 * The file load EVAL redirector. It keeps a list of registered external
 * format names and delivers loading requests accordingly.
 */
public final class FileLoadPrimitive
	extends BuiltinBase
{
	/** the list of registered external formats (name -> ExternalFormat) */
	private static Hashtable registry = new Hashtable();

	/**
	 * Registers the specified ExternalFormat as an external format parser
	 * for any extension it provides.
	 *
	 * @param parser the external format's parser to register
	 */
	public static void register(ExternalFormat parser)
	{
		String[] names = parser.getFormatNames();

		for (int index = 0; index < names.length; index++)
		{
			// A later parser for the same name replaces the earlier one.
			registry.put(names[index], parser);
		}
	}

	/**
	 * Gets the registered ExternalFormat for the specified external format
	 * name.
	 *
	 * @param format the name of the external format to query
	 * @return the stored ExternalFormat for that format (<code>null</code> for none)
	 */
	public static ExternalFormat lookup(String format)
	{
		return (ExternalFormat)registry.get(format);
	}

	/**
	 * @see BuiltinBase#load
	 */
	public void load(SystemContext system)
	{
		defineFunction(system, "load"   , 0);
	}

	/**
	 * @see BuiltinBase#apply
	 */
	protected Datum apply(FunctionRef name,
		Pair args, Environment dynamic, Environment lexical)
	{
		try
		{
			Datum result;

			switch (name.offset)
			{
				case 0 : // load
				{
					result = loadFile(args, dynamic, lexical);
					break;
				}

				default        :
				{
					throw undefinedFunction(name);
				}
			}

			return result;
		}
		catch (IOException error)
		{
			throw ErrorValue.wrap(error);
		}
	}

	/**
	 * The LOAD implementation.
	 */
	private static Datum loadFile(
		Pair args, Environment dynamic, Environment lexical) throws IOException
	{
		Datum arg0 = evaluateArg(args, dynamic);
		String name = asString(arg0).value;

		String extFormat = "default";
		boolean existing = true;
		boolean print = false;

		// scan through arguments to find the optional keywords
		Pair keys = args.getCdr();

		while (keys != NIL)
		{
			LispSymbol key = asSymbol(evaluateHead(keys));
			// Keywords come in key and value pairs, and both are evaluated.
			Datum value = evaluateArg(keys = keys.getCdr(), dynamic);
			keys = keys.getCdr();

			String keyName = key.getName();

			if (keyName.equals("external-format"))
			{
				extFormat = asKeyword(value).getName();
			}
			else if (keyName.equals("if-does-not-exist"))
			{
				// A nil value makes a missing file return NIL instead of failing.
				existing = (value != NIL);
			}
			else if (keyName.equals("print"))
			{
				print = (value != NIL);
			}
			else if (keyName.equals("verbose"))
			{
				// accepted but ignored
			}
			else
			{
				throw new IllegalArgumentException("Unknown keyword: " + keyName);
			}
		}

		// The default format is chosen by reference comparison, so it holds only while extFormat
		// still holds the literal set above.
		try
		{
			// check if it's an URL we should worry about
			boolean showProgress = (name.startsWith("http://") || name.startsWith("https://")) &&
			                       !HttpCache.isCached(new ParsedUrl(name));

			// comparing strings here, but "default" should be a constant
			if (extFormat == "default")
			{
				// process each S-expression in the resource
				return readAll(ResourceLoader.openReader(name, "UTF-8"),
				               lexical, print, showProgress);
			}
			else
			{
				// try and find external support
				ExternalFormat importer = lookup(extFormat);

				if (importer == null)
				{
					throw new IllegalArgumentException("Unknown external format: " + extFormat);
				}

				// show a loading dialog
				if (showProgress)
				{
					App.setBusy(true);
				}

				// process the whole resource at once
				InputStream bytes = null;

				try
				{
					// The stream is closed in the finally block, and a failing close is ignored so
					// that it cannot hide the load result.
					bytes = ResourceLoader.openInput(name);
					return importer.loadResource(extFormat, bytes, lexical, print);
				}
				finally
				{
					if (bytes != null)
					{
						try
						{
							bytes.close();
						}
						catch (Exception whatever)
						{
							// nothing to do
						}
					}

					if (showProgress)
					{
						App.setBusy(false);
					}
				}
			}
		}
		catch (MissingFileException notFound)
		{
			// ignore the error and switch to nil
			if (existing)
			{
				// By default (if-does-not-exist not nil) a missing file is an error.
				throw notFound;
			}
			else
			{
				return NIL;
			}
		}
	}

	/**
	 * Reads and executes all the S-expressions contained by the
	 * specified reader.
	 *
	 * @param reader a reader for textual data
	 * @param lexical the default lexical environment to evaluate in
	 *
	 * @return the result of the last S-expression, <code>NIL</code> if
	 *  empty
	 */
	private static Datum readAll(Reader reader,
		Environment lexical, boolean print, boolean showProgress) throws IOException
	{
		// process each S-expression in the resource
		SExprParser parser = new SExprParser(reader);
		Datum result = NIL;

		try
		{
			while (true)
			{
				// show a loading dialog
				if (showProgress)
				{
					// The busy indicator covers only the reading, not the evaluation of each
					// expression.
					App.setBusy(true);
				}

				// read the next expression
				Datum expr;
				try
				{
					expr = parser.read();
				}
				finally
				{
					// drop the loading dialog
					if (showProgress)
					{
						App.setBusy(false);
					}
				}

				// no more to read?
				if (expr == null)
				{
					// A null result from the parser marks the end of input; an empty resource
					// returns NIL.
					break;
				}

				// evaluate in the default environment; with :print each value is printed as print does
				result = expr.evaluate(lexical);
				if (print)
				{
					System.out.print("\n " + result);
				}
			}

			return result;
		}
		finally
		{
			// Closed even when an expression fails to evaluate.
			parser.close();
		}
	}
}
