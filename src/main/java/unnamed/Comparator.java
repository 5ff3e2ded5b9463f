/*
 * Compares two objects and returns an int whose meaning each implementation defines.
 */
package unnamed;

interface Comparator {
    int compare(Object a, Object b);
}
