/*
 * Robolectric tests of SiteDetailsActivity. Each test builds a site with App.site(name, lights,
 * exported) and opens it with App.details. It then drives the light list, the map markers, the add
 * button, the scanner answers and the details form. Finally it checks the LightData, the SiteData,
 * the shared App.state() and the saved data file. The static helpers find views in the activity
 * and call App.settle after each click, so tests read results right away. Form buttons act only
 * once a light is open, through open, scanNew, the search box or a marker, and the scanner must be
 * started before App.answer replies to it.
 */
package com.raldanor.simplysnap.commissioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mapbox.mapboxsdk.overlay.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

@RunWith(AppTestRunner.class)
public class SiteDetailsTest {
    /**
     * Resource id the drawable was created from, so icons can be compared with R.drawable values.
     */
    private static int drawable(Drawable drawable) {
        return Shadows.shadowOf(drawable).getCreatedFromResId();
    }

    /** A text of the light details form (the list rows use some of its ids too). */
    private static String text(SiteDetailsActivity details, int id) {
        return ((TextView) details.findViewById(R.id.lightDetailsLayout).findViewById(id)).getText().toString();
    }

    private static View row(SiteDetailsActivity details, int position) {
        // getChildAt indexes the views currently attached, which match list positions only while
        // the list is unscrolled.
        return ((RecyclerView) details.findViewById(R.id.lightListRecyclerView)).getChildAt(position);
    }

    /** Opens the light of a list row in the details form. */
    private static void open(SiteDetailsActivity details, int position) {
        row(details, position).performClick();
        App.settle();
    }

    private static void click(SiteDetailsActivity details, int id) {
        details.findViewById(id).performClick();
        App.settle();
    }

    private static Spinner types(SiteDetailsActivity details) {
        return details.findViewById(R.id.lightDetailsControllerTypeSpinner);
    }

