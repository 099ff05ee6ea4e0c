package com.raldanor.simplysnap.commissioning;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Test helpers: start the app as its manifest does, and read and answer its dialogs. */
final class App {
    private App() {}

    static ApplicationState state() {
        return (ApplicationState) RuntimeEnvironment.getApplication();
    }

    /** The manifest's launcher activity, created and resumed. */
    static SiteListActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SiteListActivity activity = (SiteListActivity) Robolectric
                .buildActivity(SiteListActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The showing dialogs, newest last. */
    static List<Dialog> dialogs() {
        return ShadowDialog.getShownDialogs();
    }

    static String message(Dialog dialog) {
        TextView view = dialog.findViewById(android.R.id.message);
        return view.getText().toString();
    }

    static String title(Dialog dialog) {
        TextView view = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return view.getText().toString();
    }

    static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Starts the activity that from asked for, which must be of the given class. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }
}
