// Stand-in for DBFlow 4.x Select: the column part of a query.
package com.raizlabs.android.dbflow.sql.language;

public class Select {
    final String columns;
    final boolean count;

    Select(String columns, boolean count) {
        this.columns = columns;
        this.count = count;
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>(this, table);
    }
}
