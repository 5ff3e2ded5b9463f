package unnamed;

/**
 * Implements the {@link Pair} interface.
 * <p>
 * Modifying methods are not synchronized.
 *
 */

public final class Cons implements Pair
{
   /** The first element in the list. */
   private Datum car;

   /** The rest of the list. */
   private Pair cdr;

   /** Total number of pairs constructed. */
   private static int count = 0;

   /**
    * Constructs a list with a specified first element.
    *
    *
    * @param car the value for the "car" of the list.
    */
   public Cons (Datum car)
   {
      // Uses the nil list as the rest, so the new pair is a one-element list.
      this (car, Datum.NIL);
   }

   /**
    * Constructs a list with a specified first element and the rest of the list.
    *
    *
    * @param car the value for the "car" of the list.
    * @param cdr the rest of the list.
    */
   public Cons (Datum car, Pair cdr)
   {
      this.car = car;
      this.cdr = cdr;
      // Every constructor ends up here, so count rises once per pair built, including the pairs
      // made internally by other methods.
      count++;
   }

   /**
    * Constructs a list with a specified number of nil elements.
    *
    *
    * @param size the size of the list.
    *
    * @throws IllegalArgumentException when <tt>size</tt> is 0.
    */
   public Cons (int size)
   {
      // The first pair is built before the size check runs, so a size of 0 still increments count
      // before the exception is thrown.
      this (Datum.NIL, Datum.NIL);
      if (size == 0)
         throw new IllegalArgumentException ("Invalid list size: " +
                                             size);
      Pair current = this;
      // Each pass links one new nil pair after the previous one. A size of 3 gives (nil nil nil).
      // A negative size skips the loop and leaves a single-element list.
      for (int i = 1; i < size; i++)
         current = current.setCdr (new Cons (Datum.NIL, Datum.NIL));
   }

   /**
    * Evaluates a list as a function call.
    *
    *
    * @throws ScriptException when the first element in the list is
    *         not an unquote_token or is an undefined function.
    */
   public final Datum evaluate (Environment context)
   {
      Procedure function;
      // Only a symbol in the car can name a function. Any other car, or a symbol with no function
      // in context, raises ScriptException.
      if (car instanceof LispSymbol && (function = context.findFunction ((LispSymbol)car)) != null)
         return function.applyEvaluated (this, context);
      else
         throw new ScriptException ("Undefined function: " + this);
   }

   /**
    * Compares equality with another object.
    * Two lists are considered equal if their elements are
    * equal.
    */
   public final boolean equals(Object otherObject)
   {
		if (otherObject instanceof Cons) {
			Cons other = (Cons) otherObject;
			Pair t, o;
			// Walks this list and keeps o in step with it. Running out of o first means other is
			// shorter, so the lists differ.
			for (t = this, o = other; t != Datum.NIL; t = t.getCdr()) {
				if (o == Datum.NIL || !(t.getCar().equals(o.getCar()))) {
					return false;
				} else {
					o = o.getCdr();
				}
			}
			// Reaching the end of this list, the lists are equal only if other ends there too.
			return o == Datum.NIL;
		}
		return false;
	}

   //javadoc inherited.
   public final Object getValue ()
      {return this;}

   public final String toString ()
   {
      StringBuffer buffer = new StringBuffer ("(");
      Pair cur = this;
      while (cur != Datum.NIL)
      {
         // Elements are separated by a single space, with no trailing space before the closing
         // parenthesis.
         buffer.append (cur.getCar ());
         if (cur.getCdr () != Datum.NIL)
            buffer.append (' ');
         cur = cur.getCdr ();
      }
      buffer.append (')');
      return buffer.toString ();
   }

   //javadoc inherited.
   public final int getCount ()
   {
      // Starts at 1 because a Cons always holds at least its own car. Nil is never counted.
      int size = 1;
      Pair cur = this;
      while (cur.getCdr () != Datum.NIL)
      {
         size++;
         cur = cur.getCdr ();
      }
      return size;
   }

   //javadoc inherited.
   public final Sequence copy ()
   {
      // Builds a fresh chain of pairs that holds the same elements in the same order. The original
      // pairs are not shared, but the elements are.
      Cons only = new Cons (car),
           last = only;
      Pair cur = cdr;
      while (cur != Datum.NIL)
      {
         // Links the new pair directly into last.cdr and then moves last forward, so each element
         // is added in constant time.
         last = (Cons)(last.cdr = new Cons (cur.getCar ()));
         cur = cur.getCdr ();
      }
      return only;
   }

   //javadoc inherited.
   public final Datum getCar ()
      {return car;}

   //javadoc inherited.
   public final Datum setCar (Datum value)
      {return car = value;}

   //javadoc inherited.
   public final Pair getCdr ()
      {return cdr;}

   //javadoc inherited.
   public final Pair setCdr (Pair value)
      {return cdr = value;}

