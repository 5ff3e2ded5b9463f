/*
 * Implements the interpreter's built-in string functions. register binds each Lisp name to a
 * numeric offset, and apply switches on that offset. Each case evaluates its arguments in order
 * with evaluateArg and steps along the list with getCdr. Optional keyword arguments follow the
 * fixed ones as name and value pairs, and an unknown keyword throws IllegalArgumentException.
 */
package unnamed;

public final class StringFunctions
    extends BuiltinBase
{
    /**
     * Named entities that purge-html decodes; each index maps to the character at the same index
     * in the string used by readUntil, so the two must stay in the same order.
     */
    private static final String[] entities = {
	"quot",
	"amp",
	"apos",
	"lt",
	"gt",
	"nbsp"
    };


    /**
     * Each offset here must match its case in apply; an offset with no case throws from the
     * default branch.
     */
    public final void register(SystemContext context)
    {
        defineFunction(context, "substring", 0);
        defineFunction(context, "string-replace", 1);

        defineFunction(context, "index-of", 2);
        defineFunction(context, "concatenate", 3);
	defineFunction(context, "string-upcase", 4);
        defineFunction(context, "string-downcase", 5);
        defineFunction(context, "string-equal", 6);
        defineFunction(context, "string=", 7);
        defineFunction(context, "string<", 8);
        defineFunction(context, "string-lessp", 9);
        defineFunction(context, "stringp", 10);
        defineFunction(context, "purge-html", 11);
	defineFunction(context, "string-format", 12);
    }

    protected final Datum apply(FunctionRef f, Pair args,
                                Environment contextEnv, Environment callerEnv)
    {
        Pair rest, rest2;
        String str;
        Datum d;
        
        switch(f.offset)
        {
        case 0: // substring
	{
	    str = asString(
		evaluateArg(args, contextEnv)).value;

	    rest = args.getCdr();
	    int start = asNumber(
		evaluateArg(rest, contextEnv)).value;
	    
	    rest2 = rest.getCdr();
	    // The end defaults to the whole string when the third argument evaluates to nil; for
	    // "hello", start 1 gives "ello" and end 3 gives "el".
	    int end = str.length();

	    if((d = evaluateArg(rest2, contextEnv)) != NIL)
            {
		end = asNumber(d).value;
	    }

	    return new LispString(str.substring(start, end));
        }

	case 1: // string-replace
	{
	    String find = asString(
		evaluateArg(args, contextEnv)).value;

	    rest = args.getCdr();
	    String replace = asString(
		evaluateArg(rest, contextEnv)).value;

	    rest2 = rest.getCdr();
	    String s = asString(
		evaluateArg(rest2, contextEnv)).value;

	    Pair p = rest2.getCdr();
	    Pair p2;
	    
	    boolean fromStart = true;
	    int numReplace = -1;
	    
	    while(p != NIL)
            {
		// The keyword is taken with evaluateHead and the value after it with evaluateArg, then p
		// moves past both.
		String key = asSymbol(evaluateHead(p)).getName();

		p2 = p.getCdr();
		Datum d2 = evaluateArg(p2, contextEnv);

		p = p2.getCdr();

		if(key.equals("from-end"))
                {
		    // Any non-nil :from-end value selects replacing from the end.
		    fromStart = (d2 == NIL);
		}
                else if(key.equals("count"))
                {
		    if(d2 != NIL)
                    {
			numReplace = asNumber(d2).value;

			// Negative counts become -1, which replace treats as replacing every match.
			if(numReplace < 0)
                        {
			    numReplace = -1;
			}
		    }
		}
                else
                {
		    throw new IllegalArgumentException(
                        "Unknown keyword: " + key);
		}
	    }

	    return new LispString(
		replace(s, find, replace, fromStart, numReplace));
        }

	case 2: // index of
	{
	    String find = asString(
		evaluateArg(args, contextEnv)).value;

	    rest = args.getCdr();
	    String s = asString(
		evaluateArg(rest, contextEnv)).value;

	    rest2 = rest.getCdr();
	    int offset = 0;

	    if((d = evaluateArg(rest2, contextEnv)) != NIL)
            {
		offset = asNumber(d).value;
	    }

	    int ret;

	    // Returns nil when find doesn't occur at or after offset, otherwise its index in the whole
	    // string, so "b" in "abcb" from offset 2 gives 3.
	    if((ret = s.indexOf(find, offset)) == -1)
            {
		return NIL;
	    }

	    return new IntValue(ret);
        }
        
	case 3: // concatenate
	    return concatenate(args, contextEnv);
	
        case 4: // string-upcase
        case 5: // string-downcase
        {
	    return changeCase(args, contextEnv, f.offset == 4);
        }

        case 6: // string-equal
        case 7: // string=
	{
	    // string-equal ignores case and string= does not.
	    return regionEquals(args, contextEnv, f.offset==6);
        }
        
        case 8: // string<
        case 9: // string-lessp
	{
	    // Here the case-insensitive one is string-lessp, offset 9.
	    return compareRegions(args, contextEnv, f.offset==9);
        }
        
        case 10: // stringp
	{
	    // Only the first argument is evaluated; any others are ignored.
	    d = evaluateArg(args, contextEnv);
	    
	    if(d instanceof LispString)
            {
		return T;
	    }
            
	    return NIL;
        }

        case 11: // purge-html
	{
	    return purgeHtml(args, contextEnv);
        }
	
	case 12: // string-format
	{
	    return format(args, contextEnv);
        }
        
        default:
            throw undefinedFunction(f);
        }
            
        
    }

    /**
     * Evaluates every argument and joins them: strings add their characters and other values their
     * toString form, so no arguments give the empty string.
     */
    private static Datum concatenate(Pair args, Environment env)
    {
	StringBuffer sb = new StringBuffer();
	Pair rest = args;
	Datum d;

	while(rest != BuiltinBase.NIL)
        {
	    d = evaluateArg(rest, env);
	    rest = rest.getCdr();
	    
	    if(d instanceof LispString)
            {
		sb.append(asString(d).value);
	    }
	    else
            {
		sb.append(d.toString());
	    }
	}

	return new LispString(sb.toString());
    }
    
    /**
     * Changes the case of str between :start and :end and leaves the text outside unchanged;
     * "hello" with start 1, end 3 and up gives "hELlo".
     */
    private static Datum changeCase(Pair args, Environment env, boolean up)
    {
        String str = asString(
            evaluateArg(args, env)).value;

        Pair rest = args.getCdr();
        int strLength = str.length();

        int start = 0;
        int end = strLength;
        Datum d;
        Pair p;
        String s;

        while(rest != NIL)
        {
            s = asSymbol(evaluateArg(rest, env)).getName();
            p = rest.getCdr();
            d = evaluateArg(p, env);
            rest = p.getCdr();

            if(s.equals("start"))
            {
                start = asNumber(d).value;
            }
            else if(s.equals("end"))
            {
                // A non-integer end, such as nil, keeps the default of the full length.
                if(d instanceof IntValue)
                {
                    end = asNumber(d).value;
                }
            }
            else
            {
                throw new IllegalArgumentException(
                    "Unknown keyword: " + s);
            }
        }

        // With default bounds the whole string is converted at once.
        if(start != 0 || strLength != end)
        {
            StringBuffer b = new StringBuffer(str.substring(0, start));

            if(up)
            {
                b.append(str.substring(start, end).toUpperCase());
            }
            else
            {
                b.append(str.substring(start, end).toLowerCase());
            }

            b.append(str.substring(end));

            return new LispString(b.toString());
        }

        if(up)
        {
            return new LispString(str.toUpperCase());
        }
        else
        {
            return new LispString(str.toLowerCase());
        }
    }

    /**
     * Reads the :start1, :end1, :start2 and :end2 keywords that follow the two strings of
     * string= and string<, and returns {start1, end1, start2, end2}.
     */
    private static int[] readBounds(Pair rest, Environment env, int length1, int length2)
    {
        int[] bounds = {0, length1, 0, length2};
        Datum d;
        Pair p;
        String s;

        while(rest != NIL)
        {
            s = asSymbol(evaluateArg(rest, env)).getName();
            p = rest.getCdr();
            d = evaluateArg(p, env);
            rest = p.getCdr();


            // A nil value keeps a bound's default.
            if(s.equals("start1"))
            {
                if(d != NIL) bounds[0] = asNumber(d).value;
            }
            else if(s.equals("start2"))
            {
                if(d != NIL) bounds[2] = asNumber(d).value;
            }
            else if(s.equals("end1"))
            {
                if(d != NIL) bounds[1] = asNumber(d).value;
            }
            else if(s.equals("end2"))
            {
                if(d != NIL) bounds[3] = asNumber(d).value;
            }
            else
            {
                throw new IllegalArgumentException(
                    "Unknown keyword: " + s);
            }
        }

        return bounds;
    }

    private static Datum regionEquals(Pair args,
				      Environment env, boolean caseInsensitive)
    {
        String str1 = asString(
            evaluateArg(args, env)).value;
        Pair rest = args.getCdr();
        
        String str2 = asString(
            evaluateArg(rest, env)).value;

        rest = rest.getCdr();

        int[] bounds = readBounds(rest, env, str1.length(), str2.length());
        int start1 = bounds[0];
        int end1 = bounds[1];
        int start2 = bounds[2];
        int end2 = bounds[3];

        // Regions of different lengths can't match, so "abc" against "abcd" gives nil without
        // comparing characters.
        if((end1-start1) != (end2-start2))
        {
            return NIL;
        }
        
        // regionMatches returns false rather than throwing when a region falls outside its string,
        // so such bounds give nil.
        if(str1.regionMatches(caseInsensitive, start1,
			      str2, start2, (end1-start1)))
        {
            return T;
        }
        else
        {
            return NIL;
        }
    }

    private static Datum compareRegions(Pair args,
					Environment env,
					boolean caseInsensitive)
    {
        String str1 = asString(
            evaluateArg(args, env)).value;
        Pair rest = args.getCdr();
        
        String str2 = asString(
            evaluateArg(rest, env)).value;

        rest = rest.getCdr();

        int[] bounds = readBounds(rest, env, str1.length(), str2.length());
        int start1 = bounds[0];
        int end1 = bounds[1];
        int start2 = bounds[2];
        int end2 = bounds[3];

	// result starts at 1 so that regions equal over their shared length, with the first not
	// shorter, end in the nil branch.
	int result = 1;
	int minLength = Math.min((end1-start1), (end2-start2));
	int pos = -1;

	char a, b;
	int aStart = start1;
	int bStart = start2;

	for(int i = 0; i < minLength; i++)
	{
	    a = str1.charAt(aStart + i);
	    b = str2.charAt(bStart + i);

	    if(caseInsensitive)
	    {
		a = Character.toLowerCase(a);
		b = Character.toLowerCase(b);
	    }
	    
	    // The first differing character stops the scan; pos is its index in str1, and the sign of
	    // result orders the two strings.
	    if((result = (a-b)) != 0)
	    {
		pos = aStart + i;
		break;
	    }
	}

	// A first region that is a proper prefix of the second counts as less: "ab" against "abc"
	// returns end1, 2.
	if(pos == -1 && (end1-start1) < (end2-start2))
	{
	    return new IntValue(end1);
	}
	
	// For "abc" against "abd" the mismatch at index 2 gives 'c'-'d' = -1, so 2 is returned; a
	// positive difference or equal regions give nil.
	if(result < 0)
	{
	    return new IntValue(pos);
	}
	else
	{
	    return NIL;
	}
    }

    /**
     * Replaces each {n} in the format with the nth argument, one argument at a time, so text
     * inserted for an earlier argument is searched by later ones: "{0}-{1}" with "a" and "b"
     * becomes "a-{1}", then "a-b".
     */
    private static Datum format(Pair args, Environment env)
    {
	StringBuffer sb = new StringBuffer();

	String fmt = asString(
	    evaluateArg(args, env)).value;

	Datum d;
	Pair rest = args.getCdr();
	
	int argPos = 0;

	String arg;
	String curToken;
	int offset;

	while(rest != NIL)
        {
	    // The car is evaluated directly, and non-strings are inserted with their toString form.
	    d = rest.getCar().evaluate(env);

	    if(d instanceof LispString)
            {
		arg = asString(d).value;
	    }
	    else
            {
		arg = d.toString();
	    }
	    
	    curToken = "{" + argPos + "}";

	    offset = 0;

	    int idx = fmt.indexOf(curToken);

	    while(idx > -1)
            {
		sb.append(fmt.substring(offset, idx));
		sb.append(arg);

		offset = idx + curToken.length();

		idx = fmt.indexOf(curToken, offset);
	    }

	    // offset is above 0 only when the token was found, since each match moves it past a token
	    // at least three characters long; otherwise fmt and the empty sb are left as they are.
	    if(offset > 0)
            {
		sb.append(fmt.substring(offset, fmt.length()));
		fmt = sb.toString();
		sb = new StringBuffer();
	    }

	    argPos++;
	    rest = rest.getCdr();
	}

	return new LispString(fmt);
    }

    /**
     * Keeps only the text outside tags and decodes entities in it: each pass reads text up to '<',
     * then discards the tag up to '>'. "a<b>c&amp;d" becomes "ac&d".
     */
    private static Datum purgeHtml(Pair args, Environment env)
    {
	StringBuffer sb = new StringBuffer();
	
	String str = asString(
	    evaluateArg(args, env)).value;

	StringSource ss = new StringSource(str);
	
	String out;
	    
	while(ss.ready())
        {
	    out = readUntil(ss, '<', true);
	    sb.append(out);
	    out = readUntil(ss, '>', false);
	}

	return new LispString(sb.toString());
    }
    
    /**
     * Reads until breakChar or the end of the source; breakChar is consumed but not returned. With
     * atomic false, characters are copied as they are; otherwise each entity from '&' to ';'
     * becomes one character.
     */
    private static String readUntil(StringSource ss,
					   char breakChar,
					   boolean atomic)
    {
	StringBuffer buf = new StringBuffer();
	int c;
	String entity;

	while((c=ss.read()) != -1)
        {
	    char x = (char)c;
	    
	    if(breakChar == x)
            {
		break;
	    }
            
	    if(!atomic)
            {
		buf.append(x);
		continue;
	    }

	    if(x == '&')
            {
		// The entity's text up to ';' is read raw, so "&lt;" yields "lt".
		if((entity=readUntil(ss, ';', false)).startsWith("#"))
                {
		    try
                    {
			// "&#x41;" is read as hex and "&#65;" as decimal.
			if(entity.startsWith("#x"))
                        {
			    x = (char)
				Integer.parseInt(entity.substring(2), 16);
			}
                        else
                        {
			    x = (char)
				Integer.parseInt(entity.substring(1));
			}
		    }
                    catch(NumberFormatException ex)
                    {
			x = '?';
		    }
		}
                else
                {
		    int i;

		    if((i=ArrayUtil.indexOf(entities, entity)) != -1) 
                    {
			// Picks the character at the entity's index, so "lt" at index 3 gives '<'; unparsable
			// numbers and unknown names become '?'.
			x = "\"&'<> ".charAt(i);
		    }
                    else
                    {
			x = '?';
		    }
		}
	    }

	    buf.append(x);
	}
	
	return buf.toString();
    }

    /**
     * Records the start of every non-overlapping match, then rebuilds the string replacing up to
     * max of them, counted from the first or, with fromStart false, from the last.
     */
    private static String replace(String input, String find, String replacement,
				  boolean fromStart, int max)
    {
	int inLen = input.length();
	int findLen = find.length();

	if(max == -1)
        {
	    // With no limit every match is replaced, so direction doesn't matter.
	    fromStart = true;
	}
	
	int index = input.indexOf(find);

	// An empty find or no match returns the input unchanged.
	if(inLen < findLen || index == -1 || findLen == 0)
        {
	    return input;
	}
	
	// There are at most inLen/findLen non-overlapping matches, so this array always fits them.
	int[] positions = new int[inLen/findLen+1];
	int found = 0;

	while(index != -1)
        {
	    positions[found++] = index;
	    // The search resumes after each match, so "aa" in "aaa" is found once, at 0.
	    index = input.indexOf(find, index + findLen);
	}
	
	StringBuffer sb = new StringBuffer();

	int offset = 0;
	int first = 0;
	
	// From the end: skip the first found - max matches. Example: "a-a-a", count 2 from the end,
	// replaces matches 1 and 2, giving "a-b-b".
	if(!fromStart && max != -1 && max <= found)
        {
	    // start from i'th occurence from end.
	    first = found - max;
	}

	// max falls by one per replacement and the loop stops at 0; from -1 it never reaches 0. From
	// the start, count 1 on "a-a-a" with "a" replaced by "b" gives "b-a-a". A count above the
	// number of matches replaces them all.
	for(int i = first; i < found; i++, max--)
        {
	    if(max == 0)
            {
		break;
	    }
	    
	    sb.append(input.substring(offset, positions[i]));
	    sb.append(replacement);

	    offset = positions[i] + findLen;
	}

	// The text after the last replaced match is copied as is.
	sb.append(input.substring(offset, inLen));

	return sb.toString();
    }
}





/*
 * StringFunctions.java
 *
 *--- Reference -------------------------------------------------------------
 *
 * SUBSTRING	'string' start \ [end]
 *		Returns a part of the 'string'.
 *		The value of 'start' and 'end' must be nonnegative int.
 *
 * STRING-REPLACE 'find' 'replace' 'string' [:from-end t/nil] [:count int/nil]
 *		Returns a new string with replacement. 
 *		If count is nil or negative (default), all occurrences will be replaced. 
 *
 * INDEX-OF	'find' 'string' \ [offset]
 *              Returns a index of the occurence of the 'find'.
 *		'offset' must be nonnegative int exclusive 'string' length.
 *    
 *
 */
