/*
 * Types that report an integer order through their one method.
 */
package unnamed;

interface Ordered {
    int order();
}