   /**
    * Returns the sub-list made of the last <tt>n</tt> elements of
    * this list.
    *
    *
    * @param n the number of elements to keep from the end of the
    *        list.
    *
    * @return the sub-list.  If <tt>n</tt> is at least the length of
    *         the list then returns this list.
    */
   public final Pair last (int n)
   {
      // Two-pointer walk: lag starts moving only after fast is n steps ahead. For a 5-element list
      // and n = 2, lag ends on the fourth pair, and (4 5) is returned.
      Pair lag = this, fast = this;
      for (int i = 0; fast != Datum.NIL; i++)
      {
         if (i >= n)
            lag = lag.getCdr ();
         fast = fast.getCdr ();
      }
      // When n is at least the length, lag never moves and the whole list is returned. When n is
      // 0, lag walks to the end and nil is returned.
      return lag;
   }

   /**
    * Returns the rest of this list after skipping the first
    * <tt>n</tt> elements.
    *
    *
    * @param n number of elements to skip.
    *
    * @return the sub-list, or nil if the list is shorter.
    */
   public final Pair nthCdr (int n)
   {
      // Zero skips nothing. For n >= 1 the loop stops on the nth pair, or on the last pair if the
      // list is shorter, and its cdr is returned.
      if (n == 0)
         return this;
      Pair cur = this;
      while (cur.getCdr () != Datum.NIL && n > 1)
      {
         cur = cur.getCdr ();
         n--;
      }
      return cur.getCdr ();
   }

   /**
    * Appends another list to the end of this one.
    *
    * @attr time O(n).
    */
   public final Pair appendList (Pair b)
   {
      // last(1) gives the last pair. Its cdr is overwritten, so this list is changed in place and
      // b is shared rather than copied.
      Pair an = last (1);
      an.setCdr (b);
      return this;
   }

   /**
    * Returns the first pair whose element matches <tt>item</tt>,
    * optionally mapped through <tt>key</tt> and compared with
    * <tt>test</tt>, or nil if none matches.
    */
   public final Pair member (Datum item, Procedure key, Procedure test, Environment ctx)
   {
      Pair itr = this;
      // The key call reuses a single 2-element argument list and the test call a single 3-element
      // list for every element. Slot 0 is left nil because applyToValues drops it as the operator.
      Cons applyKey = key != null ? new Cons (2) : null,
           applyTest = test != null ? new Cons (3) : null;
      if (test != null)
         applyTest.setAt (1, item);
      while (itr != Datum.NIL)
      {
         Datum element = itr.getCar ();
         if (key != null)
         {
            // Writes the element into slot 1 of the reused argument list.
            applyKey.cdr.setCar (element);
            element = key.applyToValues (applyKey, ctx);
         }
         boolean result;
         if (test != null)
         {
            applyTest.setAt (2, element);
            // Any non-nil result from the test counts as a match.
            result = test.applyToValues (applyTest, ctx) != Datum.NIL;
         }
         else
            result = element.equals (item);
         if (result)
            return itr;
         itr = itr.getCdr ();
      }
      return Datum.NIL;
   }

   //javadoc inherited.
   public final Pair addFirst (Datum value)
   {
      // Moves the current car into a new second pair and puts value in front. The value goes to
      // the head of the list, and this object stays the first pair.
      cdr = new Cons (car, cdr);
      car = value;
      return this;
   }

   //javadoc inherited.
   public final Sequence reversedCopy ()
   {
      Cons nc = new Cons (car);
      Pair cur = cdr;
      while (cur != Datum.NIL)
      {
         // Because addFirst inserts at the head, the copy comes out in reverse order, except that
         // the original car stays last.
         nc.addFirst (cur.getCar ());
         cur = cur.getCdr ();
      }
      return nc;
   }

   //javadoc inherited.
   public final Sequence reverse ()
   {
      // t2 lags behind t1 by one element.
      Pair t0 = cdr,
           t1 = this,
           t2 = Datum.NIL;
      // Reverses the list in place, reusing its pairs. After the call, this pair is the tail, so
      // callers must use the returned list.
      while (t1 != Datum.NIL)
      {
         t1.setCdr (t2);
         t2 = t1;
         t1 = t0;
         // t0 is read one step ahead, so relinking t1 never loses the rest of the list. This
         // relies on getCdr of nil returning nil on the last pass.
         t0 = t0.getCdr ();
      }
      return t2;
   }

