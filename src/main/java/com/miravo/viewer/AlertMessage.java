/*
 * Shows a titled popup message with one OK button. The two-argument constructor stores the title
 * and message in the fragment arguments, and onCreateDialog reads them back to build the dialog,
 * so the text survives when the fragment is recreated.
 */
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

    // The fragment manager restores the dialog through this constructor, with the arguments below.
    public AlertMessage() { }

    /**
     * The keys "title" and "message" must match the ones read in onCreateDialog.
     */
    public AlertMessage( String title, String message ) {
        Bundle args = new Bundle();
        args.putString( "title", title );
        args.putString( "message", message );
        setArguments( args );
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        MainActivity activity = MainActivity.getActivity();
        // Expects arguments set by the two-argument constructor.
        mTitle = getArguments().getString( "title" );
        mMessage = getArguments().getString( "message" );

        AlertDialog.Builder ad = new AlertDialog.Builder( activity );
        ad.setTitle( mTitle );
        ad.setMessage( mMessage );
        // With a null listener, OK only dismisses the dialog.
        ad.setPositiveButton( android.R.string.ok, null );
        return ad.create(); }

}
