/*
 * Hands out timestamps that differ from the last one given, sleeping until the clock moves on;
 * both methods share lastMillis under the class lock.
 */
package unnamed;

public final class UniqueTime {
    private static long lastMillis = 0;

    private UniqueTime() {
    }

    public static synchronized int nextSeconds() {
        while (true) {
            long now = System.currentTimeMillis();
            // Compares whole seconds, so after nextMillis has stored 5400, a call at 5900 waits
            // until 6000 and returns 6.
            if ((now / 1000) != (lastMillis / 1000)) {
                lastMillis = now;
                return (int) (now / 1000);
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }
    
    public static synchronized long nextMillis() {
        while (true) {
            long now = System.currentTimeMillis();
            if (now != lastMillis) {
                lastMillis = now;
                return now;
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
