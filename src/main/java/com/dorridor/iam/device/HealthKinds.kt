/*
 * Sorts a Health Connect exercise session type into one of a few coarse kind strings; it keeps no
 * state, so each call is one lookup.
 */
package com.dorridor.iam.device

import androidx.health.connect.client.records.ExerciseSessionRecord

/** Maps an exercise type code to a coarse activity kind; codes not named here give "other". */
object HealthKinds {
    /**
     * The result is always one of eight fixed strings, and each named kind gathers two or more
     * exercise types.
     */
    fun of(type: Int): String = when (type) {
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING, ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "walking"
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "running"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING, ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "cycling"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER, ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "swimming"
        // Pilates is filed under "yoga", so the two can't be told apart after mapping.
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA, ExerciseSessionRecord.EXERCISE_TYPE_PILATES -> "yoga"
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING, ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS,
        ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING -> "strength"
        // Racket and ball games share one kind: EXERCISE_TYPE_CRICKET and EXERCISE_TYPE_BADMINTON
        // both give "sport".
        ExerciseSessionRecord.EXERCISE_TYPE_TENNIS, ExerciseSessionRecord.EXERCISE_TYPE_CRICKET,
        ExerciseSessionRecord.EXERCISE_TYPE_BADMINTON, ExerciseSessionRecord.EXERCISE_TYPE_BASKETBALL -> "sport"
        else -> "other"
    }
}
