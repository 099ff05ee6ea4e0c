/*
 * Shows a dialog with the support email address and reports to the hosting activity when the user
 * picks Email. The hosting activity must implement SupportDialogFragmentListener, which onAttach
 * checks before onCreateDialog builds the dialog, so the listener is ready before any button can
 * be pressed.
 */
package com.raldanor.simplysnap.commissioning;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

public class SupportDialogFragment extends DialogFragment {
    /**
     * Set in onAttach from the hosting activity and read by the Email button handler.
     */
    private SupportDialogFragmentListener mListener;

    /*
     * Dialog interface listener.
     */
    public interface SupportDialogFragmentListener {
        /**
         * Called only from the Email button; Cancel has no listener and just dismisses the dialog.
         */
        void onSupportDialogConfirm(SupportDialogFragment dialog);
    }

    /*
     * Stores the attaching activity as the listener notified of the dialog response.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the activity, so a wrong host fails
            // at attach time.
            mListener = (SupportDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SupportDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Creates an appcompat AlertDialog using the app's dialog style.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        final View rootView =
                getActivity().getLayoutInflater().inflate(R.layout.support_dialog_fragment, null);
        final TextView emailTextView = (TextView) rootView.findViewById(R.id.supportEmailTextView);
        // Appends a colon, newline and the configured address to the layout's text, so "Email us"
        // becomes "Email us:" then the address on the next line.
        emailTextView.setText(emailTextView.getText().toString() + ":\n" +
                getActivity().getResources().getString(R.string.support_email_address));
        builder.setTitle("Contact Support")
                .setView(rootView)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Email", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Passes this fragment so the host knows which dialog was confirmed.
                        mListener.onSupportDialogConfirm(SupportDialogFragment.this);
                    }
                });
        final Dialog dlg = builder.create();
        return dlg;
    }

}
