/*
 * The states an order can take.
 */
package com.galralor.restaurantapp;

public enum OrderState {
    DEFAULT,
    PENDING,
    ACCEPTED,
    REJECTED,
    TIMED_OUT,
    WAITING_FOR_SERVER_CONFIRMATION,
    PAYMENT_COMPLETE,
}
