/*
 * A content provider that lets other processes reach SharePrefTools' preferences; it is the far
 * end of ShareDataManager's non-master path. query reads one key by its type token and returns the
 * value in a one-row cursor. insert writes or removes a key using the same column names, then
 * notifies observers of the URI. Only the sharepref path matches. delete and update change nothing
 * and return 0.
 */
package com.alrato.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class ShareDataProvider extends ContentProvider implements ShareDataProviderTag {
	protected static UriMatcher sUriMatcher = null;

	/*
	content://com.alrato.provider.ShareDataProvider/sharepref
	*/
	private static final Uri baseUri = Uri.parse("content://com.alrato.provider.ShareDataProvider");
	/**
	 * ShareDataManager uses this URI for both its reads and its writes.
	 */
	public static Uri SHARE_PREF_URI = baseUri.buildUpon().appendPath("sharepref").build();

	private static final int SHARE_PREF_URI_TOKEN = 1;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Uses the same authority as baseUri, so SHARE_PREF_URI matches token 1.
		sUriMatcher.addURI("com.alrato.provider.ShareDataProvider", "sharepref", SHARE_PREF_URI_TOKEN);
	}


	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (sUriMatcher.match(uri)) {
			case SHARE_PREF_URI_TOKEN: {
				// selectionArgs must hold the key and then a numeric token. A token that is not a
				// number makes parseInt throw.
				String key = selectionArgs[0];
				int typeToken = Integer.parseInt(selectionArgs[1]);
				Object value = null;

				// The column is named after the key, but ShareDataManager reads column 0, so only
				// the position matters.
				MatrixCursor matrixCursor = new MatrixCursor(new String[]{key});
				MatrixCursor.RowBuilder builder = matrixCursor.newRow();

				switch (typeToken) {
					case 1:
						value = SharePrefTools.getInstance().getInt(key);
						break;
					case 2:
						value = SharePrefTools.getInstance().getLong(key);
						break;
					case 3:
						value = SharePrefTools.getInstance().getFloat(key);
						break;
					case 4:
						// 1 or 0, since ShareDataManager reads a boolean with getInt.
						value = SharePrefTools.getInstance().getBoolean(key) ? 1 : 0;
						break;
					case 5:
						value = SharePrefTools.getInstance().getString(key);
						break;
				}
				// For a token outside 1 to 5, value stays null and the row holds a null.
				builder.add(value);
				return matrixCursor;
			}
			default:
				break;
		}

		// An unmatched URI gives a null cursor, which ShareDataManager's catch turns into a null
		// value.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (values == null) {
			return null;
		}

		switch (sUriMatcher.match(uri)) {
			case SHARE_PREF_URI_TOKEN: {
				String key = (String) values.get("key_share_pref_key");
				// If the value column is absent, get returns null, so the key is removed.
				Object value = values.get("key_share_pref_value");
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
				editor.apply();
				// Tells observers registered on the sharepref URI that a key changed.
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			}
			default:
				break;
		}
		// Returns the input uri whether or not it matched.
		return uri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
