/*
 * Builds a framework AlertDialog with a fixed title, a fixed message and an OK button; that button
 * has no listener, so pressing it only dismisses the dialog.
 */
package us.norsanix.microtutor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import us.norsanix.microtutor.R;

/**
 * Explains what a tutor is. UserRegister shows it from its tutor label.
 */
public class ExplainTutorDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.explainTutorTitle)
                .setMessage(R.string.explainTutorMsg)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
