// Stand-in for DBFlow 4.x FlowManager: loads the generated holder, opens its databases and hands out the model adapters.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

public class FlowManager {
    private static DatabaseHolder holder;

    public static synchronized void init(Context context) {
        // Set before opening: migrations look up their table's adapter while the database upgrades.
        holder = new GeneratedDatabaseHolder();
        for (DatabaseDefinition database : holder.getDatabaseDefinitions()) {
            database.open(context.getApplicationContext());
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ModelAdapter<T> getInstanceAdapter(Class<T> modelClass) {
        if (holder == null) {
            throw new IllegalStateException("FlowManager.init(Context) has not been called");
        }
        ModelAdapter<T> adapter = (ModelAdapter<T>) holder.getModelAdapter(modelClass);
        if (adapter == null) {
            throw new IllegalArgumentException("No table is registered for " + modelClass.getName());
        }
        return adapter;
    }
}
