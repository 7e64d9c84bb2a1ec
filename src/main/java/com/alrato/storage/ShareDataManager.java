/*
 * Typed key-value storage that works from any process of the app. In the master process it reads
 * and writes SharePrefTools' preferences directly. Elsewhere it goes through ShareDataProvider,
 * passing the key and a type token. Tokens 1 to 5 mean int, long, float, boolean and string, both
 * here and in the provider's query, so the two switches must change together. Writes use the same
 * column names that the provider's insert reads. The getters turn a missing value into 0, 0.0f,
 * false or "".
 */
package com.alrato.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.alrato.analytics.BBGameAgent;

public class ShareDataManager implements ShareDataProviderTag {
    ShareDataManager() {
    }

    public static ShareDataManager getInstance() {
        return ShareDataHolder.instance;
    }

    /**
     * Returns null for a token outside 1 to 5, an empty cursor, or any failure on the provider
     * path.
     */
    private Object readValue(String key, int typeToken) {
        Object obj = null;

        if (BBGameAgent.isMasterProcess()) {
            switch (typeToken) {
                case 1:
                    obj = SharePrefTools.getInstance().getInt(key);
                    break;
                case 2:
                    obj = SharePrefTools.getInstance().getLong(key);
                    break;
                case 3:
                    obj = SharePrefTools.getInstance().getFloat(key);
                    break;
                case 4:
                    obj = SharePrefTools.getInstance().getBoolean(key);
                    break;
                case 5:
                    obj = SharePrefTools.getInstance().getString(key);
                    break;
            }
        } else {
            ContentResolver resolver = BBGameAgent.context.getContentResolver();
            // The key and the token travel as selection arguments. The provider answers with one
            // row whose column 0 holds the value.
            Cursor cursor = resolver.query(ShareDataProvider.SHARE_PREF_URI, null, null, new String[]{key, String.valueOf(typeToken)}, null);

            try {
                // An empty cursor leaves obj null, which the typed getters map to their defaults.
                if (cursor.moveToFirst()) {
                    switch (typeToken) {
                        case 1:
                            obj = cursor.getInt(0);
                            break;
                        case 2:
                            obj = cursor.getLong(0);
                            break;
                        case 3:
                            obj = cursor.getFloat(0);
                            break;
                        case 4:
                            obj = cursor.getInt(0) > 0;
                            break;
                        case 5:
                            obj = cursor.getString(0);
                            break;
                    }
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ignored) {
            } finally {
                // Closes the cursor on every path, including after an exception.
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ignored) {

                    }
                }
            }
        }

        return obj;
    }

    public int getInt(String key) {
        Object o = readValue(key, 1);
        if (o == null) return 0;
        return (int) o;
    }

    public long getLong(String key) {
        Object o = readValue(key, 2);
        if (o == null) return 0;
        return (long) o;
    }

    public float getFloat(String key) {
        Object o = readValue(key, 3);
        if (o == null) return 0.0f;
        return (float) o;
    }

    public boolean getBoolean(String key) {
        Object o = readValue(key, 4);
        if (o == null) return false;
        return (boolean) o;
    }

    public String getString(String key) {
        Object o = readValue(key, 5);
        // Callers never receive null here, so a missing key reads the same as a stored "".
        if (o == null) return "";
        return (String) o;
    }

    /**
     * A null value removes the key. A value of any type other than String, Boolean, Long, Integer
     * or Float is not written in the master process. In other processes it sends no value column,
     * which the provider's insert treats like null.
     */
    public void put(String key, Object value) {
        if (BBGameAgent.isMasterProcess()) {
            SharedPreferences.Editor editor = SharePrefTools.getInstance().getPreferences().edit();
            if (value == null) {
                editor.remove(key);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        } else {
            ContentValues values = new ContentValues();
            // These column names must match the ones ShareDataProvider.insert reads.
            values.put("key_share_pref_key", key);
            if (value == null) {
                values.putNull("key_share_pref_value");
            } else if (value instanceof String) {
                values.put("key_share_pref_value", (String) value);
            } else if (value instanceof Boolean) {
                values.put("key_share_pref_value", (Boolean) value);
            } else if (value instanceof Long) {
                values.put("key_share_pref_value", (Long) value);
            } else if (value instanceof Integer) {
                values.put("key_share_pref_value", (Integer) value);
            } else if (value instanceof Float) {
                values.put("key_share_pref_value", (Float) value);
            }
            // Any failure to insert is swallowed, so the write is lost without notice.
            try {
                BBGameAgent.context.getContentResolver().insert(ShareDataProvider.SHARE_PREF_URI, values);
            } catch (Exception ignored) {
            }
        }
    }
}
