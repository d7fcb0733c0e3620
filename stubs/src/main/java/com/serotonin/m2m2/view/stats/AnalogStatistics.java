/* Stand-in for the host platform (stubs/: no registry serves it). Statistics of the numeric values in one period. */
package com.serotonin.m2m2.view.stats;

public class AnalogStatistics {
    private final long periodEndTime;
    private final Double valueInEffect;
    private int count;
    private double sum;
    private Double minimumValue, maximumValue, firstValue, lastValue;
    private Long minimumTime, maximumTime, firstTime, lastTime;

    public AnalogStatistics(long periodEndTime, Double valueInEffect) {
        this.periodEndTime = periodEndTime;
        this.valueInEffect = valueInEffect;
    }

    public void addValue(double value, long time) {
        if (count == 0) {
            firstValue = value;
            firstTime = time;
        }
        if (minimumValue == null || value < minimumValue) {
            minimumValue = value;
            minimumTime = time;
        }
        if (maximumValue == null || value > maximumValue) {
            maximumValue = value;
            maximumTime = time;
        }
        lastValue = value;
        lastTime = time;
        sum += value;
        count++;
    }

    public int getCount() {
        return count;
    }

    /** The mean of the period's values; with none, the value in effect at the period's start. */
    public Double getAverage() {
        return count == 0 ? valueInEffect : Double.valueOf(sum / count);
    }

    public double getSum() {
        return sum;
    }

    public Double getMinimumValue() {
        return minimumValue;
    }

    public Long getMinimumTime() {
        return minimumTime;
    }

    public Double getMaximumValue() {
        return maximumValue;
    }

    public Long getMaximumTime() {
        return maximumTime;
    }

    public Double getFirstValue() {
        return firstValue;
    }

    public Long getFirstTime() {
        return firstTime;
    }

    public Double getLastValue() {
        return lastValue;
    }

    public Long getLastTime() {
        return lastTime;
    }

    public long getPeriodEndTime() {
        return periodEndTime;
    }
}
