package com.galmemex.jci.dalseojc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The device's media store, faked: images as (_id, _data) rows, queried by a "like" prefix. */
public class FakeMediaStore extends ContentProvider {
    static final List<Object[]> images = new ArrayList<>();
    /** Storage that can't be read: every query answers null. */
    static boolean unavailable;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (unavailable)
            return null;
        List<Object[]> rows = new ArrayList<>(images);
        if (args != null)
            rows.removeIf(r -> !((String) r[1]).startsWith(args[0].replace("%", "")));
        if (sortOrder.startsWith(MediaStore.Images.Media.DATA))
            rows.sort(Comparator.comparing(r -> (String) r[1]));
        else
            rows.sort(Comparator.comparing(r -> -(Long) r[0]));
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
        rows.forEach(cursor::addRow);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
