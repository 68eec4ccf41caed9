package lorvilia.opencart.mobikul;

import org.json.JSONArray;

// SKELETON: to be written by its job.
public class LayeredNavigation extends BaseActivity {
    static JSONArray layernavigation = new JSONArray();
}
