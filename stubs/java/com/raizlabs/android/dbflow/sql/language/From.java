// Stand-in for DBFlow 4.x From/Where: runs a SELECT on the table's database and loads models through its adapter.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

public class From<T> {
    private final Select select;
    private final ModelAdapter<T> adapter;
    private final OperatorGroup where = OperatorGroup.clause();

    From(Select select, Class<T> table) {
        this.select = select;
        this.adapter = FlowManager.getInstanceAdapter(table);
    }

    public From<T> where(SQLOperator... conditions) {
        for (SQLOperator condition : conditions) {
            where.and(condition);
        }
        return this;
    }

    public List<T> queryList() {
        return load(getQuery());
    }

    /**
     * Null when no row matches.
     */
    public T querySingle() {
        List<T> models = load(getQuery() + " LIMIT 1");
        return models.isEmpty() ? null : models.get(0);
    }

    /**
     * For a count query, true when the count is above 0; otherwise true when a row comes back.
     */
    public boolean hasData(DatabaseWrapper database) {
        try (FlowCursor cursor = database.rawQuery(getQuery())) {
            return cursor.moveToFirst() && (!select.count || cursor.getLong(0) > 0);
        }
    }

    private String getQuery() {
        return "SELECT " + select.columns + " FROM " + adapter.getTableName()
                + (where.isEmpty() ? "" : " WHERE " + where.getQuery());
    }

    private List<T> load(String query) {
        List<T> models = new ArrayList<>();
        try (FlowCursor cursor = adapter.getDatabaseDefinition().getWritableDatabase().rawQuery(query)) {
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                models.add(model);
            }
        }
        return models;
    }
}
