/*
 * Represents one site: its name, ID, description, creation and last-modified times, and an ordered
 * list of LightData. The JSON reading constructor and store mirror each other, and the lights are
 * nested as a "light_data" array. addNewLight and deleteLight change the list and stamp
 * mLastModifiedTimestamp through markModified. LightListAdapter reads the lights by position
 * through getLightDataByIndex and numLights, and RenameLightDialogFragment walks mLightData
 * directly to find duplicate names.
 */
package com.raldanor.simplysnap.commissioning;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class SiteData {
    public String mSiteName = "Site Name";
    public int mSiteId = 0;
    public String mSiteDescription = "Site Description";
    /**
     * The list order is the display order, and addNewLight inserts at position 0, so the newest
     * light comes first.
     */
    public ArrayList<LightData> mLightData = new ArrayList<LightData>();
    public long mCreationTimestamp = 0;
    public long mLastModifiedTimestamp = 0;

    public SiteData() {
    }

    /**
     * Keys that are missing keep the field defaults. An IOException is swallowed, so any site
     * fields and lights parsed before the failure are kept.
     */
    public SiteData(JsonReader reader) {
        this();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("site_name")) {
                    mSiteName = reader.nextString();
                } else if (name.equals("site_id")) {
                    mSiteId = reader.nextInt();
                } else if (name.equals("site_creation_timestamp")) {
                    mCreationTimestamp = reader.nextLong();
                } else if (name.equals("site_last_modified_timestamp")) {
                    mLastModifiedTimestamp = reader.nextLong();
                } else if (name.equals("site_description")) {
                    mSiteDescription = reader.nextString();
                } else if (name.equals("light_data")) {
                    // loadLightData appends to the list. The list is empty at this point, but a
                    // second "light_data" key in the same object would add its lights after the
                    // first set.
                    loadLightData(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {

        }
    }

    /**
     * Writes the same keys the constructor reads, with both timestamps stored as longs.
     */
    public void store(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("site_name").value(mSiteName);
        writer.name("site_id").value(mSiteId);
        writer.name("site_creation_timestamp").value(mCreationTimestamp);
        writer.name("site_last_modified_timestamp").value(mLastModifiedTimestamp);
        writer.name("site_description").value(mSiteDescription);
        storeLightData(writer);
        writer.endObject();
    }

    private void storeLightData(JsonWriter writer) throws IOException {
        writer.name("light_data");
        writer.beginArray();
        for (LightData lightData : mLightData) {
            lightData.store(writer);
        }
        writer.endArray();
    }

    private void loadLightData(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            mLightData.add(new LightData(reader));
        }
        reader.endArray();
    }

    public int numLights() {
        return mLightData.size();
    }

    /**
     * Records milliseconds since the epoch. Only addNewLight and deleteLight call this here, so
     * changes made directly to the fields or to individual lights do not update the timestamp.
     */
    public void markModified() {
        Date now = new Date();
        mLastModifiedTimestamp = now.getTime();
    }

    // Returns index of newly added light
    public int addNewLight(LightData newLight) {
        // Find largest in-use light ID
        int lightId = 0;
        // The new ID is one more than the largest ID in use. For example, IDs {3, 7, 5} give 8,
        // and an empty list gives 1. Deleting the light that holds the highest ID lets that ID be
        // assigned again.
        for (LightData lightData : mLightData) {
            if (lightData.mLightId > lightId) {
                lightId = lightData.mLightId;
            }
        }
        // add new light to the site, placing it first
        lightId++;
        newLight.mLightId = lightId;
        mLightData.add(0, newLight);
        markModified();
        // LightData does not override equals, so indexOf compares identity. Because the new light
        // was just inserted at position 0, the result is always 0.
        return mLightData.indexOf(newLight);
    }

    public LightData getLightDataByIndex(int index) {
        // Throws IndexOutOfBoundsException for any index outside 0 to numLights() - 1.
        return mLightData.get(index);
    }

    /**
     * Counts every light whose mLightExported flag is false, including lights whose last export
     * left an error message.
     */
    public int getNumUnexportedLights() {
        int num = 0;
        for (LightData lightData : mLightData) {
            if (!lightData.mLightExported) {
                num++;
            }
        }
        return num;
    }

    public int deleteLight(LightData lightData) {
        // indexOf matches by identity, so the argument must be the same object that is in the
        // list. A light that is not found returns -1 and leaves both the list and the timestamp
        // unchanged.
        int index = mLightData.indexOf(lightData);
        if (index >= 0) {
            mLightData.remove(index);
            markModified();
        }
        return index;
    }
}
