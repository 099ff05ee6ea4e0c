/*
 * Keeps the in-memory list of commissioning sites plus a few app settings, and saves and restores
 * both as one JSON document. writeToAppStorage emits an object holding an "app_settings" object
 * and a "site_data" array, and loadFromAppStorage reads the same keys back, skipping any others.
 * Sites are added at the head of the list with the next free numeric ID, looked up by position, ID
 * or name, and reordered in place by sortSites. List indexes handed out earlier therefore go stale
 * after any add, delete or sort.
 */
package com.raldanor.simplysnap.commissioning;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

public class DataManager {
    /**
     * Sort codes accepted by sortSites; each pair orders the same key in opposite directions, and
     * any other value leaves the order unchanged.
     */
    public static final int SORT_TYPE_NAME_ASCENDING = 0;
    public static final int SORT_TYPE_NAME_DESCENDING = 1;
    public static final int SORT_TYPE_LAST_MODIFIED = 2;
    public static final int SORT_TYPE_LAST_MODIFIED_REVERSE = 3;
    public static final int SORT_TYPE_LAST_CREATED = 4;
    public static final int SORT_TYPE_LAST_CREATED_REVERSE = 5;
    public static final int SORT_TYPE_UNEXPORTED_LIGHTS = 6;
    public static final int SORT_TYPE_UNEXPORTED_LIGHTS_REVERSE = 7;


    // Array of site data
    private ArrayList<SiteData> mSiteData = new ArrayList<SiteData>();

    // App settings data
    public String mLastCreatedSiteName = "Site_Name";
    /**
     * Both names are persisted under app_settings, but only the site name is updated in this
     * class, by addNewSite.
     */
    public String mLastCreatedLightName = "Light_Name";
    /**
     * Set by sortSites even for unrecognised codes; the JSON methods neither write nor read it, so
     * it is -1 on every new instance.
     */
    public int mLastSortType = -1;

    // Default SimplySnap settings and login information
    public String mDefaultSimplySnapIpAddress = "192.168.55.1";
    public String mDefaultSimplySnapUserName = "snap";
    public String mDefaultSimplySnapPassword = "qwerty";

