// Stand-in for the colour picker library's OnColorChangedListener, written for this app (not the
// library itself).
package com.flask.colorpicker;

public interface OnColorChangedListener {
    void onColorChanged(int selectedColor);
}
