/* Stand-in for the host platform (stubs/: no registry serves it). Two longs. */
package com.serotonin.m2m2.vo.pair;

public class LongPair {
    private final long l1;
    private final long l2;

    public LongPair(long l1, long l2) {
        this.l1 = l1;
        this.l2 = l2;
    }

    public long getL1() {
        return l1;
    }

    public long getL2() {
        return l2;
    }
}
