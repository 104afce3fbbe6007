/*
 * Registers the tables and schema migrations of the OrdersDatabase with DBFlow, and reports its
 * name, version and settings taken from that class. The constructor adds a model adapter for each
 * of the four tables to both this definition and the shared holder. It then files migration
 * objects under the database version each one upgrades to.
 */
package com.raizlabs.android.dbflow.config;

import com.galralor.restaurantapp.models.ExtraOrderDB;
import com.galralor.restaurantapp.models.ExtraOrderDB_Table;
import com.galralor.restaurantapp.models.OptionDB_Table;
import com.galralor.restaurantapp.models.OrderDB;
import com.galralor.restaurantapp.models.OrderDB_Table;
import com.galralor.restaurantapp.models.OrderItemDB_Table;
import com.galralor.restaurantapp.models.OrdersDatabase;

public final class OrdersDatabaseOrdersDatabase_Database extends DatabaseDefinition {
  public OrdersDatabaseOrdersDatabase_Database(DatabaseHolder holder) {
    // ExtraOrderDB_Table and OrderDB_Table also receive the holder, while the other two adapters
    // take only this definition.
    addModelAdapter(new ExtraOrderDB_Table(holder, this), holder);
    addModelAdapter(new OptionDB_Table(this), holder);
    addModelAdapter(new OrderDB_Table(holder, this), holder);
    addModelAdapter(new OrderItemDB_Table(this), holder);
    // Migrations are registered for versions 2 through 9, newest first; the order of the calls
    // matters only among migrations that share a version.
    addMigration(9, new OrdersDatabase.MigrateOrders9(OrderDB.class));
    addMigration(8, new OrdersDatabase.MigrateOrders8(OrderDB.class));
    addMigration(7, new OrdersDatabase.MigrateOrders7(OrderDB.class));
    addMigration(6, new OrdersDatabase.MigrateOrders6(OrderDB.class));
    addMigration(5, new OrdersDatabase.MigrateOrders5(OrderDB.class));
    addMigration(4, new OrdersDatabase.MigrateOrders4(OrderDB.class));
    // Version 3 has two migrations, one for ExtraOrderDB and one for OrderDB, both kept under the
    // same version key.
    addMigration(3, new OrdersDatabase.MigrateExtraOrders3(ExtraOrderDB.class));
    addMigration(3, new OrdersDatabase.MigrateOrders3(OrderDB.class));
    addMigration(2, new OrdersDatabase.MigrateOrders2(OrderDB.class));
  }

  @Override
  public final Class<?> getAssociatedDatabaseClassFile() {
    // Points DBFlow back to the annotated class that declares this database.
    return OrdersDatabase.class;
  }

  @Override
  public final boolean isForeignKeysSupported() {
    // Foreign key enforcement is not switched on for this database.
    return false;
  }

  @Override
  public final boolean backupEnabled() {
    return false;
  }

  /**
   * Consistency checks are turned off.
   */
  @Override
  public final boolean areConsistencyChecksEnabled() {
    return false;
  }

  @Override
  public final String getDatabaseName() {
    return OrdersDatabase.NAME;
  }

  @Override
  public final int getDatabaseVersion() {
    // Comes from OrdersDatabase.VERSION, so raising it needs a matching addMigration entry if the
    // schema changes.
    return OrdersDatabase.VERSION;
  }
}
