/*
 * Maps OrderDB objects to and from rows of the `OrderDB` SQLite table through the DBFlow
 * ModelAdapter contract. The static Property objects name the forty columns for query building.
 * The SQL strings at the end define the table and the insert, update and delete statements, and
 * the bind methods fill those statements' placeholders in the same column order, so
 * ALL_COLUMN_PROPERTIES, the SQL text and every bind index must stay aligned. Two Boolean columns
 * pass through a BooleanConverter supplied by the DatabaseHolder, and one TaxList column passes
 * through a TaxListConverter owned by this adapter; loadFromCursor reverses those conversions when
 * reading. Rows are identified by mId alone, for updates, deletes and the exists check.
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

/**
 * Declared final and extended from ModelAdapter so the framework can use it as the single
 * per-model adapter. The static converter getters below depend on this: they fetch the adapter
 * instance through FlowManager and cast it back to this class.
 */
public final class OrderDB_Table extends ModelAdapter<OrderDB> {

  /**
   * Primary key.
   */
  public static final Property<Integer> mId = new Property<Integer>(OrderDB.class, "mId");

  /**
   * Each Property holds only the model class and the raw column name. It is meant for building
   * queries, the way mId.eq(...) is used in getPrimaryConditionClause, and holds no row data.
   */
  public static final Property<Double> mTotalPrice = new Property<Double>(OrderDB.class, "mTotalPrice");

  public static final Property<String> mFirstNameOfClient = new Property<String>(OrderDB.class, "mFirstNameOfClient");

  public static final Property<String> mLastNameOfClient = new Property<String>(OrderDB.class, "mLastNameOfClient");

  public static final Property<String> mEmailOfClient = new Property<String>(OrderDB.class, "mEmailOfClient");

  public static final Property<String> mPhoneOfClient = new Property<String>(OrderDB.class, "mPhoneOfClient");

  public static final Property<String> mPhonePretty = new Property<String>(OrderDB.class, "mPhonePretty");

  public static final Property<String> mAddressOfClient = new Property<String>(OrderDB.class, "mAddressOfClient");

  public static final Property<String> mCurrency = new Property<String>(OrderDB.class, "mCurrency");

  public static final Property<String> mState = new Property<String>(OrderDB.class, "mState");

  /**
   * Declared Integer; the column is INTEGER and is bound with bindLong, so the int value is
   * widened on write and read back with getIntOrDefault.
   */
  public static final Property<Integer> mDeliveryTime = new Property<Integer>(OrderDB.class, "mDeliveryTime");

  /**
   * Kept as plain TEXT; this adapter stores and returns the string unchanged and never parses it
   * as a date.
   */
  public static final Property<String> mDateConfirmed = new Property<String>(OrderDB.class, "mDateConfirmed");

  public static final Property<String> mInstructions = new Property<String>(OrderDB.class, "mInstructions");

  public static final Property<String> mType = new Property<String>(OrderDB.class, "mType");

  /**
   * Declared Float while the column is REAL. The float is widened to double by bindDouble on write
   * and narrowed back by getFloatOrDefault on load, so the stored value can show more digits than
   * the float held.
   */
  public static final Property<Float> mLatitude = new Property<Float>(OrderDB.class, "mLatitude");

  public static final Property<Float> mLongitude = new Property<Float>(OrderDB.class, "mLongitude");

  public static final Property<Double> mSubtotal = new Property<Double>(OrderDB.class, "mSubtotal");

  public static final Property<Double> mTaxes = new Property<Double>(OrderDB.class, "mTaxes");

  /**
   * Database side is Integer, model side is Boolean. A static field cannot reach the adapter's
   * instance field directly, so the getter resolves the converter when it is asked for one, by
   * looking up the registered adapter for the model class.
   */
  public static final TypeConvertedProperty<Integer, Boolean> mOutsideDelivery = new TypeConvertedProperty<Integer, Boolean>(OrderDB.class, "mOutsideDelivery", true, new TypeConvertedProperty.TypeConverterGetter() {
    @Override
    public TypeConverter getTypeConverter(Class<?> modelClass) {
      // The cast holds only while FlowManager's instance adapter for OrderDB is this class. The
      // private field is reachable here because the anonymous class sits inside OrderDB_Table.
      return ((OrderDB_Table) FlowManager.getInstanceAdapter(modelClass)).global_typeConverterBooleanConverter;
    }
  });

