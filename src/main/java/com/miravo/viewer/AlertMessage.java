package com.miravo.viewer;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/******************************************************************************
 * AlertMessage: Display a simple message box (plain ol' boring popup).
 ******************************************************************************/

public class AlertMessage extends DialogFragment {

    private String mTitle;
    private String mMessage;

    public AlertMessage( String title, String message ) {
        mTitle = title;
        mMessage = message;
    }

    /**
     * Builds a titled message box with a single OK button from the text given to the constructor.
     */
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        MainActivity activity = MainActivity.getActivity();

        AlertDialog.Builder ad = new AlertDialog.Builder( activity );
        ad.setTitle( mTitle );
        ad.setMessage( mMessage );
        // A null listener means OK only dismisses the dialog; no callback runs.
        ad.setPositiveButton( android.R.string.ok, null );
        return ad.create(); }

}
