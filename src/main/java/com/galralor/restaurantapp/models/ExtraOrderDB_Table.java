/*
 * Maps ExtraOrderDB objects to and from the ExtraOrderDB table for DBFlow. Static Property objects
 * name the five columns for building queries. The bind methods copy fields into insert, update and
 * delete statements in the column order fixed by the SQL strings below, and loadFromCursor copies
 * a row back. Both Boolean fields pass through a BooleanConverter taken from the DatabaseHolder at
 * construction; the static properties reach it through the adapter instance that FlowManager has
 * registered. mOrderId is the primary key used by update, delete and exists.
 */
package com.galralor.restaurantapp.models;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.BooleanConverter;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.language.property.TypeConvertedProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class ExtraOrderDB_Table extends ModelAdapter<ExtraOrderDB> {
    /**
     * Static column descriptors for building queries, for example
     * ExtraOrderDB_Table.mOrderId.eq(id).
     */
    public static final Property<Integer> mOrderId;

    public static final TypeConvertedProperty<Integer, Boolean> mIsRead;

    public static final TypeConvertedProperty<Integer, Boolean> mPrintSuccess;

    public static final Property<Long> mTimeReceived;

    public static final Property<Integer> mRestaurantUserId;

    public static final IProperty[] ALL_COLUMN_PROPERTIES;

    private final BooleanConverter global_typeConverterBooleanConverter;

    static {
        mOrderId = new Property<>(ExtraOrderDB.class, "mOrderId");

        // The getter runs only when a converter is needed, because the static block has no adapter
        // instance; it casts the registered adapter back to this class to read its field.
        mIsRead = new TypeConvertedProperty<>(ExtraOrderDB.class, "mIsRead", true,
                new TypeConvertedProperty.TypeConverterGetter() {
                    @Override
                    public TypeConverter getTypeConverter(
                            Class<?> modelClass) {
                        return ((ExtraOrderDB_Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterBooleanConverter;
                    }
                });

        mPrintSuccess = new TypeConvertedProperty<>(ExtraOrderDB.class, "mPrintSuccess", true,
                new TypeConvertedProperty.TypeConverterGetter() {
                    @Override
                    public TypeConverter getTypeConverter(
                            Class<?> modelClass) {
                        return ((ExtraOrderDB_Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterBooleanConverter;
                    }
                });

        mTimeReceived = new Property<>(ExtraOrderDB.class, "mTimeReceived");

        mRestaurantUserId = new Property<>(ExtraOrderDB.class, "mRestaurantUserId");

        // Same order as the columns in the insert and create statements.
        ALL_COLUMN_PROPERTIES = new IProperty[]{ExtraOrderDB_Table.mOrderId,
                ExtraOrderDB_Table.mIsRead, ExtraOrderDB_Table.mPrintSuccess,
                ExtraOrderDB_Table.mTimeReceived, ExtraOrderDB_Table.mRestaurantUserId};
    }

    public ExtraOrderDB_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
        // The cast assumes the holder registered a BooleanConverter for Boolean; both Boolean
        // columns share this one instance.
        global_typeConverterBooleanConverter = (BooleanConverter)holder.getTypeConverterForClass(Boolean.class);
    }

    @Override
    public final Class<ExtraOrderDB> getModelClass() {
        return ExtraOrderDB.class;
    }

    @Override
    public final ExtraOrderDB newInstance() {
        return new ExtraOrderDB();
    }

    @Override
    public final Property getProperty(String name) {
        // The name is quoted first, so both mIsRead and `mIsRead` match; any other name, including
        // a column of another table, throws.
        String quoted = QueryBuilder.quoteIfNeeded(name);
        switch (quoted) {
            case "`mOrderId`": {
                return mOrderId;
            }
            case "`mIsRead`": {
                return mIsRead;
            }
            case "`mPrintSuccess`": {
                return mPrintSuccess;
            }
            case "`mTimeReceived`": {
                return mTimeReceived;
            }
            case "`mRestaurantUserId`": {
                return mRestaurantUserId;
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
    public final void bindToInsertValues(ContentValues values, ExtraOrderDB model) {
        values.put("`mOrderId`", model.mOrderId);

        // A null Boolean is stored as SQL NULL instead of being passed to the converter.
        values.put("`mIsRead`", model.mIsRead != null ? global_typeConverterBooleanConverter.getDBValue(model.mIsRead) : null);

        values.put("`mPrintSuccess`", model.mPrintSuccess != null ? global_typeConverterBooleanConverter.getDBValue(model.mPrintSuccess) : null);

        values.put("`mTimeReceived`", model.mTimeReceived);

        values.put("`mRestaurantUserId`", model.mRestaurantUserId);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, ExtraOrderDB model,
            int start) {
        // Positions are shifted by start so the five values can follow other parameters in the
        // same statement; with start 0 they are 1 to 5, matching the placeholders of
        // getCompiledStatementQuery.
        statement.bindLong(1 + start, model.mOrderId);
        statement.bindNumberOrNull(2 + start, model.mIsRead != null ? global_typeConverterBooleanConverter.getDBValue(model.mIsRead) : null);

        statement.bindNumberOrNull(3 + start, model.mPrintSuccess != null ? global_typeConverterBooleanConverter.getDBValue(model.mPrintSuccess) : null);

        statement.bindLong(4 + start, model.mTimeReceived);
        statement.bindLong(5 + start, model.mRestaurantUserId);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, ExtraOrderDB model) {
        statement.bindLong(1, model.mOrderId);
        statement.bindNumberOrNull(2, model.mIsRead != null ? global_typeConverterBooleanConverter.getDBValue(model.mIsRead) : null);

        statement.bindNumberOrNull(3, model.mPrintSuccess != null ? global_typeConverterBooleanConverter.getDBValue(model.mPrintSuccess) : null);

        statement.bindLong(4, model.mTimeReceived);
        statement.bindLong(5, model.mRestaurantUserId);
        // The sixth placeholder is the WHERE key. It receives the same mOrderId that is written to
        // position 1, so the update targets whichever row has the object's current id.
        statement.bindLong(6, model.mOrderId);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, ExtraOrderDB model) {
        statement.bindLong(1, model.mOrderId);
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, ExtraOrderDB model) {
        // A column missing from the cursor yields the cursor's default, overwriting initializers
        // such as -1.
        model.mOrderId = cursor.getIntOrDefault("mOrderId");
        int index_mIsRead = cursor.getColumnIndex("mIsRead");
        // Index -1 means the query did not select this column. Both that case and SQL NULL hand
        // null to the converter instead of reading an int.
        if (index_mIsRead != -1 && !cursor.isNull(index_mIsRead)) {
            model.mIsRead = global_typeConverterBooleanConverter.getModelValue(cursor.getInt(index_mIsRead));
        } else {
            model.mIsRead = global_typeConverterBooleanConverter.getModelValue(null);
        }
        int index_mPrintSuccess = cursor.getColumnIndex("mPrintSuccess");
        if (index_mPrintSuccess != -1 && !cursor.isNull(index_mPrintSuccess)) {
            model.mPrintSuccess = global_typeConverterBooleanConverter.getModelValue(cursor.getInt(index_mPrintSuccess));
        } else {
            model.mPrintSuccess = global_typeConverterBooleanConverter.getModelValue(null);
        }
        model.mTimeReceived = cursor.getLongOrDefault("mTimeReceived");
        model.mRestaurantUserId = cursor.getIntOrDefault("mRestaurantUserId");
    }

    @Override
    public final boolean exists(ExtraOrderDB model, DatabaseWrapper wrapper) {
        // Counts the rows that match the primary key clause, so existence depends only on
        // mOrderId.
        return SQLite.selectCountOf().from(ExtraOrderDB.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(ExtraOrderDB model) {
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(mOrderId.eq(model.mOrderId));
        return clause;
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `ExtraOrderDB`(`mOrderId`,`mIsRead`,`mPrintSuccess`,`mTimeReceived`,`mRestaurantUserId`) VALUES (?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // Only mOrderId is constrained, so the other columns accept the NULL that the Boolean
        // bindings can write.
        return "CREATE TABLE IF NOT EXISTS `ExtraOrderDB`(`mOrderId` INTEGER, `mIsRead` INTEGER, `mPrintSuccess` INTEGER, `mTimeReceived` INTEGER, `mRestaurantUserId` INTEGER, PRIMARY KEY(`mOrderId`))";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `ExtraOrderDB` WHERE `mOrderId`=?";
    }

    @Override
    public final String getTableName() {
        return "`ExtraOrderDB`";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `ExtraOrderDB` SET `mOrderId`=?,`mIsRead`=?,`mPrintSuccess`=?,`mTimeReceived`=?,`mRestaurantUserId`=? WHERE `mOrderId`=?";
    }
}
