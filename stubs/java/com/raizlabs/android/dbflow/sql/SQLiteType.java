// Stand-in for DBFlow 4.x SQLiteType: the column types the app's migrations add.
package com.raizlabs.android.dbflow.sql;

public enum SQLiteType {
    REAL,
    TEXT
}
