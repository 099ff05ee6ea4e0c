package com.raldanor.simplysnap.commissioning;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lets the user edit a site's name and description. The OK button is disabled for an empty name or
 * one that matches another site.
 */
public class RenameSiteDialogFragment extends DialogFragment {
    private ArrayList<String> mSiteNames;
    private String mOrigSiteName;
    private String mOrigSiteDescription;

    public void setSiteList(ArrayList<String> siteNames) {
        mSiteNames = siteNames;
    }

    /**
     * Call this before the dialog is shown. The name fills the field and is exempt from the
     * duplicate check.
     */
    void setOrigSiteItems(String origSiteName, String origSiteDescription) {
        mOrigSiteName = origSiteName;
        mOrigSiteDescription = origSiteDescription;
    }

    /* The activity that creates an instance of this dialog fragment must
 * implement this interface in order to receive event callbacks.
 * Each method passes the DialogFragment in case the host needs to query it. */
    public interface RenameSiteDialogFragmentListener {
        /**
         * Called only for OK. Cancel sends no callback.
         */
        public void onRenameSiteDialogConfirm(RenameSiteDialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    RenameSiteDialogFragmentListener mListener;

    // Override the Fragment.onAttach() method to instantiate the RenameSiteDialogFragmentListener
    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement the listener. Otherwise attaching fails with a
        // ClassCastException that names the activity.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the RenameSiteDialogFragmentListener so we can send events to the host
            mListener = (RenameSiteDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement RenameSiteDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.site_rename_dialog_fragment,
                null);
        final EditText newName = (EditText) root.findViewById(R.id.siteRenameEditText);
        EditText newDescription = (EditText) root.findViewById(R.id.siteDescriptionEditText);

        // The text is set before the watcher is added, so the initial name is not validated and OK
        // starts enabled.
        newName.setText(mOrigSiteName);
        newDescription.setText(mOrigSiteDescription);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setTitle("Rename Site")
                .setView(root)
                // Add action buttons
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.onRenameSiteDialogConfirm(RenameSiteDialogFragment.this);
                    }
                });

        final AlertDialog dlg = builder.create();

        // The dialog is needed to enable or disable its OK button
        final TextView duplicate = (TextView) root.findViewById(R.id.siteDuplicateNameTextView);
        // Runs only after the user edits the field. By then the dialog is showing, so getButton
        // returns the actual button.
        newName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Validate input field and decide whether enable OK button
                String newName = s.toString().trim();
                // Without a site list no validation happens, and OK stays enabled.
                if (mSiteNames != null) {
                    boolean isDuplicate = false;
                    for (String name : mSiteNames) {
                        // The trimmed text must match exactly. The site's original name is
                        // allowed, so keeping it passes even though it is in the list.
                        if (newName.equals(name) && !newName.equals(mOrigSiteName)) {
                            isDuplicate = true;
                            break;
                        }
                    }
                    duplicate.setVisibility(isDuplicate ? View.VISIBLE : View.INVISIBLE);
                    dlg.getButton(Dialog.BUTTON_POSITIVE).setEnabled(newName.length() > 0 && !isDuplicate);
                }
            }
        });
        return dlg;
    }

}
