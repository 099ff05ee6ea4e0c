/*
 * Robolectric tests that drive the app the way a user would, through the App helpers. They cover
 * the app menu (about, settings, support email), the action bar's logo and back icon, and the
 * access-code check. App.holdTasks keeps AsyncTasks queued until App.runTasks, so a test can see
 * the progress dialogs and rotate the activity mid-check. App.restart builds a fresh
 * ApplicationState over the same files, which shows that settings and keys were stored and not
 * just kept in memory.
 */
package com.raldanor.simplysnap.commissioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/**
 * AppTestRunner keeps the class path's org.apache.http classes for the app inside the sandbox.
 */
@RunWith(AppTestRunner.class)
public class AppMenuTest {
    @Test
    public void aboutShowsTheVersion() {
        SiteListActivity activity = App.start();

        App.menu(activity, R.id.aboutApp);

        // The whole message is compared, so any change to the app name, version or blank line
        // fails here.
        assertEquals("Lighting Commissioning\n\nVersion 1.0.0", App.message(App.dialog()));
    }

    @Test
    public void settingsShowStoredValuesAndSaveKeepsTheTypedOnes() {
        SiteListActivity activity = App.start();

        App.menu(activity, R.id.settings);
        // The looper is idled once more so pending main-thread work has run before the latest
        // dialog is read.
        App.idle();
        Dialog dialog = App.dialog();
        // The fields open with the values DataManager holds, here those of a fresh start.
        assertEquals("192.168.55.1", App.text(dialog, R.id.settingsIpAddressEditText));
        assertEquals("snap", App.text(dialog, R.id.settingsUserNameEditText));
        assertEquals("qwerty", App.text(dialog, R.id.settingsPasswordEditText));
        // An address with a port must come back exactly as typed.
        App.type(dialog, R.id.settingsIpAddressEditText, "127.0.0.1:8443");
        App.type(dialog, R.id.settingsUserNameEditText, "field");
        App.type(dialog, R.id.settingsPasswordEditText, "secret");
        App.click(dialog, DialogInterface.BUTTON_POSITIVE);

        // A second ApplicationState over the same files proves the values were written to storage.
        DataManager restored = App.restart().mDataManager;
        assertEquals("127.0.0.1:8443", restored.mDefaultSimplySnapIpAddress);
        assertEquals("field", restored.mDefaultSimplySnapUserName);
        assertEquals("secret", restored.mDefaultSimplySnapPassword);
    }

