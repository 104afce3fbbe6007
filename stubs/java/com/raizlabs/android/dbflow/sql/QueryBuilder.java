// Stand-in for DBFlow 4.x QueryBuilder: only the column quoting the generated adapters call.
package com.raizlabs.android.dbflow.sql;

public class QueryBuilder {

    /**
     * Wraps a bare name in backticks; a name already in backticks is returned as it is.
     */
    public static String quoteIfNeeded(String name) {
        if (name == null || (name.length() > 1 && name.startsWith("`") && name.endsWith("`"))) {
            return name;
        }
        return "`" + name + "`";
    }
}
