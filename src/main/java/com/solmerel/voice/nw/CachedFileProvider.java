/*
 * Serves files from the app's cache directory to other apps through an authority made of the
 * package name plus ".provider". onCreate builds the matcher that openFile and getType consult.
 * openFile and query both pass the URI's last path segment through resolveCacheFile, which keeps
 * lookups inside the cache directory. Files open read-only, every matched type is reported as PNG,
 * and insert, update and delete do nothing.
 */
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

public class CachedFileProvider extends ContentProvider {
    private static final String CLASS_NAME = "CachedFileProvider";
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(getContext().getPackageName() + ".provider", "*", 1);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uriMatcher.match(uri) != 1) {
            Log.v("LOG_TAG", "Unsupported uri: '" + uri + "'.");
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
        File file = resolveCacheFile(uri);
        if (file == null) {
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
        // Callers can read the cached file but never write to it.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Builds cacheDir/<last segment> and returns it only if its canonical path still starts with
     * the canonical cache directory plus a separator. A segment such as ".." resolves to the
     * parent, fails the prefix test and yields null, as does an IOException. The file's existence
     * is not checked here.
     */
    private File resolveCacheFile(Uri uri) {
        File cacheDir = getContext().getCacheDir();
        File file = new File(cacheDir + File.separator + uri.getLastPathSegment());
        try {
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Unmatched URIs report no type; matched ones are always image/png whatever the file
        // holds.
        if (uriMatcher.match(uri) != 1) {
            return null;
        }
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With no projection the row carries name, size, id and MIME type, e.g. a 2048-byte
        // rec.png gives ["rec.png", 2048, 0, "image/png"].
        if (projection == null) {
            projection = new String[]{"_display_name", "_size", "_id", "mime_type"};
        }
        long currentTimeMillis = System.currentTimeMillis();
        MatrixCursor matrixCursor = new MatrixCursor(projection);
        // Query skips the matcher; only the cache-directory check can reject a URI, and then null
        // is returned instead of the built cursor.
        File file = resolveCacheFile(uri);
        if (file == null) {
            return null;
        }
        Object[] row = new Object[projection.length];
        // Column names match case-insensitively; a column not listed below stays null in the
        // single row, and every date column gets the current time, not the file's.
        for (int i = 0; i < projection.length; i++) {
            if (projection[i].compareToIgnoreCase("_display_name") == 0) {
                row[i] = uri.getLastPathSegment();
            } else if (projection[i].compareToIgnoreCase("_size") == 0) {
                row[i] = file.length();
            } else if (projection[i].compareToIgnoreCase("_data") == 0) {
                row[i] = file;
            } else if (projection[i].compareToIgnoreCase("mime_type") == 0) {
                row[i] = "image/png";
            } else if (projection[i].compareToIgnoreCase("date_added") == 0 || projection[i].compareToIgnoreCase("date_modified") == 0 || projection[i].compareToIgnoreCase("datetaken") == 0) {
                row[i] = currentTimeMillis;
            } else if (projection[i].compareToIgnoreCase("_id") == 0) {
                row[i] = 0;
            } else if (projection[i].compareToIgnoreCase("orientation") == 0) {
                row[i] = "vertical";
            }
        }
        matrixCursor.addRow(row);
        return matrixCursor;
    }
}
