/*
 * Shows the "heading" extra as plain text and the "message" extra rendered as HTML.
 */
package lorvilia.opencart.mobikul;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

/** The order placed screen: the shop's heading and message for the order. */
public class OrderPlaceActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_place);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.orderHeading)).setText(getIntent().getStringExtra("heading"));
        ((TextView) findViewById(R.id.orderMessage)).setText(Html.fromHtml(getIntent().getStringExtra("message")));
    }
}
