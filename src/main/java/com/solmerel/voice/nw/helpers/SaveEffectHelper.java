package com.solmerel.voice.nw.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solmerel.voice.nw.MainActivity;
import com.solmerel.voice.nw.models.ComponentCustomEffectItem;
import com.solmerel.voice.nw.models.HeaderCustomEffectItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Keeps the saved recordings in the app's SharedPreferences as JSON: the record names in saving
 * order, and per name the sound's file name (inside files/rec), the waveform points, the effect
 * id, the sample rate and the custom-effect values. Custom values are also kept under "default"
 * for a recording that is not saved yet. Saving under a name in use replaces that record.
 */
public class SaveEffectHelper {
    private static final String TAG = "SaveEffectHelper";
    private static final String PREFS = "my_recordings";
    private static final String NAMES = "names";
    private static final String RECORD = "record_";
    private static final String CUSTOM = "custom_";

    private static SaveEffectHelper instance;
    private Context mAppContext;
    private SharedPreferences mPrefs;

    private SaveEffectHelper(Context context) {
        mAppContext = context.getApplicationContext();
        mPrefs = mAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * @param context Context
     * @return the helper of the context's application
     */
    public static synchronized SaveEffectHelper getInstance(Context context) {
        if (instance == null || instance.mAppContext != context.getApplicationContext())
            instance = new SaveEffectHelper(context);
        return instance;
    }

    /**
     * Stores a record; an existing one of that name is replaced and moves to the end of the order.
     *
     * @param name       Record name
     * @param fileName   Sound file name inside files/rec
     * @param points     Waveform points
     * @param effectId   Chosen effect id
     * @param sampleRate Sample rate of the sound
     */
    public synchronized void saveRecord(String name, String fileName, ArrayList<Integer> points, int effectId, int sampleRate) {
        try {
            JSONObject record = new JSONObject();
            record.put("fileName", fileName);
            record.put("points", new JSONArray(points));
            record.put("effectId", effectId);
            record.put("sampleRate", sampleRate);
            ArrayList<String> names = loadRecordNames();
            names.remove(name);
            names.add(name);
            mPrefs.edit().putString(RECORD + name, record.toString())
                    .putString(NAMES, new JSONArray(names).toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "saveRecord failed", e);
        }
    }

    /**
     * Stores the header check states and the component values (0..1 shares) of items.
     *
     * @param name  Record name, or "default"
     * @param items HeaderCustomEffectItem and ComponentCustomEffectItem rows
     */
    public void saveCustomEffectParamsForRecordName(String name, ArrayList<Object> items) {
        JSONArray values = new JSONArray();
        for (Object item : items) {
            if (item instanceof HeaderCustomEffectItem) {
                values.put(((HeaderCustomEffectItem) item).isChecked());
            } else if (item instanceof ComponentCustomEffectItem) {
                values.put(Float.valueOf(((ComponentCustomEffectItem) item).getValuePercent()));
            } else {
                values.put(JSONObject.NULL);
            }
        }
        mPrefs.edit().putString(CUSTOM + name, values.toString()).apply();
    }

    /**
     * Applies the values stored under name to items, row by row.
     *
     * @param name  Record name, or "default"
     * @param items Rows as customEffectSetup builds them
     * @return items, with the stored values when there are any
     */
    public ArrayList<Object> getCustomEffectItemForRecName(String name, ArrayList<Object> items) {
        String json = mPrefs.getString(CUSTOM + name, null);
        if (json == null) return items;
        try {
            JSONArray values = new JSONArray(json);
            for (int i = 0; i < items.size() && i < values.length(); i++) {
                Object item = items.get(i);
                if (item instanceof HeaderCustomEffectItem && values.get(i) instanceof Boolean) {
                    ((HeaderCustomEffectItem) item).setIsChecked(values.getBoolean(i));
                } else if (item instanceof ComponentCustomEffectItem && values.get(i) instanceof Number) {
                    ((ComponentCustomEffectItem) item).setValuePercent((float) values.getDouble(i));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "reading custom values failed", e);
        }
        return items;
    }

    /**
     * @return the waveform points of the record, none when it is unknown
     */
    public ArrayList<Integer> getAmpPointsForRecordName(String name) {
        ArrayList<Integer> points = new ArrayList<>();
        JSONArray array = getRecord(name).optJSONArray("points");
        for (int i = 0; array != null && i < array.length(); i++) {
            points.add(array.optInt(i));
        }
        return points;
    }

    /**
     * @return the sample rate of the record, MainActivity.mSampleRate when it is unknown
     */
    public int getSampleRateForRecordName(String name) {
        return getRecord(name).optInt("sampleRate", MainActivity.mSampleRate);
    }

    /**
     * @return the effect id of the record, -1 when it is unknown
     */
    public int getEffectIdForRecordName(String name) {
        return getRecord(name).optInt("effectId", -1);
    }

    /**
     * @return the path of the record's sound file in files/rec
     */
    public String getSoundPathForRecordName(Context context, String name) {
        return FileHelper.filePathForFileName(context, getRecord(name).optString("fileName"));
    }

    /**
     * @return the record names, oldest save first
     */
    public ArrayList<String> loadRecordNames() {
        ArrayList<String> names = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(mPrefs.getString(NAMES, "[]"));
            for (int i = 0; i < array.length(); i++) names.add(array.getString(i));
        } catch (JSONException e) {
            Log.e(TAG, "reading names failed", e);
        }
        return names;
    }

    public boolean isRecordExists(String name) {
        return loadRecordNames().contains(name);
    }

    public boolean checkIfMyRecordingExsists() {
        return !loadRecordNames().isEmpty();
    }

    /**
     * Removes the record, its custom values and its sound file.
     *
     * @param context Context
     * @param name    Record name
     */
    public synchronized void deleteRecord(Context context, String name) {
        String path = getSoundPathForRecordName(context, name);
        if (getRecord(name).has("fileName")) FileHelper.deleteRecFIle(path);
        ArrayList<String> names = loadRecordNames();
        names.remove(name);
        mPrefs.edit().remove(RECORD + name).remove(CUSTOM + name)
                .putString(NAMES, new JSONArray(names).toString()).apply();
    }

    private JSONObject getRecord(String name) {
        try {
            return new JSONObject(mPrefs.getString(RECORD + name, "{}"));
        } catch (JSONException e) {
            Log.e(TAG, "reading record failed", e);
            return new JSONObject();
        }
    }
}
