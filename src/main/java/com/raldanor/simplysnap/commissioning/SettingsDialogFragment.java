package com.raldanor.simplysnap.commissioning;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * Edits the IP address, user name and password. Initial values come from the fragment arguments.
 */
public class SettingsDialogFragment extends DialogFragment {
    /* The activity that creates an instance of this dialog fragment must
* implement this interface in order to receive event callbacks.
* Each method passes the DialogFragment in case the host needs to query it. */
    public interface SettingsDialogFragmentListener {
        public void onSettingsDialogConfirm(SettingsDialogFragment dialog);

    }

    // Use this instance of the interface to deliver action events
    private SettingsDialogFragmentListener mListener;

    // Override the Fragment.onAttach() method to instantiate the SettingsDialogFragmentListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SettingsDialogFragmentListener so we can send events to the host
            mListener = (SettingsDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement SettingsDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.settings_dialog_fragment, null);
        // Arguments must be set before showing. A null bundle makes the containsKey calls below
        // throw.
        Bundle bundle = getArguments();
        EditText dataPortIpAddress = (EditText) view.findViewById(R.id.settingsIpAddressEditText);
        dataPortIpAddress.setHighlightColor(getResources().getColor(R.color.company_color));
        // If a key is absent, the field keeps its layout default. The fallback value is used only
        // when the key is present but mapped to null.
        if (bundle.containsKey("IP_ADDRESS")) {
            dataPortIpAddress.setText(bundle.getString("IP_ADDRESS", "0.0.0.0"));
        }
        EditText userName = (EditText) view.findViewById(R.id.settingsUserNameEditText);
        userName.setHighlightColor(getResources().getColor(R.color.company_color));
        if (bundle.containsKey("USER_NAME")) {
            userName.setText(bundle.getString("USER_NAME", ""));
        }
        EditText password = (EditText) view.findViewById(R.id.settingsPasswordEditText);
        password.setHighlightColor(getResources().getColor(R.color.company_color));
        if (bundle.containsKey("PASSWORD")) {
            password.setText(bundle.getString("PASSWORD", ""));
        }
        // Save only notifies the host. Nothing here stores the entered values.
        builder.setTitle("Settings")
                .setView(view)
                // Add action buttons
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.onSettingsDialogConfirm(SettingsDialogFragment.this);
                    }
                });
        Dialog dlg = builder.create();
        Window window = dlg.getWindow();

        // Show the keypad when the dialog opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dlg;
    }
}
