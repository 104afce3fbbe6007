/*
 * Maps OptionDB objects to and from the OptionDB table for DBFlow. Static Property objects name
 * the six columns for building queries. The bind methods write fields into insert, update and
 * delete statements in the column order fixed by the SQL strings, and loadFromCursor reads a row
 * back. mId is the primary key for update, delete and exists, while mOrderItemId is a plain
 * integer column with no constraint in the creation query.
 */
package com.galralor.restaurantapp.models;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class OptionDB_Table extends ModelAdapter<OptionDB> {
    public static final Property<Integer> mId;

    public static final Property<Integer> mOrderItemId;

    public static final Property<String> mGroupName;

    public static final Property<String> mName;

    public static final Property<Double> mPrice;

    public static final Property<Integer> mQuantity;

    public static final IProperty[] ALL_COLUMN_PROPERTIES;

    static {
        mId = new Property<>(OptionDB.class, "mId");

        mOrderItemId = new Property<>(OptionDB.class, "mOrderItemId");

        mGroupName = new Property<>(OptionDB.class, "mGroupName");

        mName = new Property<>(OptionDB.class, "mName");

        mPrice = new Property<>(OptionDB.class, "mPrice");

        mQuantity = new Property<>(OptionDB.class, "mQuantity");

        // Same order as the columns in the insert and create statements.
        ALL_COLUMN_PROPERTIES = new IProperty[]{OptionDB_Table.mId, OptionDB_Table.mOrderItemId,
                OptionDB_Table.mGroupName, OptionDB_Table.mName, OptionDB_Table.mPrice, OptionDB_Table.mQuantity};
    }

    public OptionDB_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<OptionDB> getModelClass() {
        return OptionDB.class;
    }

    @Override
    public final OptionDB newInstance() {
        return new OptionDB();
    }

    @Override
    public final Property getProperty(String name) {
        // Quoting first lets both mName and `mName` match; unknown names throw.
        String quoted = QueryBuilder.quoteIfNeeded(name);
        switch (quoted) {
            case "`mId`": {
                return mId;
            }
            case "`mOrderItemId`": {
                return mOrderItemId;
            }
            case "`mGroupName`": {
                return mGroupName;
            }
            case "`mName`": {
                return mName;
            }
            case "`mPrice`": {
                return mPrice;
            }
            case "`mQuantity`": {
                return mQuantity;
            }
            default:
            break;
        }
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table\'s column");
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    @Override
    public final void bindToInsertValues(ContentValues values, OptionDB model) {
        values.put("`mId`", model.mId);

        values.put("`mOrderItemId`", model.mOrderItemId);

        // Strings are put as they are, so a null name or group name becomes SQL NULL.
        values.put("`mGroupName`", model.mGroupName);

        values.put("`mName`", model.mName);

        values.put("`mPrice`", model.mPrice);

        values.put("`mQuantity`", model.mQuantity);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, OptionDB model,
            int start) {
        // Positions are shifted by start so these six values can follow other parameters; with
        // start 0 they are 1 to 6, matching the placeholders of getCompiledStatementQuery.
        statement.bindLong(1 + start, model.mId);
        statement.bindLong(2 + start, model.mOrderItemId);
        statement.bindStringOrNull(3 + start, model.mGroupName);
        statement.bindStringOrNull(4 + start, model.mName);
        // Bound as a double and stored in a REAL column, so a price such as 2.5 round-trips as a
        // floating-point value, not as exact cents.
        statement.bindDouble(5 + start, model.mPrice);
        statement.bindLong(6 + start, model.mQuantity);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, OptionDB model) {
        statement.bindLong(1, model.mId);
        statement.bindLong(2, model.mOrderItemId);
        statement.bindStringOrNull(3, model.mGroupName);
        statement.bindStringOrNull(4, model.mName);
        statement.bindDouble(5, model.mPrice);
        statement.bindLong(6, model.mQuantity);
        // Position 7 fills the WHERE clause with mId, the same value written to position 1, so the
        // update finds the row by the object's current id.
        statement.bindLong(7, model.mId);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, OptionDB model) {
        // Keyed only on mId, matching getDeleteStatementQuery.
        statement.bindLong(1, model.mId);
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, OptionDB model) {
        // Columns missing from the cursor get the cursor's default, overwriting initializers such
        // as mId = -1 and mQuantity = 1.
        model.mId = cursor.getIntOrDefault("mId");
        model.mOrderItemId = cursor.getIntOrDefault("mOrderItemId");
        model.mGroupName = cursor.getStringOrDefault("mGroupName");
        model.mName = cursor.getStringOrDefault("mName");
        model.mPrice = cursor.getDoubleOrDefault("mPrice");
        model.mQuantity = cursor.getIntOrDefault("mQuantity");
    }

    @Override
    public final boolean exists(OptionDB model, DatabaseWrapper wrapper) {
        // True when a row with this mId exists; the other columns are not compared.
        return SQLite.selectCountOf().from(OptionDB.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(OptionDB model) {
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(mId.eq(model.mId));
        return clause;
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `OptionDB`(`mId`,`mOrderItemId`,`mGroupName`,`mName`,`mPrice`,`mQuantity`) VALUES (?,?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // mId is the only primary key and no column is NOT NULL, so objects left at the default
        // mId of -1 all share one key.
        return "CREATE TABLE IF NOT EXISTS `OptionDB`(`mId` INTEGER, `mOrderItemId` INTEGER, `mGroupName` TEXT, `mName` TEXT, `mPrice` REAL, `mQuantity` INTEGER, PRIMARY KEY(`mId`))";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `OptionDB` WHERE `mId`=?";
    }

    @Override
    public final String getTableName() {
        return "`OptionDB`";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `OptionDB` SET `mId`=?,`mOrderItemId`=?,`mGroupName`=?,`mName`=?,`mPrice`=?,`mQuantity`=? WHERE `mId`=?";
    }
}
