/*
 * Palette callback that stores each color the user taps into the owning rename listener's
 * selectedColor, which is read when the rename is confirmed.
 */
package com.jalvania.easymenuplanner.ui.adapters;

import com.thebluealliance.spectrum.SpectrumPalette;

class ColorSelectListener implements SpectrumPalette.OnColorSelectedListener {

    final ColumnRenameListener listener;

    ColorSelectListener(ColumnRenameListener listener) {
        this.listener = listener;
    }

    @Override
    public void onColorSelected(int color) {
        listener.selectedColor = color;
    }
}
