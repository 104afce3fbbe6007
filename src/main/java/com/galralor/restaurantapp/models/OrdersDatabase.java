/*
 * Holds the name and schema version of the orders database together with its column-adding
 * migrations. Each nested class extends DBFlow's AlterTableMigration for OrderDB or ExtraOrderDB
 * and queues ADD COLUMN statements in onPreMigrate through addColumn. The library then applies the
 * queued alterations to the table class passed to the constructor. No migration here removes or
 * renames a column, so existing rows keep their data and the new columns start empty.
 */
package com.galralor.restaurantapp.models;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

public class OrdersDatabase {
    public static final String NAME = "Orders";
    /**
     * Schema version; the library compares it with the version stored on the device and runs
     * pending migrations when it is higher, so a new column needs both a migration class and a
     * raised value here.
     */
    public static final int VERSION = 9;

    /**
     * Adds three integration payment columns: provider and name as TEXT, amount as REAL.
     */
    public static class MigrateOrders2 extends AlterTableMigration<OrderDB>
    {
        public MigrateOrders2(Class<OrderDB> table)
        {
            super(table);
        }

        @Override
        public void onPreMigrate()
        {
            // addColumn only records the column definition; the ALTER TABLE statements are issued
            // afterwards, when the library runs the migration itself.
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "mIntegrationPaymentProvider");
            addColumn(SQLiteType.TEXT, "mIntegrationPaymentName");
            addColumn(SQLiteType.REAL, "mIntegrationPaymentAmount");
        }
    }

    /**
     * Targets ExtraOrderDB rather than OrderDB and adds a single REAL column, mRestaurantUserId.
     */
    public static class MigrateExtraOrders3 extends AlterTableMigration<ExtraOrderDB>
    {
        public MigrateExtraOrders3(Class<ExtraOrderDB> table)
        {
            super(table);
        }

        @Override
        public void onPreMigrate()
        {
            super.onPreMigrate();
            addColumn(SQLiteType.REAL, "mRestaurantUserId");
        }
    }

    /**
     * Adds mTimezoneOffsetMin as a TEXT column, not a numeric one.
     */
    public static class MigrateOrders3 extends AlterTableMigration<OrderDB>
    {
        public MigrateOrders3(Class<OrderDB> table)
        {
            super(table);
        }

        @Override
        public void onPreMigrate()
        {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "mTimezoneOffsetMin");
        }
    }

    /**
     * Adds the person count as REAL and the payment as TEXT in one step.
     */
    public static class MigrateOrders4 extends AlterTableMigration<OrderDB>
    {
        public MigrateOrders4(Class<OrderDB> table)
        {
            super(table);
        }

        @Override
        public void onPreMigrate()
        {
            super.onPreMigrate();
            addColumn(SQLiteType.REAL, "mPersons");
            addColumn(SQLiteType.TEXT, "mPayment");
        }
    }

    public static class MigrateOrders5 extends AlterTableMigration<OrderDB>
    {
        public MigrateOrders5(Class<OrderDB> table)
        {
            super(table);
        }

        @Override
        public void onPreMigrate()
        {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "mPhonePretty");
        }
    }

    public static class MigrateOrders6 extends AlterTableMigration<OrderDB> {
        public MigrateOrders6(Class<OrderDB> table)
        {
            super(table);
        }

        @Override
        public void onPreMigrate()
        {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "mTracker");
        }
    }

    /**
     * TEXT matches the JSON string that TaxListConverter produces for a TaxList.
     */
    public static class MigrateOrders7 extends AlterTableMigration<OrderDB> {
        public MigrateOrders7(Class<OrderDB> table)
        {
            super(table);
        }

        @Override
        public void onPreMigrate()
        {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "mTaxList");
        }
    }

    /**
     * Adds two TEXT columns for the payment method and provider names.
     */
    public static class MigrateOrders8 extends AlterTableMigration<OrderDB> {
        public MigrateOrders8(Class<OrderDB> table)
        {
            super(table);
        }

        @Override
        public void onPreMigrate()
        {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "mPaymentMethodName");
            addColumn(SQLiteType.TEXT, "mPaymentProviderName");
        }
    }

    /**
     * Adds mTableNumber as a TEXT column.
     */
    public static class MigrateOrders9 extends AlterTableMigration<OrderDB> {
        public MigrateOrders9(Class<OrderDB> table)
        {
            super(table);
        }

        @Override
        public void onPreMigrate()
        {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "mTableNumber");
        }
    }
}
