package com.solmerel.voice.nw;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves cache-directory files under the "<package>.provider" authority as read-only PNGs; update,
 * delete and insert change nothing.
 */
public class CachedFileProvider extends ContentProvider {
    private static final String CLASS_NAME = "CachedFileProvider";
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(-1);
        // The "*" pattern matches exactly one path segment, so nested paths get no match and
        // openFile rejects them.
        uriMatcher.addURI(getContext().getPackageName() + ".provider", "*", 1);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String str) throws FileNotFoundException {
        if (uriMatcher.match(uri) != 1) {
            Log.v("LOG_TAG", "Unsupported uri: '" + uri + "'.");
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
        File file = resolveCacheFile(uri);
        if (file == null) {
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
        // The flag value is ParcelFileDescriptor.MODE_READ_ONLY, so callers can read the cached
        // file but never write to it.
        return ParcelFileDescriptor.open(file, 268435456);
    }

    /**
     * Maps the last path segment to a file in the cache directory, e.g. ".../a.png" becomes
     * "<cache>/a.png". Returns null when the canonical path lands outside the cache directory, as
     * with "..", or when canonicalization fails.
     */
    private File resolveCacheFile(Uri uri) {
        File cacheDir = getContext().getCacheDir();
        File file = new File(cacheDir + File.separator + uri.getLastPathSegment());
        try {
            // The trailing separator stops a sibling directory whose name merely begins with the
            // cache directory's name from passing the prefix test.
            String basePath = cacheDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String str, String[] strArr) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String str, String[] strArr) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        if (uriMatcher.match(uri) != 1) {
            return null;
        }
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] strArr, String str, String[] strArr2, String str2) {
        // A null projection falls back to these four standard columns.
        if (strArr == null) {
            strArr = new String[]{"_display_name", "_size", "_id", "mime_type"};
        }
        long currentTimeMillis = System.currentTimeMillis();
        MatrixCursor matrixCursor = new MatrixCursor(strArr);
        File file = resolveCacheFile(uri);
        if (file == null) {
            return null;
        }
        // Requested columns with unrecognized names are left null in the single returned row.
        Object[] objArr = new Object[strArr.length];
        for (int i = 0; i < strArr.length; i++) {
            if (strArr[i].compareToIgnoreCase("_display_name") == 0) {
                objArr[i] = uri.getLastPathSegment();
            } else if (strArr[i].compareToIgnoreCase("_size") == 0) {
                objArr[i] = Long.valueOf(file.length());
            } else if (strArr[i].compareToIgnoreCase("_data") == 0) {
                objArr[i] = file;
            } else if (strArr[i].compareToIgnoreCase("mime_type") == 0) {
                objArr[i] = "image/png";
            } else if (strArr[i].compareToIgnoreCase("date_added") == 0 || strArr[i].compareToIgnoreCase("date_modified") == 0 || strArr[i].compareToIgnoreCase("datetaken") == 0) {
                objArr[i] = Long.valueOf(currentTimeMillis);
            } else if (strArr[i].compareToIgnoreCase("_id") == 0) {
                objArr[i] = 0;
            } else if (strArr[i].compareToIgnoreCase("orientation") == 0) {
                objArr[i] = "vertical";
            }
        }
        matrixCursor.addRow(objArr);
        return matrixCursor;
    }
}
