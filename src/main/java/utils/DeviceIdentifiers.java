/*
 * Caches three device identifiers in static fields. Each one is filled only while it is still
 * empty: the OAID from shared preferences, the Android ID from a constants holder and the SIM IMEI
 * from a repository.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.scholar.common.repository.DeviceRepository;

import configs.Constants;

public class DeviceIdentifiers {

    public static boolean allowEmptyIds = false;

    private static String simImei = "";
    private static String androidId = "";
    private static String oaid = "";

    /**
     * Identifiers starting with SERIAL_ or UUID_ count as fallbacks rather than real ones, and a
     * null id throws.
     */
    public static boolean isValidId(String id) {
        return !id.startsWith("SERIAL_") && !id.startsWith("UUID_");
    }

    public static synchronized boolean loadDeviceIds(final Context context) {
        boolean changed = false;
        if (TextUtils.isEmpty(oaid)) {
            String storedOaid = readOaid(context);
            if (!TextUtils.isEmpty(storedOaid)) {
                oaid = storedOaid;
                // A fallback OAID is still cached, so it is never read again, but it does not
                // count as a change.
                if (isValidId(oaid)) {
                    changed = true;
                }
            }
        }
        if (TextUtils.isEmpty(androidId)) {
            // This local shadows the field, which is why the assignment below qualifies the field
            // with the class name.
            String androidId = Constants.Companion.getANDROID_ID();
            if (!TextUtils.isEmpty(androidId)) {
                DeviceIdentifiers.androidId = androidId;
                changed = true;
            }
        }
        if (TextUtils.isEmpty(simImei)) {
            String imei = DeviceRepository.INSTANCE.getSimImei(context);
            if (!TextUtils.isEmpty(imei)) {
                DeviceIdentifiers.simImei = imei;
                changed = true;
            }
        }
        // While allowEmptyIds is false this always returns true. Only when it is true does a call
        // that captured nothing new return false.
        return changed || !allowEmptyIds;
    }

    private static String readOaid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE);
        return sp.getString("OAID", "");
    }
}
