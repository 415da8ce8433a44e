// Stand-in for the range bar library's IRangeBarFormatter, written for this app (not the library
// itself): turns a pin value into the text shown for it.
package com.appyvet.materialrangebar;

public interface IRangeBarFormatter {
    String format(String value);
}