   /**
    * Removes up to <tt>max</tt> elements matching <tt>item</tt>
    * between <tt>start</tt> and <tt>end</tt>, optionally mapped
    * through <tt>key</tt> and compared with <tt>test</tt>.
    */
   public final Sequence remove (Datum item, Procedure key, Procedure test,
                                     int start, int end, int max, Environment ctx)
   {
      // Puts a nil sentinel in front so a match at the first real element can be removed by
      // relinking prev. The list is changed in place.
      addFirst (Datum.NIL); // prepend nil.
      // Because of the sentinel, prev lands just before the element at index start.
      Pair prev = nthCdr (start);
      Cons applyKey = key != null ? new Cons (2) : null,
           applyTest = test != null ? new Cons (3) : null;
      if (test != null)
         applyTest.setAt (1, item);
      // Positions run from start up to, but not including, end. The next element is always read
      // through prev.getCdr().
      while (prev.getCdr () != Datum.NIL && start++ < end)
      {
         Datum element = prev.getCdr ().getCar ();
         if (key != null)
         {
            applyKey.cdr.setCar (element);
            element = key.applyToValues (applyKey, ctx);
         }
         boolean result;
         if (test != null)
         {
            applyTest.setAt (2, element);
            result = test.applyToValues (applyTest, ctx) != Datum.NIL;
         }
         else
            result = element.equals (item);
         // A non-match moves prev forward. A match is unlinked and prev stays put, so the element
         // that follows is tested next.
         if (!result)
            prev = prev.getCdr ();
         else if (max-- > 0)
            prev.setCdr (prev.getCdr ().getCdr ());
         else
            break;
      }
      // Skips the sentinel. Its car still holds the original first element, since addFirst moved
      // that element into the next pair.
      return cdr; // don't return the element prepended earlier.
   }

   /**
    * Returns the first element matching <tt>item</tt> between
    * <tt>start</tt> and <tt>end</tt>, or nil if none matches.
    */
   public final Datum find (Datum item, Procedure key, Procedure test,
                                int start, int end, Environment ctx)
   {
      // Unlike remove, there is no sentinel here, so nthCdr(start) for start >= 1 points one pair
      // past index start.
      Pair cur = nthCdr (start);
      Cons applyKey = key != null ? new Cons (2) : null,
           applyTest = test != null ? new Cons (3) : null;
      if (test != null)
         applyTest.setAt (1, item);
      while (cur != Datum.NIL && start++ < end)
      {
         Datum element = cur.getCar ();
         if (key != null)
         {
            applyKey.cdr.setCar (element);
            element = key.applyToValues (applyKey, ctx);
         }
         boolean result;
         if (test != null)
         {
            applyTest.setAt (2, element);
            result = test.applyToValues (applyTest, ctx) != Datum.NIL;
         }
         else
            result = element.equals (item);
         if (result)
            return cur.getCar ();
         cur = cur.getCdr ();
      }
      return Datum.NIL;
   }

   /**
    * Returns the index of the first element matching <tt>item</tt>
    * between <tt>start</tt> and <tt>end</tt>, or nil if none matches.
    */
   public final Datum position (Datum item, Procedure key, Procedure test,
                                 int start, int end, Environment ctx)
   {
      Pair cur = nthCdr (start);
      Cons applyKey = key != null ? new Cons (2) : null,
           applyTest = test != null ? new Cons (3) : null;
      if (test != null)
         applyTest.setAt (1, item);
      while (cur != Datum.NIL && start++ < end)
      {
         Datum element = cur.getCar ();
         if (key != null)
         {
            applyKey.cdr.setCar (element);
            element = key.applyToValues (applyKey, ctx);
         }
         boolean result;
         if (test != null)
         {
            applyTest.setAt (2, element);
            result = test.applyToValues (applyTest, ctx) != Datum.NIL;
         }
         else
            result = element.equals (item);
         // start was already incremented by the loop test, so start - 1 is the position of the
         // current element.
         if (result)
            return new IntValue (start - 1);
         cur = cur.getCdr ();
      }
      return Datum.NIL;
   }

   //javadoc inherited.
   public final Datum getAt (int index)
   {
      // Index 0 is returned directly. Any other index walks to the pair just before the target and
      // reads the car of its cdr.
      if (index == 0)
         return car;
      Pair cur = this;
      while (cur.getCdr () != Datum.NIL && index > 1)
      {
         cur = cur.getCdr ();
         index--;
      }
      // Runs past the end as an ArrayIndexOutOfBoundsException carrying the index that remains. A
      // negative index reads from the second pair.
      if (index < 1 || cur.getCdr () != Datum.NIL)
         return cur.getCdr ().getCar ();
      else
         throw new ArrayIndexOutOfBoundsException (index);
   }

   //javadoc inherited.
   public final Datum setAt (int index, Datum value)
   {
      if (index == 0)
         return car = value;
      Pair cur = this;
      while (cur.getCdr () != Datum.NIL && index > 1)
      {
         cur = cur.getCdr ();
         index--;
      }
      // Same walk as getAt, but writes the value into the target pair.
      if (index < 1 || cur.getCdr () != Datum.NIL)
         return cur.getCdr ().setCar (value);
      else
         throw new ArrayIndexOutOfBoundsException (index);
   }

   /**
    * Hash code built from the elements, consistent with {@link #equals}.
    */
   public final int hashCode ()
   {
      int result = 1;
      Pair cur = this;
      while (cur != Datum.NIL)
      {
         Datum element = cur.getCar ();
         // The 31-multiplier scheme used by java.util.List. Both nil and null elements contribute
         // 0.
         result = 31 * result + ((element != Datum.NIL && element != null) ? element.hashCode () : 0);
         cur = cur.getCdr ();
      }
      return result;
   }

}