    private static boolean visible(SiteDetailsActivity details, int id) {
        return details.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the add FAB twice (its menu, then the scanner) and answers the scanner stand-in. */
    private static void scanNew(SiteDetailsActivity details, String button, String mac, String type) {
        // The first tap opens the add menu and the second starts the scanner; App.scanner is given
        // 1 for adding here and 2 for rescans elsewhere in these tests.
        click(details, R.id.addLightFloatingActionButton);
        click(details, R.id.addLightFloatingActionButton);
        App.answer(details, App.scanner(details, 1), button, mac, type);
    }

    private static void gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix goes through the shadow LocationManager, so listeners registered for GPS receive
        // it as an update.
        Shadows.shadowOf((LocationManager) App.state().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * Depot has three lights, one exported, and light 1 carries an export error, which turns
     * marker 1 red and gives row 1 the upload_error icon.
     */
    @Test
    public void mapAndListShowEachLightsState() {
        SiteData site = App.site("Depot", 3, 1);
        site.mLightData.get(1).mLightExportErrorMessage = "refused";
        SiteDetailsActivity details = App.details(site);

        assertEquals(3, details.mMarkers.size());
        assertEquals(R.drawable.orange_marker, drawable(details.mMarkers.get(0).getMarker(0)));
        assertEquals(R.drawable.red_marker, drawable(details.mMarkers.get(1).getMarker(0)));
        int[] bulbs = {R.drawable.bulb_grey, R.drawable.upload_error, R.drawable.bulb_orange};
        for (int i = 0; i < 3; i++) {
            ImageView bulb = row(details, i).findViewById(R.id.lightListBulbImageView);
            assertEquals(bulbs[i], Shadows.shadowOf(bulb.getDrawable()).getCreatedFromResId());
        }
        assertFalse(visible(details, R.id.noLightsHintImageView));

        // A site with no lights shows the hint and hides the whole map-and-list layout, not just
        // the list.
        SiteDetailsActivity empty = App.details(App.site("Empty", 0, 0));
        assertTrue(visible(empty, R.id.noLightsHintImageView));
        assertEquals(View.GONE, empty.findViewById(R.id.siteDetailsMapListLinearLayout).getVisibility());
    }

    @Test
    public void scannedLightIsAddedAtTheLatestFix() throws Exception {
        SiteData site = App.site("Depot", 1, 0);
        // A last created name of Pole 7 makes the proposed name Pole 8, and the GPS fix at 34.25,
        // -84.5 fills the form's coordinates.
        App.state().mDataManager.mLastCreatedLightName = "Pole 7";
        gpsFix(34.25, -84.5);
        SiteDetailsActivity details = App.details(site);

        // The first tap only opens the menu: the export button and both labels become visible.
        click(details, R.id.addLightFloatingActionButton);
        assertTrue(visible(details, R.id.exportLightsFloatingActionButton));
        assertTrue(visible(details, R.id.addLightFloatingActionText));
        assertTrue(visible(details, R.id.exportLightsFloatingActionText));
        click(details, R.id.addLightFloatingActionButton);
        Intent scan = App.scanner(details, 1);
        assertEquals("Scan Light QR code\u00AE", scan.getStringExtra("PROMPT_MESSAGE"));
        // The answer carries button, MAC and controller type; the type string selects the matching
        // spinner item.
        App.answer(details, scan, "Scan", "0a1b2c", "Street Controller");

        assertEquals("0a1b2c", text(details, R.id.lightDetailsMacAddressEditText));
        assertEquals("Street Controller", types(details).getSelectedItem());
        assertEquals("Pole 8", text(details, R.id.lightNameTextView));
        assertEquals("", text(details, R.id.lightDescriptionTextView));
        assertEquals("34.25", text(details, R.id.lightDetailsLatitudeTextView));
        assertEquals("-84.5", text(details, R.id.lightDetailsLongitudeTextView));
        click(details, R.id.lightDetailsDoneButton);

        // New lights go to index 0, ahead of the existing light.
        LightData added = site.getLightDataByIndex(0);
        assertEquals("Pole 8", added.mLightName);
        assertEquals("Street Controller", added.mLightControllerType);
        assertEquals(-84.5, added.mLightLongitude, 0);
        assertEquals(1, added.mLightId);
        // The bottom bar click brings the list back, as it does after a collapse in
        // mapTapsAndBarsCollapseAndRestoreTheScenes.
        click(details, R.id.siteDetailsBottomFrameLayout);
        assertEquals("Pole 8", ((TextView) row(details, 0).findViewById(R.id.lightNameTextView)).getText().toString());
        // Markers keep their own order: the new light is first in the list but is marker 1, after
        // the existing light's marker 0.
        assertEquals(added, details.mMarkers.get(1).getRelatedObject());
        // The quoted MAC in the data file and the name read back after App.restart show that both
        // the light and the last created name were stored.
        assertTrue(App.dataFile().contains("\"0a1b2c\""));
        assertEquals("Pole 8", App.restart().mDataManager.mLastCreatedLightName);
    }

    @Test
    public void manualEntryScanNextAndCancelledScan() {
        SiteData site = App.site("Depot", 0, 0);
        SiteDetailsActivity details = App.details(site);

        // Manual entry returns no MAC and no type, so the field stays empty and the spinner stays
        // at position 0.
        scanNew(details, "Manual entry", "", "");
        assertEquals("", text(details, R.id.lightDetailsMacAddressEditText));
        assertEquals(0, types(details).getSelectedItemPosition());
        ((TextView) details.findViewById(R.id.lightDetailsMacAddressEditText)).setText("00AA11");
        // Scan next saves the typed light and immediately starts another scan, which is answered
        // with Cancel below.
        click(details, R.id.lightDetailsScanNextButton);
        assertEquals(1, site.numLights());

        // Cancelling that scan adds nothing and leaves the list showing with the form hidden.
        App.answer(details, App.scanner(details, 1), "Cancel", "", "");
        assertEquals(1, site.numLights());
        assertFalse(visible(details, R.id.lightDetailsLayout));
        assertTrue(visible(details, R.id.lightListRecyclerView));

        // Relay Controller is spinner position 1; cancelling the form then discards this second
        // light, so the count stays at 1.
        scanNew(details, "Scan", "00AA12", "Relay Controller");
        assertEquals(1, types(details).getSelectedItemPosition());
        click(details, R.id.lightDetailsCancelButton);
        assertEquals(1, site.numLights());
        assertFalse(visible(details, R.id.lightDetailsLayout));
    }

    @Test
    public void macMustBeSixHexDigitsAndUniqueInAnyCase() {
        SiteData site = App.site("Depot", 2, 0);
        SiteDetailsActivity details = App.details(site);

        // The scanned 0a0b01 clashes with the stored MAC of Depot light 2 even though the case
        // differs, so Done shows the clash message instead of adding the light.
        scanNew(details, "Scan", "0a0b01", "");
        click(details, R.id.lightDetailsDoneButton);
        assertEquals("The following light already has that MAC address: Depot light 2", App.message(App.dialog()));
        // Each rejected value fails in one way: five digits, colons, a non-hex G, seven digits.
        for (String bad : new String[] {"0A0B0", "0A:0B:0C", "0A0B0G", "0A0B0C0"}) {
            ((TextView) details.findViewById(R.id.lightDetailsMacAddressEditText)).setText(bad);
            click(details, R.id.lightDetailsDoneButton);
            // The bad value is the assertion message, so a failure names the input.
            assertEquals(bad, App.state().getString(R.string.dialog_msg_invalid_mac), App.message(App.dialog()));
        }
        // Neither the clash nor the bad values added a light.
        assertEquals(2, site.numLights());
        // Cancel closes the form, and the bottom bar click brings the list back before row 0 is
        // opened.
        click(details, R.id.lightDetailsCancelButton);
        click(details, R.id.siteDetailsBottomFrameLayout);
        open(details, 0);
        ((TextView) details.findViewById(R.id.lightDetailsMacAddressEditText)).setText("0A0B01");
        // Save on an existing light runs the same clash check as Done on a new one.
        click(details, R.id.lightDetailsSaveButton);
        assertEquals("The following light already has that MAC address: Depot light 2", App.message(App.dialog()));
        ((TextView) details.findViewById(R.id.lightDetailsMacAddressEditText)).setText("0a0b00");
        // Save succeeds with a MAC no other light has, then closes the form.
        click(details, R.id.lightDetailsSaveButton);
        assertEquals("0a0b00", site.getLightDataByIndex(0).mLightMacAddress);
        assertFalse(visible(details, R.id.lightDetailsLayout));
    }

    @Test
    public void editedLightIsSavedWithItsDraggedPosition() throws Exception {
        SiteData site = App.site("Depot", 2, 0);
        LightData light = site.getLightDataByIndex(0);
        SiteDetailsActivity details = App.details(site);

        // Opening row 0 makes that light the current light in App.state().
        open(details, 0);
        assertEquals(light, App.state().mCurrentLightData);
        // Position 2 is Photocell Controller, as the assertion after Save shows.
        types(details).setSelection(2);
        ((TextView) details.findViewById(R.id.lightDetailsMacAddressEditText)).setText("0C0D0E");
        // The drag starts 5 pixels above the marker's screen point and ends 40 pixels right and 20
        // down. The asserts expect the form to show latitude below 34 and longitude above -84
        // afterwards.
        PointF from = App.onScreen(details, details.mMarkers.get(0));
        // All three events share one down time, as the events of a single gesture do.
        long down = android.os.SystemClock.uptimeMillis();
        App.touch(App.map(details), down, MotionEvent.ACTION_DOWN, from.x, from.y - 5);
        App.touch(App.map(details), down, MotionEvent.ACTION_MOVE, from.x + 20, from.y + 10);
        App.touch(App.map(details), down, MotionEvent.ACTION_UP, from.x + 40, from.y + 20);
        double latitude = Double.parseDouble(text(details, R.id.lightDetailsLatitudeTextView));
        double longitude = Double.parseDouble(text(details, R.id.lightDetailsLongitudeTextView));
        assertTrue(latitude < 34.0);
        assertTrue(longitude > -84.0);
        // Save copies the type, the MAC and the dragged coordinates into the light and moves its
        // marker too.
        click(details, R.id.lightDetailsSaveButton);

        assertEquals("Photocell Controller", light.mLightControllerType);
        assertEquals("0C0D0E", light.mLightMacAddress);
        assertEquals(latitude, light.mLightLatitude, 0);
        assertEquals(longitude, details.mMarkers.get(0).getPoint().getLongitude(), 0);
        assertTrue(App.dataFile().contains("\"0C0D0E\""));
    }

    @Test
    public void lightOpensFromSearchAndFromItsMarker() {
        SiteData site = App.site("Depot", 3, 0);
        SiteDetailsActivity details = App.details(site);

        AutoCompleteTextView search = details.findViewById(R.id.lightSearchAutoCompleteTextView);
        // Focus, the typed text and an idle loop let the suggestion filter run before the first
        // suggestion is picked.
        App.focus(search);
        search.setText("Depot light 2");
        App.idle();
        App.pick(search, 0);
        App.settle();
        // Depot light 2 is light index 1, so each light's number is one above its index.
        assertEquals(site.getLightDataByIndex(1), App.state().mCurrentLightData);
        click(details, R.id.lightDetailsCancelButton);

        // Tapping marker 2 opens light index 2 without going through the list.
        App.tapMarker(details, details.mMarkers.get(2));
        assertEquals(site.getLightDataByIndex(2), App.state().mCurrentLightData);
        assertEquals("Depot light 3", text(details, R.id.lightNameTextView));
    }

    @Test
    public void rescanReplacesMacAndTypeUnlessManual() {
        SiteData site = App.site("Depot", 1, 0);
        SiteDetailsActivity details = App.details(site);
        open(details, 0);

        // Rescan starts the scanner with 2 and its own prompt; the scanned MAC replaces the field
        // while the spinner remains at position 0.
        click(details, R.id.lightDetailsRescanButton);
        Intent rescan = App.scanner(details, 2);
        assertEquals("Rescan Light QR code\u00AE", rescan.getStringExtra("PROMPT_MESSAGE"));
        App.answer(details, rescan, "Scan", "0F0F0F", "Dimming Controller");
        assertEquals("0F0F0F", text(details, R.id.lightDetailsMacAddressEditText));
        assertEquals(0, types(details).getSelectedItemPosition());
        click(details, R.id.lightDetailsRescanButton);
        // Manual entry during a rescan keeps the earlier MAC and the same current light.
        App.answer(details, App.scanner(details, 2), "Manual entry", "", "");
        assertEquals("0F0F0F", text(details, R.id.lightDetailsMacAddressEditText));
        assertEquals(site.getLightDataByIndex(0), App.state().mCurrentLightData);
    }

    @Test
    public void exportedLightOpensReadOnly() {
        // The only light is already exported, so the form opens with OK in place of Save and with
        // its fields disabled.
        SiteData site = App.site("Depot", 1, 1);
        SiteDetailsActivity details = App.details(site);

        open(details, 0);

        assertTrue(visible(details, R.id.lightDetailsOkButton));
        assertFalse(visible(details, R.id.lightDetailsSaveButton));
        assertFalse(details.findViewById(R.id.lightDetailsMacAddressEditText).isEnabled());
        assertFalse(types(details).isEnabled());
        // Rename is ignored for an exported light: no renameLight fragment is added.
        click(details, R.id.lightDetailsRenameOption);
        assertEquals(null, details.getFragmentManager().findFragmentByTag("renameLight"));
        click(details, R.id.lightDetailsOkButton);
        assertFalse(visible(details, R.id.lightDetailsLayout));
    }

    @Test
    public void renameChecksDuplicatesAndRenamesListMarkerAndSearch() throws Exception {
        SiteData site = App.site("Depot", 2, 0);
        SiteDetailsActivity details = App.details(site);
        open(details, 0);

        click(details, R.id.lightDetailsRenameOption);
        Dialog dialog = App.dialog();
        // The dialog starts with the current name, and typing the other light's name disables OK.
        assertEquals("Depot light 1", App.text(dialog, R.id.lightRenameEditText));
        App.type(dialog, R.id.lightRenameEditText, "Depot light 2");
        assertFalse(((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        App.type(dialog, R.id.lightRenameEditText, "Gate");
        App.type(dialog, R.id.lightDescriptionEditText, "By the gate");
        // One OK updates the light's name and description, its marker title, the search
        // suggestions and the data file.
        App.click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Gate", site.getLightDataByIndex(0).mLightName);
        assertEquals("By the gate", site.getLightDataByIndex(0).mLightDescription);
        assertEquals("Gate", details.mMarkers.get(0).getTitle());
        assertEquals("Gate", ((AutoCompleteTextView) details.findViewById(R.id.lightSearchAutoCompleteTextView))
                .getAdapter().getItem(0));
        assertTrue(App.dataFile().contains("\"Gate\""));

        click(details, R.id.lightDetailsCancelButton);
        // Renaming a light that is not yet added changes only the form: the site still has two
        // lights until Done adds it at index 0.
        scanNew(details, "Scan", "0E0E0E", "");
        click(details, R.id.lightDetailsRenameOption);
        App.type(App.dialog(), R.id.lightRenameEditText, "Corner");
        App.click(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Corner", text(details, R.id.lightNameTextView));
        assertEquals(2, site.numLights());
        click(details, R.id.lightDetailsDoneButton);
        assertEquals("Corner", site.getLightDataByIndex(0).mLightName);
    }

    @Test
    public void deleteRemovesRowMarkerAndSearchTerm() {
        SiteData site = App.site("Depot", 1, 0);
        SiteDetailsActivity details = App.details(site);
        open(details, 0);

        click(details, R.id.lightDetailsDeleteOption);
        Dialog confirm = App.dialog();
        assertEquals("Are you sure you want to delete light Depot light 1?", App.message(confirm));
        App.click(confirm, DialogInterface.BUTTON_POSITIVE);
        App.settle();

        // Deleting the only light empties the markers and the search terms and brings back the
        // no-lights hint.
        assertEquals(0, site.numLights());
        assertTrue(details.mMarkers.isEmpty());
        assertEquals(0, ((AutoCompleteTextView) details.findViewById(R.id.lightSearchAutoCompleteTextView))
                .getAdapter().getCount());
        assertTrue(visible(details, R.id.noLightsHintImageView));
    }

    @Test
    public void leavingWithUnsavedChangesOrWhileAddingAsksFirst() {
        SiteData site = App.site("Depot", 1, 0);
        SiteDetailsActivity details = App.details(site);
        String unsaved = App.state().getString(R.string.dialog_msg_unsaved_light);

        // With nothing changed, back finishes at once.
        open(details, 0);
        details.onBackPressed();
        assertTrue(details.isFinishing());

        details = App.details(site);
        open(details, 0);
        // Changing the type makes the form unsaved, so back shows the dialog, and Negative stays
        // on the activity.
        types(details).setSelection(1);
        details.onBackPressed();
        assertFalse(details.isFinishing());
        App.click(App.dialog(unsaved), DialogInterface.BUTTON_NEGATIVE);
        // After the type is set back, the test collapses and restores the scene and drags the
        // marker. It then leaves through the action bar menu, which still asks first.
        types(details).setSelection(getTypeIndex(details, site));
        App.tapMap(details, 5, 5);
        App.tapMap(details, 5, 5);
        PointF from = App.onScreen(details, details.mMarkers.get(0));
        long down = android.os.SystemClock.uptimeMillis();
        App.touch(App.map(details), down, MotionEvent.ACTION_DOWN, from.x, from.y - 5);
        App.touch(App.map(details), down, MotionEvent.ACTION_UP, from.x + 30, from.y);
        details.getActionBar().getCustomView().findViewById(R.id.actionBarMenuImageView).performClick();
        // Positive leaves without saving: the activity finishes and the current light is cleared.
        App.click(App.dialog(unsaved), DialogInterface.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());
        assertEquals(null, App.state().mCurrentLightData);

        details = App.details(site);
        // A light being added asks first on back even when nothing has been entered.
        scanNew(details, "Manual entry", "", "");
        details.onBackPressed();
        assertFalse(details.isFinishing());
        assertEquals(unsaved, App.message(App.dialog()));
    }

    /**
     * Returns the spinner position whose item equals the controller type of light 0, or -1 when no
     * item matches.
     */
    private static int getTypeIndex(SiteDetailsActivity details, SiteData site) {
        Spinner spinner = types(details);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(site.getLightDataByIndex(0).mLightControllerType)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void mapTapsAndBarsCollapseAndRestoreTheScenes() {
        SiteData site = App.site("Depot", 2, 0);
        SiteDetailsActivity details = App.details(site);

        // The first map tap hides the action bar and the list, and the next tap brings both back.
        App.tapMap(details, 5, 5);
        assertFalse(details.getActionBar().isShowing());
        assertFalse(visible(details, R.id.lightListRecyclerView));
        App.tapMap(details, 5, 5);
        assertTrue(details.getActionBar().isShowing());
        assertTrue(visible(details, R.id.lightListRecyclerView));
        App.tapMap(details, 5, 5);
        // With the scene collapsed, the bottom bar also restores the list.
        click(details, R.id.siteDetailsBottomFrameLayout);
        assertTrue(visible(details, R.id.lightListRecyclerView));

        open(details, 0);
        // With a light open, a map tap hides the form body; the title bar toggles it, and another
        // map tap shows it again.
        App.tapMap(details, 5, 5);
        assertFalse(visible(details, R.id.lightDetailsBody));
        click(details, R.id.lightDetailsTitleBar);
        assertTrue(visible(details, R.id.lightDetailsBody));
        click(details, R.id.lightDetailsTitleBar);
        assertFalse(visible(details, R.id.lightDetailsBody));
        App.tapMap(details, 5, 5);
        assertTrue(visible(details, R.id.lightDetailsBody));
    }

    @Test
    public void newLightsTakeTheNextIdAndComeFirst() {
        SiteData site = new SiteData();
        LightData first = new LightData();
        LightData second = new LightData();
        // addNewLight returns the index the light takes, 0 in both calls here. After first's id is
        // set to 5, second gets 6 and first moves to index 1.
        assertEquals(0, site.addNewLight(first));
        first.mLightId = 5;
        assertEquals(0, site.addNewLight(second));
        assertEquals(6, second.mLightId);
        assertEquals(first, site.getLightDataByIndex(1));

        long modified = site.mLastModifiedTimestamp;
        // Deleting a light the site does not hold returns -1 and leaves the timestamp alone.
        // Deleting first returns its index, 1, and sets a nonzero timestamp.
        assertEquals(-1, site.deleteLight(new LightData()));
        assertEquals(modified, site.mLastModifiedTimestamp);
        assertEquals(1, site.deleteLight(first));
        assertEquals(1, site.numLights());
        assertNotEquals(0, site.mLastModifiedTimestamp);
    }
}
