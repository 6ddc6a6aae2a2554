/*
 * Hands out increasing serial numbers from one shared counter.
 */
package com.drasavex;

public class Utils {
    private static Integer sn = 1000;

    /**
     * Synchronized so concurrent callers get distinct numbers; the first call returns 1001.
     */
    protected static synchronized int getSn() {
        if (sn == null) {
            sn = 1;
        } else {
            sn += 1;
        }
        return sn;
    }
}
