/*
 * Holds a map of paired devices and reads it back from JSON in the app's private
 * SharedPreferences, where it is stored as a single string.
 */
package it.torvaren.android.hkhealth.ui.pressure.gimatranstek;

import android.content.Context;

import com.google.gson.Gson;
import com.lifesense.ble.bean.LsDeviceInfo;

import java.util.HashMap;

/**
 * Dispositivi accoppiati per broadcast ID, salvati in JSON da DeviceCoupler.savePairedDeviceInfoToFile.
 */
public class PairedDeviceInfo {
    private HashMap<String, LsDeviceInfo> pairedDeviceMap;

    /**
     * Null se non e' stato salvato nulla.
     */
    public static PairedDeviceInfo readPairedDeviceInfoFromFile(Context context) {
        // The preferences file is named after the application's class name, and the key is this
        // class's full name, so the writer must use both.
        String json = context.getSharedPreferences(context.getApplicationInfo().name, Context.MODE_PRIVATE).getString(PairedDeviceInfo.class.getName(), null);
        // Gson returns null for null input, which gives the "nothing saved" case in the comment
        // above.
        return new Gson().fromJson(json, PairedDeviceInfo.class);
    }

    public HashMap<String, LsDeviceInfo> getPairedDeviceMap() {
        return pairedDeviceMap;
    }

    public void setPairedDeviceMap(HashMap<String, LsDeviceInfo> pairedDeviceMap) {
        this.pairedDeviceMap = pairedDeviceMap;
    }
}
