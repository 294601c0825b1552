// Stand-in for the colour picker library, which no registry serves: written from the app's callers.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