  public static final Property<String> mDeliveryPayment = new Property<String>(OrderDB.class, "mDeliveryPayment");

  public static final Property<String> mPickupPayment = new Property<String>(OrderDB.class, "mPickupPayment");

  public static final Property<String> mTaxType = new Property<String>(OrderDB.class, "mTaxType");

  public static final Property<String> mTaxLabel = new Property<String>(OrderDB.class, "mTaxLabel");

  public static final Property<Double> mTaxPercent = new Property<Double>(OrderDB.class, "mTaxPercent");

  public static final Property<Double> mTaxItemsAbs = new Property<Double>(OrderDB.class, "mTaxItemsAbs");

  public static final Property<Integer> mPostpone = new Property<Integer>(OrderDB.class, "mPostpone");

  /**
   * The only Long column. It maps to INTEGER, is bound with bindLong and is read with
   * getLongOrDefault, so the full 64-bit range survives a round trip.
   */
  public static final Property<Long> mExpireIn = new Property<Long>(OrderDB.class, "mExpireIn");

  /**
   * Like mDateConfirmed, this is stored as raw TEXT and gets no time parsing here.
   */
  public static final Property<String> mFulfillTime = new Property<String>(OrderDB.class, "mFulfillTime");

  /**
   * Shares the one BooleanConverter instance with mOutsideDelivery, so both flags are encoded the
   * same way in their INTEGER columns.
   */
  public static final TypeConvertedProperty<Integer, Boolean> mPinSkipped = new TypeConvertedProperty<Integer, Boolean>(OrderDB.class, "mPinSkipped", true, new TypeConvertedProperty.TypeConverterGetter() {
    @Override
    public TypeConverter getTypeConverter(Class<?> modelClass) {
      return ((OrderDB_Table) FlowManager.getInstanceAdapter(modelClass)).global_typeConverterBooleanConverter;
    }
  });

  public static final Property<String> mIntegrationPaymentProvider = new Property<String>(OrderDB.class, "mIntegrationPaymentProvider");

  /**
   * Another Float stored in a REAL column, with the same widen-on-write and narrow-on-read path as
   * mLatitude.
   */
  public static final Property<Float> mIntegrationPaymentAmount = new Property<Float>(OrderDB.class, "mIntegrationPaymentAmount");

  public static final Property<String> mIntegrationPaymentName = new Property<String>(OrderDB.class, "mIntegrationPaymentName");

  /**
   * Plain Integer column; whatever the number means, it is stored without any adjustment.
   */
  public static final Property<Integer> mTimezoneOffsetMin = new Property<Integer>(OrderDB.class, "mTimezoneOffsetMin");

  public static final Property<Integer> mPersons = new Property<Integer>(OrderDB.class, "mPersons");

  public static final Property<String> mPayment = new Property<String>(OrderDB.class, "mPayment");

  public static final Property<String> mPaymentMethodName = new Property<String>(OrderDB.class, "mPaymentMethodName");

  public static final Property<String> mPaymentProviderName = new Property<String>(OrderDB.class, "mPaymentProviderName");

  public static final Property<String> mTracker = new Property<String>(OrderDB.class, "mTracker");

  /**
   * The model holds a TaxList object, and the column holds its String form, declared as TEXT. The
   * converter comes from this adapter's own TaxListConverter instance rather than from the
   * DatabaseHolder.
   */
  public static final TypeConvertedProperty<String, TaxList> mTaxList = new TypeConvertedProperty<String, TaxList>(OrderDB.class, "mTaxList", true, new TypeConvertedProperty.TypeConverterGetter() {
    @Override
    public TypeConverter getTypeConverter(Class<?> modelClass) {
      return ((OrderDB_Table) FlowManager.getInstanceAdapter(modelClass)).typeConverterTaxListConverter;
    }
  });

  public static final Property<String> mTableNumber = new Property<String>(OrderDB.class, "mTableNumber");

