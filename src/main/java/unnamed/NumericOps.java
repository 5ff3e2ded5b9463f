package unnamed;

/**
 * The numeric operators.
 */
public final class NumericOps extends BuiltinBase
{
	/**
	 * @see BuiltinBase#apply
	 */
	protected Datum apply(FunctionRef name,
		Pair args, Environment dynamic, Environment lexical)
	{
		Pair rest;
		Datum arg0;
		int result;

		// The offset picks the operator and matches the case numbers below.
		switch (name.offset)
		{
			case 0 : // addition
				result = 0;

				// sum up all the arguments
				for (rest = args; rest != NIL; rest = rest.getCdr())
				{
					// All arithmetic is 32-bit int and wraps on overflow. With no arguments,
					// addition gives 0 and multiplication gives 1.
					result += asNumber(evaluateArg(rest, dynamic)).value;
				}

				return new IntValue(result);

			case 1 : // subtraction
				arg0 = evaluateArg(args, dynamic);
				result = asNumber(arg0).value;

				if ((rest = args.getCdr()) == NIL)
				{
					// special case: unary construction (negates)
					return new IntValue(-result);
				}

				// subtract the rest of the arguments
				while (rest != NIL)
				{
					result -= asNumber(evaluateArg(rest, dynamic)).value;
					rest = rest.getCdr();
				}

				return new IntValue(result);

			case 2 : // division
				arg0 = evaluateArg(args, dynamic);
				result = asNumber(arg0).value;

				// With one argument the result is the integer 1 / x, so 2 gives 0; zero throws
				// ArithmeticException.
				if ((rest = args.getCdr()) == NIL)
				{
					// special case: 1/x
					return new IntValue(1 / result);
				}

				// divide by the rest of the arguments
				while (rest != NIL)
				{
					// Each division truncates toward zero, and a zero divisor throws
					// ArithmeticException.
					result /= asNumber(evaluateArg(rest, dynamic)).value;
					rest = rest.getCdr();
				}

				return new IntValue(result);

			case 3 : // multiplication
				result = 1;

				// multiply by all the arguments
				for (rest = args; rest != NIL; rest = rest.getCdr())
				{
					result *= asNumber(evaluateArg(rest, dynamic)).value;
				}

				return new IntValue(result);

			case 4 : // modulo
				// emulate correct modulus, like other functional languages
				arg0 = evaluateArg(args, dynamic);
				int value    = asNumber(arg0).value;
				int modulus  = asNumber(evaluateArg(args.getCdr(), dynamic)).value;
				result = value % modulus;
				// The result takes the sign of the modulus: -7 % 3 is -1, and the negative product
				// adds 3, giving 2. The long product keeps the sign test from overflowing, and a
				// zero modulus throws.
				if (((long)result * (long)modulus) < 0L)
				{
					result += modulus;
				}

				return new IntValue(result);

			case 5 : // less
			case 6 : // less or equal
			case 7 : // greater
			case 8 : // greater or equal
			{
				// determine the type of the comparison
				boolean less      = (name.offset == 5);
				boolean lessEq    = (name.offset == 6);
				boolean greater   = (name.offset == 7);
				boolean greaterEq = (name.offset == 8);

				arg0 = evaluateArg(args, dynamic);
				int first = asNumber(arg0).value; // initial term

				// next terms
				for (rest = args.getCdr(); rest != NIL; rest = rest.getCdr())
				{
					int next = asNumber(evaluateArg(rest, dynamic)).value;

					if ((less      && (first < next)) ||
					    (lessEq    && (first <= next)) ||
					    (greater   && (first > next)) ||
					    (greaterEq && (first >= next)))
					{
						// Comparisons are chained, so every neighbouring pair must satisfy the
						// operator.
						first = next;
					}
					else
					{
						// evaluate the remaining arguments for their side effects
						rest = rest.getCdr();
						while (rest != NIL)
						{
							evaluateArg(rest, dynamic);
							rest = rest.getCdr();
						}

						return NIL;
					}
				}

				return T;
			}

			case 9  : // minimum
			case 10 : // maximum
			{
				boolean isMin = (name.offset == 9);

				// get the initial value
				arg0 = evaluateArg(args, dynamic);
				int arg = asNumber(arg0).value;

				// take the min (or max) of that value and the others
				for (rest = args.getCdr(); rest != NIL; rest = rest.getCdr())
				{
					int next = asNumber(evaluateArg(rest, dynamic)).value;
					arg = isMin ? Math.min(arg, next) : Math.max(arg, next);
				}

				return new IntValue(arg);
			}

			case 11 : // equal
			case 12 : // different
			{
				// determine the type of the comparison
				boolean eq = (name.offset == 11);

				arg0 = evaluateArg(args, dynamic);
				int first = asNumber(arg0).value; // initial term

				// every next term is compared with the initial one
				for (rest = args.getCdr(); rest != NIL; rest = rest.getCdr())
				{
					int next = asNumber(evaluateArg(rest, dynamic)).value;

					// Each term is compared only with the first one, so "different" does not check
					// that all the terms are pairwise distinct.
					if ((eq    && (first != next)) || (!eq && (first == next)))
					{
						// evaluate the remaining arguments for their side effects
						rest = rest.getCdr();
						while (rest != NIL)
						{
							evaluateArg(rest, dynamic);
							rest = rest.getCdr();
						}

						return NIL;
					}
				}

				return T;
			}

			case 13 : // fixed point multiplication
			{
				// fixed point integer multiplication
				arg0 = evaluateArg(args, dynamic);
				int arg1 = asNumber(arg0).value;
				int arg2 = asNumber(evaluateArg(args.getCdr(), dynamic)).value;

				// A 16.16 product: 1.5 (0x18000) times 2.0 (0x20000) gives 3.0 (0x30000). The long
				// keeps the intermediate value from overflowing, and the division truncates toward
				// zero.
				int product = (int)(((long)arg1 * (long)arg2) / 65536L);
				return new IntValue(product);
			}

			case 14 : // fixed point division
			{
				arg0 = evaluateArg(args, dynamic);
				int num = asNumber(arg0).value;
				int denom = asNumber(evaluateArg(args.getCdr(), dynamic)).value;

				// The numerator is scaled before dividing: 1.0 / 2.0 gives 65536 * 65536 / 131072
				// = 32768 (0.5). A zero denominator throws.
				int div = (int)((65536L * (long)num) / (long)denom);
				return new IntValue(div);
			}

			default        :
			{
				throw undefinedFunction(name);
			}
		}
	}
}
