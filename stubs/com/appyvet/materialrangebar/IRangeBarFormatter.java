// Stand-in for com.appyvet:materialrangebar IRangeBarFormatter (formats the text shown in a pin).
package com.appyvet.materialrangebar;

public interface IRangeBarFormatter {

    String format(String value);
}
