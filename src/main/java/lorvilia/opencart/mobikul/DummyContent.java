package lorvilia.opencart.mobikul;

import java.util.HashMap;
import java.util.Map;

/** The layered navigation's filter groups by id: a group's id to its index in layernavigation. */
public class DummyContent {
    public static final Map<String, Integer> ITEM_MAP = new HashMap<String, Integer>();
}
