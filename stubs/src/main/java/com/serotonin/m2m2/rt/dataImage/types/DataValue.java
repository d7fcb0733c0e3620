/* Stand-in for the host platform (stubs/: no registry serves it). A value of one of the data types. */
package com.serotonin.m2m2.rt.dataImage.types;

import com.serotonin.m2m2.DataTypes;

public class DataValue {
    private final int dataType;
    private final double doubleValue;
    private final String text;

    /** The text is the value of an alphanumeric point; the number that of the other types. */
    public DataValue(int dataType, double doubleValue, String text) {
        this.dataType = dataType;
        this.doubleValue = doubleValue;
        this.text = text;
    }

    public int getDataType() {
        return dataType;
    }

    public double getDoubleValue() {
        return doubleValue;
    }

    public String getStringValue() {
        switch (dataType) {
        case DataTypes.BINARY:
            return Boolean.toString(doubleValue != 0);
        case DataTypes.MULTISTATE:
            return Integer.toString((int) doubleValue);
        case DataTypes.NUMERIC:
            return Double.toString(doubleValue);
        default:
            return text;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataValue && ((DataValue) o).dataType == dataType
                && getStringValue().equals(((DataValue) o).getStringValue());
    }

    @Override
    public int hashCode() {
        return getStringValue().hashCode();
    }
}
