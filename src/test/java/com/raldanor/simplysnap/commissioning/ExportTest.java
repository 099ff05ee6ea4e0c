/*
 * Export tests run against a local Gateway that is built with a user and password, serves at
 * address() and records received requests in lines. listPointedAtGateway types that address and
 * the matching login into Settings. exportFromRowMenu starts an export from a row's bottom sheet.
 * App.exportResult waits until the task fragment reports the export ended and returns the result
 * message. The last test calls onExportPostExecute directly to check the wording for each outcome.
 */
package com.raldanor.simplysnap.commissioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class ExportTest {
    /**
     * The gateway is created in each test that needs one and closed after each test.
     */
    private Gateway gateway;

    @After
    public void stopGateway() {
        if (gateway != null) {
            gateway.close();
        }
    }

    /**
     * The gateway starts before the app so its address can be typed into Settings, and its
     * credentials match so login succeeds.
     */
    private SiteListActivity listPointedAtGateway() throws Exception {
        gateway = new Gateway("field", "secret");
        SiteListActivity list = App.start();
        App.settings(list, gateway.address(), "field", "secret");
        return list;
    }

    private static View row(RecyclerView list, int position) {
        return list.getChildAt(position);
    }

    /**
     * The confirm dialog's title and message are checked before it is accepted, so a wrong dialog
     * fails here.
     */
    private static void exportFromRowMenu(SiteListActivity list, int position) {
        row(list.findViewById(R.id.siteListRecyclerView), position).findViewById(R.id.siteListMenuImageView).performClick();
        App.sheet("Export");
        Dialog confirm = App.dialog();
        assertEquals("Export Lights", App.title(confirm));
        assertEquals(App.state().getString(R.string.dialog_msg_confirm_export), App.message(confirm));
        App.click(confirm, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void siteListExportSendsEachUnexportedLight() throws Exception {
        // Three lights, the first already exported, so two are sent.
        SiteData site = App.site("Depot", 3, 1);
        // A non-ASCII description checks that the text reaches the gateway intact.
        site.getLightDataByIndex(1).mLightDescription = "Mast Ω east";
        SiteListActivity list = listPointedAtGateway();

        exportFromRowMenu(list, 0);
        ProgressDialog progress = (ProgressDialog) App.dialog("Connecting to SimplySnap...");
        // The progress maximum is the number of unexported lights: 3 minus 1 gives 2.
        assertEquals(2, progress.getMax());

        assertEquals("All lights successfully exported.", App.exportResult(list));
        assertEquals(0, site.getNumUnexportedLights());
        // The row badge shows the site's total of 3 lights.
        TextView badge = row(list.findViewById(R.id.siteListRecyclerView), 0).findViewById(R.id.siteListLightCountTextView);
        assertEquals("3", badge.getText().toString());
        // The saved data file must hold only true export flags.
        assertTrue(App.dataFile().contains("\"light_exported\": true"));
        assertFalse(App.dataFile().contains("\"light_exported\": false"));
        App.waitFor(() -> gateway.lines.size() == 2);
        // The first request is for index 1, whose MAC 0A0B01 is sent in lower case, with x as
        // longitude -84.001 and y as latitude 34.001.
        String sent = gateway.lines.get(0);
        for (String field : Arrays.asList("name=Depot light 2", "description=Mast Ω east",
                "type=Light Controller Type", "snapaddr=0a0b01", "x=-84.001", "y=34.001")) {
            assertTrue(sent, sent.contains(field));
        }
    }

    @Test
    public void detailsFabExportsTheSiteAndShowsEachLightsState() throws Exception {
        // Row 0 turns out to be Yard, so the first export sends Yard's light with MAC 0A0B00,
        // which is also the MAC of Depot's first light.
        SiteData site = App.site("Depot", 2, 0);
        SiteData earlier = App.site("Yard", 1, 0);
        SiteListActivity list = listPointedAtGateway();
        exportFromRowMenu(list, 0);
        App.exportResult(list);

        SiteDetailsActivity details = App.details(site);
        // The result below still counts 2 lights, so this press adds no light.
        details.findViewById(R.id.addLightFloatingActionButton).performClick();
        App.settle();
        details.findViewById(R.id.exportLightsFloatingActionButton).performClick();
        App.idle();
        App.click(App.dialog(), DialogInterface.BUTTON_POSITIVE);

        // The gateway refuses Depot's first light because its MAC, 0A0B00, was already taken by
        // Yard's export.
        String error = "A light controller with address 0a0b00 already exists.";
        assertEquals("1 of 2 lights successfully exported.\n\nThe unexported light failed with this message:\n\n"
                + error, App.exportResult(details));
        assertTrue(earlier.getLightDataByIndex(0).mLightExported);
        LightData refused = site.getLightDataByIndex(0);
        assertEquals(error, refused.mLightExportErrorMessage);
        // Marker icons show each light's state: red for the refused light, orange for the exported
        // one.
        assertEquals(R.drawable.red_marker,
                Shadows.shadowOf(details.mMarkers.get(0).getMarker(0)).getCreatedFromResId());
        assertEquals(R.drawable.orange_marker,
                Shadows.shadowOf(details.mMarkers.get(1).getMarker(0)).getCreatedFromResId());
        App.click(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        // Tapping the bottom frame opens the light list, whose bulb icons show the same two
        // states.
        details.findViewById(R.id.siteDetailsBottomFrameLayout).performClick();
        App.settle();
        RecyclerView lights = details.findViewById(R.id.lightListRecyclerView);
        int[] bulbs = {R.drawable.upload_error, R.drawable.bulb_grey};
        for (int i = 0; i < 2; i++) {
            ImageView bulb = lights.getChildAt(i).findViewById(R.id.lightListBulbImageView);
            assertEquals(bulbs[i], Shadows.shadowOf(bulb.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void openLightExportsAloneOnceItsChangesAreSaved() throws Exception {
        SiteData site = App.site("Depot", 2, 0);
        listPointedAtGateway();
        SiteDetailsActivity details = App.details(site);
        ((RecyclerView) details.findViewById(R.id.lightListRecyclerView)).getChildAt(1).performClick();
        App.settle();

        TextView mac = details.findViewById(R.id.lightDetailsMacAddressEditText);
        // An unsaved MAC change makes the export show a warning; restoring the saved value lets
        // the export proceed.
        mac.setText("0A0B0F");
        details.findViewById(R.id.lightDetailsExportOption).performClick();
        App.idle();
        assertEquals(App.state().getString(R.string.dialog_msg_unsaved_export), App.message(App.dialog()));
        App.click(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        mac.setText("0A0B01");
        details.findViewById(R.id.lightDetailsExportOption).performClick();
        App.idle();
        Dialog confirm = App.dialog();
        assertEquals("Export Light", App.title(confirm));
        App.click(confirm, DialogInterface.BUTTON_POSITIVE);

        // Only the open light is sent, so the other light stays unexported and the gateway records
        // one request.
        assertEquals("Light successfully exported.", App.exportResult(details));
        assertTrue(site.getLightDataByIndex(1).mLightExported);
        assertFalse(site.getLightDataByIndex(0).mLightExported);
        // After the export the OK button shows and the MAC field is disabled.
        assertEquals(View.VISIBLE, details.findViewById(R.id.lightDetailsOkButton).getVisibility());
        assertFalse(mac.isEnabled());
        App.waitFor(() -> gateway.lines.size() == 1);
    }

    @Test
    public void wrongPasswordOrNoGatewayIsReported() throws Exception {
        SiteData site = App.site("Depot", 1, 0);
        gateway = new Gateway("field", "secret");
        SiteListActivity list = App.start();

        // A wrong password is reported as a login failure.
        App.settings(list, gateway.address(), "field", "wrong");
        exportFromRowMenu(list, 0);
        assertEquals("Login failed.  Check user and password in the settings.", App.exportResult(list));
        App.click(App.dialog(), DialogInterface.BUTTON_POSITIVE);

        int closedPort;
        // Binding port 0 picks a free port and closes it at once, so a connection to it is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        App.settings(list, "127.0.0.1:" + closedPort, "field", "secret");
        exportFromRowMenu(list, 0);
        assertEquals("Unable to connect to the server.  Check the IP address in the settings.", App.exportResult(list));
        // Neither failure marks the light exported.
        assertFalse(site.getLightDataByIndex(0).mLightExported);
    }

    @Test
    public void cancelStopsTheExport() throws Exception {
        SiteData site = App.site("Depot", 2, 0);
        SiteListActivity list = listPointedAtGateway();

        // With tasks held, cancel is pressed before the export runs; running the tasks afterwards
        // must send nothing.
        App.holdTasks();
        exportFromRowMenu(list, 0);
        Dialog progress = App.dialog("Connecting to SimplySnap...");
        App.click(progress, DialogInterface.BUTTON_NEGATIVE);
        App.runTasks();

        // The export counts as ended, its dialog is closed, both lights stay unexported and the
        // gateway recorded no request.
        assertFalse(list.mTaskFragment.exportInProgress());
        assertFalse(progress.isShowing());
        assertEquals(2, site.getNumUnexportedLights());
        assertTrue(gateway.lines.isEmpty());
    }

    @Test
    public void resultMessageCoversEachOutcome() {
        SiteListActivity list = App.start();
        LightData failed = new LightData();
        failed.mLightExportErrorMessage = "Busy.";
        LightData other = new LightData();
        other.mLightExportErrorMessage = "Busy.";
        LightData exported = new LightData();
        exported.mLightExported = true;
        // The list holds one exported light and two failed lights with the same message.
        list.mLightsToExport = new ArrayList<>(Arrays.asList(exported, failed, other));

        // The first column is the result code passed in and the second the expected message: -1
        // means a login failure, -2 a connection failure, and 3 that all three lights were sent.
        String[][] cases = {
            {"-1", "Login failed.  Check user and password in the settings."},
            {"-2", "Unable to connect to the server.  Check the IP address in the settings."},
            {"3", "All lights successfully exported."},
            {"1", "1 of 3 lights successfully exported.\n\nAll unexported lights failed with this message:\n\nBusy."},
        };
        for (String[] c : cases) {
            int result = Integer.parseInt(c[0]);
            // The third argument matches how many lights failed: 2 in the partial case, 0 in the
            // others.
            list.onExportPostExecute(result, null, result == 1 ? 2 : 0);
            assertEquals(c[1], App.message(App.dialog()));
        }
        // When the two failures carry different messages, the text sends the user to each light's
        // details instead.
        other.mLightExportErrorMessage = "Address taken.";
        list.onExportPostExecute(1, null, 2);
        assertEquals("1 of 3 lights successfully exported.\n\nThe 2 unexported lights failed with 2 different "
                + "messages.\n\nView each light's details for the specific error message.", App.message(App.dialog()));
        // A non-null light switches to the single-light wording, where 1 means it was exported and
        // 0 that it failed.
        list.onExportPostExecute(1, exported, 0);
        assertEquals("Light successfully exported.", App.message(App.dialog()));
        list.onExportPostExecute(0, failed, 1);
        assertEquals("Light export failed with the following error:\n\nBusy.", App.message(App.dialog()));
    }
}
