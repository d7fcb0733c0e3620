/* Stand-in for the host platform (stubs/: no registry serves it). Numeric statistics of each period. */
package com.serotonin.m2m2.view.quantize2;

import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.view.stats.AnalogStatistics;

public class AnalogStatisticsQuantizer extends AbstractDataQuantizer<AnalogStatistics> {
    public AnalogStatisticsQuantizer(TimePeriodBucketCalculator bucketCalculator, DataValue startValue,
            StatisticsGeneratorQuantizerCallback<AnalogStatistics> callback) {
        super(bucketCalculator, startValue, callback);
    }

    @Override
    protected AnalogStatistics newStatistics(long periodEnd, DataValue valueInEffect) {
        return new AnalogStatistics(periodEnd, valueInEffect == null ? null : valueInEffect.getDoubleValue());
    }

    @Override
    protected void addValue(PointValueTime pvt) {
        statistics.addValue(pvt.getValue().getDoubleValue(), pvt.getTime());
    }
}
