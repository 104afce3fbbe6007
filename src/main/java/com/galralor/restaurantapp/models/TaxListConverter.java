/*
 * Converts a TaxList to and from a JSON string so DBFlow can store it in one text column; each
 * call creates a new Gson.
 */
package com.galralor.restaurantapp.models;

import com.google.gson.Gson;
import com.raizlabs.android.dbflow.converter.TypeConverter;

public class TaxListConverter extends TypeConverter<String, TaxList> {

    @Override
    public String getDBValue(TaxList model) {
        return new Gson().toJson(model);
    }

    @Override
    public TaxList getModelValue(String data) {
        return new Gson().fromJson(data, TaxList.class);
    }
}
