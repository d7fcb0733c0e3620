/* Stand-in for the host platform (stubs/: no registry serves it). Receives each period's statistics; done is true for the last period only. */
package com.serotonin.m2m2.view.quantize2;

public interface StatisticsGeneratorQuantizerCallback<T> {
    void quantizedStatistics(T statisticsGenerator, boolean done);
}
