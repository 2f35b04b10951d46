// Stand-in for the Health Connect provider (a system app that Robolectric does not have), written
// for this project's start: connect-testing's FakeHealthConnectClient, filled with a few records.
package com.dorridor.iam

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.AggregationResult as FakeAggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.stubs.MutableStub
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Pressure
import com.dorridor.iam.device.HealthReader
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking

/**
 * Makes Health Connect available to [HealthReader] with every permission granted and, on 1–3 June
 * 2025 (UTC; read them with `IamNative.readHealth [1748736000000, 1748995200000]`): a night's sleep,
 * a walk, two weights, a height, a blood pressure, and daily totals.
 */
object HealthStandIn {
  fun install() {
    val fake = FakeHealthConnectClient()
    fun at(text: String) = Instant.parse("2025-06-0${text}Z")
    runBlocking {
      fake.insertRecords(listOf(
          SleepSessionRecord(startTime = at("1T23:10:00"), startZoneOffset = null, endTime = at("2T06:50:00"),
              endZoneOffset = null, metadata = Metadata.manualEntry()),
          ExerciseSessionRecord(startTime = at("2T17:00:00"), startZoneOffset = null, endTime = at("2T17:45:00"),
              endZoneOffset = null, metadata = Metadata.manualEntry(),
              exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_WALKING, exerciseRoute = null),
          WeightRecord(at("2T07:30:00"), null, Mass.kilograms(72.4), Metadata.manualEntry()),
          WeightRecord(at("3T07:30:00"), null, Mass.kilograms(72.1), Metadata.manualEntry()),
          HeightRecord(at("2T07:31:00"), null, Length.meters(1.76), Metadata.manualEntry()),
          BloodPressureRecord(time = at("3T08:00:00"), zoneOffset = null, metadata = Metadata.manualEntry(),
              systolic = Pressure.millimetersOfMercury(121.0), diastolic = Pressure.millimetersOfMercury(79.0)),
      ))
    }
    // The fake does not aggregate: today's totals and those of 1–3 June are these.
    @Suppress("UNCHECKED_CAST")
    val totals = FakeAggregationResult(metrics = mapOf(
        StepsRecord.COUNT_TOTAL to 6480L,
        TotalCaloriesBurnedRecord.ENERGY_TOTAL to Energy.kilocalories(2140.0),
        NutritionRecord.ENERGY_TOTAL to Energy.kilocalories(1890.0),
    ) as Map<AggregateMetric<Any>, Any>)
    fake.overrides.aggregate = MutableStub { totals }
    fake.overrides.aggregateGroupByPeriod = MutableStub {
      (1..3).map { AggregationResultGroupedByPeriod(totals, LocalDate.of(2025, 6, it).atStartOfDay(),
          LocalDate.of(2025, 6, it + 1).atStartOfDay()) }
    }
    HealthReader.provider = object : HealthReader.Provider() {
      override fun status(context: Context) = HealthConnectClient.SDK_AVAILABLE
      override fun client(context: Context) = fake
    }
  }
}
