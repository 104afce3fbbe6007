/*
 * Named list of Tax, letting Gson deserialize it by class alone.
 */
package com.galralor.restaurantapp.models;

import java.util.ArrayList;

public class TaxList extends ArrayList<Tax> {
}
