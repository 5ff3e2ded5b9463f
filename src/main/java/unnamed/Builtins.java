/*
 * Builds one SystemContext of built-in names when the class loads, and passes it to every Builtins
 * instance through the BindingTable constructor. Handler objects put their entries into it, each
 * entry being a name plus a small integer offset, as a function, special form, macro, setter or
 * setf macro. For HttpFunctions, the offsets match the cases of its apply switch on fun.offset.
 * Aliases then add second names for entries already defined, and three ExternalFormat objects are
 * registered with FileLoadPrimitive last.
 */
package unnamed;

import java.util.Enumeration;

public final class Builtins
extends BindingTable {
    /**
     * Assigned only on the last line of the static block, so it holds a table only after every
     * registration above has finished.
     */
    private static final SystemContext builtinTable;

    public Builtins() {
        // No registration happens per instance; each constructor call hands over the same static
        // table built once at class load.
        super(builtinTable);
    }

    static {
        // The table is filled through this local and published to builtinTable only at the end.
        SystemContext t = new SystemContext();
        new ConditionForms().register(t);
        new SpecialForms().registerFunctions(t);
        // The number after each name is that handler's offset. Within one handler each number is
        // used once, and setters take their own numbers: car is 1 while its setter is 24.
        BuiltinBase b = new ListFunctions();
        b.defineFunction(t, "list", 0);
        b.defineFunction(t, "car", 1);
        b.defineFunction(t, "cdr", 2);
        b.defineFunction(t, "elt", 3);
        b.defineFunction(t, "last", 4);
        b.defineFunction(t, "length", 5);
        b.defineFunction(t, "nthcdr", 6);
        b.defineFunction(t, "append", 7);
        b.defineFunction(t, "nconc", 8);
        b.defineFunction(t, "mapcar", 9);
        b.defineFunction(t, "mapc", 10);
        b.defineFunction(t, "getf", 11);
        b.defineSpecial(t, "remf", 12);
        b.defineFunction(t, "member", 13);
        b.defineFunction(t, "remove", 14);
        b.defineFunction(t, "position", 15);
        b.defineFunction(t, "find", 16);
        b.defineFunction(t, "reverse", 17);
        b.defineFunction(t, "nreverse", 18);
        b.defineFunction(t, "cons", 19);
        b.defineFunction(t, "copy-list", 20);
        b.defineFunction(t, "listp", 21);
        b.defineFunction(t, "sort", 22);
        b.defineSpecial(t, "push", 23);
        b.defineSetter(t, "car", 24);
        b.defineSetter(t, "cdr", 25);
        b.defineSetter(t, "elt", 26);
        b.defineSetter(t, "getf", 27);
        // Each setAlias pairs an existing entry with a second name, here car with first and cdr
        // with rest, after both entries are defined.
        t.setAlias("car", "first");
        t.setAlias("cdr", "rest");
        b = new NumericOps();
        b.defineFunction(t, "+", 0);
        b.defineFunction(t, "-", 1);
        b.defineFunction(t, "/", 2);
        b.defineFunction(t, "*", 3);
        b.defineFunction(t, "mod", 4);
        b.defineFunction(t, "<", 5);
        b.defineFunction(t, "<=", 6);
        b.defineFunction(t, ">", 7);
        b.defineFunction(t, ">=", 8);
        b.defineFunction(t, "min", 9);
        b.defineFunction(t, "max", 10);
        b.defineFunction(t, "=", 11);
        b.defineFunction(t, "/=", 12);
        b.defineFunction(t, "fmul", 13);
        b.defineFunction(t, "fdiv", 14);
        t.setAlias("/=", "!=");
        t.setAlias("<", "lt");
        t.setAlias("<=", "lte");
        t.setAlias(">", "gt");
        t.setAlias(">=", "gte");
        // fadd and fsub are only aliases of + and -, while fmul and fdiv are separate functions
        // with offsets 13 and 14.
        t.setAlias("+", "fadd");
        t.setAlias("-", "fsub");
        new StringFunctions().register(t);
        b = new FileFunctions();
        b.defineFunction(t, "available-size", 0);
        b.defineFunction(t, "total-size", 1);
        b.defineFunction(t, "file-exist-p", 2);
        b.defineFunction(t, "ls", 3);
        b.defineFunction(t, "file-copy", 4);
        b.defineFunction(t, "file-delete", 5);
        b = new HttpFunctions();
        b.defineFunction(t, "make-url", 0);
        b.defineFunction(t, "http-post-file", 1);
        b.defineFunction(t, "http-post-form", 2);
        b.defineFunction(t, "http-post-string", 3);
        b.defineFunction(t, "http-get", 4);
        b.defineFunction(t, "http-get-file", 5);
        b.defineFunction(t, "http-get-string", 6);
        b.defineFunction(t, "unpack-archive", 7);
        b.defineFunction(t, "upload-size", 8);
        b.defineFunction(t, "download-size", 9);
        b.defineFunction(t, "http-cache-size", 10);
        b.defineMacro(t, "flush-http-cache", 11);
        b.defineSetfMacro(t, "http-header", 12);
        new FileLoadPrimitive().load(t);
        b = new SystemFunctions();
        b.defineFunction(t, "exit", 0);
        b.defineFunction(t, "property", 1);
        // No function here takes offset 2; the setf macro for property on a later line uses it.
        b.defineFunction(t, "sleep", 3);
        b.defineFunction(t, "schedule", 4);
        b.defineFunction(t, "platform-request", 5);
        b.defineFunction(t, "voice-call", 6);
        b.defineFunction(t, "save-values", 7);
        b.defineFunction(t, "base64-encode", 8);
        b.defineFunction(t, "base64-decode", 9);
        b.defineMacro(t, "register-alarm", 10);
        b.defineMacro(t, "autostart-p", 11);
        b.defineMacro(t, "register-autostart", 12);
        b.defineSetfMacro(t, "property", 2);
        new SmsFunctions().defineFunction(t, "send-sms", 0);
        b = new LogFunctions();
        b.defineFunction(t, "log-info", 0);
        b.defineFunction(t, "log-warning", 1);
        b.defineFunction(t, "log-debug", 2);
        b.defineFunction(t, "log-error", 3);
        b.defineFunction(t, "log-stat", 4);
        b.defineFunction(t, "send-stats", 5);
        // make-pane takes offset 0 of this handler, and the type forms below take further numbers
        // from h.limit.
        ChildrenTagHandler h = new ChildrenTagHandler();
        h.defineFunction(t, "make-pane", 0);
        Enumeration ee = ObjectTypes.getTypeNames();
        while (ee.hasMoreElements()) {
            java.lang.String name = (java.lang.String)ee.nextElement();
            // Each type name becomes a special form named with a colon plus the lowercased name,
            // so a type named Xy gives :xy. h.limit is read and then incremented, which gives the
            // type forms consecutive offsets starting at its value before the loop.
            h.defineSpecial(t, new StringBuffer().append(":").append(name.toLowerCase()).toString(), h.limit++);
        }
        new CommandHandler().registerCommands(t);
        b = new WidgetFunctions();
        b.defineMacro(t, "get-suites", 0);
        b.defineMacro(t, "find-suite", 1);
        b.defineMacro(t, "suite-folder", 2);
        b.defineMacro(t, "suite-widgets", 3);
        b.defineMacro(t, "delete-suite", 4);
        b.defineMacro(t, "restack-suite", 5);
        b.defineMacro(t, "deletable-suite-p", 6);
        b.defineMacro(t, "widget-name", 7);
        b.defineMacro(t, "widget-icon", 8);
        b.defineMacro(t, "widget-property", 9);
        b.defineSetfMacro(t, "widget-property", 10);
        b.defineMacro(t, "widget-main-page", 11);
        b.defineMacro(t, "widget-preview-page", 12);
        b.defineMacro(t, "widget-update-main-page", 13);
        b.defineMacro(t, "widget-update-preview-page", 14);
        b.defineFunction(t, "set-current-suite", 15);
        // with-current-suite takes offset 16 from GuardedSpecialRef, which checks the API
        // permission before each call.
        b.defineGuardedSpecial(t, "with-current-suite");
        b.defineMacro(t, "make-downloader", 17);
        b.defineMacro(t, "verify-disk-space", 18);
        b.defineMacro(t, "download-suite", 19);
        b.defineMacro(t, "cancel-downloader", 20);
        new HttpErrorCondition().registerDefaults();
        // HttpFunctions.readResponse gets its XML loader from FileLoadPrimitive.lookup, so XML
        // responses depend on the formats registered here.
        ExternalFormat[] data = new ExternalFormat[]{new ConsReader(), new XmlUiFormat(), new XmlFormat()};
        for (int i = 0; i < data.length; ++i) {
            FileLoadPrimitive.register(data[i]);
        }
        // Set last, so if any step above throws, class initialization fails and no half-filled
        // table is published.
        builtinTable = t;
    }
}
