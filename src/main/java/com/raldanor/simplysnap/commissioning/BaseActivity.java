package com.raldanor.simplysnap.commissioning;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base activity class that all other activities inherit from.
 */
public abstract class BaseActivity extends Activity implements
    SettingsDialogFragment.SettingsDialogFragmentListener,
    SupportDialogFragment.SupportDialogFragmentListener {

    private static final String TAG = BaseActivity.class.getSimpleName();
    protected static final int SCAN_LIGHTING_QR_CODE = 1;
    protected static final int RESCAN_LIGHTING_QR_CODE = 2;
    protected static final String DATA_DUMP_FILENAME = "lighting_data_dump.json";
    protected static final String LOG_DUMP_FILENAME = "lighting_log_dump.txt";

    protected ApplicationState mApplicationState;

    // Asynchronous task which exports the site's unexported lights to SimplySnap.
    protected ExportLightsTaskFragment mTaskFragment;

    // Lights to export during the asynchronous task.
    protected ArrayList<LightData> mLightsToExport;

    // Displays export light progress during the asynchronous task.
    protected ProgressDialog mExportProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used to save light data between pages.
        mApplicationState = (ApplicationState)getApplication();

        // Create the container for the light data to be exported.
        mLightsToExport = new ArrayList<LightData>();

        // Attempt to find the retained fragment.
        FragmentManager fm = getFragmentManager();
        mTaskFragment = (ExportLightsTaskFragment) fm.findFragmentByTag("EXPORT_LIGHTS_TASK_FRAGMENT");

        // If the Fragment is non-null, then it is currently being, or was previously,
        // being retained in order to survive screen rotations.
        if (mTaskFragment == null) {
            mTaskFragment = new ExportLightsTaskFragment();
            fm.beginTransaction().add(mTaskFragment, "EXPORT_LIGHTS_TASK_FRAGMENT").commit();
        } else {
            // Restart the progress dialog if it was dismissed during screen rotation.
            if (mTaskFragment.exportInProgress()) {
                onExportProgressUpdate(mTaskFragment.getProgress());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Close the export light progress dialog to prevent a memory leak.
        if (mExportProgressDialog != null) {
            mExportProgressDialog.dismiss();
            mExportProgressDialog = null;
        }
    }

    /**
     * Apply the title string to the custom action bar.
     * Creates a menu at the left of the action bar with about, settings and support options.
     */
    protected void setupActionBar(String title, boolean showMenu) {
        ActionBar ab = getActionBar();
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(R.layout.action_bar);

        // Set the action bar background color.
        Window window = getWindow();
        View v = window.getDecorView();
        int resId = getResources().getIdentifier("action_bar_container", "id", "android");
        View actionBarContainer = v.findViewById(resId);
        actionBarContainer.setBackgroundColor(getResources().getColor(R.color.action_bar_background));

        v = ab.getCustomView();
        v.setBackgroundColor(getResources().getColor(R.color.action_bar_background));

        // Set the title text
        TextView titleTextView = (TextView)ab.getCustomView().findViewById(R.id.actionBarTitleTextView);
        titleTextView.setText(title);
        titleTextView.setTextColor(getResources().getColor(R.color.action_bar_text));

        // Set the action bar logo to open the url specified in the string resources upon tap.
        ImageView logoImageView = (ImageView)ab.getCustomView().findViewById(R.id.actionBarLogoImageView);
        logoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uriUrl = Uri.parse(getString(R.string.company_url));
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
            }
        });

        ImageView menuImageView = (ImageView)ab.getCustomView().findViewById(R.id.actionBarMenuImageView);
        menuImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_menu));
        if (showMenu) {
            // Enable a popup menu at the left of the action bar.
            menuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu menu = new PopupMenu(BaseActivity.this, v);
                    menu.inflate(R.menu.app_menu);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();

                            if (id == R.id.aboutApp) {
                                Logger.logEvent(BaseActivity.this, TAG, "Showing the about dialog.");
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                    BaseActivity.this, R.style.AppCompatAlertDialogStyle);
                                // Retrieve specified string and replace VNAME with current version.
                                String about = BaseActivity.this.getString(R.string.about_app);
                                builder.setMessage(about.replace("VNAME", BaseActivity.this.getVersion()));
                                builder.setPositiveButton("Ok", null);
                                AlertDialog dialog = builder.create();
                                dialog.show();

                                // Center the about description vertically and horizontally.
                                ((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                            } else if (id == R.id.settings) {
                                showSettingsDialog();
                            } else if (id == R.id.support) {
                                showSupportDialog();
                            }

                            return false;
                        }
                    });
                    menu.show();
                }
            });
        } else {
            // Change "drawer menu" icon to "back" and enable forced return to previous activity.
            Drawable d = getResources().getDrawable(R.drawable.ic_action_back);
            menuImageView.setImageDrawable(d);
            menuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onReturnRequested();
                }
            });
        }

        // Finally call show to update the action bar view
        ab.show();
    }

    /**
     * Return to the previous activity in the stack. Can be overridden to force a return to a
     * specific activity.
     */
    protected void onReturnRequested() {
        finish();
    }

    /**
     * Determine the application's current version.
     * @return The application's current version string.
     */
    protected String getVersion() {
        String version = "unknown";

        try {
            PackageManager pm = getPackageManager();
            version = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;

            if (version == null) {
                version = "unknown";
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // Do nothing. Error string will be set to unknown version.
        }

        return version;
    }

    /**
     * Retrieve the map id from the string resources.
     * @return The map id.
     */
    protected String getMapId() {
        return getResources().getString(R.string.mapbox_id);
    }

    /**
     * Creates an incremented version of the last supplied name.
     *
     * If a name already exists, then a one-based integer count is appended as a suffix separated by
     * a space. For example, "lastName 2" will produce "lastName 3".
     *
     * If no count was added to the last name, then a count is appended starting
     * at one. For example, "lastName" will produce "lastName 1".
     *
     * If a separator is not at the end of the name, then the name is preserved and a
     * count is appended as a suffix. For example, "luxaire 8967SR" will produce
     * "luxaire 8967SR 1".
     *
     * @param lastName The previous count suffix is stripped from the last name, if it exists.
     * @return A unique name.
     */
    protected String createIncrementalName(
        String lastName) {

        // Default the new name to the last name concatenated with a space and a count of one.
        String newName = lastName + " 1";

        // A suffix is defined as a non-digit character that is followed directly by a non-zero
        // number of consecutive trailing digits. The non-digit character is captured by group
        // one. The integer following group one is captured by group two.
        Pattern pattern = Pattern.compile("(\\D)(\\d+)$");
        Matcher matcher = pattern.matcher(lastName);

        // Does the last name have a trailing integer count?
        if (matcher.find()) {
            // Remove the count and separator and re-insert the separator as a sanity check.
            newName = lastName.substring(0, matcher.start());
            newName += matcher.group(1);

            int index;
            try {
                index = Integer.parseInt(matcher.group(2)) + 1;

                newName += Integer.toString(index);
            } catch (NumberFormatException e) {
                // The count is too long for an int: keep the default name.
                newName = lastName + " 1";
            }
        }

        return newName;
    }

    /**
     * Display the support dialog.
     */
    private void showSupportDialog() {
        Logger.logEvent(this, TAG, "Showing the support dialog.");
        SupportDialogFragment supportDialog = new SupportDialogFragment();
        supportDialog.show(getFragmentManager(), "support");
    }

    @Override
    public void onSupportDialogConfirm(
        SupportDialogFragment dialogFragment) {
        Dialog dialog = dialogFragment.getDialog();

        CheckBox dataCheckBox = (CheckBox)dialog.findViewById(R.id.supportAttachDataFileCheckBox);
        CheckBox logCheckBox = (CheckBox)dialog.findViewById(R.id.supportAttachLogFileCheckBox);
        sendSupportEmail(logCheckBox.isChecked(), dataCheckBox.isChecked());
    }

    /**
     * Sends a support email from a supported email client.
     *
     * If the email attachment fails to be saved to the external storage device (SDcard), then
     * the email is still sent with any available attachments.
     *
     * @param sendLog true if the application's log should be included in the support email.
     * @param sendData Attach the site's data file to the support email when true.
     */
    protected void sendSupportEmail(
        boolean sendLog,
        boolean sendData) {
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {getResources().getString(R.string.support_email_address)});
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.support_email_subject));

        // Add additional general support information to the default message.
        String body = "App:\tsynapse\n";
        body += "Version:\t" + getVersion() + "\n\n";
        body += getResources().getString(R.string.support_email_default_msg);
        i.putExtra(Intent.EXTRA_TEXT, body);

        // Attach the site data and log files, if the user requested it.
        ArrayList<Uri> uris = new ArrayList<Uri>();

        // Create a file for the site data, if the user requested one.
        if (sendData) {
            File dumpFile = new File(Environment.getExternalStorageDirectory(), DATA_DUMP_FILENAME);

            try {
                dumpFile.createNewFile();
                dumpFile.setReadable(true, false);
                FileOutputStream fos = new FileOutputStream(dumpFile);
                mApplicationState.dumpState(fos);
                fos.close();

                // Attach the file to the email.
                uris.add(Uri.fromFile(dumpFile));
            } catch (IOException e) {
                // Notify the user that the data file could not be saved.
                Toast.makeText(
                    this,
                    "Unable to write data to SDcard.",
                    Toast.LENGTH_LONG).show();
            }
        }

        // Create a file for the log, if the user requested one.
        if (sendLog) {
            File logFile = new File(Environment.getExternalStorageDirectory(), LOG_DUMP_FILENAME);

            try {
                logFile.createNewFile();
                logFile.setReadable(true, false);
                FileOutputStream fos = new FileOutputStream(logFile);
                Logger.dumpLog(this, fos);
                fos.close();

                // Attach the file to the email.
                uris.add(Uri.fromFile(logFile));
            } catch (IOException e) {
                // Notify the user that the log file could not be saved.
                Toast.makeText(
                    this,
                    "Unable to write log to SDcard.",
                    Toast.LENGTH_LONG).show();
            }
        }

        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        try {
            // Allow the user to pick from all the supported email clients.
            startActivity(Intent.createChooser(i, "Send support email using..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(
                this,
                "The email was not sent.  No email clients are installed.",
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display the settings dialog.
     */
    private void showSettingsDialog() {
        Logger.logEvent(this, TAG, "Showing the settings dialog.");
        SettingsDialogFragment settingsDialog = new SettingsDialogFragment();

        // Pass the existing settings to the dialog box.
        Bundle args = new Bundle();
        args.putString(
            "IP_ADDRESS",
            mApplicationState.mDataManager.mDefaultSimplySnapIpAddress);
        args.putString(
            "USER_NAME",
            mApplicationState.mDataManager.mDefaultSimplySnapUserName);
        args.putString(
            "PASSWORD",
            mApplicationState.mDataManager.mDefaultSimplySnapPassword);
        settingsDialog.setArguments(args);

        settingsDialog.show(getFragmentManager(), "settings");
    }

    @Override
    public void onSettingsDialogConfirm(
        SettingsDialogFragment dialogFragment) {
        Logger.logEvent(this, TAG, "Modifying settings.");
        // The password is masked so it never ends up in the log.
        Logger.logEvent(
            this,
            TAG,
            "Original settings: " +
            mApplicationState.mDataManager.mDefaultSimplySnapIpAddress + " " +
            mApplicationState.mDataManager.mDefaultSimplySnapUserName + " " +
            "********" + ".");
        Dialog dialog = dialogFragment.getDialog();

        EditText ipAddress = (EditText)dialog.findViewById(R.id.settingsIpAddressEditText);
        mApplicationState.mDataManager.mDefaultSimplySnapIpAddress = ipAddress.getText().toString();
        EditText userName = (EditText)dialog.findViewById(R.id.settingsUserNameEditText);
        mApplicationState.mDataManager.mDefaultSimplySnapUserName = userName.getText().toString();
        EditText password = (EditText)dialog.findViewById(R.id.settingsPasswordEditText);
        mApplicationState.mDataManager.mDefaultSimplySnapPassword = password.getText().toString();

        Logger.logEvent(
            this,
            TAG,
            "New settings: " +
                mApplicationState.mDataManager.mDefaultSimplySnapIpAddress + " " +
                mApplicationState.mDataManager.mDefaultSimplySnapUserName + " " +
                "********" + ".");

        // Write the changes to device storage.
        mApplicationState.storeState();
    }

    /**
     * Display a message dialog indicating all of the lights in the site have already been
     * exported up to SimplySnap.
     * @param siteName The current site's name, displayed in the dialog.
     */
    protected void showNoUnexportedLightsDialog(
        String siteName) {
        Logger.logEvent(this, TAG, "Showing the no unexported lights dialog.");

        // Use the Builder class for convenient dialog construction.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage("Site " + siteName + " has no unexported lights.")
            .setCancelable(false)
            .setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Display a query dialog asking the user if they want to export the site data to SimplySnap.
     * @param siteData The current site's data, to be exported upon user confirmation.
     */
    protected void showExportLightsDialog(
        final SiteData siteData) {
        Logger.logEvent(this, TAG, "Showing the export lights dialog.");

        // Use the Builder class for convenient dialog construction.
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            .setTitle("Export Lights")
                .setMessage(getString(R.string.dialog_msg_confirm_export))
                .setCancelable(false)
                .setNegativeButton(
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                            DialogInterface dialog,
                            int id) {
                            dialog.cancel();
                        }
                    })
                .setPositiveButton(
                    "Export",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Logger.logEvent(BaseActivity.this, TAG, "Starting the export lights task.");

                            // Start the asynchronous task that exports the unexported lights.
                            mTaskFragment.startTask(
                                siteData,
                                null,
                                mApplicationState.mDataManager.mDefaultSimplySnapIpAddress,
                                mApplicationState.mDataManager.mDefaultSimplySnapUserName,
                                mApplicationState.mDataManager.mDefaultSimplySnapPassword);
                        }
                    }).create().show();
    }

    /**
     * Can be overridden for an "On export finished" action.
     */
    public void onExportFinished() {

    }

    /**
     * Display a progress dialog that tracks an asynchronous task that exports the specified
     * site's lights.
     */
    public void showExportProgressDialog() {
        mExportProgressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);

        if (mTaskFragment.singleLightExport()) {
            mExportProgressDialog.setTitle("Exporting Light");
        }
        else {
            mExportProgressDialog.setTitle("Exporting Lights");
        }
        mExportProgressDialog.setMessage("Connecting to SimplySnap...");
        mExportProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mExportProgressDialog.setProgress(0);

        if (mTaskFragment.singleLightExport()) {
            mExportProgressDialog.setMax(1);
        }
        else {
            mExportProgressDialog.setMax(mTaskFragment.origUnexportedLights());
        }

        mExportProgressDialog.setCancelable(false);

        mExportProgressDialog.setButton(
            ProgressDialog.BUTTON_NEGATIVE,
            "Cancel",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog.
                    mTaskFragment.cancelTask();
                }
            });

        mExportProgressDialog.show();
    }

    /**
     * Invoked on the UI thread before starting the export lights task.
     * @param siteData Is the site's data, to be exported by the task.
     */
    public void onExportPreExecute(
        final SiteData siteData) {
        // Build a list of unexported lights.
        mLightsToExport.clear();

        for (LightData ld : siteData.mLightData) {
            if (!ld.mLightExported) {
                mLightsToExport.add(ld);
            }
        }

        showExportProgressDialog();
    }

    /**
     * Invoked on the UI thread after a call to publishProgress.
     *
     * @param progress The number of lights exported thus far. A negative number indicates
     *                 that the task is in the process of connecting to SimplySnap.
     */
    public void onExportProgressUpdate(
        int progress) {
        if (mExportProgressDialog == null) {
            showExportProgressDialog();
        }

        if (progress < 0) {
            mExportProgressDialog.setMessage("Connecting to SimplySnap...");
        }

        if (progress == 0) {
            mExportProgressDialog.setMessage("Light export in progress...");
        } else {
            mExportProgressDialog.setProgress(progress);
        }
    }

    /**
     * Runs on the UI thread after cancel(boolean) is invoked and doInBackground(Object[])
     * has finished.
     */
    public void onExportCancelled() {
        if (mExportProgressDialog != null) {
            mExportProgressDialog.dismiss();
        }
    }

    /**
     * Invoked on the UI thread after the background export task has completed.
     *
     * @param result The number of exported lights, or negative upon failure. The negative value
     *               indicates what type of error occurred.
     * @param lightData The single light's data when only one light was exported, otherwise null.
     * @param remainingLights The number of remaining unexported lights.
     */
    public void onExportPostExecute(
        Integer result,
        LightData lightData,
        int remainingLights) {

        if (mExportProgressDialog != null) {
            mExportProgressDialog.dismiss();
        }

        // Display a message box reporting export status.
        String msg;

        Logger.logEvent(this, TAG, "Export result value: " + Integer.toString(result) + ".");

        if (result < 0) {
            // Display error-specific messages.
            if (result == ExportLightsTaskFragment.RESULT_INVALID_LOGIN) {
                msg = "Login failed.  Check user and password in the settings.";
            } else {
                msg = "Unable to connect to the server.  Check the IP address in the settings.";
            }
        } else {
            if (lightData != null) {
                // Single light export-- check if the light failed to export.
                if (result > 0) {
                    msg = "Light successfully exported.";
                } else {
                    // The light failed to export, display the last error for this light.
                    msg = "Light export failed with the following error:" + "\n" + "\n" +
                        lightData.mLightExportErrorMessage;
                }
            } else {
                msg = "All lights successfully exported.";

                // Check if any lights did not export.
                if (remainingLights > 0) {
                    msg = Integer.toString(result) + " of " +
                        Integer.toString(result + remainingLights) + " lights successfully " +
                        "exported.";

                    // Use a list of unique error messages to generate the exported lights result
                    // message.
                    Hashtable<String, Boolean> errors = new Hashtable<String, Boolean>();

                    // Iterate over the list of lights that were exported to SimplySnap.
                    for (LightData ld : mLightsToExport) {
                        // Skip any lights that were successfully exported.
                        if (!ld.mLightExported) {
                            errors.put(ld.mLightExportErrorMessage, true);
                        }
                    }

                    msg += "\n" + "\n";

                    // Indicate if all of the lights generated the same message.
                    if (errors.size() == 1) {
                        Enumeration<String> keys = errors.keys();
                        String error = keys.nextElement();

                        if (remainingLights > 1) {
                            msg += "All unexported lights failed with this message:" + "\n" +
                                "\n" +
                                error;
                        } else {
                            msg += "The unexported light failed with this message:" + "\n" +
                                "\n" +
                                error;
                        }
                    } else {
                        msg += "The " + Integer.toString(remainingLights) + " unexported lights " +
                            "failed with " + Integer.toString(errors.size()) + " " + "different " +
                            "messages.\n\n";
                        msg += "View each light's details for the specific error message.";
                    }
                }
            }
        }

        Logger.logEvent(this, TAG, "Export result msg: " + msg);

        // Use the Builder class for convenient dialog construction.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

        onExportFinished();
    }
}
