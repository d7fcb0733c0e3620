/* Stand-in for the host platform (stubs/: no registry serves it). Walks the periods of a bucket calculator, handing each
 * value to its period's statistics and each closed period to the callback. */
package com.serotonin.m2m2.view.quantize2;

import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;

import org.joda.time.DateTime;

public abstract class AbstractDataQuantizer<T> {
    private final TimePeriodBucketCalculator bucketCalculator;
    private final StatisticsGeneratorQuantizerCallback<T> callback;
    protected T statistics;
    private DataValue valueInEffect;
    private DateTime periodEnd;

    protected AbstractDataQuantizer(TimePeriodBucketCalculator bucketCalculator, DataValue startValue,
            StatisticsGeneratorQuantizerCallback<T> callback) {
        this.bucketCalculator = bucketCalculator;
        this.valueInEffect = startValue;
        this.callback = callback;
    }

    /** Takes the values in time order; each closed period is reported with done=false. */
    public void data(PointValueTime pvt) {
        start();
        while (pvt.getTime() >= periodEnd.getMillis() && periodEnd.isBefore(bucketCalculator.getEndTime()))
            nextPeriod();
        addValue(pvt);
        valueInEffect = pvt.getValue();
    }

    /** Reports the periods left up to the end time, the last one with done=true. */
    public void done(DataValue endValue) {
        start();
        while (periodEnd.isBefore(bucketCalculator.getEndTime()))
            nextPeriod();
        callback.quantizedStatistics(statistics, true);
    }

    private void start() {
        if (periodEnd == null)
            openPeriod(bucketCalculator.getStartTime());
    }

    private void nextPeriod() {
        callback.quantizedStatistics(statistics, false);
        openPeriod(periodEnd);
    }

    private void openPeriod(DateTime periodStart) {
        periodEnd = bucketCalculator.getPeriodEnd(periodStart);
        statistics = newStatistics(periodEnd.getMillis(), valueInEffect);
    }

    /** The statistics of a period ending at that time, with the value in effect at its start. */
    protected abstract T newStatistics(long periodEnd, DataValue valueInEffect);

    protected abstract void addValue(PointValueTime pvt);
}
