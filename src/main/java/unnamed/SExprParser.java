/*
 * Turns characters into Datum trees by recursive descent. readObject dispatches on the first
 * significant character to readString, readList, readAtom, or the quote, backquote and comma
 * wrappers, and readList calls readObject again for each element. Whitespace and ; comments are
 * skipped, and one character of pushback lets a dispatcher return a character to the reader that
 * needs it. Two counters track backquote and comma nesting while a form is read, and read adds the
 * tokenizer's line and column to parse errors other than end of input.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Reads Lisp-style expressions from a character stream, one top-level form per call to read. Equal
 * string literals share one LispString object through a cache.
 */
public final class SExprParser {
    /**
     * Its lineNumber and column feed the error messages in read, and unread gives back the last
     * character read.
     */
    private LineTrackingReader tokenizer;
    private Hashtable stringCache;
    /**
     * A comma is legal only while commaDepth does not exceed backquoteDepth. `(a ,b) passes (1 ≤
     * 1), ,x at top level fails (1 > 0), and `(,,x) fails on its second comma (2 > 1).
     */
    private int backquoteDepth;
    private int commaDepth;

    public SExprParser(Reader r) {
	this.stringCache = new Hashtable();
        this.tokenizer = new LineTrackingReader(new PushbackCharReader(r));
    }

    /**
     * The string cache is dropped here, so read must not be called on this parser after close.
     */
    public final void close() throws IOException {
        this.stringCache = null;
        this.tokenizer.reader.close();
    }

