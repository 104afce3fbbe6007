// Stand-in for DBFlow 4.x SQLOperator: one part of a WHERE clause.
package com.raizlabs.android.dbflow.sql.language;

public interface SQLOperator {

    String getQuery();
}
