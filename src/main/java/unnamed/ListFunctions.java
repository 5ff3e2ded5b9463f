/*
 * Runs each list builtin by the offset in its FunctionRef. Each case evaluates the argument forms
 * it needs and hands the work to Pair methods such as member, remove, nthCdr and appendList.
 * Keyword options go through readOptions into two scratch arrays made fresh for each call. The
 * place-writing cases (remf, push and the setf forms) read a place form and write the new list
 * back through scope.setf, wrapped in a (quote ...) form.
 */
package unnamed;

/**
 * The list functions; offsets match the define calls in Builtins. Functions evaluate their
 * arguments in env (null under funcall); special forms and setters evaluate in scope.
 */
public final class ListFunctions extends BuiltinBase {
	protected final Datum apply(FunctionRef ref, Pair args, Environment env, Environment scope) {
		// Output slots for readOptions: fns[0] is the key function and fns[1] the test, and both
		// stay null unless given. range holds start, end and count.
		Procedure[] fns = new Procedure[2];
		int[] range = new int[3];
		switch (ref.offset) {
		case 0: // list
			return evalList(args, env);
		case 1: // car
			return asList(evaluateArg(args, env)).getCar();
		case 2: // cdr
			return asList(evaluateArg(args, env)).getCdr();
		case 3: // elt
			return asList(evaluateArg(args, env)).getAt(asNumber(evaluateArg(args.getCdr(), env)).value);
		case 4: { // last
			Datum n = evaluateArg(args.getCdr(), env);
			// A nil count falls back to 1, so (last l) returns the final cell.
			return asList(evaluateArg(args, env)).last(n != NIL ? asNumber(n).value : 1);
		}
		case 5: // length
			return new IntValue(asSequence(evaluateArg(args, env)).getCount());
		case 6: // nthcdr
			// nthcdr takes the count first and the list second, so the list comes from the second
			// argument.
			return asList(evaluateArg(args.getCdr(), env)).nthCdr(asNumber(evaluateArg(args, env)).value);
		case 7: // append
		case 8: { // nconc
			// The arguments are reversed so the fold starts from the last list, which becomes the
			// tail as it is. Example: (append '(1) '(2) '(3)) gives rev ((3) (2) (1)) and acc (3),
			// then (2 3), then (1 2 3).
			Pair rev = (Pair)evalList(args, env).reverse();
			Pair acc = asList(rev.getCar());
			for (rev = rev.getCdr(); rev != NIL; rev = rev.getCdr()) {
				Pair li = asList(rev.getCar());
				if (li != NIL) {
					// append (offset 7) copies each earlier list before linking it, so its
					// arguments keep their shape. nconc links the original cells.
					acc = (ref.offset == 7 ? (Pair)li.copy() : li).appendList(acc);
				}
			}
			return acc;
		}
		case 9: // mapcar
		case 10: { // mapc
			Procedure fn = toFunction(evaluateArg(args, env), scope);
			// One list per argument after the function, each evaluated once before any call.
			Pair[] lists = new Pair[args.getCount() - 1];
			Pair p = args.getCdr();
			for (int i = 0; i < lists.length; i++, p = p.getCdr()) {
				lists[i] = asList(evaluateArg(p, env));
			}
			// Kept because mapc returns its first list rather than the results.
			Pair first = lists.length > 0 ? lists[0] : NIL;
			// result is a header cell that gets dropped at the end, and tail always points at the
			// last cell so each append is one step.
			Pair result = new Cons(NIL), tail = result;
			outer:
			while (lists.length > 0) {
				Pair call = new Cons(NIL), last = call;
				for (int i = 0; i < lists.length; i++) {
					if (lists[i] == NIL) {
						// The first exhausted list ends the whole loop and drops the partly built
						// call. So (mapcar f '(1 2) '(a b c)) calls f twice, and with no lists at
						// all there are no calls and the result is NIL.
						break outer;
					}
					last = last.setCdr(new Cons(lists[i].getCar()));
					lists[i] = lists[i].getCdr();
				}
				tail = tail.setCdr(new Cons(fn.applyToValues(call, scope)));
			}
			return ref.offset == 9 ? result.getCdr() : first;
		}
		case 11: { // getf
			Pair cell = findKey(asList(evaluateArg(args, env)), evaluateArg(args.getCdr(), env));
			// When the key is absent, the optional third argument is evaluated as the default.
			return cell != NIL ? cell.getCdr().getCar() : evaluateArg(args.getCdr().getCdr(), env);
		}
		case 12: { // remf
			Datum place = evaluateHead(args);
			Pair plist = asList(place.evaluate(scope));
			Datum key = evaluateArg(args.getCdr(), scope);
			if (plist == NIL) {
				return NIL;
			}
			// The first pair cannot be unlinked in place, so the place itself is set to the list
			// after the key and its value.
			if (plist.getCar().equals(key)) {
				scope.setf(place, quote(plist.getCdr().getCdr()));
				return T;
			}
			// prev walks the value cells. For (:a 1 :b 2 :c 3) and key :b, prev is (1 :b 2 ...),
			// its next car matches, and its cdr is set to (:c 3).
			for (Pair prev = plist.getCdr(); prev.getCdr() != NIL; prev = prev.getCdr().getCdr()) {
				if (prev.getCdr().getCar().equals(key)) {
					prev.setCdr(prev.getCdr().getCdr().getCdr());
					return T;
				}
			}
			return NIL;
		}
		case 13: { // member
			Datum item = evaluateArg(args, env);
			Pair l = asList(evaluateArg(args.getCdr(), env));
			readOptions(args.getCdr().getCdr(), env, scope, "key test", fns, range);
			return l.member(item, fns[0], fns[1], scope);
		}
		case 14: // remove
		case 15: // position
		case 16: { // find
			Datum item = evaluateArg(args, env);
			Pair l = asList(evaluateArg(args.getCdr(), env));
			// Only remove accepts :count. Any other keyword makes readOptions throw.
			readOptions(args.getCdr().getCdr(), env, scope, ref.offset == 14 ? "key test start end count" : "key test start end", fns, range);
			if (ref.offset == 14) {
				// The removal runs on a copy, so the argument list is left unchanged.
				return ((Pair)l.copy()).remove(item, fns[0], fns[1], range[0], range[1], range[2], scope);
			}
			return ref.offset == 15 ? l.position(item, fns[0], fns[1], range[0], range[1], scope)
					: l.find(item, fns[0], fns[1], range[0], range[1], scope);
		}
		case 17: // reverse
			return asList(evaluateArg(args, env)).reversedCopy();
		case 18: // nreverse
			return asList(evaluateArg(args, env)).reverse();
		case 19: // cons
			return new Cons(evaluateArg(args, env), asList(evaluateArg(args.getCdr(), env)));
		case 20: // copy-list
			return asList(evaluateArg(args, env)).copy();
		case 21: // listp
			return evaluateArg(args, env) instanceof Pair ? T : NIL;
		case 22: { // sort
			Pair l = asList(evaluateArg(args, env));
			Procedure pred = toFunction(evaluateArg(args.getCdr(), env), scope);
			readOptions(args.getCdr().getCdr(), env, scope, "key", fns, range);
			// The cars are sorted in an array and written back into the same cells, so the
			// argument list itself is reordered and returned.
			Object[] items = new Object[l.getCount()];
			Pair p = l;
			for (int i = 0; i < items.length; i++, p = p.getCdr()) {
				items[i] = p.getCar();
			}
			ArrayUtil.sort(items, new PairComparator(fns[0] != null ? new Cons(2) : null, fns[0], scope, new Cons(3), pred));
			p = l;
			for (int i = 0; i < items.length; i++, p = p.getCdr()) {
				p.setCar((Datum)items[i]);
			}
			return l;
		}
		case 23: { // push
			// The new cell's cdr is the place's old value, and the place is then set to the longer
			// list.
			Datum item = evaluateArg(args, scope);
			Datum place = evaluateHead(args.getCdr());
			Pair list = new Cons(item, asList(place.evaluate(scope)));
			scope.setf(place, quote(list));
			return list;
		}
		case 24: // (setf car)
		case 25: // (setf cdr)
		case 26: // (setf elt)
		case 27: { // (setf getf)
			// The argument list of the place form: its first element evaluates to the list, and
			// for elt and getf its second to the index or key.
			Pair place = asList(evaluateHead(args));
			Pair l = asList(evaluateArg(place, scope));
			Datum second = ref.offset >= 26 ? evaluateArg(place.getCdr(), scope) : NIL;
			Datum value = evaluateArg(args.getCdr(), scope);
			if (ref.offset == 24) {
				l.setCar(value);
			} else if (ref.offset == 25) {
				l.setCdr(asList(value));
			} else if (ref.offset == 26) {
				l.setAt(asNumber(second).value, value);
			} else {
				Pair cell = findKey(l, second);
				if (cell != NIL) {
					cell.getCdr().setCar(value);
				} else {
					// A missing key is added at the front and the list form is reassigned. For p =
					// (:a 1), (setf (getf p :b) 2) makes p (:b 2 :a 1).
					scope.setf(place.getCar(), quote(new Cons(second, new Cons(value, l))));
				}
			}
			return value;
		}
		default:
			throw undefinedFunction(ref);
		}
	}

