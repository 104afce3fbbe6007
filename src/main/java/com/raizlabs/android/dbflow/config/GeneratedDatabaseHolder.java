package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.converter.BooleanConverter;

/**
 * The holder DBFlow generates and FlowManager.init loads. The Boolean converter is registered
 * first: the *_Table constructors cast it while the database definition is being built.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {
  public GeneratedDatabaseHolder() {
    putTypeConverter(Boolean.class, new BooleanConverter());
    // Must stay after the converter line, or the table constructors find no Boolean converter to
    // cast.
    putDatabase(new OrdersDatabaseOrdersDatabase_Database(this));
  }
}
