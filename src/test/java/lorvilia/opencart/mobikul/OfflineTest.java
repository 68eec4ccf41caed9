/*
 * Opens each screen with the connection marked offline through openOffline and checks two things:
 * the latest alert dialog carries the intenet_unavailable string, and the screen's content id is
 * not in its view tree. searchTermsAndWishlistShowTheDialogOnly runs these checks for two screens.
 */
package lorvilia.opencart.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Offline, the catalogue screens that check the connection show their dialog and send nothing. */
public class OfflineTest extends ShopTest {
    private void assertOfflineDialog(Class<? extends Activity> screen, int contentId) {
        Activity activity = openOffline(screen, null);
        assertEquals(context.getString(R.string.intenet_unavailable),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(activity.findViewById(contentId));
    }

    @Test
    public void searchTermsAndWishlistShowTheDialogOnly() {
        assertOfflineDialog(SearchTerms.class, R.id.searchTermsLayout);
        assertOfflineDialog(MyWishlistActivity.class, R.id.mywishlistContainer);
    }
}