    /**
     * Opens the support dialog, sets both attachment boxes the same way and confirms. Returns the
     * send intent from inside the chooser, or null when no activity was started.
     */
    private static Intent sendSupportEmail(SiteListActivity activity, boolean attach) {
        App.menu(activity, R.id.support);
        App.idle();
        Dialog dialog = App.dialog();
        assertEquals("Support email:\nsupport@example.com", App.text(dialog, R.id.supportEmailTextView));
        ((CheckBox) dialog.findViewById(R.id.supportAttachDataFileCheckBox)).setChecked(attach);
        ((CheckBox) dialog.findViewById(R.id.supportAttachLogFileCheckBox)).setChecked(attach);
        App.click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void supportEmailAttachesDataAndLog() throws Exception {
        // One site is added and stored so a data file exists for the dump to copy.
        App.site("Depot", 1, 0);
        App.state().storeState();
        SiteListActivity activity = App.start();

        Intent email = sendSupportEmail(activity, true);

        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Lighting Commissioning support request", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("App:\tsynapse\nVersion:\t1.0.0\n\nPlease describe the problem here.",
                email.getStringExtra(Intent.EXTRA_TEXT));
        // The attachments come in a fixed order: the data dump first, then the log.
        ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File data = new File(Environment.getExternalStorageDirectory(), "lighting_data_dump.json");
        File log = new File(Environment.getExternalStorageDirectory(), "lighting_log_dump.txt");
        assertEquals(Uri.fromFile(data), files.get(0));
        assertEquals(Uri.fromFile(log), files.get(1));
        // The JSON dump must match the app's data file text for text.
        assertEquals(App.dataFile(), new String(java.nio.file.Files.readAllBytes(data.toPath()), "UTF-8"));
        // The log dump holds the line written when the dialog was shown, so entries logged just
        // before the dump are included.
        assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8")
                .contains("Showing the support dialog."));
    }

    @Test
    public void supportEmailWithoutAttachmentsOrWithoutEmailClient() {
        SiteListActivity activity = App.start();

        // With both boxes unchecked, the stream list is present but empty.
        assertTrue(sendSupportEmail(activity, false).getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());

        // checkActivities(true) makes Robolectric refuse to start intents that nothing resolves,
        // as on a device without a mail app; the app then shows a toast and starts nothing.
        Shadows.shadowOf(App.state()).checkActivities(true);
        assertEquals(null, sendSupportEmail(activity, true));
        assertEquals("The email was not sent.  No email clients are installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoOpensTheCompanySite() {
        SiteListActivity activity = App.start();

        // The logo is a view in the action bar's custom view, not a menu item.
        activity.getActionBar().getCustomView().findViewById(R.id.actionBarLogoImageView).performClick();

        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.example.com/"), intent.getData());
    }

    @Test
    public void detailsShowTheBackIconThatReturns() {
        App.site("Depot", 0, 0);
        SiteListActivity activity = App.start();
        activity.<android.support.v7.widget.RecyclerView>findViewById(R.id.siteListRecyclerView)
                .getChildAt(0).performClick();
        SiteDetailsActivity details = App.next(activity, SiteDetailsActivity.class);

        android.widget.ImageView back = details.getActionBar().getCustomView().findViewById(R.id.actionBarMenuImageView);
        // getCreatedFromResId shows which drawable the details screen loaded into the menu image
        // view, here the back arrow.
        assertEquals(R.drawable.ic_action_back, Shadows.shadowOf(back.getDrawable()).getCreatedFromResId());
        back.performClick();
        assertTrue(details.isFinishing());
    }

    @Test
    public void accessCodeIsRefusedWithoutAConnectionAndAskedAgain() {
        // A rotation right after start must leave one access-code dialog, not one per activity
        // instance.
        SiteListActivity activity = App.rotate(App.start());
        assertEquals(1, App.showing(R.id.accessCodeEditText).size());

        // With tasks held, the verification stays pending, so the test can see its dialog and
        // rotate during it.
        App.holdTasks();
        Dialog code = App.accessCodeDialog();
        App.type(code, R.id.accessCodeEditText, "1234-5678");
        App.click(code, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Verifying access code...", App.message(App.dialog()));
        activity = App.rotate(activity);
        // While the check is pending, the recreated activity does not reopen the code dialog.
        assertEquals(null, App.accessCodeDialog());
        // The held check now runs and fails to connect, which brings up the refusal dialog.
        App.runTasks();
        Dialog refused = App.dialog("Unable to connect to the Internet to verify the access code.");
        App.click(refused, DialogInterface.BUTTON_POSITIVE);

        // After the refusal the code is asked for again, no key file is written, the token stays
        // empty and the activity stays open.
        assertTrue(App.accessCodeDialog() != null);
        assertFalse(new File(App.state().getFilesDir(), "pk.txt").exists());
        assertEquals("", App.state().getMapAccessToken());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelLeavesTheScreenOrTheVerification() {
        SiteListActivity activity = App.start();

        App.holdTasks();
        App.click(App.accessCodeDialog(), DialogInterface.BUTTON_POSITIVE);
        // Negative on the verifying dialog goes through a cancelling dialog; once the looper is
        // idled, that dialog is closed and the code dialog is back.
        App.click(App.dialog("Verifying access code..."), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(App.dialog("Cancelling...").isShowing());
        assertTrue(App.accessCodeDialog() != null);

        // Negative on the code dialog itself leaves the app, so the activity finishes.
        App.click(App.accessCodeDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedKeyIsCheckedInTheBackgroundAndTheListStaysUsable() {
        // With a stored code, start-up checks it in the background instead of asking for it.
        App.state().applyAccessCode("1234-5678");
        App.holdTasks();
        SiteListActivity activity = App.rotate(App.start());

        assertEquals(null, App.accessCodeDialog());
        Dialog verifying = App.dialog("Verifying access code...");
        App.runTasks();
        // A failed background check is only a warning: the verifying dialog closes and a notice
        // about maps follows.
        assertFalse(verifying.isShowing());
        Dialog failed = App.dialog();
        assertEquals("Unable to connect to the Internet.  Maps may not be available.", App.message(failed));
        App.click(failed, DialogInterface.BUTTON_POSITIVE);
        // The Add Site dialog opening after the warning shows the list still takes input.
        activity.findViewById(R.id.addSiteFloatingActionButton).performClick();
        App.idle();
        assertEquals("Add Site", App.title(App.dialog()));
    }

    @Test
    public void storedCodeGivesTheSameTokenAndCodesDiffer() {
        ApplicationState state = App.state();
        // The conversion must give the same token each time, because the restored key is compared
        // with it below.
        String token = state.convertAccessCodeToToken("1234-5678");

        state.applyAccessCode("1234-5678");
        // The restarted app reads the stored key back; true means one was found.
        assertTrue(App.restart().loadMapboxKey());
        assertEquals(token, state.getMapAccessToken());
        // Codes that differ in one digit must give different tokens.
        assertNotEquals(token, state.convertAccessCodeToToken("1234-5679"));
    }
}
