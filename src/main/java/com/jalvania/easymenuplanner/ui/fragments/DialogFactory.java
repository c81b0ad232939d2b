package com.jalvania.easymenuplanner.ui.fragments;

/**
 * Creates the dialogs shown from more than one screen.
 */
public class DialogFactory {

    /**
     * The columns dialog: names, colours and visibility of the seven meal columns.
     */
    public static AddItemDialog createAddItemDialog() {
        return new AddItemDialog();
    }
}
