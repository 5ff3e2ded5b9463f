/*
 * Implements the interpreter's built-in special forms and core functions. registerFunctions binds
 * each name to a numeric code, and apply switches on that code to run it. Special-form cases take
 * their argument forms as written and evaluate them in env, the caller's environment, while
 * function cases evaluate their arguments in argEnv. Loops, let, case, cond, backquote,
 * funcall/apply and parse-integer are handed to private helpers, which all run form sequences
 * through evalBody. Definitions such as defun, defmacro, boundp and the symbol-value setter act on
 * env.getContext() rather than on env itself.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public final class SpecialForms extends BuiltinBase {
    /**
     * Catch-all clause key for case, compared by identity alongside T.
     */
    private static final LispSymbol otherwiseSymbol = Names.newSymbol("otherwise");

    /**
     * Each code is the offset that apply switches on, so a code here and its case label must
     * change together. Codes need not follow registration order: case and cond are 19 and 20 but
     * are registered after 21 to 24. The setters reuse the names symbol-value and symbol-function
     * under their own codes.
     */
    public final void registerFunctions(SystemContext system) {
        defineSpecial(system, "defun", 0);
        defineSpecial(system, "defmacro", 1);
        defineSpecial(system, "lambda", 2);
        defineSpecial(system, "defvar", 3);
        defineSpecial(system, "defsetf", 4);
        defineSpecial(system, "setf", 5);
        defineSpecial(system, "when", 6);
        defineSpecial(system, "unless", 7);
        defineSpecial(system, "prog1", 8);
        defineSpecial(system, "progn", 9);
        defineSpecial(system, "do*", 10);
        defineSpecial(system, "dolist", 11);
        defineSpecial(system, "dotimes", 12);
        defineSpecial(system, "while", 13);
        defineSpecial(system, "and", 14);
        defineSpecial(system, "or", 15);
        defineSpecial(system, "let", 16);
        defineSpecial(system, "let*", 17);
        defineSpecial(system, "if", 18);
        defineSpecial(system, LispSymbol.BACKQUOTE.getName(), 21);
        defineSpecial(system, LispSymbol.COMMA.getName(), 22);
        defineSpecial(system, LispSymbol.COMMA_AT.getName(), 23);
        defineSpecial(system, LispSymbol.QUOTE.getName(), 24);
        defineSpecial(system, "case", 19);
        defineSpecial(system, "cond", 20);
        defineFunction(system, "not", 25);
        defineFunction(system, "eval", 26);
        defineFunction(system, "boundp", 27);
        defineFunction(system, "find-symbol", 28);
        defineFunction(system, "symbol-value", 29);
        defineFunction(system, "symbol-function", 30);
        defineFunction(system, "funcall", 33);
        defineFunction(system, "eq", 35);
        defineFunction(system, "equal", 36);
        defineFunction(system, "apply", 34);
        defineFunction(system, "print", 37);

        defineFunction(system, "time", 38);
        defineFunction(system, "decode-universal-time", 39);
        defineFunction(system, "encode-universal-time", 40);
        defineFunction(system, "parse-integer", 41);

        defineFunction(system, "gensym", 31);
        defineFunction(system, "make-symbol", 32);
        defineFunction(system, "atom", 42);
        defineFunction(system, "numberp", 43);

        defineFunction(system, "fmakunbound", 44);
        defineSetter(system, "symbol-value", 45);
        defineSetter(system, "symbol-function", 46);
    }

    /**
     * An offset without a case falls through to undefinedFunction. evaluateHead yields the first
     * argument form as written (quote returns it directly), while evaluateArg evaluates it in the
     * given environment.
     */
    protected final Datum apply(FunctionRef ref, Pair args, Environment argEnv, Environment env) {
        int index = ref.offset;

        switch (index) {
            case 0:
            case 1: {
                // defun (0) and defmacro (1) share parsing: the name and lambda list are taken
                // unevaluated, the rest is the body, and the new procedure closes over env. It is
                // registered in env's context, and the form returns the symbol.
                final boolean isDefun = index == 0;


                Procedure result;
                LispSymbol name = (LispSymbol) evaluateHead(args);

                Pair rest;
                Pair params = asList(evaluateHead(rest = args.getCdr()));
                Pair body = rest.getCdr();

                if (isDefun) {
                    result = new InterpretedFunction(name, params, body, env);
                } else {
                    result = new InterpretedMacro(name, params, body, env);
                }

                env.getContext().addFunction(name, result);
                return name;
            }

            case 2: {
                Datum lambdaList = evaluateHead(args);
                Pair body = args.getCdr();

                // An anonymous function closing over the current env; nothing is registered.
                return new InterpretedFunction(asList(lambdaList), body, env);
            }

            case 3: {

                LispSymbol name = (LispSymbol) evaluateHead(args);
                Pair rest = args.getCdr();

                // defvar evaluates and assigns its initial value only when the name has no
                // binding, so running it again keeps an existing value.
                if (env.getBinding(name) == null) {
                    env.assignBinding(name, evaluateArg(rest, env));
                }

                return name;
            }

            case 4: {
                Pair list = args;

                LispSymbol name = (LispSymbol) evaluateHead(args);
                Datum lambdaList = evaluateHead(list = list.getCdr());
                Datum form = evaluateHead(list = list.getCdr());
                Pair extra;

                // Forms after the third element select the long form. The second element is consed
                // onto the front of the third, which must be a list, to make the expander's
                // parameter data, and the remaining forms become its body.
                if ((extra = list.getCdr()) != NIL) {
                    env.defineSetfExpander(name, new Cons(lambdaList, (Pair) form), extra, env);
                } else {
                    // short form: expands to `(updater ,@args ,value)
                    // Fresh gensyms keep the expander's parameter names from colliding with
                    // symbols in the user's place form.
                    LispSymbol g1 = Names.newGensym();
                    LispSymbol g2 = Names.newGensym();

                    // (g1 g2) is the expander's parameter list. The template splices g1 and
                    // inserts g2, so g1 stands for the place's arguments and g2 for the new value.
                    Cons data = new Cons(g1, new Cons(g2));
                    Cons comma1 = new Cons(LispSymbol.COMMA_AT, new Cons(g1));
                    Cons comma2 = new Cons(LispSymbol.COMMA, new Cons(g2));

                    Cons pattern = new Cons(comma1, new Cons(comma2));
                    Cons backquoted = new Cons(lambdaList, pattern);
                    Cons result = new Cons(LispSymbol.BACKQUOTE, new Cons(backquoted));

                    env.defineSetfExpander(name, data, new Cons(result), env);
                }

                return name;
            }

            case 5: {
                Datum result = NIL;
                Pair remaining = args;

                // Place and value forms go to env.setf unevaluated, pair by pair. The result is
                // the last setf's value, or NIL when there are no pairs. An odd count throws only
                // on reaching the unpaired place, after the earlier pairs have already been
                // applied.
                while (remaining != NIL) {
                    Datum place = evaluateHead(remaining);
                    Pair valueCell;
                    if ((valueCell = remaining.getCdr()) == NIL) {
                        throw new IllegalStateException("Odd number of args to setf.");
                    }

                    Datum newValue = evaluateHead(valueCell);
                    remaining = valueCell.getCdr();
                    result = env.setf(place, newValue);
                }

                return result;
            }

            case 6: {
                Datum test = evaluateArg(args, env);
                Pair body = args.getCdr();

                // when runs its body only for a non-NIL test and returns the body's last value,
                // otherwise NIL; unless at case 7 runs it only for NIL.
                if (test != NIL) {
                    return evalBody(env, body);
                }

                return NIL;
            }

            case 7: {
                Datum test = evaluateArg(args, env);
                Pair body = args.getCdr();

                if (test == NIL) {
                    return evalBody(env, body);
                }

                return NIL;
            }

            case 8: {
                // prog1 evaluates its first form before the rest and returns that value,
                // discarding the body's.
                Datum first = evaluateArg(args, env);
                Pair rest = args.getCdr();
                evalBody(env, rest);
                return first;
            }

            case 9:
                return evalBody(env, args);

            case 10:
                return evalDoStar(args, env);

            case 11:
                return evalDolist(args, env);

            case 12:
                return evalDotimes(args, env);

            case 13: {
                Datum test = evaluateHead(args);
                Pair body = args.getCdr();

                // The test form is evaluated again before each pass, and while always yields NIL.
                while (test.evaluate(env) != NIL) {
                    evalBody(env, body);
                }

                return NIL;
            }

            case 14:
            case 15:
                // Code 14 is and, code 15 is or.
                return evalAndOr(args, env, index == 14);

            case 16:
            case 17:
                // Code 16 is parallel let, code 17 is sequential let*.
                return evalLetForms(args, env, index == 17);

            case 18: {
                Datum test = evaluateArg(args, env);
                Pair then;
                // A missing then form is an error only when the test is true; a false test goes
                // straight to the else form.
                Datum thenForm = (then = args.getCdr()) != NIL ? evaluateHead(then) : null;
                Pair otherwise = then.getCdr();

                if (test != NIL) {
                    if (thenForm != null) {
                        return thenForm.evaluate(env);
                    }

                    throw new IllegalStateException("'if' has no 'then' statement.");
                }

                return evaluateHead(otherwise).evaluate(env);
            }

            case 19:
                return evalCase(args, env);

            case 20:
                return evalCond(args, env);

            case 21:
                return evalBackquote(evaluateHead(args), env);

            case 22:
            case 23:
                // Comma and comma-at evaluate their operand when reached on their own.
                // evalBackquote reaches them by evaluating the whole comma form, and splicing is
                // done there.
                return evaluateArg(args, env);

            case 24:
                return evaluateHead(args);

            case 25: {
                Datum test = evaluateArg(args, argEnv);
                if (test != NIL) {
                    return NIL;
                }

                return T;
            }

            case 26: {
                // eval evaluates twice: the argument is evaluated in argEnv to yield a form, and
                // that form is then evaluated in env.
                Datum code = evaluateArg(args, argEnv);
                return code.evaluate(env);
            }

            case 27: {
                Datum symbol = evaluateArg(args, argEnv);
                // boundp asks env's context, unlike defvar, which checks env.getBinding.
                if (env.getContext().getBinding(asSymbol(symbol)) != null) {
                    return T;
                }

                return NIL;
            }

            case 28: {
                Datum symbolName = evaluateArg(args, argEnv);
                LispSymbol found;
                // find-symbol yields NIL when Names has no symbol by that name.
                if ((found = Names.find(asString(symbolName).value)) != null) {
                    return found;
                }

                return NIL;
            }

            case 29: {
                Datum symbol = evaluateArg(args, argEnv);
                Datum value;
                if ((value = env.getContext().getBinding(asSymbol(symbol))) != null) {
                    return value;
                }

                return NIL;
            }

            case 30: {
                Datum symbol = evaluateArg(args, argEnv);
                Procedure function;
                if ((function = env.getContext().findFunction(asSymbol(symbol))) != null) {
                    return function;
                }

                return NIL;
            }

            case 31: {
                Datum prefix;
                // Only a string argument is used as a prefix; any other value gets a default
                // gensym.
                if (!((prefix = evaluateArg(args, argEnv)) instanceof LispString)) {
                    return Names.newGensym();
                }

                return Names.gensym(((LispString) prefix).value);
            }

            case 32:
                return Names.newSymbol(asString(evaluateArg(args, argEnv)).value);

            case 33:
            case 34:
                return evalApply(args, argEnv, env, index == 34);

            case 35:
                // eq compares references. Two IntValue objects holding the same number are equal,
                // but they are eq only when they are the same object.
                if (evaluateArg(args, argEnv) == evaluateArg(args.getCdr(), argEnv)) {
                    return T;
                }

                return NIL;

            case 36:
                if (evaluateArg(args, argEnv).equals(evaluateArg(args.getCdr(), argEnv))) {
                    return T;
                }

                return NIL;

            case 37: {
                Datum value = evaluateArg(args, argEnv);
                // The newline and space are printed before the value, not after. The value is
                // returned, so print can wrap any expression.
                System.out.print("\n " + value);
                return value;
            }

            case 38: {
                // Seconds since the Unix epoch, truncated to int; decode and encode below use the
                // same scale.
                return new IntValue((int) (System.currentTimeMillis() / 1000));
            }

            case 39: {
                int time = asNumber(evaluateArg(args, argEnv)).value;

                Datum tzArg = evaluateArg(args.getCdr(), argEnv);
                // NIL selects the default zone. TimeZone.getTimeZone returns GMT for an ID it does
                // not recognise.
                String tz = tzArg != NIL ? asString(tzArg).value : null;

                TimeZone timeZone;
                Calendar calendar;
                {
                    timeZone = tz != null ? TimeZone.getTimeZone(tz) : TimeZone.getDefault();
                    calendar = Calendar.getInstance(timeZone);
                    // Multiplying by 1000L keeps the product in long: time 86400 gives 86400000
                    // ms, and every int seconds value fits.
                    calendar.setTime(new Date(time * 1000L));
                }

                // Items are added at the head, giving (zone nil weekday year month day hour minute
                // second), and the list is reversed at the end.
                Pair result = new Cons(new IntValue(calendar.get(Calendar.SECOND)));
                result.addFirst(new IntValue(calendar.get(Calendar.MINUTE)));
                result.addFirst(new IntValue(calendar.get(Calendar.HOUR_OF_DAY)));
                result.addFirst(new IntValue(calendar.get(Calendar.DAY_OF_MONTH)));
                // Calendar months start at 0, so January becomes 1.
                result.addFirst(new IntValue(calendar.get(Calendar.MONTH) + 1));
                result.addFirst(new IntValue(calendar.get(Calendar.YEAR)));
                // day of week counted from Monday = 0
                result.addFirst(new IntValue((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                result.addFirst(NIL);
                result.addFirst(new LispString(timeZone.getID()));
                // After reversing, the list reads (second minute hour day month year weekday nil
                // zone).
                return result.reverse();
            }

            case 40: {
                // Arguments come in the order second, minute, hour, date, month, year, then an
                // optional zone handled as in decode.
                int second = asNumber(evaluateArg(args, argEnv)).value;
                Pair minuteCell;
                int minute = asNumber(evaluateArg(minuteCell = args.getCdr(), argEnv)).value;
                Pair hourCell;
                int hour = asNumber(evaluateArg(hourCell = minuteCell.getCdr(), argEnv)).value;
                Pair dateCell;
                int date = asNumber(evaluateArg(dateCell = hourCell.getCdr(), argEnv)).value;
                Pair monthCell;
                int month = asNumber(evaluateArg(monthCell = dateCell.getCdr(), argEnv)).value;
                Pair yearCell;
                int year = asNumber(evaluateArg(yearCell = monthCell.getCdr(), argEnv)).value;

                Datum zoneArg = evaluateArg(yearCell.getCdr(), argEnv);
                String zone = zoneArg != NIL ? asString(zoneArg).value : null;

                Calendar calendar;
                {
                    // getInstance starts from the current instant, so every relevant field is
                    // overwritten, milliseconds included. The default lenient calendar rolls
                    // out-of-range values over; for example, second 60 moves into the next minute.
                    calendar = Calendar.getInstance(zone != null ? TimeZone.getTimeZone(zone) : TimeZone.getDefault());
                    calendar.set(Calendar.DATE, date);
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, second);
                    calendar.set(Calendar.MILLISECOND, 0);
                }

                // Milliseconds are divided back to seconds and narrowed to int, matching time.
                return new IntValue((int) (calendar.getTime().getTime() / 1000));
            }

            case 41:
                return evalParseInteger(args, argEnv);

            case 42:
                // Only a Cons value is treated as a non-atom.
                if (evaluateArg(args, argEnv) instanceof Cons) {
                    return NIL;
                }

                return T;

            case 43:
                // Only IntValue counts as a number.
                if (evaluateArg(args, argEnv) instanceof IntValue) {
                    return T;
                }

                return NIL;

            case 44:
                return env.removeFunction(asSymbol(evaluateArg(args, argEnv)));

            case 45: {
                // Setter arguments are the place's argument list followed by the new value form.
                // The first place argument is evaluated to find the symbol, the value is evaluated
                // in env, and the binding goes into env's context.
                LispSymbol symbol = asSymbol(asList(evaluateHead(args)).getCar().evaluate(env));
                Datum val = evaluateArg(args.getCdr(), env);
                env.getContext().bind(symbol, val);
                return val;
            }

            case 46: {
                LispSymbol symbol = asSymbol(asList(evaluateHead(args)).getCar().evaluate(env));
                // The value must be a Procedure, or the cast throws ClassCastException.
                Procedure value = (Procedure) evaluateArg(args.getCdr(), env);
                env.getContext().addFunction(symbol, value);
                return value;
            }
        }

        throw undefinedFunction(ref);
    }

    /**
     * Runs (dotimes (var count [result]) body...) in a child env. count is evaluated once, and var
     * is 0 on the first pass and advanced after each one. So count 3 runs the body with 0, 1 and 2
     * and leaves var at 3 for the result form. A count of zero or less skips the body, and with no
     * result form the value is NIL.
     */
    private static Datum evalDotimes(Pair args, Environment env) {
        Pair spec = asList(evaluateHead(args));
        Pair body = args.getCdr();
        LispSymbol name = asSymbol(spec.getCar());
        int count = asNumber(spec.getCdr().getCar().evaluate(env)).value;

        Environment loopEnv;
        (loopEnv = env.child()).bind(name, new IntValue(0));

        int i = 0;
        while (i < count) {
            evalBody(loopEnv, body);
            ++i;
            loopEnv.assignBinding(name, new IntValue(i));
        }

        if (spec.getCount() > 2) {
            return spec.getCdr().getCdr().getCar().evaluate(loopEnv);
        }

        return NIL;
    }

    /**
     * Evaluates forms left to right and stops early: and returns NIL at the first NIL, while or
     * returns the first non-NIL value. Otherwise the last value is returned, so (and 1 2) gives 2.
     * With no forms, and gives T and or gives NIL.
     */
    private static Datum evalAndOr(Pair args, Environment env, boolean isAnd) {
        Datum result = isAnd ? T : NIL;
        Pair remaining = args;

        while (remaining != NIL) {
            result = evaluateArg(remaining, env);
            remaining = remaining.getCdr();

            if (isAnd && result == NIL) {
                return NIL;
            }

            if (!isAnd && result != NIL) {
                return result;
            }
        }

        return result;
    }

    /**
     * All bindings go into one child env. For let, each init form is evaluated in the outer env,
     * so inits cannot see the new bindings. For let*, each init is evaluated in the child env, so
     * (let* ((a 1) (b a)) ...) binds b to 1. A bare symbol binds to NIL, and other entries are
     * ignored.
     */
    private static Datum evalLetForms(Pair args, Environment env, boolean sequential) {
        Pair variables = asList(evaluateHead(args));
        Pair body = args.getCdr();
        Environment localEnv = env.child();
        Pair remaining = variables;

        while (remaining != NIL) {
            Datum binding;
            if ((binding = remaining.getCar()) instanceof Pair) {
                Pair entry = (Pair) binding;
                Environment eval = sequential ? localEnv : env;
                localEnv.bind(
                        (LispSymbol) entry.getCar(),
                        entry.getCdr().getCar().evaluate(eval)
                );
            } else if (binding instanceof LispSymbol) {
                localEnv.bind((LispSymbol) binding, NIL);
            }

            remaining = remaining.getCdr();
        }

        return evalBody(localEnv, body);
    }

    /**
     * Evaluates each form in order and returns the last value, or NIL for an empty body; every
     * body-running form in this class ends here.
     */
    private static Datum evalBody(Environment env, Pair body) {
        Pair remaining = body;
        Datum result = NIL;

        while (remaining != NIL) {
            result = remaining.getCar().evaluate(env);
            remaining = remaining.getCdr();
        }

        return result;
    }

    private static Datum evalBackquote(Datum value, Environment env) {
        if (value instanceof Pair) {
            Datum head;
            if ((head = ((Pair) value).getCar()) == LispSymbol.COMMA) {
                return value.evaluate(env);
            }

            if (head == LispSymbol.COMMA_AT) {
                return value.evaluate(env);
            }

            Pair listHead;
            // listHead is a placeholder cell, so appending needs no special case for the first
            // element. Its cdr is the result, and the value setCdr returns becomes the new tail.
            Pair listTail = listHead = new Cons(NIL);
            Pair cell = (Pair) value;

            while (cell != NIL) {
                Datum item = cell.getCar();
                Datum element = evalBackquote(item, env);
                // A ,@ element's value is copied cell by cell into the result, so the spliced list
                // is not shared. It must be a list, or the cast fails.
                if (item instanceof Pair && asList(item).getCar() == LispSymbol.COMMA_AT) {
                    Pair inner = (Pair) element;
                    while (inner != NIL) {
                        listTail = listTail.setCdr(new Cons(inner.getCar()));
                        inner = inner.getCdr();
                    }
                } else {
                    listTail = listTail.setCdr(new Cons(element));
                }
                cell = cell.getCdr();
            }

            return listHead.getCdr();
        }

        return value;
    }

    /**
     * Runs (do* ((var init [step])...) (test result...) body...). Inits are evaluated in loopEnv
     * in order, so each sees the ones before it. Each pass checks the test first, then runs the
     * body, then the steps in order, and each step sees values already updated on that pass. With
     * ((i 0 (+ i 1))) and test (>= i 3), the body sees i = 0, 1, 2, and the result forms run with
     * i = 3.
     */
    private static Datum evalDoStar(Pair args, Environment env) {
        Pair variables = asList(evaluateHead(args));
        Pair testAndSteps = asList(evaluateHead(args = args.getCdr()));
        Pair body = args.getCdr();
        Datum test = testAndSteps.getCar();

        Environment loopEnv = env.child();
        // alternating symbol and step form for each variable that has a step
        Vector steps = new Vector();
        Pair cursor = variables;

        while (cursor != NIL) {
            Datum binding;
            if ((binding = cursor.getCar()) instanceof Pair) {
                Pair entry = (Pair) binding;
                LispSymbol name = (LispSymbol) entry.getCar();
                loopEnv.bind(
                        name,
                        entry.getCdr().getCar().evaluate(loopEnv)
                );
                Datum step;
                // An absent step, or a literal NIL step, leaves the variable unchanged between
                // passes.
                if ((step = entry.getCdr().getCdr().getCar()) != NIL) {
                    steps.addElement(name);
                    steps.addElement(step);
                }
            } else if (binding instanceof LispSymbol) {
                loopEnv.bind((LispSymbol) binding, NIL);
            }

            cursor = cursor.getCdr();
        }

        // The array holds symbol and step form at even and odd indexes, read in pairs below.
        Datum[] stepForms = new Datum[steps.size()];
        steps.copyInto(stepForms);

        while (test.evaluate(loopEnv) == NIL) {
            evalBody(loopEnv, body);

            for (int i = 0; i < stepForms.length; i += 2) {
                loopEnv.assignBinding((LispSymbol) stepForms[i], stepForms[i + 1].evaluate(loopEnv));
            }
        }

        return evalBody(loopEnv, testAndSteps.getCdr());
    }

    /**
     * The list form is evaluated once before the loop. Each element is assigned in turn, and var
     * is reset to NIL before the result form runs.
     */
    private static Datum evalDolist(Pair args, Environment env) {
        Pair spec = asList(evaluateHead(args));
        Pair body = args.getCdr();

        LispSymbol name = asSymbol(spec.getCar());
        Pair items = asList(spec.getCdr().getCar().evaluate(env));
        Datum resultForm = spec.getCdr().getCdr().getCar();
        Environment loopEnv;

        (loopEnv = env.child()).bind(name, NIL);
        Pair cursor = items;

        while (cursor != NIL) {
            loopEnv.assignBinding(name, cursor.getCar());
            evalBody(loopEnv, body);
            cursor = cursor.getCdr();
        }

        loopEnv.assignBinding(name, NIL);
        return resultForm.evaluate(loopEnv);
    }

    /**
     * The key is evaluated once, and clauses are tried in order; the first match runs its body,
     * and the result is NIL if none matches. Clause keys are not evaluated and are compared with
     * equals, so key 2 matches ((1 2) ...). A NIL key list matches nothing, and T or otherwise
     * matches anything wherever it appears, shadowing later clauses.
     */
    private static Datum evalCase(Pair args, Environment env) {
        Datum key = evaluateArg(args, env);
        Pair clauses = args.getCdr();

        while (clauses != NIL) {
            Pair clause = asList(evaluateHead(clauses));
            clauses = clauses.getCdr();

            Datum keys;
            if ((keys = clause.getCar()) != NIL) {
                if (keys instanceof Pair) {
                    Pair keyList = (Pair) keys;
                    while (keyList != NIL) {
                        if (keyList.getCar().equals(key)) {
                            return evalBody(env, clause.getCdr());
                        }

                        keyList = keyList.getCdr();
                    }
                } else {
                    if (keys == T || keys == otherwiseSymbol) {
                        return evalBody(env, clause.getCdr());
                    }

                    if (keys.equals(key)) {
                        return evalBody(env, clause.getCdr());
                    }
                }
            }
        }

        return NIL;
    }

    /**
     * Clauses are tested in order, and the first non-NIL test wins. A clause with no body returns
     * the test value itself; otherwise it returns its body's last value. The result is NIL when no
     * test passes.
     */
    private static Datum evalCond(Pair args, Environment env) {
        Pair remaining = args;

        while (remaining != NIL) {
            Pair clause = asList(evaluateHead(remaining));
            remaining = remaining.getCdr();

            Datum test;
            if ((test = clause.getCar().evaluate(env)) != NIL) {
                if (clause.getCdr() == NIL) {
                    return test;
                }

                return evalBody(env, clause.getCdr());
            }
        }

        return NIL;
    }

    /**
     * Shared by funcall (isApply false) and apply. The first argument becomes a procedure through
     * toFunction, and the rest are evaluated in argEnv and linked after the placeholder cell
     * argList.
     */
    private static Datum evalApply(Pair args, Environment argEnv, Environment env, boolean isApply) {
        Procedure function = toFunction(evaluateArg(args, argEnv), env);
        Pair remaining = args.getCdr();
        Pair argList;
        Pair argTail = argList = new Cons(NIL);

        while (remaining != NIL) {
            Pair node = new Cons(evaluateArg(remaining, argEnv));
            remaining = remaining.getCdr();

            argTail.setCdr(node);
            // argTail stops on the cell before the last argument's cell, so apply can replace that
            // argument with the list it holds.
            if (remaining != NIL) {
                argTail = node;
            }
        }

        // apply: the last argument is a list that is spread into the call
        if (isApply && argTail.getCdr().getCar() instanceof Pair) {
            argTail.setCdr((Pair) argTail.getCdr().getCar());
        }

        return function.applyToValues(argList, env);
    }

    /**
     * parse-integer takes a string, then keyword/value pairs for start, end and radix. Keyword
     * symbols are taken unevaluated and matched by name, values are evaluated, and a repeated
     * keyword keeps its last value.
     */
    private static Datum evalParseInteger(Pair args, Environment argEnv) {
        String data = asString(evaluateArg(args, argEnv)).value;
        Pair remaining = args.getCdr();

        int start = 0;
        int end = data.length();
        int radix = 10;

        while (remaining != NIL) {
            String keyword = asSymbol(evaluateHead(remaining)).getName();

            int value = asNumber(evaluateArg(remaining = remaining.getCdr(), argEnv)).value;
            remaining = remaining.getCdr();

            if (keyword.equals("start")) {
                start = value;
            } else if (keyword.equals("end")) {
                end = value;
            } else {
                if (!keyword.equals("radix")) {
                    throw new IllegalArgumentException("Unknown keyword: " + keyword);
                }

                radix = value;
            }
        }

        // The slice is trimmed before parsing, so "  42 " yields 42, and "ff" with radix 16 yields
        // 255. Bad digits throw NumberFormatException, and out-of-range bounds throw
        // StringIndexOutOfBoundsException.
        return new IntValue(Integer.parseInt(data.substring(start, end).trim(), radix));
    }
}