    /**
     * Returns null when only whitespace and comments remain. End of input inside a form stays a
     * bare EOFException; any other IOException is replaced by one whose message ends with the line
     * and column. Both leave undeclared through rethrow.
     */
    public final Datum read() {
        try {
            try {
                return this.readObject();
            }
            catch (EOFException ex) {
                throw ex;
            }
            catch (IOException ex) {
                throw new IOException(new StringBuffer().append(ex.getMessage())
                    .append(" at line ").append(this.tokenizer.lineNumber).append(", column ")
                    .append(this.tokenizer.column).toString());
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private Datum readObject() throws IOException {
        int n;
        int x;
        while ((x = this.tokenizer.read()) != -1) {
            switch (x = (char) x) {
                case ';': {
                    this.skipComment();
                    continue;
                }
                case '\"': {
                    return this.readString();
                }
                case '\'': {
                    // The quoted form is built from the inner form, then addFirst(QUOTE) is applied
                    // to it.
                    return new Cons(this.readObject()).addFirst(LispSymbol.QUOTE);
                }
                case '(': {
                    return this.readList();
                }
                case ')': {
                    throw new IOException("Unexpected close parenthesis");
                }
                case ',': {
                    ++this.commaDepth;
                    if (this.commaDepth > this.backquoteDepth) {
                        throw new IOException("Comma not inside a backquote");
                    }
                    LispSymbol t = LispSymbol.COMMA;
                    n = this.tokenizer.read();
                    if (n == -1) {
                        throw new EOFException("End of expression");
                    }
                    // A following @ makes the ,@ form (COMMA_AT); any other character is pushed
                    // back so it starts the inner form.
                    if ((char) n == '@') {
                        t = LispSymbol.COMMA_AT;
                    } else {
                        this.tokenizer.unread();
                    }
                    // commaDepth stays raised while the inner form is read, so a nested comma
                    // counts against the same enclosing backquotes.
                    Cons lb = new Cons(this.readObject());
                    --this.commaDepth;
                    return lb.addFirst(t);
                }
                case '`': {
                    ++this.backquoteDepth;
                    Cons lb = new Cons(this.readObject());
                    --this.backquoteDepth;
                    return lb.addFirst(LispSymbol.BACKQUOTE);
                }
                default: {
                    // Any other non-whitespace character starts an atom and is pushed back so
                    // readAtom sees it as its first character.
                    if (" \t\r\n".indexOf((char) x) == -1) {
                        this.tokenizer.unread();
                        return this.readAtom();
                    }
                    continue;
                }
            }
        }
        // Reached only at end of input, where null is returned instead of a form.
        return null;
    }

    private void skipComment() {
        int x;
        while ((x = this.tokenizer.read()) != -1 && (char) x != '\n') {}
    }

    private Datum readString() throws EOFException {
        StringBuffer sbuf = new StringBuffer();
        int n;
        char ch;
        while (true) {
            n = this.tokenizer.read();
            if (n == -1) {
                throw new EOFException("End of expression");
            }
            ch = (char) n;
            if (ch == '\"') {
                break;
            }
            // A backslash makes the next character literal with no translation: backslash-quote
            // gives a quote character, and backslash-n gives the letter n.
            if (ch == '\\') {
                n = this.tokenizer.read();
                if (n == -1) {
                    throw new EOFException("End of expression");
                }
                ch = (char) n;
            }
            sbuf.append(ch);
        }
        java.lang.String sval = sbuf.toString();
        // Equal text read earlier by this parser yields the very same LispString object.
        if (this.stringCache.containsKey(sval)) {
            return (LispString) this.stringCache.get(sval);
        }
        LispString s = new LispString(sval);
        this.stringCache.put(sval, s);
        return s;
    }

    private Datum readAtom() throws IOException {
        int x;
        StringBuffer sbuf = new StringBuffer();
        // state is 0 before any character, 1 after a leading minus sign or digits, and -1 after
        // anything else. So -12 ends at 1 and is parsed, while 1-2 or 12a ends at -1 and becomes a
        // symbol.
        int state = 0;
        while ((x = this.tokenizer.read()) != -1) {
            char ch;
            // Delimiters are pushed back, so in abc) the parenthesis is left for readList to close
            // the list.
            if (" \t\r\n\"();".indexOf(ch = (char) x) != -1) {
                this.tokenizer.unread();
                break;
            }
            if (state == 0 && ch == '-') {
                ++state;
            } else if (ch >= '0' && ch <= '9') {
                if (state == 0) {
                    ++state;
                }
            } else {
                state = -1;
            }
            sbuf.append(ch);
        }
        java.lang.String sval = sbuf.toString();
        // A number-like token that parseInt rejects, such as a lone - or 99999999999 past the int
        // range, falls through and becomes a symbol.
        try {
            if (state > -1) {
                return new IntValue(Integer.parseInt(sval));
            }
        }
        catch (NumberFormatException ex) {
        }
        // # starts a radix literal: #b101 is 5, #o17 is 15, #x1F is 31. Only lowercase b, o and x
        // work; bad digits, or #x with none, give the not-a-number error, and any other # token is
        // an illegal symbol name.
        if (sval.length() > 0 && sval.charAt(0) == '#') {
            if (sval.length() > 1) {
                int base = 0;
                switch (sval.charAt(1)) {
                    case 'b': {
                        base = 2;
                        break;
                    }
                    case 'o': {
                        base = 8;
                        break;
                    }
                    case 'x': {
                        base = 16;
                    }
                }
                if (base > 0) {
                    try {
                        return new IntValue(Integer.parseInt(sval.substring(2), base));
                    }
                    catch (NumberFormatException ex) {
                        throw new IOException(new StringBuffer().append(sval).append(" is not a number in base ").append(base).toString());
                    }
                }
            }
            throw new IOException(new StringBuffer().append("Illegal symbol name ").append(sval).toString());
        }
        // Every other token, case unchanged, is passed to Names.intern.
        return Names.intern(sval);
    }

    private Datum readList() throws IOException {
        // Elements are collected through NIL, or a Cons once the first element is read. The
        // result is reversed before it is returned.
        Pair elements = Datum.NIL;
        while (true) {
            // End of input before the closing parenthesis is an EOFException, not a null element.
            int x = this.tokenizer.read();
            if (x == -1) {
                throw new EOFException("End of expression");
            }
            if ((x = (char) x) == ';') {
                this.skipComment();
                continue;
            }
            if (" \t\r\n".indexOf((char) x) != -1) continue;
            if (x == ')') {
                return elements.reverse();
            }
            // The element's first character is pushed back for readObject. Whitespace, comments
            // and ) were handled above, so readObject starts right on the element.
            this.tokenizer.unread();
            if (elements == Datum.NIL) {
                elements = new Cons(this.readObject());
                continue;
            }
            elements.addFirst(this.readObject());
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
