package lorvilia.opencart.mobikul;

import android.content.Context;

// SKELETON: to be written by its job.
public class GPSTracker {
    GPSTracker(Context context) {
    }

    boolean canGetLocation() {
        return false;
    }

    double getLatitude() {
        return 0;
    }

    double getLongitude() {
        return 0;
    }

    void showSettingsAlert() {
    }
}
