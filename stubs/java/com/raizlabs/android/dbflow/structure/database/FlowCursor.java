// Stand-in for DBFlow 4.x FlowCursor: a cursor whose named getters give the type's default for an absent or NULL column.
package com.raizlabs.android.dbflow.structure.database;

import android.database.Cursor;
import android.database.CursorWrapper;

public class FlowCursor extends CursorWrapper {

    public FlowCursor(Cursor cursor) {
        super(cursor);
    }

    private boolean has(int index) {
        return index != -1 && !isNull(index);
    }

    public int getIntOrDefault(String column) {
        int index = getColumnIndex(column);
        return has(index) ? getInt(index) : 0;
    }

    public long getLongOrDefault(String column) {
        int index = getColumnIndex(column);
        return has(index) ? getLong(index) : 0L;
    }

    public float getFloatOrDefault(String column) {
        int index = getColumnIndex(column);
        return has(index) ? getFloat(index) : 0f;
    }

    public double getDoubleOrDefault(String column) {
        int index = getColumnIndex(column);
        return has(index) ? getDouble(index) : 0d;
    }

    public String getStringOrDefault(String column) {
        int index = getColumnIndex(column);
        return has(index) ? getString(index) : null;
    }
}
