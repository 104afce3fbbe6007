// Stand-in for DBFlow 4.x Operator: a comparison of a column with a value, the value written into the SQL.
package com.raizlabs.android.dbflow.sql.language;

import android.database.DatabaseUtils;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class Operator<T> implements SQLOperator {
    private final String query;

    public Operator(IProperty column, String operation, T value) {
        // Numbers go in as they are; anything else as an escaped string literal.
        query = column.getQuery() + operation
                + (value instanceof Number ? value.toString() : DatabaseUtils.sqlEscapeString(String.valueOf(value)));
    }

    @Override
    public String getQuery() {
        return query;
    }
}
