// Replacement for Pikolo (com.madrapps.pikolo): the listener an HSLColorPicker tells the picked colour; subclasses override what they need.
package com.madrapps.pikolo.listeners;

public class SimpleColorSelectionListener {

    /**
     * Called when the finger leaves the picker, with the colour picked.
     */
    public void onColorSelectionEnd(int color) {
    }
}
