package unnamed;

/**
 * Simple helper to search and sort arrays.
 */
public final class ArrayUtil {

  /**
   * The default comparator.
   */
  private static final Comparator defaultComparator = new ElementComparator();

  /**
   * Hidden constructor.
   */

  private ArrayUtil() {
  }

  /**
   * Returns the position of a given object in an array.
   *
   * @param array the array to perform this query on
   * @param o the object to find in the provided array
   * @return the index of the provided object, or <code>-1</code> if it was not found
   */

  public static int indexOf(Object[] array, Object o) {
    for (int i = 0; i < array.length; i++) {
      // First match by equals. A null target matches only a null slot.
      if (o == null? array[i] == null: o.equals(array[i])) return i;
    }
    return -1;
  }

  /**
   * Sorts an array of objects with the default comparator.
   *
   * @param array the array to sort
   */

  public static void sort(Object[] array) {
    sort(array, null);
  }

  /**
   * Sorts an array of objects, with a specific ordering criteria.
   *
   * @param array the array to sort
   * @param comparator the comparison function to use when sorting
   */

  public static void sort(Object[] array, Comparator comparator) {

    // check range

    final int start = 0;
    final int end = array.length;

    if (start < 0 || end < start) {
      throw new IllegalArgumentException("Invalid array indexes (" +
          start + " > " + end + ")");
    }
    if (end > array.length) {
      throw new ArrayIndexOutOfBoundsException(end);
    }

    // sort

    if (start < end - 1) {
      // Arrays of zero or one element are left untouched. end is passed inclusive, and a null
      // comparator means the default one.
      quickSort(array, start, end - 1, comparator != null? comparator: defaultComparator);
    }
  }

  /**
   * Sorts a range of an array of objects using a quicksort algorithm.
   *
   * @param array the array to sort
   * @param start starting index of the range to sort in the array
   * @param end ending index of the range to sort in the array
   * @param comparator the comparison function to use when sorting
   */

  private static void quickSort(Object[] array, int start, int end, Comparator comparator) {
    while (true) {
      // The pivot value is read once, so swaps that move its slot do not change it. For example,
      // start 0 and end 9 pick index 4.
      Object partition = array[(start + end) >> 1];
      int low = start;
      int hi = end;
      while (true) {
        while (comparator.compare(array[low], partition) < 0) low++;
        while (comparator.compare(array[hi], partition) > 0) hi--;
        // When the indexes cross, everything in [start..hi] is at most the pivot and everything in
        // [hi+1..end] is at least it. The sort is not stable.
        if (low >= hi) break;
        int l = low++;
        int h = hi--;
        Object tmp = array[l];
        array[l] = array[h];
        array[h] = tmp;
      }
      // Recursion covers only the lower part; the loop handles the upper part, bounding stack
      // growth on that side.
      if (start < hi) quickSort(array, start, hi, comparator);

      // Continue with the upper part instead of recursing

      if (hi + 1 >= end) return;
      start = hi + 1;
    }
  }
}
