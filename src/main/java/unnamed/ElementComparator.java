package unnamed;

/**
 * Orders nulls after every other value. Strings compare by content; any other value returns its
 * own order(), whatever o2 is.
 */
final class ElementComparator
  implements Comparator
{
  public final int compare(Object o1, Object o2)
  {
    if (o1 == o2) {
      return 0;
    }

    if (o1 == null) {
      return 1;
    }
    if (o2 == null) {
      return -1;
    }

    if ((o1 instanceof String)) {
      return ((String)o1).compareTo((String)o2);
    }

    return ((Ordered)o1).order();
  }
}
