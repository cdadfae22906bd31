/*
 * Builds a yes/no alert dialog with the network connection message, and sends both buttons to one
 * listener that the caller sets before the dialog is created.
 */
package us.norsanix.microtutor.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import us.norsanix.microtutor.R;

public class NetworkConnectivityDialog extends AppCompatDialogFragment {

    private DialogInterface.OnClickListener onClickListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both buttons share this listener, which can tell them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); without it, creation fails at once.
        if(onClickListener == null) {
            throw new NullPointerException("No OnClickListener provided!");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.networkCxnMsg)
               .setPositiveButton(R.string.dialogYes, onClickListener)
               .setNegativeButton(R.string.dialogNo, onClickListener);

        return builder.create();
    }

    /**
     * Call this before the dialog is shown, because onCreateDialog reads the field at creation
     * time.
     */
    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
