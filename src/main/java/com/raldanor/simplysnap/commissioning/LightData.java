/*
 * Holds the stored details of one light (name, description, controller type, MAC address,
 * coordinates, numeric ID and export status) and converts it to and from one JSON object. The
 * reading constructor and store use the same nine keys, so an object written by store reads back
 * with the same field values. Keys that are missing keep the field defaults declared here, and
 * unknown keys are ignored. SiteData reads and writes these objects as the elements of its
 * "light_data" array.
 */
package com.raldanor.simplysnap.commissioning;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class LightData {
    public String mLightName = "Light Name";
    public String mLightDescription = "Light Description";
    public String mLightControllerType = "Light Controller Type";
    public String mLightMacAddress = "000000";
    public double mLightLatitude = 0.0;
    public double mLightLongitude = 0.0;

    public int mLightId = 0;
    public boolean mLightExported = false;    // True if successfully exported
    public String mLightExportErrorMessage = ""; // Contains error message associated with latest export operation

    public LightData() {

    }

    /**
     * Consumes exactly one JSON object from the reader. An IOException partway through is
     * swallowed, so the caller gets no error and the fields read before the failure keep their
     * parsed values while the rest stay at their defaults.
     */
    public LightData(JsonReader reader) {
        this();

        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("light_name")) {
                    mLightName = reader.nextString();
                } else if (name.equals("light_id")) {
                    mLightId = reader.nextInt();
                } else if (name.equals("light_description")) {
                    mLightDescription = reader.nextString();
                } else if (name.equals("light_controller_type")) {
                    mLightControllerType = reader.nextString();
                } else if (name.equals("light_mac_address")) {
                    mLightMacAddress = reader.nextString();
                } else if (name.equals("light_latitude")) {
                    mLightLatitude = reader.nextDouble();
                } else if (name.equals("light_longitude")) {
                    mLightLongitude = reader.nextDouble();
                } else if (name.equals("light_exported")) {
                    mLightExported = reader.nextBoolean();
                } else if (name.equals("light_export_error_message")) {
                    mLightExportErrorMessage = reader.nextString();
                } else {
                    // skipValue discards the whole value, including any nested object or array, so
                    // the loop's next nextName call lands on the following key.
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {

        }
    }

    /**
     * Any IOException from the writer reaches the caller, unlike in the reading constructor. The
     * latitude and longitude go through JsonWriter.value(double), which rejects NaN or infinite
     * values unless the writer is lenient.
     */
    public void store(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("light_name").value(mLightName);
        writer.name("light_id").value(mLightId);
        writer.name("light_description").value(mLightDescription);
        writer.name("light_controller_type").value(mLightControllerType);
        writer.name("light_mac_address").value(mLightMacAddress);
        writer.name("light_latitude").value(mLightLatitude);
        writer.name("light_longitude").value(mLightLongitude);
        writer.name("light_exported").value(mLightExported);
        writer.name("light_export_error_message").value(mLightExportErrorMessage);
        writer.endObject();
    }

}
