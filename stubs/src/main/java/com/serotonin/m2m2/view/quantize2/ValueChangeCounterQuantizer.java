/* Stand-in for the host platform (stubs/: no registry serves it). Value changes of each period, for non-numeric points. */
package com.serotonin.m2m2.view.quantize2;

import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.view.stats.ValueChangeCounter;

public class ValueChangeCounterQuantizer extends AbstractDataQuantizer<ValueChangeCounter> {
    public ValueChangeCounterQuantizer(TimePeriodBucketCalculator bucketCalculator, DataValue startValue,
            StatisticsGeneratorQuantizerCallback<ValueChangeCounter> callback) {
        super(bucketCalculator, startValue, callback);
    }

    @Override
    protected ValueChangeCounter newStatistics(long periodEnd, DataValue valueInEffect) {
        return new ValueChangeCounter(periodEnd, valueInEffect);
    }

    @Override
    protected void addValue(PointValueTime pvt) {
        statistics.addValue(pvt.getValue(), pvt.getTime());
    }
}