  /**
   * Entries follow the column order of getCompiledStatementQuery and the bind indices 1 to 40. The
   * same array instance is returned by getAllColumnProperties on every call, so changing an
   * element would change it for every caller.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{mId, mTotalPrice, mFirstNameOfClient, mLastNameOfClient, mEmailOfClient, mPhoneOfClient, mPhonePretty, mAddressOfClient, mCurrency, mState, mDeliveryTime, mDateConfirmed, mInstructions, mType, mLatitude, mLongitude, mSubtotal, mTaxes, mOutsideDelivery, mDeliveryPayment, mPickupPayment, mTaxType, mTaxLabel, mTaxPercent, mTaxItemsAbs, mPostpone, mExpireIn, mFulfillTime, mPinSkipped, mIntegrationPaymentProvider, mIntegrationPaymentAmount, mIntegrationPaymentName, mTimezoneOffsetMin, mPersons, mPayment, mPaymentMethodName, mPaymentProviderName, mTracker, mTaxList, mTableNumber};

  /**
   * Taken from the holder's registration for Boolean.class. If that registration is not a
   * BooleanConverter, the cast in the constructor throws ClassCastException when the adapter is
   * built.
   */
  private final BooleanConverter global_typeConverterBooleanConverter;

  /**
   * Created here and owned by this adapter, so unlike the Boolean converter it is not the instance
   * the holder keeps.
   */
  private final TaxListConverter typeConverterTaxListConverter;

  /**
   * Both converters must be assigned here, before any bind or load call, because every converted
   * column reads them through these final fields.
   */
  public OrderDB_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    global_typeConverterBooleanConverter = (BooleanConverter) holder.getTypeConverterForClass(Boolean.class);

