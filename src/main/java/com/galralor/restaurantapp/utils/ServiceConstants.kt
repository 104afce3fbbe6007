package com.galralor.restaurantapp.utils

object ServiceConstants {
    /**
     * Base URLs end with a slash so relative API paths append directly.
     */
    const val BASE_URL = "https://api.example/api/"
    const val BASE_TEST_URL = "https://test-api.example/api/"

    const val TIMEOUT = 30000L
    const val APPLICATION_JSON = "application/json"

    object LOGIN {
        const val EMAIL = "email"
        const val PASSWORD = "password_challenge"
        const val ERROR_INACTIVE_EMAIL = "inactive_email"
        const val ERROR_INVALID_EMAIL = "invalid_email_pass"
    }

    object RESTAURANT {
        const val ID = "id"
    }

    /**
     * Keys and values below are exact strings exchanged with the API.
     */
    object ORDER {
        const val ID = "id"
        const val STATUS = "status"
        const val ACCEPTED = "accepted"
        const val REJECTED = "rejected"
        const val IDS = "ids"
        const val DELIVERY_TIME = "delivery_time"
        const val FILTER_IDS = "filter_ids"
    }

}
