// Stand-in for the colour picker library's ColorPickerClickListener, written for this app (not
// the library itself): the positive button of the picker dialog.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
