package com.galralor.restaurantapp.utils

/**
 * Tutorial Step
 * These are the steps of the tutorial screen
 */
enum class TutorialStep(val value: Int) {
    STEP_1(1),
    STEP_2(2),
    STEP_3(3),
    STEP_4(4),
    STEP_5(5),
    STEP_6(6)

    ;

    companion object {
        /**
         * Any value outside 1..6, such as 0 or 7, falls back to STEP_1 instead of throwing.
         */
        fun getFromInt(step: Int): TutorialStep = when (step) {
            STEP_1.value -> STEP_1
            STEP_2.value -> STEP_2
            STEP_3.value -> STEP_3
            STEP_4.value -> STEP_4
            STEP_5.value -> STEP_5
            STEP_6.value -> STEP_6
            else -> STEP_1
        }
    }
}
