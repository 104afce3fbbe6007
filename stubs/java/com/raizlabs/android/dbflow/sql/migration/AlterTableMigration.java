// Stand-in for DBFlow 4.x AlterTableMigration: adds the queued columns to a model's table with ALTER TABLE.
package com.raizlabs.android.dbflow.sql.migration;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlterTableMigration<TModel> {
    private final Class<TModel> table;
    private final Map<String, SQLiteType> columns = new LinkedHashMap<>();

    public AlterTableMigration(Class<TModel> table) {
        this.table = table;
    }

    /**
     * Subclasses queue their columns after calling this.
     */
    public void onPreMigrate() {
        columns.clear();
    }

    public void addColumn(SQLiteType type, String name) {
        columns.put(name, type);
    }

    /**
     * Columns the table already has are skipped: a table created during the same upgrade already
     * has every column from its creation query.
     */
    public void migrate(DatabaseWrapper database) {
        String tableName = FlowManager.getInstanceAdapter(table).getTableName();
        List<String> existing;
        try (FlowCursor cursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 0")) {
            existing = Arrays.asList(cursor.getColumnNames());
        }
        for (Map.Entry<String, SQLiteType> column : columns.entrySet()) {
            if (!existing.contains(column.getKey())) {
                database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
                        + QueryBuilder.quoteIfNeeded(column.getKey()) + " " + column.getValue().name());
            }
        }
    }
}
