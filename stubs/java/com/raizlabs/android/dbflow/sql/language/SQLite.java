// Stand-in for DBFlow 4.x SQLite: the entry points of the app's queries.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class SQLite {

    /**
     * With no column, every column is selected.
     */
    public static Select select(IProperty... properties) {
        String[] columns = new String[properties.length];
        for (int i = 0; i < properties.length; i++) {
            columns[i] = properties[i].getQuery();
        }
        return new Select(columns.length == 0 ? "*" : String.join(",", columns), false);
    }

    public static Select selectCountOf() {
        return new Select("COUNT(*)", true);
    }
}
