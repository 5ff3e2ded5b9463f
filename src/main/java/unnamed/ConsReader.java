/*
 * Loads a stream of (name value) forms: each form read from the UTF-8 stream binds its leading
 * symbol to its second element in the given environment, and the returned list holds the bound
 * names in read order.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final public class ConsReader implements ExternalFormat {

  private static final String[] formatNames = new String[] {
    "cons", "application/cons+clme"
  };

  public final String[] getFormatNames() {
    return formatNames;
  }

  public final Datum loadResource(String formatName, InputStream stream, Environment env, boolean print) throws IOException {
    if ("cons".equals(formatName) || "application/cons+clme".equals(formatName)) {
      Pair forms = Datum.NIL, last = Datum.NIL;
      SExprParser parser = new SExprParser(new Utf8InputReader(stream));
      Pair form;
      // Reading stops when the parser returns null; a form that is not a list, or whose head is
      // not a symbol, fails its cast.
      while ((form = (Pair)parser.read()) != null) {
        LispSymbol name = (LispSymbol)form.getCar();
        env.assignBinding(name, form.getCdr().getCar());
        // addFirst would put the name at the head; setCdr returns the new tail.
        if (forms == Datum.NIL) {
          forms = last = new Cons(name);
        } else {
          last = last.setCdr(new Cons(name));
        }
      }
      return forms;
    }
    // Any format other than the two listed by getFormatNames.
    throw new IOException(new StringBuffer().append("Unknown format: ").append(formatName).toString());
  }
}