    /**
     * Returns true only when the whole top-level object is parsed and the reader and stream are
     * closed; any IOException closes the stream and returns false. Sites parsed before a failure
     * stay in mSiteData, because loadSiteData appends rather than replaces, and settings read
     * before it keep their new values.
     */
    public boolean loadFromAppStorage(FileInputStream file_stream) {

        boolean success = false;

        JsonReader jr;
        try {
            jr = new JsonReader(new InputStreamReader(file_stream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return success;
        }

        try {
            jr.beginObject();
            while (jr.hasNext()) {
                String json_name = jr.nextName();
                if (json_name.equals("app_settings")) {
                    loadSettings(jr);
                } else if (json_name.equals("site_data")) {
                    loadSiteData(jr);
                } else {
                    // Unknown top-level keys are skipped, so files with extra sections still load.
                    jr.skipValue();
                }
            }
            jr.endObject();
            jr.close();
            file_stream.close();
            success = true;
        } catch (IOException e) {
            success = false;
            try {
                file_stream.close();
            } catch (IOException close_e) {
            }
        }

        return success;
    }

    /**
     * Writes the settings object and then the site array inside one top-level object, indented by
     * two spaces, and closes the stream. Any IOException closes the stream and returns false.
     */
    public boolean writeToAppStorage(FileOutputStream file_stream) {

        boolean success = false;

        JsonWriter jw;
        try {
            jw = new JsonWriter(new OutputStreamWriter(file_stream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return success;
        }

        jw.setIndent("  ");

        try {
            jw.beginObject();
            storeSettings(jw);
            storeSiteData(jw);
            jw.endObject();
            jw.close();
            file_stream.close();
            success = true;
        } catch (IOException e) {
            success = false;
            try {
                file_stream.close();
            } catch (IOException close_e) {
            }
        }

        return success;
    }

    /**
     * Stamps the creation time in milliseconds since the epoch and gives the site an ID one above
     * the highest in use. With IDs 3 and 7 present the new site gets 8, and an empty list yields
     * 1. Only the current maximum counts, so after the highest-ID site is deleted its ID is handed
     * out again. The site goes to the head of the list, so the returned position is 0.
     */
    public int addNewSite(SiteData s) {
        int list_position;
        int high_site_id = 0;

        Date curr_date = new Date();
        s.mCreationTimestamp = curr_date.getTime();

        // Find the highest site ID in use
        for (SiteData site : mSiteData) {
            if (site.mSiteId > high_site_id) {
                high_site_id = site.mSiteId;
            }
        }

        s.mSiteId = high_site_id + 1;
        mSiteData.add(0, s);

        // Save the site name as the last created for the next time we come around
        mLastCreatedSiteName = s.mSiteName;

        list_position = mSiteData.indexOf(s);

        return list_position;
    }

    /**
     * Returns the index the site had before removal, or -1 when it was not in the list.
     */
    public int deleteSite(SiteData s) {
        int list_position = mSiteData.indexOf(s);
        if (list_position >= 0) {
            mSiteData.remove(list_position);
        }
        return list_position;
    }

    public int numSites() {
        return mSiteData.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to numSites()-1.
     */
    public SiteData getSiteDataByIndex(int idx) {
        return mSiteData.get(idx);
    }

    /**
     * Linear search that returns the first site with the ID, or null if none matches.
     */
    public SiteData getSiteDataBySiteId(int site_id) {
        SiteData sd = null;
        for (SiteData s : mSiteData) {
            if (s.mSiteId == site_id) {
                sd = s;
                break;
            }
        }
        return sd;
    }

    /**
     * Case-sensitive match that also treats two null names as equal; returns the first hit or
     * null.
     */
    public SiteData getSiteDataBySiteName(String site_name) {
        SiteData sd = null;
        for (SiteData s : mSiteData) {
            if (s.mSiteName == null ? site_name == null : s.mSiteName.equals(site_name)) {
                sd = s;
                break;
            }
        }
        return sd;
    }

    /**
     * Builds a fresh list in current list order, so it reflects the last add, delete or sort.
     */
    public ArrayList<String> getSiteNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (SiteData s : mSiteData) {
            names.add(s.mSiteName);
        }
        return names;
    }

    /**
     * Writes a named member, so it must be called while an object is open on the writer, as
     * writeToAppStorage does.
     */
    public void storeSettings(JsonWriter jw) throws IOException {
        jw.name("app_settings");
        jw.beginObject();
        jw.name("last_created_site_name").value(mLastCreatedSiteName);
        jw.name("last_created_light_name").value(mLastCreatedLightName);
        jw.name("default_simply_snap_ip_address").value(mDefaultSimplySnapIpAddress);
        jw.name("default_simply_snap_user_name").value(mDefaultSimplySnapUserName);
        jw.name("default_simply_snap_password").value(mDefaultSimplySnapPassword);
        jw.endObject();
    }

    /**
     * Keys absent from the file leave the field's current value in place, and unknown keys are
     * skipped.
     */
    private void loadSettings(JsonReader jr) throws IOException {
        jr.beginObject();
        while (jr.hasNext()) {
            String json_name = jr.nextName();
            if (json_name.equals("last_created_site_name")) {
                mLastCreatedSiteName = jr.nextString();
            } else if (json_name.equals("last_created_light_name")) {
                mLastCreatedLightName = jr.nextString();
            } else if (json_name.equals("default_simply_snap_ip_address")) {
                mDefaultSimplySnapIpAddress = jr.nextString();
            } else if (json_name.equals("default_simply_snap_user_name")) {
                mDefaultSimplySnapUserName = jr.nextString();
            } else if (json_name.equals("default_simply_snap_password")) {
                mDefaultSimplySnapPassword = jr.nextString();
            } else {
                jr.skipValue();
            }
        }
        jr.endObject();
    }

    /**
     * Each SiteData serialises itself as one array element and loadSiteData rebuilds it with the
     * SiteData(JsonReader) constructor, so the two formats must stay in step.
     */
    private void storeSiteData(JsonWriter jw) throws IOException {
        jw.name("site_data");
        jw.beginArray();
        for (SiteData s : mSiteData) {
            s.store(jw);
        }
        jw.endArray();
    }

    /**
     * Appends to the existing list without clearing it, so loading into a non-empty manager keeps
     * the older entries.
     */
    private void loadSiteData(JsonReader jr) throws IOException {
        jr.beginArray();
        while (jr.hasNext()) {
            SiteData s = new SiteData(jr);
            mSiteData.add(s);
        }
        jr.endArray();
    }

    /**
     * Exchange sort: for each position i it compares the element there with every later one and
     * swaps when the pair is out of order. When the inner loop ends, position i holds the next
     * element of the requested order. For names "b", "A", "c" ascending, i=0 swaps b and A and
     * then keeps A before c, and i=1 keeps b before c, giving A, b, c. Equal keys never swap
     * directly, but other swaps can still move equal items past each other.
     */
    public void sortSites(int sort_type) {
        int i, j;
        // With an empty list this is -1 and neither loop runs.
        int list_size = mSiteData.size() - 1;
        boolean do_swap;

        mLastSortType = sort_type;

        for (i = 0; i < list_size; i++) {
            for (j = (i + 1); j < (list_size + 1); j++) {
                // Fetched inside the inner loop so that after a swap the new element at i is used
                // in the later comparisons.
                SiteData site_i = mSiteData.get(i);
                SiteData site_j = mSiteData.get(j);
                do_swap = false;

                switch (sort_type) {
                    case SORT_TYPE_NAME_ASCENDING:
                        // Lower-casing makes name order case-insensitive; toLowerCase is called on
                        // every name, so each site needs a non-null name here.
                        if (site_i.mSiteName.toLowerCase().compareTo(site_j.mSiteName.toLowerCase()) > 0) {
                            do_swap = true;
                        }
                        break;
                    case SORT_TYPE_NAME_DESCENDING:
                        if (site_i.mSiteName.toLowerCase().compareTo(site_j.mSiteName.toLowerCase()) < 0) {
                            do_swap = true;
                        }
                        break;
                    case SORT_TYPE_LAST_MODIFIED:
                        // Swapping when i is older puts the most recently modified site first; the
                        // reverse case flips the test to put the oldest first.
                        if (site_i.mLastModifiedTimestamp < site_j.mLastModifiedTimestamp) {
                            do_swap = true;
                        }
                        break;
                    case SORT_TYPE_LAST_MODIFIED_REVERSE:
                        if (site_i.mLastModifiedTimestamp > site_j.mLastModifiedTimestamp) {
                            do_swap = true;
                        }
                        break;
                    case SORT_TYPE_LAST_CREATED:
                        // Newest creation first here; the reverse case puts the oldest first.
                        if (site_i.mCreationTimestamp < site_j.mCreationTimestamp) {
                            do_swap = true;
                        }
                        break;
                    case SORT_TYPE_LAST_CREATED_REVERSE:
                        if (site_i.mCreationTimestamp > site_j.mCreationTimestamp) {
                            do_swap = true;
                        }
                        break;
                    case SORT_TYPE_UNEXPORTED_LIGHTS:
                        // Sites with the most unexported lights come first; the reverse case puts
                        // the fewest first.
                        if (site_i.getNumUnexportedLights() < site_j.getNumUnexportedLights()) {
                            do_swap = true;
                        }
                        break;
                    case SORT_TYPE_UNEXPORTED_LIGHTS_REVERSE:
                        if (site_i.getNumUnexportedLights() > site_j.getNumUnexportedLights()) {
                            do_swap = true;
                        }
                        break;
                    default:
                        break;
                }

                if (do_swap) {
                    SiteData temp_site = mSiteData.get(i);
                    mSiteData.set(i, mSiteData.get(j));
                    mSiteData.set(j, temp_site);
                }
            }
        }
    }
}