	/** A fresh list of the evaluated arguments, or NIL for none. */
	private static Pair evalList(Pair args, Environment env) {
		// A header cell plus a tail pointer keep the evaluation order and avoid reversing; the
		// header is dropped on return.
		Pair result = new Cons(NIL), tail = result;
		for (; args != NIL; args = args.getCdr()) {
			tail = tail.setCdr(new Cons(evaluateArg(args, env)));
		}
		return result.getCdr();
	}

	/** The plist cell holding key, or NIL. */
	private static Pair findKey(Pair plist, Datum key) {
		// It steps two cells at a time, so only key positions are compared. In (:a :b :b 1), key
		// :b is found at the third cell, not at the value :b.
		for (; plist != NIL; plist = plist.getCdr().getCdr()) {
			if (plist.getCar().equals(key)) {
				return plist;
			}
		}
		return NIL;
	}

	private static Datum quote(Datum form) {
		return new Cons(LispSymbol.QUOTE, new Cons(form));
	}

	/**
	 * Reads keyword options: fns gets key and test, range gets start, end and count. A name not in
	 * allowed throws.
	 */
	private static void readOptions(Pair p, Environment env, Environment scope, String allowed, Procedure[] fns, int[] range) {
		// These defaults are reset on each call, and MAX_VALUE means no limit on end or count.
		range[0] = 0;
		range[1] = range[2] = Integer.MAX_VALUE;
		for (; p != NIL; p = p.getCdr().getCdr()) {
			String k = asSymbol(evaluateArg(p, env)).getName();
			Datum v = evaluateArg(p.getCdr(), env);
			// Padding with spaces forces a whole-word match: "end" matches " end " in "key test
			// start end", while "en" does not match.
			if ((" " + allowed + " ").indexOf(" " + k + " ") < 0) {
				throw new IllegalArgumentException("Unknown keyword: " + k);
			}
			if (k.equals("key") || k.equals("test")) {
				fns[k.equals("key") ? 0 : 1] = v != NIL ? toFunction(v, scope) : null;
			} else {
				int i = k.equals("start") ? 0 : k.equals("end") ? 1 : 2;
				// A nil value restores the default for that slot: 0 for start, MAX_VALUE for end
				// and count.
				range[i] = v != NIL ? asNumber(v).value : (i == 0 ? 0 : Integer.MAX_VALUE);
			}
		}
	}
}
