/*
 * Keeps two string maps, titles and paths, each stored as one JSON string under its own key.
 * Saving replaces the whole map, so callers read, change and save it back, as series deletion
 * does.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The titles and folders of the downloaded series, each a JSON object by series id in budoor_prefs.
 */
public final class PreferenceStore {
    public final SharedPreferences prefs;

    public PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE);
    }

    public Map<String, String> titles() {
        return read("downloaded_titles");
    }

    public void saveTitles(Map<String, String> titles) {
        prefs.edit().putString("downloaded_titles", new JSONObject(titles).toString()).apply();
    }

    public Map<String, String> paths() {
        return read("downloaded_paths");
    }

    public void savePaths(Map<String, String> paths) {
        prefs.edit().putString("downloaded_paths", new JSONObject(paths).toString()).apply();
    }

    // A missing or unreadable entry reads as an empty map.
    private Map<String, String> read(String key) {
        // LinkedHashMap keeps the stored key order, so saving after a read writes the keys back in
        // that order.
        Map<String, String> map = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(prefs.getString(key, "{}"));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String id = it.next();
                map.put(id, json.getString(id));
            }
        } catch (JSONException e) {
            // On a parse error any partial result is dropped, and the caller gets an empty map.
            map.clear();
        }
        return map;
    }
}
