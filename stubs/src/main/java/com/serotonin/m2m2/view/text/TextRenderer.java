/* Stand-in for the host platform (stubs/: no registry serves it). A point's text renderer: hint 1 the plain value, hint 2 the value with the unit. */
package com.serotonin.m2m2.view.text;

import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TextRenderer {
    private final String unit;

    public TextRenderer(String unit) {
        this.unit = unit;
    }

    public String getText(PointValueTime pvt, int hint) {
        return getText(pvt.getValue(), hint);
    }

    public String getText(DataValue value, int hint) {
        if (value.getDataType() == DataTypes.NUMERIC)
            return getText(value.getDoubleValue(), hint);
        return withUnit(value.getStringValue(), hint);
    }

    public String getText(double value, int hint) {
        return withUnit(new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value), hint);
    }

    private String withUnit(String text, int hint) {
        return hint == 2 && !unit.isEmpty() ? text + " " + unit : text;
    }

    public String getMetaText() {
        return unit;
    }

    /** Reads text as a value of the data type; text that does not parse throws. */
    public DataValue parseText(String text, int dataType) {
        switch (dataType) {
        case DataTypes.BINARY:
            if ("true".equalsIgnoreCase(text) || "1".equals(text))
                return new DataValue(dataType, 1, null);
            if ("false".equalsIgnoreCase(text) || "0".equals(text))
                return new DataValue(dataType, 0, null);
            throw new IllegalArgumentException("Not a binary value: " + text);
        case DataTypes.MULTISTATE:
            return new DataValue(dataType, Integer.parseInt(text.trim()), null);
        case DataTypes.NUMERIC:
            return new DataValue(dataType, Double.parseDouble(text.trim()), null);
        case DataTypes.ALPHANUMERIC:
            return new DataValue(dataType, 0, text);
        default:
            throw new IllegalArgumentException("Cannot parse text for data type " + dataType);
        }
    }
}
