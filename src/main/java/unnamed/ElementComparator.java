package unnamed;

/**
 * Orders nulls after every other value. Strings compare by content; any other values compare by
 * their order().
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

    int a = ((Ordered)o1).order(), b = ((Ordered)o2).order();
    return a < b ? -1 : (a > b ? 1 : 0);
  }
}
