/*
 * Checks ReviewActivity and ReviewDetails against the shop's reviews data. review builds the
 * intent that every ReviewActivity test opens. form only creates the screen, while open(...)
 * starts it fully, and loaded waits for the rating form before ratings are set. Each test then
 * compares what the screens show with what shop.data stored.
 */
package lorvilia.opencart.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Writing a review (the form's JSON path and the rated SOAP path) and a review's details. */
public class ReviewTest extends ShopTest {
    private static final String TEXT = "Light, roomy and it survived the rain.";

    private Intent review(String productId) {
        return new Intent(context, ReviewActivity.class).putExtra("productId", productId)
                .putExtra("productName", "Canvas Backpack").putExtra("productPrice", "$45.00")
                .putExtra("productURL", shop.baseUrl() + "image/blue.png");
    }

    /**
     * Sets the text and returns the field so that the test can read its error afterwards.
     */
    private static TextView field(ReviewActivity screen, int id, String text) {
        TextView field = (TextView) screen.findViewById(id);
        field.setText(text);
        return field;
    }

    /** The form before the shop's rating form has loaded: the first submit handler is still on. */
    private ReviewActivity form() {
        // Only create() runs, so the activity is never started or resumed.
        return Robolectric.buildActivity(ReviewActivity.class, review("2")).create().get();
    }

    /** Also lets the rating details' retrying task end before the shop stops. */
    private static void loaded(ReviewActivity screen) {
        // reviewlistprogress going GONE marks the end of loading.
        await(() -> screen.findViewById(R.id.reviewlistprogress).getVisibility() == View.GONE);
    }

    @Test
    public void shortFieldsShowErrorsAndAnUnratedReviewIsRefused() throws Exception {
        ReviewActivity screen = form();
        // The name is padded so that its trimmed length of 2 falls under 3, and the text is 24
        // characters, one short of 25; both errors show and no toast appears.
        TextView name = field(screen, R.id.your_name_field, "  Al  ");
        TextView text = field(screen, R.id.your_review_field, TEXT.substring(0, 24));
        screen.findViewById(R.id.submitReview).performClick();
        assertEquals(screen.getString(R.string.review_name_must_be_between_3_and_25_characters_), name.getError().toString());
        assertEquals(screen.getString(R.string.review_text_must_be_between_25_and_1000_characters_), text.getError().toString());
        assertNull(ShadowToast.getLatestToast());
        name.setText("Ali");
        // At exactly the minimums of 3 and 25 characters the fields pass, so the refusal now comes
        // from the missing rating, and the shop still holds its 3 reviews.
        text.setText(TEXT.substring(0, 25));
        screen.findViewById(R.id.submitReview).performClick();
        await(() -> "Please select a review rating.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertEquals(3, shop.data.getJSONArray("reviews").length());
        loaded(screen);
    }

    @Test
    public void aValidReviewIsSentAndTheScreenCloses() throws Exception {
        ReviewActivity screen = form();
        assertTrue(texts(screen.findViewById(R.id.productName).getRootView()).contains("Price: $45.00"));
        field(screen, R.id.your_name_field, "Ada");
        field(screen, R.id.your_review_field, TEXT);
        ((RatingBar) ((ViewGroup) screen.findViewById(R.id.ratingLayout)).getChildAt(0)).setRating(4);
        screen.findViewById(R.id.submitReview).performClick();
        await(screen::isFinishing);
        assertEquals("Thank you for your review.", ShadowToast.getTextOfLatestToast());
        // Index 3 is the first review after the 3 the shop starts with.
        JSONObject saved = shop.data.getJSONArray("reviews").getJSONObject(3);
        assertEquals("2 Ada " + TEXT + " 4", saved.getString("product_id") + " " + saved.getString("author") + " "
                + saved.getString("text") + " " + saved.getInt("rating"));
        loaded(screen);
    }

    @Test
    public void ratingDetailsLoadAndARatedReviewIsSaved() {
        // Fully started, the screen loads the shop's rating form and the still-empty review list.
        ReviewActivity screen = open(ReviewActivity.class, review("2")).get();
        loaded(screen);
        assertTrue(texts(screen.findViewById(R.id.allReviewsContainer)).contains("Be the first to review this product"));
        LinearLayout form = (LinearLayout) screen.findViewById(R.id.formLayout);
        // Submitting with no ratings is stopped by a dialog before anything is sent.
        screen.findViewById(R.id.submitReview).performClick();
        assertEquals(screen.getString(R.string.please_select_one_of_each_of_the_ratings),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((RatingBar) form.findViewWithTag("RatingBar0")).setRating(4);
        ((RatingBar) form.findViewWithTag("RatingBar1")).setRating(2);
        field(screen, R.id.your_name_field, "Grace");
        field(screen, R.id.sammaryField, "Never leaks");
        field(screen, R.id.your_review_field, TEXT);
        // With the session made stale by staleSession(), the save must still go through.
        staleSession();
        screen.findViewById(R.id.submitReview).performClick();
        // Success resets every rating bar to 0, so the wait watches the first one.
        await(() -> ((RatingBar) form.findViewWithTag("RatingBar0")).getRating() == 0);
        assertEquals("Thank you for your review.", ShadowToast.getTextOfLatestToast());
        assertEquals(0f, ((RatingBar) form.findViewWithTag("RatingBar1")).getRating(), 0);
        // The save progress dialog is dismissed once the answer arrives.
        assertFalse(screen.saveReviewProgress.isShowing());

        ReviewActivity again = open(ReviewActivity.class, review("2")).get();
        loaded(again);
        String shown = texts(again.findViewById(R.id.allReviewsContainer));
        // A second screen shows the saved review under the one-review total, with its summary,
        // text, criteria and author.
        assertTrue(shown, shown.contains("Quality\nPrice\nTotal: 1 customer reviews\nNever leaks\n" + TEXT + "\nQuality\nPrice\nGrace\n"));
        TableRow quality = (TableRow) ((TableLayout) again.findViewById(R.id.productRatingContainer)).getChildAt(0);
        // The first row of the rating table is Quality, and its bar shows the 4 given above.
        assertEquals(4f, ((RatingBar) quality.getChildAt(1)).getRating(), 0);
    }

    @Test
    public void aReviewRowOpensItsDetailsAndAnUnknownOneEnds() {
        staleSession();
        // Product 1's list holds a stored review, and its first row opens ReviewDetails through
        // the intent it starts.
        ReviewActivity list = open(ReviewActivity.class, review("1")).get();
        loaded(list);
        ((ViewGroup) list.findViewById(R.id.reviewLayout)).getChildAt(0).performClick();
        ReviewDetails screen = open(ReviewDetails.class, next(list)).get();
        await(() -> screen.findViewById(R.id.layoutContainer).getVisibility() == View.VISIBLE);
        assertEquals("Canvas Backpack\nQuality\nPrice\nAverage rating\n2026-03-02\nCarried it across three countries and it still looks new.\n",
                texts(screen.findViewById(R.id.layoutContainer)));
        // Row 1 of the details table is Price; the average rating comes from the shop's stored
        // review.
        TableRow price = (TableRow) ((TableLayout) screen.findViewById(R.id.tableLayout)).getChildAt(1);
        assertEquals(4f, ((RatingBar) price.getChildAt(1)).getRating(), 0);
        assertEquals(4.5f, ((RatingBar) screen.findViewById(R.id.averageRating)).getRating(), 0);
        // For an id the shop does not know, loading ends and the content stays hidden.
        ReviewDetails unknown = open(ReviewDetails.class, new Intent(context, ReviewDetails.class).putExtra("id", "99")).get();
        await(() -> unknown.findViewById(R.id.signupprogress).getVisibility() == View.GONE);
        assertEquals(View.GONE, unknown.findViewById(R.id.layoutContainer).getVisibility());
    }

    @Test
    public void withTheShopGoneTheReviewScreensStopWaitingAndSaySo() {
        ReviewActivity screen = open(ReviewActivity.class, review("2")).get();
        loaded(screen);
        // Once the shop stops, the submit must still end: the progress dialog closes and the
        // shop_unreachable toast shows.
        shop.stop();
        ((RatingBar) ((LinearLayout) screen.findViewById(R.id.formLayout)).findViewWithTag("RatingBar0")).setRating(4);
        ((RatingBar) ((LinearLayout) screen.findViewById(R.id.formLayout)).findViewWithTag("RatingBar1")).setRating(2);
        screen.findViewById(R.id.submitReview).performClick();
        await(() -> !screen.saveReviewProgress.isShowing());
        assertEquals(screen.getString(R.string.shop_unreachable), ShadowToast.getTextOfLatestToast());
        // Reopening either review screen must also stop its progress rather than wait forever.
        loaded(open(ReviewActivity.class, review("2")).get());
        ReviewDetails details = open(ReviewDetails.class, new Intent(context, ReviewDetails.class).putExtra("id", "1")).get();
        await(() -> details.findViewById(R.id.signupprogress).getVisibility() == View.GONE);
    }

    @Test
    public void offlineDetailsShowTheDialogAndSendNothing() {
        // Offline, the details screen never shows its content and no session id is obtained.
        ReviewDetails screen = openOffline(ReviewDetails.class, new Intent(context, ReviewDetails.class).putExtra("id", "1"));
        assertNull(screen.findViewById(R.id.layoutContainer));
        assertNull(Singleton.sessionId);
    }
}
