/*
 * Maps OrderItemDB to the `OrderItemDB` SQLite table for DBFlow: it names each of the twelve
 * persisted columns as a Property, binds model fields into insert, update and delete statements,
 * reads rows back from a cursor and supplies the SQL text those bindings fill. The column order in
 * ALL_COLUMN_PROPERTIES, the insert and update queries and every bind method must stay the same,
 * because parameters are bound by position. mOptionList has no column here; OrderItemDB.getOptions
 * loads options separately.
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

public final class OrderItemDB_Table extends ModelAdapter<OrderItemDB> {
  public static final Property<Integer> mId = new Property<Integer>(OrderItemDB.class, "mId");

  /**
   * Used by OrderDB.getAllItems to select the lines belonging to one order.
   */
  public static final Property<Integer> mOrderId = new Property<Integer>(OrderItemDB.class, "mOrderId");

  public static final Property<Integer> mQuantity = new Property<Integer>(OrderItemDB.class, "mQuantity");

  public static final Property<String> mName = new Property<String>(OrderItemDB.class, "mName");

  public static final Property<Double> mPrice = new Property<Double>(OrderItemDB.class, "mPrice");

  public static final Property<Double> mTotalPrice = new Property<Double>(OrderItemDB.class, "mTotalPrice");

  public static final Property<String> mInstructions = new Property<String>(OrderItemDB.class, "mInstructions");

  public static final Property<Integer> mParentId = new Property<Integer>(OrderItemDB.class, "mParentId");

  public static final Property<Double> mDiscount = new Property<Double>(OrderItemDB.class, "mDiscount");

  public static final Property<String> mType = new Property<String>(OrderItemDB.class, "mType");

  public static final Property<Double> mTaxRate = new Property<Double>(OrderItemDB.class, "mTaxRate");

  public static final Property<Double> mTaxValue = new Property<Double>(OrderItemDB.class, "mTaxValue");

  /**
   * Lists the twelve columns in the same order as the insert and update SQL, so position N here
   * matches placeholder N there.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{mId,mOrderId,mQuantity,mName,mPrice,mTotalPrice,mInstructions,mParentId,mDiscount,mType,mTaxRate,mTaxValue};

  public OrderItemDB_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<OrderItemDB> getModelClass() {
    return OrderItemDB.class;
  }

  @Override
  public final OrderItemDB newInstance() {
    return new OrderItemDB();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Quoting turns a bare "mName" into "`mName`", so callers can pass the column name quoted or
    // not and still hit a case below; any other name throws.
    String name = QueryBuilder.quoteIfNeeded(columnName);
    switch (name) {
      case "`mId`": {
        return mId;
      }
      case "`mOrderId`": {
        return mOrderId;
      }
      case "`mQuantity`": {
        return mQuantity;
      }
      case "`mName`": {
        return mName;
      }
      case "`mPrice`": {
        return mPrice;
      }
      case "`mTotalPrice`": {
        return mTotalPrice;
      }
      case "`mInstructions`": {
        return mInstructions;
      }
      case "`mParentId`": {
        return mParentId;
      }
      case "`mDiscount`": {
        return mDiscount;
      }
      case "`mType`": {
        return mType;
      }
      case "`mTaxRate`": {
        return mTaxRate;
      }
      case "`mTaxValue`": {
        return mTaxValue;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, OrderItemDB model) {
    // Keys carry backticks to match the quoted column names in the table SQL; the String fields
    // may be null and are stored as such.
    contentValues.put("`mId`", model.mId);
    contentValues.put("`mOrderId`", model.mOrderId);
    contentValues.put("`mQuantity`", model.mQuantity);
    contentValues.put("`mName`", model.mName);
    contentValues.put("`mPrice`", model.mPrice);
    contentValues.put("`mTotalPrice`", model.mTotalPrice);
    contentValues.put("`mInstructions`", model.mInstructions);
    contentValues.put("`mParentId`", model.mParentId);
    contentValues.put("`mDiscount`", model.mDiscount);
    contentValues.put("`mType`", model.mType);
    contentValues.put("`mTaxRate`", model.mTaxRate);
    contentValues.put("`mTaxValue`", model.mTaxValue);
  }

  /**
   * start shifts every index, so a caller that has already bound start parameters can place these
   * twelve after them; with start 0 they fill placeholders 1 to 12.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement sqLiteStatement, OrderItemDB model,
      int start) {
    // mId is written as a real column value, so the caller sets the primary key rather than the
    // database assigning it.
    sqLiteStatement.bindLong(1 + start, model.mId);
    sqLiteStatement.bindLong(2 + start, model.mOrderId);
    sqLiteStatement.bindLong(3 + start, model.mQuantity);
    sqLiteStatement.bindStringOrNull(4 + start, model.mName);
    sqLiteStatement.bindDouble(5 + start, model.mPrice);
    sqLiteStatement.bindDouble(6 + start, model.mTotalPrice);
    sqLiteStatement.bindStringOrNull(7 + start, model.mInstructions);
    sqLiteStatement.bindLong(8 + start, model.mParentId);
    sqLiteStatement.bindDouble(9 + start, model.mDiscount);
    sqLiteStatement.bindStringOrNull(10 + start, model.mType);
    sqLiteStatement.bindDouble(11 + start, model.mTaxRate);
    sqLiteStatement.bindDouble(12 + start, model.mTaxValue);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement sqLiteStatement, OrderItemDB model) {
    // Placeholders 1 to 12 fill the SET list in column order, including mId itself.
    sqLiteStatement.bindLong(1, model.mId);
    sqLiteStatement.bindLong(2, model.mOrderId);
    sqLiteStatement.bindLong(3, model.mQuantity);
    sqLiteStatement.bindStringOrNull(4, model.mName);
    sqLiteStatement.bindDouble(5, model.mPrice);
    sqLiteStatement.bindDouble(6, model.mTotalPrice);
    sqLiteStatement.bindStringOrNull(7, model.mInstructions);
    sqLiteStatement.bindLong(8, model.mParentId);
    sqLiteStatement.bindDouble(9, model.mDiscount);
    sqLiteStatement.bindStringOrNull(10, model.mType);
    sqLiteStatement.bindDouble(11, model.mTaxRate);
    sqLiteStatement.bindDouble(12, model.mTaxValue);
    // The thirteenth placeholder is the WHERE clause, matching the row by its current id.
    sqLiteStatement.bindLong(13, model.mId);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement sqLiteStatement, OrderItemDB model) {
    // The single placeholder of the delete query, matching the row by id.
    sqLiteStatement.bindLong(1, model.mId);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, OrderItemDB model) {
    // Reads each column by name, not position, so the select's column order does not matter; the
    // OrDefault readers give a default when a value is absent instead of failing.
    model.mId = cursor.getIntOrDefault("mId");
    model.mOrderId = cursor.getIntOrDefault("mOrderId");
    model.mQuantity = cursor.getIntOrDefault("mQuantity");
    model.mName = cursor.getStringOrDefault("mName");
    model.mPrice = cursor.getDoubleOrDefault("mPrice");
    model.mTotalPrice = cursor.getDoubleOrDefault("mTotalPrice");
    model.mInstructions = cursor.getStringOrDefault("mInstructions");
    model.mParentId = cursor.getIntOrDefault("mParentId");
    model.mDiscount = cursor.getDoubleOrDefault("mDiscount");
    model.mType = cursor.getStringOrDefault("mType");
    model.mTaxRate = cursor.getDoubleOrDefault("mTaxRate");
    model.mTaxValue = cursor.getDoubleOrDefault("mTaxValue");
  }

  @Override
  public final boolean exists(OrderItemDB model, DatabaseWrapper wrapper) {
    // Counts rows matching the primary-key clause and reports whether any exist, which decides
    // between insert and update when saving.
    return SQLite.selectCountOf()
    .from(OrderItemDB.class)
    .where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(OrderItemDB model) {
    // The key is mId alone, so two lines sharing an id overwrite each other in the table.
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(mId.eq(model.mId));
    return clause;
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `OrderItemDB`(`mId`,`mOrderId`,`mQuantity`,`mName`,`mPrice`,`mTotalPrice`,`mInstructions`,`mParentId`,`mDiscount`,`mType`,`mTaxRate`,`mTaxValue`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // mId is the primary key but not AUTOINCREMENT, so every insert needs an id from the model.
    return "CREATE TABLE IF NOT EXISTS `OrderItemDB`(`mId` INTEGER, `mOrderId` INTEGER, `mQuantity` INTEGER, `mName` TEXT, `mPrice` REAL, `mTotalPrice` REAL, `mInstructions` TEXT, `mParentId` INTEGER, `mDiscount` REAL, `mType` TEXT, `mTaxRate` REAL, `mTaxValue` REAL, PRIMARY KEY(`mId`))";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `OrderItemDB` WHERE `mId`=?";
  }

  @Override
  public final String getTableName() {
    return "`OrderItemDB`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `OrderItemDB` SET `mId`=?,`mOrderId`=?,`mQuantity`=?,`mName`=?,`mPrice`=?,`mTotalPrice`=?,`mInstructions`=?,`mParentId`=?,`mDiscount`=?,`mType`=?,`mTaxRate`=?,`mTaxValue`=? WHERE `mId`=?";
  }
}
