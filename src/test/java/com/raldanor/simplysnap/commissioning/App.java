package com.raldanor.simplysnap.commissioning;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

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
        SiteListActivity activity = Robolectric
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

    /** The newest dialog shown whose message starts so. */
    static Dialog dialog(String messageStart) {
        List<Dialog> dialogs = dialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (message(dialog).startsWith(messageStart)) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog saying " + messageStart);
    }

    /** The showing dialogs, newest last. */
    static List<Dialog> dialogs() {
        return ShadowDialog.getShownDialogs();
    }

    /** The dialog's message; a progress dialog holds it in a second message view. */
    static String message(Dialog dialog) {
        return message(dialog.getWindow().getDecorView());
    }

    /** The access code dialog, while it shows. */
    static Dialog accessCodeDialog() {
        List<Dialog> showing = showing(R.id.accessCodeEditText);
        return showing.isEmpty() ? null : showing.get(0);
    }

    /** The dialogs showing that hold the view. */
    static List<Dialog> showing(int viewId) {
        List<Dialog> showing = new java.util.ArrayList<>();
        for (Dialog dialog : dialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null && !showing.contains(dialog)) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    /** The activity created again, as after a rotation; found through its retained task fragment. */
    static <T extends BaseActivity> T rotate(T activity) {
        activity.recreate();
        idle();
        @SuppressWarnings("unchecked")
        T recreated = (T) activity.mTaskFragment.getActivity();
        return recreated;
    }

    private static String message(View root) {
        for (View view : views(root)) {
            if (view.getId() == android.R.id.message && view instanceof TextView
                    && ((TextView) view).getText().length() > 0) {
                return ((TextView) view).getText().toString();
            }
        }
        return "";
    }

    static String title(Dialog dialog) {
        TextView view = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return view.getText().toString();
    }

    static void click(Dialog dialog, int which) {
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** Holds the app's AsyncTasks until runTasks, so a test sees them in progress. */
    static final List<Runnable> TASKS = new java.util.ArrayList<>();

    static void holdTasks() {
        TASKS.clear();
        ShadowPausedAsyncTask.overrideExecutor(TASKS::add);
    }

    static void runTasks() {
        for (Runnable task : new java.util.ArrayList<>(TASKS)) {
            task.run();
        }
        TASKS.clear();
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

    /** A site with the given lights, of which the first exported ones are marked exported. */
    static SiteData site(String name, int lights, int exported) {
        SiteData site = new SiteData();
        site.mSiteName = name;
        for (int i = 0; i < lights; i++) {
            LightData light = new LightData();
            light.mLightName = name + " light " + (i + 1);
            light.mLightMacAddress = String.format("0A0B%02X", i);
            light.mLightLatitude = 34.0 + i * 0.001;
            light.mLightLongitude = -84.0 - i * 0.001;
            light.mLightExported = i < exported;
            site.mLightData.add(light);
        }
        state().mDataManager.addNewSite(site);
        return site;
    }

    /** Taps an entry of the bottom sheet that is showing. */
    static void sheet(String title) {
        Dialog sheet = dialog();
        AdapterView<?> grid = find(sheet.getWindow().getDecorView(), AdapterView.class);
        for (int i = 0; i < grid.getCount(); i++) {
            if (title.equals(((MenuItem) grid.getItemAtPosition(i)).getTitle().toString())) {
                grid.performItemClick(null, i, grid.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no sheet entry " + title);
    }

    /** Focuses the field as a finger on it does; Robolectric keeps the activity's focus apart. */
    static void focus(View field) {
        field.requestFocus();
        Shadows.shadowOf((Activity) field.getContext()).setCurrentFocus(field);
    }

    /** Picks a suggestion from the field's drop-down list. */
    static void pick(AutoCompleteTextView field, int position) {
        field.showDropDown();
        idle();
        ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
        popup.performItemClick(position);
        idle();
    }

    /** Taps an entry of the popup menu that is showing. */
    static void popup(int id) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        idle();
    }

    static <T> T find(View root, Class<T> type) {
        for (View view : views(root)) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    static String dataFile() throws java.io.IOException {
        return file("data.txt");
    }

    static String file(String name) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(
                new java.io.File(state().getFilesDir(), name).toPath()), "UTF-8");
    }

    /** The app created again over the same files, as after a restart. */
    static ApplicationState restart() {
        ApplicationState app = new ApplicationState();
        ReflectionHelpers.callInstanceMethod(android.app.Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, state().getBaseContext()));
        app.onCreate();
        return app;
    }

    /** Idles the main looper until the condition holds, as background work ends. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the app menu of the action bar and taps an entry. */
    static void menu(Activity activity, int id) {
        activity.getActionBar().getCustomView().findViewById(R.id.actionBarMenuImageView).performClick();
        popup(id);
    }

    /** Lets timed work end: scene transitions and tap detection. */
    static void settle() {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Opens the site's details from its row in the list. */
    static SiteDetailsActivity details(SiteData site) {
        SiteListActivity list = start();
        DataManager data = state().mDataManager;
        int row = 0;
        while (data.getSiteDataByIndex(row) != site) {
            row++;
        }
        ((ViewGroup) list.findViewById(R.id.siteListRecyclerView)).getChildAt(row).performClick();
        SiteDetailsActivity details = next(list, SiteDetailsActivity.class);
        settle();
        return details;
    }

    static MapView map(Activity details) {
        return find(details.findViewById(R.id.lightDetailsMapViewFrame), MapView.class);
    }

    /** Where the marker shows on the map, after a frame is drawn as the screen would. */
    static PointF onScreen(Activity details, Marker marker) {
        View window = details.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        return marker.getPositionOnScreen(map(details).getProjection(), null);
    }

    static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger's tap on the map at a point of its view. */
    static void tapMap(Activity details, float x, float y) {
        MapView map = map(details);
        long down = SystemClock.uptimeMillis();
        touch(map, down, MotionEvent.ACTION_DOWN, x, y);
        touch(map, down, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    static void tapMarker(Activity details, Marker marker) {
        PointF point = onScreen(details, marker);
        tapMap(details, point.x, point.y - marker.getHeight() / 4f);
    }

    /** The scanner the activity started, with the request code it used. */
    static Intent scanner(Activity from, int requestCode) {
        ShadowActivity.IntentForResult started;
        do {
            started = Shadows.shadowOf(from).getNextStartedActivityForResult();
        } while (!started.intent.getComponent().getClassName().equals(CaptureActivity.class.getName()));
        if (started.requestCode != requestCode) {
            throw new AssertionError("request code " + started.requestCode);
        }
        return started.intent;
    }

    /** Answers the scanner stand-in through its fields and one of its buttons. */
    static void answer(Activity from, Intent request, String button, String mac, String type) {
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        List<View> views = views(scanner.getWindow().getDecorView());
        for (View view : views) {
            if (view instanceof EditText) {
                ((EditText) view).setText(((EditText) view).getHint().toString().startsWith("MAC") ? mac : type);
            }
        }
        for (View view : views) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(button)) {
                view.performClick();
            }
        }
        ShadowActivity result = Shadows.shadowOf(scanner);
        Shadows.shadowOf(from).receiveResult(request, result.getResultCode(), result.getResultIntent());
        settle();
    }

    /** The view and all views below it, parents before their children. */
    private static List<View> views(View root) {
        List<View> views = new java.util.ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int child = 0; child < group.getChildCount(); child++) {
                    views.add(group.getChildAt(child));
                }
            }
        }
        return views;
    }

    /** Sets the gateway's address, user and password through the Settings dialog. */
    static void settings(Activity activity, String address, String user, String password) {
        menu(activity, R.id.settings);
        idle();
        Dialog dialog = dialog();
        type(dialog, R.id.settingsIpAddressEditText, address);
        type(dialog, R.id.settingsUserNameEditText, user);
        type(dialog, R.id.settingsPasswordEditText, password);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Waits for the export task to end and returns the message it shows. */
    static String exportResult(BaseActivity activity) {
        waitFor(() -> !activity.mTaskFragment.exportInProgress());
        return message(dialog());
    }
}
