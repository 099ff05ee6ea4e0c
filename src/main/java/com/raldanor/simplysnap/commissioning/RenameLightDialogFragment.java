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

/**
 * Lets the user edit a light's name and description. The OK button is disabled for an empty name
 * or one already used by another light of the site.
 */
public class RenameLightDialogFragment extends DialogFragment {
    private SiteData mSiteData;
    private String mOrigLightName;
    private String mOrigLightDescription;

    public void setSiteData(SiteData siteData) {
        mSiteData = siteData;
    }

    /**
     * Call this before the dialog is shown. The values fill the fields and exempt the light's
     * current name from the duplicate check.
     */
    void setOrigLightItems(String origLightName, String origLightDescription) {
        mOrigLightName = origLightName;
        mOrigLightDescription = origLightDescription;
    }

    /* The activity that creates an instance of this dialog fragment must
 * implement this interface in order to receive event callbacks.
 * Each method passes the DialogFragment in case the host needs to query it. */
    public interface RenameLightDialogFragmentListener {
        /**
         * Called only for OK. Cancel sends no callback.
         */
        public void onRenameLightDialogConfirm(RenameLightDialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    RenameLightDialogFragmentListener mListener;

    // Override the Fragment.onAttach() method to instantiate the RenameLightDialogFragmentListener
    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement the listener. Otherwise attaching fails with a
        // ClassCastException that names the activity.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the RenameLightDialogFragmentListener so we can send events to the host
            mListener = (RenameLightDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement RenameLightDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.light_rename_dialog_fragment,
                null);
        final EditText newName = (EditText) root.findViewById(R.id.lightRenameEditText);
        EditText newDescription = (EditText) root.findViewById(R.id.lightDescriptionEditText);

        // The text is set before the watcher is added, so the initial name is not validated and OK
        // starts enabled.
        newName.setText(mOrigLightName);
        newDescription.setText(mOrigLightDescription);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setTitle("Rename Light")
                .setView(root)
                // Add action buttons
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.onRenameLightDialogConfirm(RenameLightDialogFragment.this);
                    }
                });

        final AlertDialog dlg = builder.create();

        // The dialog is needed to enable or disable its OK button
        final TextView duplicate = (TextView) root.findViewById(R.id.lightDuplicateNameTextView);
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
                // Without site data no validation happens, and OK stays enabled.
                if (mSiteData != null) {
                    boolean isDuplicate = false;
                    for (LightData lightData : mSiteData.mLightData) {
                        // The trimmed text must match exactly, including case. The light's own
                        // original name does not count as a duplicate, so leaving it unchanged is
                        // allowed.
                        if (newName.equals(lightData.mLightName) && !newName.equals(mOrigLightName)) {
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
