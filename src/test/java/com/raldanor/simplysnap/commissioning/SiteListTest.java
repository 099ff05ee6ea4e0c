/*
 * Robolectric tests of SiteListActivity and the DataManager behind it. Sites come from App.site
 * and the list starts with App.start. Tests drive rows, row menu sheets, dialogs, the sort popup,
 * search and the location prompt, then check rows, App.state() and the saved data file. The last
 * tests call DataManager, SiteData and createIncrementalName directly for the sorting, JSON
 * loading and naming rules.
 */
package com.raldanor.simplysnap.commissioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(AppTestRunner.class)
public class SiteListTest {
    /**
     * Row view at a screen position of the site list; row 0 is the site added last unless a sort
     * has been chosen.
     */
    private static View row(SiteListActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.siteListRecyclerView);
        return list.getChildAt(position);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowNameBulbAndBadge() {
        App.site("Empty", 0, 0);
        App.site("Done", 3, 3);
        // Open was added last, so it is row 0. Its badge reads 2 for three lights with one
        // exported, and Empty, added first, shows no badge.
        App.site("Open", 3, 1).mSiteDescription = "East gate";
        SiteListActivity activity = App.start();

        assertEquals(View.GONE, activity.findViewById(R.id.noSitesHintImageView).getVisibility());
        View open = row(activity, 0);
        assertEquals("Open", rowText(open, R.id.siteNameTextView));
        assertEquals("East gate", rowText(open, R.id.siteDescriptionTextView));
        assertEquals("2", rowText(open, R.id.siteListLightCountTextView));
        assertEquals("3", rowText(row(activity, 1), R.id.siteListLightCountTextView));
        assertEquals(View.INVISIBLE, row(activity, 2).findViewById(R.id.siteListLightCountTextView).getVisibility());
    }

    @Test
    public void noSitesShowsHintAndHidesSortBar() {
        SiteListActivity activity = App.start();

        // Without sites the hint shows and the sort-and-search bar is removed from the layout.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noSitesHintImageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sortSearchSiteLinearLayout).getVisibility());
    }