    typeConverterTaxListConverter = new TaxListConverter();
  }

  @Override
  public final Class<OrderDB> getModelClass() {
    return OrderDB.class;
  }

  @Override
  public final OrderDB newInstance() {
    return new OrderDB();
  }

  /**
   * Maps a column name to its static Property. The name is passed through
   * QueryBuilder.quoteIfNeeded first, so a bare name such as mId and a quoted name such as `mId`
   * both reach the same case.
   */
  @Override
  public final Property getProperty(String columnName) {
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    // A Java String switch matches exactly and is case-sensitive: "MId" or an extra space matches
    // no case and reaches the default.
    switch (columnName) {
      case "`mId`": {
        return mId;
      }
      case "`mTotalPrice`": {
        return mTotalPrice;
      }
      case "`mFirstNameOfClient`": {
        return mFirstNameOfClient;
      }
      case "`mLastNameOfClient`": {
        return mLastNameOfClient;
      }
      case "`mEmailOfClient`": {
        return mEmailOfClient;
      }
      case "`mPhoneOfClient`": {
        return mPhoneOfClient;
      }
      case "`mPhonePretty`": {
        return mPhonePretty;
      }
      case "`mAddressOfClient`": {
        return mAddressOfClient;
      }
      case "`mCurrency`": {
        return mCurrency;
      }
      case "`mState`": {
        return mState;
      }
      case "`mDeliveryTime`": {
        return mDeliveryTime;
      }
      case "`mDateConfirmed`": {
        return mDateConfirmed;
      }
      case "`mInstructions`": {
        return mInstructions;
      }
      case "`mType`": {
        return mType;
      }
      case "`mLatitude`": {
        return mLatitude;
      }
      case "`mLongitude`": {
        return mLongitude;
      }
      case "`mSubtotal`": {
        return mSubtotal;
      }
      case "`mTaxes`": {
        return mTaxes;
      }
      case "`mOutsideDelivery`": {
        return mOutsideDelivery;
      }
      case "`mDeliveryPayment`": {
        return mDeliveryPayment;
      }
      case "`mPickupPayment`": {
        return mPickupPayment;
      }
      case "`mTaxType`": {
        return mTaxType;
      }
      case "`mTaxLabel`": {
        return mTaxLabel;
      }
      case "`mTaxPercent`": {
        return mTaxPercent;
      }
      case "`mTaxItemsAbs`": {
        return mTaxItemsAbs;
      }
      case "`mPostpone`": {
        return mPostpone;
      }
      case "`mExpireIn`": {
        return mExpireIn;
      }
      case "`mFulfillTime`": {
        return mFulfillTime;
      }
      case "`mPinSkipped`": {
        return mPinSkipped;
      }
      case "`mIntegrationPaymentProvider`": {
        return mIntegrationPaymentProvider;
      }
      case "`mIntegrationPaymentAmount`": {
        return mIntegrationPaymentAmount;
      }
      case "`mIntegrationPaymentName`": {
        return mIntegrationPaymentName;
      }
      case "`mTimezoneOffsetMin`": {
        return mTimezoneOffsetMin;
      }
      case "`mPersons`": {
        return mPersons;
      }
      case "`mPayment`": {
        return mPayment;
      }
      case "`mPaymentMethodName`": {
        return mPaymentMethodName;
      }
      case "`mPaymentProviderName`": {
        return mPaymentProviderName;
      }
      case "`mTracker`": {
        return mTracker;
      }
      case "`mTaxList`": {
        return mTaxList;
      }
      case "`mTableNumber`": {
        return mTableNumber;
      }
      // Names of columns that do not belong to this table end up here as an
      // IllegalArgumentException rather than a null Property.
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  /**
   * Hands back the shared static array itself, not a copy.
   */
  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  /**
   * Fills ContentValues keyed by the backtick-quoted column names, the same spelling that the SQL
   * strings use. The converted columns are checked for null first, so a null model field is stored
   * as a null value and the converter never receives null on this path.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, OrderDB model) {
    values.put("`mId`", model.mId);
    values.put("`mTotalPrice`", model.mTotalPrice);
    values.put("`mFirstNameOfClient`", model.mFirstNameOfClient);
    values.put("`mLastNameOfClient`", model.mLastNameOfClient);
    values.put("`mEmailOfClient`", model.mEmailOfClient);
    values.put("`mPhoneOfClient`", model.mPhoneOfClient);
    values.put("`mPhonePretty`", model.mPhonePretty);
    values.put("`mAddressOfClient`", model.mAddressOfClient);
    values.put("`mCurrency`", model.mCurrency);
    values.put("`mState`", model.mState);
    values.put("`mDeliveryTime`", model.mDeliveryTime);
    values.put("`mDateConfirmed`", model.mDateConfirmed);
    values.put("`mInstructions`", model.mInstructions);
    values.put("`mType`", model.mType);
    values.put("`mLatitude`", model.mLatitude);
    values.put("`mLongitude`", model.mLongitude);
    values.put("`mSubtotal`", model.mSubtotal);
    values.put("`mTaxes`", model.mTaxes);
    // Example: mOutsideDelivery set to Boolean.TRUE goes through getDBValue and is stored as that
    // converter's integer form, while a null field skips the converter and stores null.
    values.put("`mOutsideDelivery`", model.mOutsideDelivery != null ? global_typeConverterBooleanConverter.getDBValue(model.mOutsideDelivery) : null);
    values.put("`mDeliveryPayment`", model.mDeliveryPayment);
    values.put("`mPickupPayment`", model.mPickupPayment);
    values.put("`mTaxType`", model.mTaxType);
    values.put("`mTaxLabel`", model.mTaxLabel);
    values.put("`mTaxPercent`", model.mTaxPercent);
    values.put("`mTaxItemsAbs`", model.mTaxItemsAbs);
    values.put("`mPostpone`", model.mPostpone);
    values.put("`mExpireIn`", model.mExpireIn);
    values.put("`mFulfillTime`", model.mFulfillTime);
    values.put("`mPinSkipped`", model.mPinSkipped != null ? global_typeConverterBooleanConverter.getDBValue(model.mPinSkipped) : null);
    values.put("`mIntegrationPaymentProvider`", model.mIntegrationPaymentProvider);
    values.put("`mIntegrationPaymentAmount`", model.mIntegrationPaymentAmount);
    values.put("`mIntegrationPaymentName`", model.mIntegrationPaymentName);
    values.put("`mTimezoneOffsetMin`", model.mTimezoneOffsetMin);
    values.put("`mPersons`", model.mPersons);
    values.put("`mPayment`", model.mPayment);
    values.put("`mPaymentMethodName`", model.mPaymentMethodName);
    values.put("`mPaymentProviderName`", model.mPaymentProviderName);
    values.put("`mTracker`", model.mTracker);
    // The TaxList is turned into its String form only when it is present; otherwise the column
    // gets null.
    values.put("`mTaxList`", model.mTaxList != null ? typeConverterTaxListConverter.getDBValue(model.mTaxList) : null);
    values.put("`mTableNumber`", model.mTableNumber);
  }

  /**
   * Binds the forty columns to placeholders start+1 through start+40. With start = 0, mId goes to
   * index 1 and mTableNumber goes to index 40, which lines up with the forty question marks in
   * getCompiledStatementQuery. A larger start lets these values follow other placeholders that
   * were bound earlier.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, OrderDB model, int start) {
    statement.bindLong(1 + start, model.mId);
    statement.bindDouble(2 + start, model.mTotalPrice);
    // bindStringOrNull binds SQL NULL when the string is null, so nullable text fields need no
    // separate check.
    statement.bindStringOrNull(3 + start, model.mFirstNameOfClient);
    statement.bindStringOrNull(4 + start, model.mLastNameOfClient);
    statement.bindStringOrNull(5 + start, model.mEmailOfClient);
    statement.bindStringOrNull(6 + start, model.mPhoneOfClient);
    statement.bindStringOrNull(7 + start, model.mPhonePretty);
    statement.bindStringOrNull(8 + start, model.mAddressOfClient);
    statement.bindStringOrNull(9 + start, model.mCurrency);
    statement.bindStringOrNull(10 + start, model.mState);
    statement.bindLong(11 + start, model.mDeliveryTime);
    statement.bindStringOrNull(12 + start, model.mDateConfirmed);
    statement.bindStringOrNull(13 + start, model.mInstructions);
    statement.bindStringOrNull(14 + start, model.mType);
    statement.bindDouble(15 + start, model.mLatitude);
    statement.bindDouble(16 + start, model.mLongitude);
    statement.bindDouble(17 + start, model.mSubtotal);
    statement.bindDouble(18 + start, model.mTaxes);
    // The explicit null check keeps a null Boolean away from the converter and binds NULL at index
    // 19 + start instead.
    if (model.mOutsideDelivery != null) {
      statement.bindNumberOrNull(19 + start, global_typeConverterBooleanConverter.getDBValue(model.mOutsideDelivery));
    } else {
      statement.bindNull(19 + start);
    }
    statement.bindStringOrNull(20 + start, model.mDeliveryPayment);
    statement.bindStringOrNull(21 + start, model.mPickupPayment);
    statement.bindStringOrNull(22 + start, model.mTaxType);
    statement.bindStringOrNull(23 + start, model.mTaxLabel);
    statement.bindDouble(24 + start, model.mTaxPercent);
    statement.bindDouble(25 + start, model.mTaxItemsAbs);
    statement.bindLong(26 + start, model.mPostpone);
    statement.bindLong(27 + start, model.mExpireIn);
    statement.bindStringOrNull(28 + start, model.mFulfillTime);
    // Same null handling as mOutsideDelivery, at index 29 + start.
    if (model.mPinSkipped != null) {
      statement.bindNumberOrNull(29 + start, global_typeConverterBooleanConverter.getDBValue(model.mPinSkipped));
    } else {
      statement.bindNull(29 + start);
    }
    statement.bindStringOrNull(30 + start, model.mIntegrationPaymentProvider);
    statement.bindDouble(31 + start, model.mIntegrationPaymentAmount);
    statement.bindStringOrNull(32 + start, model.mIntegrationPaymentName);
    statement.bindLong(33 + start, model.mTimezoneOffsetMin);
    statement.bindLong(34 + start, model.mPersons);
    statement.bindStringOrNull(35 + start, model.mPayment);
    statement.bindStringOrNull(36 + start, model.mPaymentMethodName);
    statement.bindStringOrNull(37 + start, model.mPaymentProviderName);
    statement.bindStringOrNull(38 + start, model.mTracker);
    // The TaxList is serialised to a String before binding, and a null list binds NULL at index 39
    // + start.
    statement.bindStringOrNull(39 + start, model.mTaxList != null ? typeConverterTaxListConverter.getDBValue(model.mTaxList) : null);
    statement.bindStringOrNull(40 + start, model.mTableNumber);
  }

  /**
   * Uses fixed indices with no start offset. Indices 1 to 40 fill the SET list of
   * getUpdateStatementQuery in column order, and index 41 fills its WHERE placeholder, so a change
   * to a column here must be matched in the SQL string.
   */
  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, OrderDB model) {
    // mId is in the SET list as well, so the key column is written back with the same value that
    // the WHERE clause looks up.
    statement.bindLong(1, model.mId);
    statement.bindDouble(2, model.mTotalPrice);
    statement.bindStringOrNull(3, model.mFirstNameOfClient);
    statement.bindStringOrNull(4, model.mLastNameOfClient);
    statement.bindStringOrNull(5, model.mEmailOfClient);
    statement.bindStringOrNull(6, model.mPhoneOfClient);
    statement.bindStringOrNull(7, model.mPhonePretty);
    statement.bindStringOrNull(8, model.mAddressOfClient);
    statement.bindStringOrNull(9, model.mCurrency);
    statement.bindStringOrNull(10, model.mState);
    statement.bindLong(11, model.mDeliveryTime);
    statement.bindStringOrNull(12, model.mDateConfirmed);
    statement.bindStringOrNull(13, model.mInstructions);
    statement.bindStringOrNull(14, model.mType);
    statement.bindDouble(15, model.mLatitude);
    statement.bindDouble(16, model.mLongitude);
    statement.bindDouble(17, model.mSubtotal);
    statement.bindDouble(18, model.mTaxes);
    // Converted Boolean at SET position 19, with NULL bound when the field is null.
    if (model.mOutsideDelivery != null) {
      statement.bindNumberOrNull(19, global_typeConverterBooleanConverter.getDBValue(model.mOutsideDelivery));
    } else {
      statement.bindNull(19);
    }
    statement.bindStringOrNull(20, model.mDeliveryPayment);
    statement.bindStringOrNull(21, model.mPickupPayment);
    statement.bindStringOrNull(22, model.mTaxType);
    statement.bindStringOrNull(23, model.mTaxLabel);
    statement.bindDouble(24, model.mTaxPercent);
    statement.bindDouble(25, model.mTaxItemsAbs);
    statement.bindLong(26, model.mPostpone);
    statement.bindLong(27, model.mExpireIn);
    statement.bindStringOrNull(28, model.mFulfillTime);
    // Converted Boolean at SET position 29, with NULL bound when the field is null.
    if (model.mPinSkipped != null) {
      statement.bindNumberOrNull(29, global_typeConverterBooleanConverter.getDBValue(model.mPinSkipped));
    } else {
      statement.bindNull(29);
    }
    statement.bindStringOrNull(30, model.mIntegrationPaymentProvider);
    statement.bindDouble(31, model.mIntegrationPaymentAmount);
    statement.bindStringOrNull(32, model.mIntegrationPaymentName);
    statement.bindLong(33, model.mTimezoneOffsetMin);
    statement.bindLong(34, model.mPersons);
    statement.bindStringOrNull(35, model.mPayment);
    statement.bindStringOrNull(36, model.mPaymentMethodName);
    statement.bindStringOrNull(37, model.mPaymentProviderName);
    statement.bindStringOrNull(38, model.mTracker);
    // Serialised TaxList at SET position 39, with NULL bound when the field is null.
    statement.bindStringOrNull(39, model.mTaxList != null ? typeConverterTaxListConverter.getDBValue(model.mTaxList) : null);
    statement.bindStringOrNull(40, model.mTableNumber);
    // Binds the WHERE key. Example: for a model with mId 7, the statement rewrites the row whose
    // mId is 7 and leaves every other row alone.
    statement.bindLong(41, model.mId);
  }

  /**
   * The delete statement has a single placeholder, and the primary key fills it.
   */
  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, OrderDB model) {
    statement.bindLong(1, model.mId);
  }

  /**
   * Reads every column by name rather than by position, so the cursor may list its columns in any
   * order. The ...OrDefault getters take a fallback value when a column is absent or NULL. The
   * three converted columns are handled by hand so their converters can choose the model value.
   */
  @Override
  public final void loadFromCursor(FlowCursor cursor, OrderDB model) {
    model.mId = cursor.getIntOrDefault("mId");
    model.mTotalPrice = cursor.getDoubleOrDefault("mTotalPrice");
    model.mFirstNameOfClient = cursor.getStringOrDefault("mFirstNameOfClient");
    model.mLastNameOfClient = cursor.getStringOrDefault("mLastNameOfClient");
    model.mEmailOfClient = cursor.getStringOrDefault("mEmailOfClient");
    model.mPhoneOfClient = cursor.getStringOrDefault("mPhoneOfClient");
    model.mPhonePretty = cursor.getStringOrDefault("mPhonePretty");
    model.mAddressOfClient = cursor.getStringOrDefault("mAddressOfClient");
    model.mCurrency = cursor.getStringOrDefault("mCurrency");
    model.mState = cursor.getStringOrDefault("mState");
    model.mDeliveryTime = cursor.getIntOrDefault("mDeliveryTime");
    model.mDateConfirmed = cursor.getStringOrDefault("mDateConfirmed");
    model.mInstructions = cursor.getStringOrDefault("mInstructions");
    model.mType = cursor.getStringOrDefault("mType");
    model.mLatitude = cursor.getFloatOrDefault("mLatitude");
    model.mLongitude = cursor.getFloatOrDefault("mLongitude");
    model.mSubtotal = cursor.getDoubleOrDefault("mSubtotal");
    model.mTaxes = cursor.getDoubleOrDefault("mTaxes");
    // getColumnIndex returns -1 when the cursor lacks the column, for example when a query selects
    // only some columns. Both that case and a SQL NULL fall through to the else branch.
    int index_mOutsideDelivery = cursor.getColumnIndex("mOutsideDelivery");
    if (index_mOutsideDelivery != -1 && !cursor.isNull(index_mOutsideDelivery)) {
      model.mOutsideDelivery = global_typeConverterBooleanConverter.getModelValue(cursor.getInt(index_mOutsideDelivery));
    } else {
      // Passes null to the converter instead of assigning null directly, which leaves the
      // converter to decide the model value for missing data.
      model.mOutsideDelivery = global_typeConverterBooleanConverter.getModelValue(null);
    }
    model.mDeliveryPayment = cursor.getStringOrDefault("mDeliveryPayment");
    model.mPickupPayment = cursor.getStringOrDefault("mPickupPayment");
    model.mTaxType = cursor.getStringOrDefault("mTaxType");
    model.mTaxLabel = cursor.getStringOrDefault("mTaxLabel");
    model.mTaxPercent = cursor.getDoubleOrDefault("mTaxPercent");
    model.mTaxItemsAbs = cursor.getDoubleOrDefault("mTaxItemsAbs");
    model.mPostpone = cursor.getIntOrDefault("mPostpone");
    model.mExpireIn = cursor.getLongOrDefault("mExpireIn");
    model.mFulfillTime = cursor.getStringOrDefault("mFulfillTime");
    // Same absent-or-NULL handling as mOutsideDelivery, using the same shared converter.
    int index_mPinSkipped = cursor.getColumnIndex("mPinSkipped");
    if (index_mPinSkipped != -1 && !cursor.isNull(index_mPinSkipped)) {
      model.mPinSkipped = global_typeConverterBooleanConverter.getModelValue(cursor.getInt(index_mPinSkipped));
    } else {
      model.mPinSkipped = global_typeConverterBooleanConverter.getModelValue(null);
    }
    model.mIntegrationPaymentProvider = cursor.getStringOrDefault("mIntegrationPaymentProvider");
    model.mIntegrationPaymentAmount = cursor.getFloatOrDefault("mIntegrationPaymentAmount");
    model.mIntegrationPaymentName = cursor.getStringOrDefault("mIntegrationPaymentName");
    model.mTimezoneOffsetMin = cursor.getIntOrDefault("mTimezoneOffsetMin");
    model.mPersons = cursor.getIntOrDefault("mPersons");
    model.mPayment = cursor.getStringOrDefault("mPayment");
    model.mPaymentMethodName = cursor.getStringOrDefault("mPaymentMethodName");
    model.mPaymentProviderName = cursor.getStringOrDefault("mPaymentProviderName");
    model.mTracker = cursor.getStringOrDefault("mTracker");
    // The TaxList column is read as a String and rebuilt by the converter. A missing column or a
    // NULL value passes null to getModelValue.
    int index_mTaxList = cursor.getColumnIndex("mTaxList");
    if (index_mTaxList != -1 && !cursor.isNull(index_mTaxList)) {
      model.mTaxList = typeConverterTaxListConverter.getModelValue(cursor.getString(index_mTaxList));
    } else {
      model.mTaxList = typeConverterTaxListConverter.getModelValue(null);
    }
    model.mTableNumber = cursor.getStringOrDefault("mTableNumber");
  }

  /**
   * Builds a SELECT COUNT on the OrderDB table, limited by the primary key clause, and runs it on
   * the given wrapper. Because of that, existence is decided by mId alone and not by any of the
   * other fields.
   */
  @Override
  public final boolean exists(OrderDB model, DatabaseWrapper wrapper) {
    return SQLite.selectCountOf()
    .from(OrderDB.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  /**
   * The group holds one condition because mId is the only key column. The same clause backs exists
   * and any other caller that needs to locate this model's row.
   */
  @Override
  public final OperatorGroup getPrimaryConditionClause(OrderDB model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(mId.eq(model.mId));
    return clause;
  }

  /**
   * Lists the forty columns in the same order as ALL_COLUMN_PROPERTIES, with one placeholder for
   * each, which is the order bindToInsertStatement fills when start is 0.
   */
  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `OrderDB`(`mId`,`mTotalPrice`,`mFirstNameOfClient`,`mLastNameOfClient`,`mEmailOfClient`,`mPhoneOfClient`,`mPhonePretty`,`mAddressOfClient`,`mCurrency`,`mState`,`mDeliveryTime`,`mDateConfirmed`,`mInstructions`,`mType`,`mLatitude`,`mLongitude`,`mSubtotal`,`mTaxes`,`mOutsideDelivery`,`mDeliveryPayment`,`mPickupPayment`,`mTaxType`,`mTaxLabel`,`mTaxPercent`,`mTaxItemsAbs`,`mPostpone`,`mExpireIn`,`mFulfillTime`,`mPinSkipped`,`mIntegrationPaymentProvider`,`mIntegrationPaymentAmount`,`mIntegrationPaymentName`,`mTimezoneOffsetMin`,`mPersons`,`mPayment`,`mPaymentMethodName`,`mPaymentProviderName`,`mTracker`,`mTaxList`,`mTableNumber`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  /**
   * IF NOT EXISTS lets this run again on a database that already has the table without failing.
   * The column types follow the binding: Booleans as INTEGER, the TaxList as TEXT, and Float and
   * Double fields as REAL.
   */
  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `OrderDB`(`mId` INTEGER, `mTotalPrice` REAL, `mFirstNameOfClient` TEXT, `mLastNameOfClient` TEXT, `mEmailOfClient` TEXT, `mPhoneOfClient` TEXT, `mPhonePretty` TEXT, `mAddressOfClient` TEXT, `mCurrency` TEXT, `mState` TEXT, `mDeliveryTime` INTEGER, `mDateConfirmed` TEXT, `mInstructions` TEXT, `mType` TEXT, `mLatitude` REAL, `mLongitude` REAL, `mSubtotal` REAL, `mTaxes` REAL, `mOutsideDelivery` INTEGER, `mDeliveryPayment` TEXT, `mPickupPayment` TEXT, `mTaxType` TEXT, `mTaxLabel` TEXT, `mTaxPercent` REAL, `mTaxItemsAbs` REAL, `mPostpone` INTEGER, `mExpireIn` INTEGER, `mFulfillTime` TEXT, `mPinSkipped` INTEGER, `mIntegrationPaymentProvider` TEXT, `mIntegrationPaymentAmount` REAL, `mIntegrationPaymentName` TEXT, `mTimezoneOffsetMin` INTEGER, `mPersons` INTEGER, `mPayment` TEXT, `mPaymentMethodName` TEXT, `mPaymentProviderName` TEXT, `mTracker` TEXT, `mTaxList` TEXT, `mTableNumber` TEXT, PRIMARY KEY(`mId`))";
  }

  /**
   * Its single placeholder is filled by bindToDeleteStatement.
   */
  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `OrderDB` WHERE `mId`=?";
  }

  /**
   * Quoted with backticks, the same way the table name is written in every SQL string in this
   * class.
   */
  @Override
  public final String getTableName() {
    return "`OrderDB`";
  }

  /**
   * Forty SET placeholders followed by one WHERE placeholder, filled in that order by
   * bindToUpdateStatement, where index 41 is the mId lookup.
   */
  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `OrderDB` SET `mId`=?,`mTotalPrice`=?,`mFirstNameOfClient`=?,`mLastNameOfClient`=?,`mEmailOfClient`=?,`mPhoneOfClient`=?,`mPhonePretty`=?,`mAddressOfClient`=?,`mCurrency`=?,`mState`=?,`mDeliveryTime`=?,`mDateConfirmed`=?,`mInstructions`=?,`mType`=?,`mLatitude`=?,`mLongitude`=?,`mSubtotal`=?,`mTaxes`=?,`mOutsideDelivery`=?,`mDeliveryPayment`=?,`mPickupPayment`=?,`mTaxType`=?,`mTaxLabel`=?,`mTaxPercent`=?,`mTaxItemsAbs`=?,`mPostpone`=?,`mExpireIn`=?,`mFulfillTime`=?,`mPinSkipped`=?,`mIntegrationPaymentProvider`=?,`mIntegrationPaymentAmount`=?,`mIntegrationPaymentName`=?,`mTimezoneOffsetMin`=?,`mPersons`=?,`mPayment`=?,`mPaymentMethodName`=?,`mPaymentProviderName`=?,`mTracker`=?,`mTaxList`=?,`mTableNumber`=? WHERE `mId`=?";
  }
}
