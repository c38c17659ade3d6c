/*
 * Holds one menu entry and converts it to and from a JSONObject so a saved list of entries can be
 * rebuilt; the JSON constructor reads back exactly the six keys that toJson writes, and other code
 * reads an entry only through the icon, title id and key getters.
 */
package menu;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a menu grid: a name, the name of its icon drawable, the title and subtitle
 * strings, whether the user may remove it, and the key that the screens switch on. The saved
 * quick menu stores entries as JSON (toJson and the JSONObject constructor).
 */
public class MenuItem2 {

    private String name;
    private String icon;
    private int titleResId;
    private int subTitleResId;
    private boolean deletable;
    private String key;

    public MenuItem2(String name, String icon, int titleResId, int subTitleResId, boolean deletable, String key) {
        this.name = name;
        this.icon = icon;
        this.titleResId = titleResId;
        this.subTitleResId = subTitleResId;
        this.deletable = deletable;
        this.key = key;
    }

    public MenuItem2(JSONObject json) throws JSONException {
        // org.json's getString, getInt and getBoolean throw JSONException when a key is missing or
        // has the wrong type, so an entry that lacks any of the six keys fails instead of getting
        // defaults.
        this(json.getString("name"), json.getString("icon"), json.getInt("title"), json.getInt("subtitle"),
                json.getBoolean("deletable"), json.getString("key"));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("icon", icon);
        json.put("title", titleResId);
        json.put("subtitle", subTitleResId);
        json.put("deletable", deletable);
        json.put("key", key);
        return json;
    }

    public String getIcon() {
        return icon;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public String getKey() {
        return key;
    }
}
