/*
 * Settings screen for opening Iggy and map pages. It restores two URLs, a numeric user id, a
 * cache-clear flag and twelve part checkboxes from the default SharedPreferences, and the click
 * handlers write them back. Each handler saves the form, parses the id as a long and gets a fixed
 * flag map from savePartsAndGetMap. It then passes these to IggyStateHelper or MapUtil, either to
 * open a page or to show state text in a badge TextView. Preference keys are the only state that
 * persists between calls, so a read in onCreate must use the same key string as the matching write
 * in a handler.
 */
package com.dralania.jojpappdevelop;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jojo.iggy.IggyStateHelper;
import jojo.map.MapUtil;

/**
 * Declares no fields. Every handler looks up its views again with findViewById, so the layout ids
 * and preference keys are what tie the methods together.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById call; without an inflated layout those lookups return
        // null and the setChecked and setText calls below would throw.
        setContentView(R.layout.activity_main);

        // The second argument of each getString is what the fields show until a handler has saved
        // a value under that key.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String urlIggy = pref.getString("urlIggy"
                , "https://s3-ap-northeast-1.amazonaws.com/content.example/top_iggy.html");
        String urlMap = pref.getString("urlMap"
                , "https://s3-ap-northeast-1.amazonaws.com/content.example/top.html");
        String id = pref.getString("id", "12345");
        EditText editTextUrlIggy = (EditText) findViewById(R.id.urliggy);
        EditText editTextUrlMap = (EditText) findViewById(R.id.urlmap);
        EditText editTextId = (EditText) findViewById(R.id.id);
        CheckBox cache = (CheckBox) findViewById(R.id.cache);
        // Same key that onClickIggy and onClickMap write, so the checkbox reopens in the state it
        // had at the last button press.
        boolean isCache = pref.getBoolean("cacheClear", false);
        cache.setChecked(isCache);
        editTextUrlIggy.setText(urlIggy, TextView.BufferType.NORMAL);
        editTextUrlMap.setText(urlMap, TextView.BufferType.NORMAL);
        editTextId.setText(id, TextView.BufferType.NORMAL);

        CheckBox part1_1 = (CheckBox) findViewById(R.id.part1_1);
        CheckBox part1_2 = (CheckBox) findViewById(R.id.part1_2);
        CheckBox part1_3 = (CheckBox) findViewById(R.id.part1_3);
        CheckBox part1_4 = (CheckBox) findViewById(R.id.part1_4);
        CheckBox part2_1 = (CheckBox) findViewById(R.id.part2_1);
        CheckBox part2_2 = (CheckBox) findViewById(R.id.part2_2);
        CheckBox part2_3 = (CheckBox) findViewById(R.id.part2_3);
        CheckBox part2_4 = (CheckBox) findViewById(R.id.part2_4);
        CheckBox part3_1 = (CheckBox) findViewById(R.id.part3_1);
        CheckBox part3_2 = (CheckBox) findViewById(R.id.part3_2);
        CheckBox part3_3 = (CheckBox) findViewById(R.id.part3_3);
        CheckBox part3_4 = (CheckBox) findViewById(R.id.part3_4);

        // Each key matches a putBoolean in savePartsAndGetMap, and the false default leaves every
        // part unchecked before the first save.
        part1_1.setChecked(pref.getBoolean("part1_1", false));
        part1_2.setChecked(pref.getBoolean("part1_2", false));
        part1_3.setChecked(pref.getBoolean("part1_3", false));
        part1_4.setChecked(pref.getBoolean("part1_4", false));
        part2_1.setChecked(pref.getBoolean("part2_1", false));
        part2_2.setChecked(pref.getBoolean("part2_2", false));
        part2_3.setChecked(pref.getBoolean("part2_3", false));
        part2_4.setChecked(pref.getBoolean("part2_4", false));
        part3_1.setChecked(pref.getBoolean("part3_1", false));
        part3_2.setChecked(pref.getBoolean("part3_2", false));
        part3_3.setChecked(pref.getBoolean("part3_3", false));
        part3_4.setChecked(pref.getBoolean("part3_4", false));
    }

    /**
     * Persists the twelve part checkbox states and returns the flag map that every handler passes
     * to IggyStateHelper or MapUtil. The checkbox values go only into preferences and do not
     * change the returned map.
     */
    private HashMap<String, Integer> savePartsAndGetMap() {
        CheckBox part1_1 = (CheckBox) findViewById(R.id.part1_1);
        CheckBox part1_2 = (CheckBox) findViewById(R.id.part1_2);
        CheckBox part1_3 = (CheckBox) findViewById(R.id.part1_3);
        CheckBox part1_4 = (CheckBox) findViewById(R.id.part1_4);
        CheckBox part2_1 = (CheckBox) findViewById(R.id.part2_1);
        CheckBox part2_2 = (CheckBox) findViewById(R.id.part2_2);
        CheckBox part2_3 = (CheckBox) findViewById(R.id.part2_3);
        CheckBox part2_4 = (CheckBox) findViewById(R.id.part2_4);
        CheckBox part3_1 = (CheckBox) findViewById(R.id.part3_1);
        CheckBox part3_2 = (CheckBox) findViewById(R.id.part3_2);
        CheckBox part3_3 = (CheckBox) findViewById(R.id.part3_3);
        CheckBox part3_4 = (CheckBox) findViewById(R.id.part3_4);

        // Built fresh on each call with a fixed set of keys, each mapped to 1, so every caller
        // gets the same contents whatever boxes are ticked.
        HashMap<String, Integer> fooflagsMap = new HashMap<>();
        fooflagsMap.put("SHJJ_M_00005_S00011", 1);
        fooflagsMap.put("SHJJ_M_00002_S00006", 1);
        fooflagsMap.put("SHJJ_M_00004_S00066", 1);
        fooflagsMap.put("SHJJ_M_00004_S00010", 1);
        fooflagsMap.put("SHJJ_M_00003_S00003", 1);
        fooflagsMap.put("SHJJ_M_00004_S00060", 1);
        fooflagsMap.put("SHJJ_M_00004_S00002", 1);
        fooflagsMap.put("SHJJ_M_00003_S00002", 1);
        fooflagsMap.put("SHJJ_M_00003_S00011", 1);
        fooflagsMap.put("SHJJ_M_00003_S00006", 1);
        fooflagsMap.put("SHJJ_M_00002_S00027", 1);
        fooflagsMap.put("SHJJ_M_00002_S00017", 1);
        fooflagsMap.put("SHJJ_M_00006_S00032", 1);
        fooflagsMap.put("SHJJ_M_00006_S00059", 1);
        fooflagsMap.put("SHJJ_M_00006_S00009", 1);
        fooflagsMap.put("SHJJ_M_00007_S00003", 1);
        fooflagsMap.put("SHJJ_M_00007_S00033", 1);
        fooflagsMap.put("SHJJ_M_00007_S00083", 1);
        fooflagsMap.put("SHJJ_M_00007_S00027", 1);
        fooflagsMap.put("SHJJ_M_00007_S00048", 1);
        fooflagsMap.put("SHJJ_M_00004_S00126", 1);
        fooflagsMap.put("SHJJ_M_00001_S00004", 1);
        fooflagsMap.put("SHJJ_M_00001_S00003", 1);
        fooflagsMap.put("SHJJ_M_00002_S00012", 1);
        fooflagsMap.put("SHJJ_M_00006_S00008", 1);
        fooflagsMap.put("SHJJ_M_00001_S00012", 1);
        fooflagsMap.put("SHJJ_M_00001_S00035", 1);
        fooflagsMap.put("SHJJ_M_00001_S00001", 1);
        fooflagsMap.put("SHJJ_M_00001_S00185", 1);
        fooflagsMap.put("SHJJ_M_00002_S00021", 1);
        fooflagsMap.put("SHJJ_M_00002_S00023", 1);
        fooflagsMap.put("SHJJ_M_00002_S00076", 1);
        fooflagsMap.put("SHJJ_M_00002_S00048", 1);
        fooflagsMap.put("SHJJ_M_00003_S00096", 1);
        fooflagsMap.put("SHJJ_M_00003_S00007", 1);
        fooflagsMap.put("SHJJ_M_00003_S00075", 1);
        fooflagsMap.put("SHJJ_M_00003_S00151", 1);
        fooflagsMap.put("SHJJ_M_00004_S00030", 1);
        fooflagsMap.put("SHJJ_M_00004_S00078", 1);
        fooflagsMap.put("SHJJ_M_00004_S00072", 1);
        fooflagsMap.put("SHJJ_M_00004_S00086", 1);
        fooflagsMap.put("SHJJ_M_00004_S00084", 1);
        fooflagsMap.put("SHJJ_M_00005_S00016", 1);
        fooflagsMap.put("SHJJ_M_00006_S00001", 1);
        fooflagsMap.put("SHJJ_M_00006_S00025", 1);
        fooflagsMap.put("SHJJ_M_00007_S00004", 1);
        fooflagsMap.put("SHJJ_M_00007_S00025", 1);
        fooflagsMap.put("SHJJ_M_00007_S00074", 1);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("part1_1", part1_1.isChecked());
        editor.putBoolean("part1_2", part1_2.isChecked());
        editor.putBoolean("part1_3", part1_3.isChecked());
        editor.putBoolean("part1_4", part1_4.isChecked());
        editor.putBoolean("part2_1", part2_1.isChecked());
        editor.putBoolean("part2_2", part2_2.isChecked());
        editor.putBoolean("part2_3", part2_3.isChecked());
        editor.putBoolean("part2_4", part2_4.isChecked());
        editor.putBoolean("part3_1", part3_1.isChecked());
        editor.putBoolean("part3_2", part3_2.isChecked());
        editor.putBoolean("part3_3", part3_3.isChecked());
        editor.putBoolean("part3_4", part3_4.isChecked());
        // commit writes synchronously, so the states are stored before the caller goes on to load
        // state or open a page. Its boolean result is not checked.
        editor.commit();
        return fooflagsMap;
    }

    /**
     * Saves the Iggy URL, id and cache flag first, then parses the id, saves the parts, loads the
     * Iggy state and opens the Iggy screen with the typed URL.
     */
    public void onClickIggy(View view) {
        CheckBox cache = (CheckBox) findViewById(R.id.cache);
        EditText editTextUrl = (EditText) findViewById(R.id.urliggy);
        EditText editText = (EditText) findViewById(R.id.id);
        String iggyUrl = editTextUrl.getText().toString();
        String userId = editText.getText().toString();
        boolean cacheClear = cache.isChecked();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("urlIggy", iggyUrl);
        editor.putString("id", userId);
        editor.putBoolean("cacheClear", cacheClear);
        editor.commit();

        // Returns without opening anything if the id field is empty or not a decimal long. The URL,
        // id and cache flag are committed just above, so they persist even then.
        long uid;
        try {
            uid = Long.parseLong(userId);
        } catch (NumberFormatException e) {
            return;
        }
        // Reached only with a valid id, so an invalid id leaves the part checkbox states unsaved
        // here, unlike in onClickMap.
        HashMap<String, Integer> fooflagsMap = savePartsAndGetMap();

        // The returned map is read for the LoginBonus, ComicBonus and IggyExist keys, which
        // onClickIggyBadge also casts to Boolean.
        Map retMap = IggyStateHelper.loadIggyState(this, uid, fooflagsMap);
        retMap.get("LoginBonus").toString();
        retMap.get("ComicBonus").toString();
        retMap.get("IggyExist").toString();
        ((Boolean) retMap.get("LoginBonus")).booleanValue();

        // Gets the same uid and flag map that were passed to loadIggyState just above, with the
        // cache flag read from the checkbox at the start of the method.
        IggyStateHelper.openIggyActivity(this, iggyUrl, uid, fooflagsMap, cacheClear);
    }

    /**
     * Opens the map page with the id and cache flag from the form. It always uses the fixed URL
     * below, not the text in the map URL field.
     */
    public void onClickMap(View view) {
        CheckBox cache = (CheckBox) findViewById(R.id.cache);
        boolean cacheClear = cache.isChecked();
        EditText editTextUrl = (EditText) findViewById(R.id.urlmap);
        EditText editText = (EditText) findViewById(R.id.id);
        // the entered map URL is read but a fixed URL is used instead
        editTextUrl.getText().toString();
        String userId = editText.getText().toString();
        String mapUrl = "http://www.studio.example/map/top.html";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the fixed URL under urlMap, so after a restart onCreate fills the map field with
        // that URL instead of what was typed.
        editor.putString("urlMap", mapUrl);
        editor.putString("id", userId);
        editor.putBoolean("cacheClear", cacheClear);
        editor.commit();

        // Runs before the id is parsed, so the part checkboxes are saved even if parsing then
        // fails.
        HashMap<String, Integer> fooflagsMap = savePartsAndGetMap();
        long uid;
        try {
            uid = Long.parseLong(userId);
        } catch (NumberFormatException e) {
            return;
        }
        // Gets only an id that parsed as a long. A failed parse returns above, after preferences
        // and parts are already saved.
        MapUtil.openMap(this, mapUrl, uid, fooflagsMap, cacheClear);
    }

    /**
     * Shows the Iggy state as text without opening anything. Only the part checkboxes are
     * persisted here; the URL and cache fields are left unsaved.
     */
    public void onClickIggyBadge(View view) {
        EditText editText = (EditText) findViewById(R.id.id);
        String userId = editText.getText().toString();
        // Parsed before savePartsAndGetMap. A non-numeric id throws NumberFormatException out of
        // the handler, so no checkbox state is saved and the badge text stays unchanged.
        long uid = Long.parseLong(userId);
        HashMap<String, Integer> fooflagsMap = savePartsAndGetMap();
        Map<String, Object> retMap = IggyStateHelper.loadIggyState(this, uid, fooflagsMap);
        TextView iggyBadge = (TextView) findViewById(R.id.iggyBadge);
        // Appends one sentence for each flag in a fixed order: login bonus, comic bonus, then
        // whether Iggy is in the room. For example, true, false, true gives the "present",
        // "absent", "present" sentences joined without separators.
        StringBuilder s = new StringBuilder();
        // Unboxing the cast value throws NullPointerException if loadIggyState returns a map
        // without this key, and the same holds for the other two lookups.
        if ((Boolean) retMap.get("LoginBonus")) {
            s.append("ログインボーナスがあります。");
        } else {
            s.append("ログインボーナスはありません。");
        }
        if ((Boolean) retMap.get("ComicBonus")) {
            s.append("コミックボーナスがあります。");
        } else {
            s.append("コミックボーナスはありません。");
        }
        if ((Boolean) retMap.get("IggyExist")) {
            s.append("イギーが部屋にいます。");
        } else {
            s.append("イギーが部屋にいません。");
        }
        // Replaces the whole badge text on each press, so the badge always shows the result of the
        // latest call only.
        iggyBadge.setText(s.toString());
    }

    /**
     * Same flow as onClickIggyBadge, but it asks MapUtil whether a new marker exists and writes
     * one sentence into the map badge.
     */
    public void onClickMapBadge(View view) {
        EditText editText = (EditText) findViewById(R.id.id);
        String userId = editText.getText().toString();
        long uid = Long.parseLong(userId);
        HashMap<String, Integer> fooflagsMap = savePartsAndGetMap();
        // Only the NewMarker entry of the returned map is read. Unboxing it throws if the entry is
        // absent.
        Map<String, Object> retMap = MapUtil.hasNewMarker(this, uid, fooflagsMap);
        TextView mapBadge = (TextView) findViewById(R.id.mapBadge);
        StringBuilder s = new StringBuilder();
        if ((Boolean) retMap.get("NewMarker")) {
            s.append("新しいマーカーがあります。");
        } else {
            s.append("新しいマーカーはありません。");
        }
        mapBadge.setText(s.toString());
    }
}