    @Test
    public void addSiteChecksNameAndPutsSiteFirst() throws Exception {
        // North Yard 1 becomes the last created name, so the dialog proposes North Yard 2. That
        // name already exists, so OK is disabled and the duplicate note shows.
        App.site("North Yard 2", 0, 0);
        App.site("North Yard 1", 0, 0);
        SiteListActivity activity = App.start();

        activity.findViewById(R.id.addSiteFloatingActionButton).performClick();
        App.idle();
        AlertDialog dialog = (AlertDialog) App.dialog();
        assertEquals("Add Site", App.title(dialog));
        assertEquals("North Yard 2", App.text(dialog, R.id.siteAddNameEditText));
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.siteDuplicateNameTextView).getVisibility());
        // A name made of a single space also keeps OK disabled.
        App.type(dialog, R.id.siteAddNameEditText, " ");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        App.type(dialog, R.id.siteAddNameEditText, "South Yard");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The new site goes to row 0, becomes the last created name and is written to the data
        // file.
        App.click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("South Yard", rowText(row(activity, 0), R.id.siteNameTextView));
        assertEquals("South Yard", App.state().mDataManager.mLastCreatedSiteName);
        assertTrue(App.dataFile().contains("\"South Yard\""));
    }

    @Test
    public void renameSiteFromRowMenu() throws Exception {
        App.site("Depot", 0, 0);
        App.site("Harbour", 0, 0);
        SiteListActivity activity = App.start();

        row(activity, 0).findViewById(R.id.siteListMenuImageView).performClick();
        App.sheet("Rename");
        AlertDialog dialog = (AlertDialog) App.dialog();
        assertEquals("Harbour", App.text(dialog, R.id.siteRenameEditText));
        // Renaming to another site's name disables OK; Marina then updates the row, the search
        // suggestions and the data file.
        App.type(dialog, R.id.siteRenameEditText, "Depot");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        App.type(dialog, R.id.siteRenameEditText, "Marina");
        App.click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Marina", rowText(row(activity, 0), R.id.siteNameTextView));
        AutoCompleteTextView search = activity.findViewById(R.id.siteSearchAutoCompleteTextView);
        assertEquals("Marina", search.getAdapter().getItem(0));
        assertTrue(App.dataFile().contains("\"Marina\""));

        row(activity, 0).findViewById(R.id.siteListMenuImageView).performClick();
        App.sheet("Rename");
        App.type(App.dialog(), R.id.siteRenameEditText, "Quay");
        // The rename dialog is open with Quay typed when the activity is rotated. The dialog shown
        // afterwards still holds the edit, and OK applies it to the new activity.
        activity = App.rotate(activity);
        App.click(App.showing(R.id.siteRenameEditText).get(0), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Quay", rowText(row(activity, 0), R.id.siteNameTextView));
    }

    @Test
    public void deleteLastSiteBringsHintBack() throws Exception {
        App.site("Depot", 0, 0);
        SiteListActivity activity = App.start();

        row(activity, 0).findViewById(R.id.siteListMenuImageView).performClick();
        App.sheet("Delete");
        Dialog confirm = App.dialog();
        assertEquals("Are you sure you want to delete site Depot?", App.message(confirm));
        App.click(confirm, DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, App.state().mDataManager.numSites());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noSitesHintImageView).getVisibility());
        // No site_name key is left in the data file, which shows the deletion was written out.
        assertFalse(App.dataFile().contains("\"site_name\""));
    }

    @Test
    public void sortPopupSortsAndSameChoiceReverses() {
        App.site("beta", 0, 0);
        App.site("Alpha", 0, 0);
        App.site("gamma", 0, 0);
        SiteListActivity activity = App.start();

        activity.onSortClicked(activity.findViewById(R.id.sortSearchSiteLinearLayout));
        // Choosing name sorting puts Alpha first; choosing it again reverses the order to put
        // gamma first and stores descending as the last sort type.
        App.popup(R.id.sortSiteName);
        assertEquals("Alpha", rowText(row(activity, 0), R.id.siteNameTextView));
        activity.onSortClicked(activity.findViewById(R.id.sortSearchSiteLinearLayout));
        App.popup(R.id.sortSiteName);
        assertEquals("gamma", rowText(row(activity, 0), R.id.siteNameTextView));
        assertEquals(DataManager.SORT_TYPE_NAME_DESCENDING, App.state().mDataManager.mLastSortType);
    }

    @Test
    public void searchSuggestsSiteNamesAndOpensThePickedSite() {
        App.site("Depot", 2, 0);
        SiteData harbour = App.site("Harbour", 1, 0);
        SiteListActivity activity = App.start();

        AutoCompleteTextView search = activity.findViewById(R.id.siteSearchAutoCompleteTextView);
        search.setText("Har");
        App.idle();
        // Har matches only Harbour, and picking it opens details with Harbour current and its name
        // in the action bar title.
        assertEquals(1, search.getAdapter().getCount());
        App.pick(search, 0);

        SiteDetailsActivity details = App.next(activity, SiteDetailsActivity.class);
        assertEquals(harbour, App.state().mCurrentSiteData);
        assertEquals("Harbour", ((TextView) details.getActionBar().getCustomView()
                .findViewById(R.id.actionBarTitleTextView)).getText().toString());
    }

    @Test
    public void siteOpensFromItsRowAndFromDetailsInItsMenu() {
        SiteData depot = App.site("Depot", 1, 0);
        SiteListActivity activity = App.start();

        row(activity, 0).performClick();
        App.next(activity, SiteDetailsActivity.class);
        assertEquals(depot, App.state().mCurrentSiteData);

        // Clearing the current site shows that the Details item sets it again, not the earlier row
        // click.
        App.state().mCurrentSiteData = null;
        row(activity, 0).findViewById(R.id.siteListMenuImageView).performClick();
        App.sheet("Details");
        App.next(activity, SiteDetailsActivity.class);
        assertEquals(depot, App.state().mCurrentSiteData);
    }

    @Test
    public void exportWithNothingLeftSaysSo() {
        // Both lights are exported, so Export reports that there is nothing to send.
        App.site("Depot", 2, 2);
        SiteListActivity activity = App.start();

        row(activity, 0).findViewById(R.id.siteListMenuImageView).performClick();
        App.sheet("Export");

        assertEquals("Site Depot has no unexported lights.", App.message(App.dialog()));
    }

    @Test
    public void locationOffOffersTheLocationSettings() {
        ShadowLocationManager location = Shadows.shadowOf((LocationManager)
                App.state().getSystemService(Context.LOCATION_SERVICE));
        // With both the GPS and network providers off, the list asks for location; Positive starts
        // the system location settings screen.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SiteListActivity activity = App.start();

        Dialog prompt = App.dialog("Location information is not available.");
        App.click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                Shadows.shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void restartRestoresSitesLightsSettingsAndNamesAndLogsChanges() throws Exception {
        SiteData depot = App.site("Depot", 2, 1);
        depot.mLightData.get(1).mLightExportErrorMessage = "refused";
        DataManager data = App.state().mDataManager;
        data.mLastCreatedLightName = "Pole 7";
        data.mDefaultSimplySnapIpAddress = "127.0.0.1:8443";
        data.mDefaultSimplySnapUserName = "field";
        data.mDefaultSimplySnapPassword = "secret";
        // storeState writes everything set above before App.restart reloads it.
        App.state().storeState();

        DataManager restored = App.restart().mDataManager;

        assertEquals("Depot", restored.mLastCreatedSiteName);
        assertEquals("Pole 7", restored.mLastCreatedLightName);
        assertEquals("127.0.0.1:8443", restored.mDefaultSimplySnapIpAddress);
        assertEquals("field", restored.mDefaultSimplySnapUserName);
        assertEquals("secret", restored.mDefaultSimplySnapPassword);
        // The fixture's second light is the unexported one, with MAC 0A0B01 and longitude -84.001,
        // and it keeps its export error across the restart.
        SiteData site = restored.getSiteDataByIndex(0);
        assertEquals(depot.mSiteId, site.mSiteId);
        assertEquals(depot.mCreationTimestamp, site.mCreationTimestamp);
        LightData light = site.getLightDataByIndex(1);
        assertEquals("0A0B01", light.mLightMacAddress);
        assertEquals(-84.001, light.mLightLongitude, 0);
        assertFalse(light.mLightExported);
        assertEquals("refused", light.mLightExportErrorMessage);
        assertTrue(site.getLightDataByIndex(0).mLightExported);

        SiteListActivity activity = App.start();
        row(activity, 0).findViewById(R.id.siteListMenuImageView).performClick();
        App.sheet("Delete");
        App.click(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        // The log holds a startup line with the version, and for the deletion a line of date, time
        // to milliseconds, class name, padding spaces and the message.
        String log = App.file("log.txt");
        assertTrue(log.contains("Application started.  Version: 1.0.0."));
        assertTrue(log.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} SiteListActivity +Deleted site Depot\\..*"));
    }

    @Test
    public void incrementalNamesCountOnFromATrailingNumber() {
        SiteListActivity activity = App.start();

        // createIncrementalName adds one to a trailing number, growing its digits as needed, as in
        // Pole_9 to Pole_10. It appends " 1" when the name does not end in a digit, as with
        // Site_Name or luxaire 8967SR. Digits directly after a letter count too, so A8967 becomes
        // A8968.
        assertEquals("North Yard 3", activity.createIncrementalName("North Yard 2"));
        assertEquals("Pole_10", activity.createIncrementalName("Pole_9"));
        assertEquals("Site_Name 1", activity.createIncrementalName("Site_Name"));
        assertEquals("luxaire 8967SR 1", activity.createIncrementalName("luxaire 8967SR"));
        assertEquals("A8968", activity.createIncrementalName("A8967"));
    }

    @Test
    public void everySortKindOrdersAndItsReverseInverts() {
        DataManager data = new DataManager();
        // Sites a, b and c get names b, A and c; created times 30, 10 and 20; modified times 10,
        // 30 and 20; and 1, 3 and 2 unexported lights. Each sort therefore has one distinct order:
        // last modified, for example, puts b (30) before c (20) before a (10).
        SiteData a = sortable(data, "b", 30, 10, 1);
        SiteData b = sortable(data, "A", 10, 30, 3);
        SiteData c = sortable(data, "c", 20, 20, 2);
        Object[][] expected = {
            {DataManager.SORT_TYPE_NAME_ASCENDING, b, a, c},
            {DataManager.SORT_TYPE_NAME_DESCENDING, c, a, b},
            {DataManager.SORT_TYPE_LAST_MODIFIED, b, c, a},
            {DataManager.SORT_TYPE_LAST_MODIFIED_REVERSE, a, c, b},
            {DataManager.SORT_TYPE_LAST_CREATED, a, c, b},
            {DataManager.SORT_TYPE_LAST_CREATED_REVERSE, b, c, a},
            {DataManager.SORT_TYPE_UNEXPORTED_LIGHTS, b, c, a},
            {DataManager.SORT_TYPE_UNEXPORTED_LIGHTS_REVERSE, a, c, b},
        };
        for (Object[] row : expected) {
            // The message names the sort constant that failed.
            data.sortSites((Integer) row[0]);
            for (int i = 0; i < 3; i++) {
                assertEquals("sort " + row[0], row[i + 1], data.getSiteDataByIndex(i));
            }
        }
    }

    private static SiteData sortable(DataManager data, String name, long created, long modified, int unexported) {
        SiteData site = new SiteData();
        site.mSiteName = name;
        // Timestamps are set after addNewSite so that it does not replace them; each plain
        // LightData counts as unexported, as the unexported-lights orders show.
        data.addNewSite(site);
        site.mCreationTimestamp = created;
        site.mLastModifiedTimestamp = modified;
        for (int i = 0; i < unexported; i++) {
            site.mLightData.add(new LightData());
        }
        return site;
    }

    @Test
    public void storedJsonReadsBackAndUnknownKeysAreSkipped() throws Exception {
        // The JSON has unknown keys at the top level, in app_settings, in a site and in a light,
        // including a null value and a nested object with an array. Loading must skip all of them
        // and still return true.
        String json = "{\"future\": {\"x\": [1, 2]}, \"app_settings\": {\"last_created_site_name\": \"Yard 4\","
                + " \"colour\": \"red\"}, \"site_data\": [{\"site_name\": \"Yard 4\", \"site_id\": 4, \"extra\": true,"
                + " \"light_data\": [{\"light_name\": \"Pole 1\", \"light_exported\": true, \"spare\": null,"
                + " \"light_latitude\": 34.5}]}]}";
        File file = new File(App.state().getFilesDir(), "in.json");
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        DataManager data = new DataManager();
        assertTrue(data.loadFromAppStorage(new FileInputStream(file)));

        assertEquals("Yard 4", data.mLastCreatedSiteName);
        // Keys absent from the JSON keep their defaults, here the default IP address and the site
        // description.
        assertEquals("192.168.55.1", data.mDefaultSimplySnapIpAddress);
        SiteData site = data.getSiteDataByIndex(0);
        assertEquals(4, site.mSiteId);
        assertEquals("Site Description", site.mSiteDescription);
        LightData light = site.getLightDataByIndex(0);
        assertEquals("Pole 1", light.mLightName);
        assertTrue(light.mLightExported);
        assertEquals(34.5, light.mLightLatitude, 0);

        // Writing the data out and loading it again keeps the light name and the site id.
        data.writeToAppStorage(new FileOutputStream(file));
        DataManager again = new DataManager();
        again.loadFromAppStorage(new FileInputStream(file));
        assertEquals("Pole 1", again.getSiteDataByIndex(0).getLightDataByIndex(0).mLightName);
        assertEquals(4, again.getSiteDataByIndex(0).mSiteId);
    }
}
