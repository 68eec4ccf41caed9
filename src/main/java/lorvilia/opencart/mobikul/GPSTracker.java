/*
 * The constructor reads the last known fix of each enabled provider once and keeps the newest;
 * nothing asks for updates, so the values stay fixed for the object's life. The getters report
 * that fix, with 0 when there is none, and canGetLocation tells the two apart. showSettingsAlert
 * offers the system location settings screen.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/** The device's last known location, from the enabled location providers. */
public class GPSTracker {
    private final Context context;
    private Location location;

    GPSTracker(Context context) {
        this.context = context;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only enabled providers are asked; the newer fix by getTime wins, so a GPS fix at
            // time 1000 loses to a network fix at time 2000.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        } catch (SecurityException e) {
            // Without location permission no fix is kept, so canGetLocation reports false.
            location = null;
        }
    }

    boolean canGetLocation() {
        return location != null;
    }

    double getLatitude() {
        // 0 is also a real coordinate, so callers should check canGetLocation before trusting it.
        return location == null ? 0 : location.getLatitude();
    }

    double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    void showSettingsAlert() {
        // AlertDialog needs a context that can show windows, so this works when the tracker was
        // built with an Activity.
        new AlertDialog.Builder(context)
                .setTitle(R.string.gps_settings_title)
                .setMessage(R.string.gps_settings_message)
                .setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
