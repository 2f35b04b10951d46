package com.dorridor.iam.device

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.units.Energy

/** An aggregate's value as the JSON holds it: counts as they are, energy in kilocalories. */
object HealthValues {
    /** Null when the OS reported no value for [metric]. */
    fun total(result: AggregationResult, metric: AggregateMetric<*>): Any? {
        if (metric !in result) return null
        val value = result[metric]
        return if (value is Energy) value.inKilocalories else value
    }
}
