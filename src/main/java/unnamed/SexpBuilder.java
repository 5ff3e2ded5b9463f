/*
 * Turns markup parse events into nested lists of the form (:tag plist child ...), where plist
 * interleaves :attribute keywords with string values. The nodes stack holds the last cell of each
 * open list; onStart comes first, each onStartTag needs a matching onEndTag, and onEnd leaves the
 * result on the stack.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;

final class SexpBuilder extends NoOpListener {

  /**
   * Shared string values, released once the document ends.
   */
  private Hashtable cache = new Hashtable();

  /**
   * The last cells of the lists being built.
   */
  Stack nodes = new Stack();

  private void addChild(Datum child) {
    // Appends a cell after the current tail and replaces the top with the new tail that setCdr
    // returns.
    nodes.push(((Pair)nodes.pop()).setCdr(new Cons(child)));
  }

  private LispString stringValue(String value) {
    // Equal strings within one document share one LispString.
    if (cache.containsKey(value)) return (LispString)cache.get(value);
    LispString sv = new LispString(value);
    cache.put(value, sv);
    return sv;
  }

  private static LispSymbol keyword(String value) {
    return Names.intern(new StringBuffer().append(":").append(value).toString());
  }

  public final void onStart() {
    Pair root = new Cons(Datum.NIL);
    nodes.push(root);
  }

  public final void onEnd() {
    // This is the last top-level cell, so the result is the last top-level child, or NIL if none
    // was added.
    Pair root = (Pair)nodes.pop();
    nodes.push(root.getCar());
    cache = null;
  }

  public final void onStartTag(String name, IndexedStringMap map) {
    Pair plist;
    int i;
    if ((i = map.keys.size() - 1) < 0) {
      plist = Datum.NIL;
    } else {
      plist = new Cons(stringValue(map.getValueAt(i)));
      plist.addFirst(keyword(map.getKey(i)));
      i--;
      for (; i >= 0; i--) {
        plist.addFirst(stringValue(map.getValueAt(i)));
        plist.addFirst(keyword(map.getKey(i)));
      }
    }
    Pair head = new Cons(keyword(name), new Cons(plist));
    addChild(head);
    // Children are appended after the plist cell until the matching onEndTag pops it.
    nodes.push(head.getCdr());
  }

  public final void onText(String msg) {
    msg = msg.trim();
    if (msg.length() > 0) {
      Pair prev = (Pair)nodes.peek();
      // Adjacent trimmed texts merge with no separator, so "ab" then "cd" gives "abcd"; the merged
      // string is not cached.
      if (prev.getCar() instanceof LispString) {
        msg = new StringBuffer().append(((LispString)prev.getCar()).value).append(msg).toString();
        prev.setCar(new LispString(msg));
      } else {
        addChild(new LispString(msg));
      }
    }
  }

  public final void onEndTag(String msg) {
    nodes.pop();
  }
}
