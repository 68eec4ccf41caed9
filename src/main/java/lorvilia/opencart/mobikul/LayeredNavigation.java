/*
 * Reads the filter groups that CategoryActivity stored from its last reply, lists their names, and
 * refills DummyContent.ITEM_MAP from each group's "filter_group_id" to its index. The map is
 * cleared first so groups from an earlier grid do not linger. Tapping a group puts an
 * ItemDetailFragment for that group's id into the detail container, replacing the one shown
 * before.
 */
package lorvilia.opencart.mobikul;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** The filter groups the shop sent with the grid; picking one shows its filters as check boxes. */
public class LayeredNavigation extends BaseActivity {
    /**
     * Starts empty, so before any grid reply the screen lists no groups.
     */
    static JSONArray layernavigation = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layered_navigation);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.filter);
        List<String> names = new ArrayList<String>();
        DummyContent.ITEM_MAP.clear();
        try {
            // A bad group ends the loop; the names and map keep the groups before it, in the same
            // order, so list positions still match indices.
            for (int i = 0; i < layernavigation.length(); i++) {
                names.add(layernavigation.getJSONObject(i).getString("name"));
                DummyContent.ITEM_MAP.put(layernavigation.getJSONObject(i).getString("filter_group_id"), i);
            }
        } catch (JSONException e) {
            trackException(e, this);
        }
        ListView groups = (ListView) findViewById(R.id.filterGroups);
        groups.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        groups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle arguments = new Bundle();
                // position indexes layernavigation directly, because the names were added in the
                // array's order.
                arguments.putString(ItemDetailFragment.ARG_ITEM_ID, layernavigation.optJSONObject(position).optString("filter_group_id"));
                ItemDetailFragment fragment = new ItemDetailFragment();
                fragment.setArguments(arguments);
                getFragmentManager().beginTransaction().replace(R.id.item_detail_container, fragment).commit();
            }
        });
    }
}
