/*
 * A callback whose Execute takes untyped varargs; the caller and the implementer must agree on
 * argument order and types.
 */
package com.galralor.restaurantapp;

public abstract class MyDelegate {

     public abstract void Execute(Object... params);

}
