/*
 * Keeps settings in the private SharedPreferences file "user_prefs" behind one shared instance.
 * Typed getters and setters read and write single keys, and every setter writes with apply. JSON
 * values are stored as their text and parsed again on each read.
 */
package app.quanolin;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The app's settings store, kept in one SharedPreferences file. Keys are the names in {@link Key}
 * or raw ids (promo ids from the config). Absent values read as "", false, 0 or null.
 */
public class UserPrefs {

    /**
     * A constant is never used as a key itself; getKeyName turns it into the stored key string.
     */
    public enum Key {
        KEY_PURCHASE, KEY_CONFIG, KEY_APP_REVIEW, KEY_DONT_SHOW_TUTORIAL,
        KEY_IS_DARK, KEY_IS_HANDLEBARS, KEY_IS_NOTI, KEY_HIDE_BTN, KEY_IS_SHAKE, KEY_IS_SHAKE_SCREENSHOT,
        KEY_MUTE_AUDIO, KEY_IS_INTERNAL_AUDIO, KEY_IS_EXTERNAL_AUDIO, KEY_IS_SQUARE,
        KEY_REC_METHOD, KEY_BG_PRIORITY, KEY_BTN_POS, KEY_ICON_SIZE, KEY_BURST_TIME, KEY_NAME_CONVENTION,
        KEY_SORT_PREF, KEY_SORT_MEDIA_PREF;

        /**
         * Drops the four-letter "KEY_" prefix and lowercases the rest, so KEY_BTN_POS becomes
         * "btn_pos". Locale.ROOT gives the same key on every device locale.
         */
        public String getKeyName() {
            return name().substring(4).toLowerCase(Locale.ROOT);
        }
    }

    private static UserPrefs instance;

    private final Context context;
    private final SharedPreferences prefs;

    private UserPrefs(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized UserPrefs getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The instance is rebuilt whenever the application context differs from the cached one.
        // The method is synchronized, so two threads cannot each create their own instance.
        if (instance == null || instance.context != app) {
            instance = new UserPrefs(app);
        }
        return instance;
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once, so a read right after sees the new value,
        // while the disk write happens in the background.
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public int getIntOrDefault(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public JSONObject getJson(String key) {
        // The null default separates an absent key from a stored string. Both an absent key and
        // text that does not parse as a JSON object give null.
        String json = prefs.getString(key, null);
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject getJsonOrDefault(String key, JSONObject defValue) {
        JSONObject json = getJson(key);
        return json == null ? defValue : json;
    }

    public void putJson(String key, JSONObject value) {
        // A null value stores a null string, which SharedPreferences treats as removing the key,
        // so getJson afterwards returns null.
        putString(key, value == null ? null : value.toString());
    }
}
