/*
 * Builds one check box per filter of a single layered navigation group and keeps them in step with
 * the shared set of selected filter ids. onCreate turns the item id argument into a group index
 * through DummyContent.ITEM_MAP. onCreateView then reads that group's "filter" array from
 * LayeredNavigation.layernavigation and adds a check box and a divider for each entry. Checking or
 * unchecking a box writes straight into the static CategoryActivity.filterDataHashMap, so any code
 * reading that map sees the change.
 */
package lorvilia.opencart.mobikul;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the filters of one layered navigation group as check boxes.
 */
public class ItemDetailFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * Index of the layered navigation group shown by this fragment.
     */
    private Integer mItem;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this argument, or when the map has no entry for it, mItem stays null and
        // onCreateView returns the inflated layout with no check boxes.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mItem = DummyContent.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item_detail, container, false);
        final LinearLayout fragmentParentLayout = (LinearLayout) rootView.findViewById(R.id.item_detail_layout);
        if (mItem != null) {

            try{
                // mItem is used as a position in the layernavigation array, so it must be below
                // that array's length or getJSONObject throws and no boxes are added.
                JSONArray option = LayeredNavigation.layernavigation.getJSONObject(mItem).getJSONArray("filter");
                for(int j=0; j<option.length(); j++){
                    final JSONObject suboption = option.getJSONObject(j);
                    final CheckBox filterBox = new CheckBox(getActivity());
                    filterBox.setTextColor(Color.parseColor("#000000"));
                    filterBox.setText(suboption.getString("name"));
                    filterBox.setTag(suboption.getString("filter_id"));
                    // The box is checked before its listener is attached, so restoring a saved
                    // selection does not fire onCheckedChanged or change the map.
                    if(CategoryActivity.filterDataHashMap.containsKey(suboption.getString("filter_id"))){
                        filterBox.setChecked(true);
                        filterBox.setTypeface(null, Typeface.BOLD);
                    }
                    filterBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            String filter_id = (String)buttonView.getTag();
                            if(isChecked){
                                // Key and value are both the filter id, so the map works as a set
                                // of selected ids; checking an id that is already present just
                                // overwrites the same entry.
                                CategoryActivity.filterDataHashMap.put(""+filter_id, ""+filter_id);
                                filterBox.setTypeface(null, Typeface.BOLD);
                            }
                            else{
                                CategoryActivity.filterDataHashMap.remove(filter_id);
                                filterBox.setTypeface(null, Typeface.NORMAL);
                            }
                            Log.d("filter data", ""+CategoryActivity.filterDataHashMap);

                        }
                    });
                    fragmentParentLayout.addView(filterBox);
                    // Each check box is followed by a divider, so n filters give 2n child views.
                    fragmentParentLayout.addView(line(getResources().getColor(R.color.border_color)));
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        return rootView;
    }

    /*
	 * Creates the bottom line
	 *
	 * @param color Color of the line
	 *
	 * @return View Line View
	 */
    public View line(int color) {

        View v = new View(getActivity());
        v.setBackgroundColor(color);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.setMargins(0, 5, 0, 5);
        v.setLayoutParams(layoutParams);

        return v;
    }
}
