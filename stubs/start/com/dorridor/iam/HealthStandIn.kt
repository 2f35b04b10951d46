// Stand-in for the Health Connect provider (a system app that Robolectric does not have), written
// for this project's start: connect-testing's FakeHealthConnectClient, filled with a few records.
@file:Suppress("INVISIBLE_REFERENCE") // the requests' range and period are internal
package com.dorridor.iam

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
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
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking

/**
 * Makes Health Connect available to [HealthReader] with every permission granted and, on 1–3 June
 * 2025 (UTC; read them with `IamNative.readHealth [1748736000000, 1748995200000]`): a night's sleep,
 * a walk, two weights, a height, a blood pressure, and steps, calories burned and meals, summed by
 * its aggregates over the range the app asks.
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
    // The fake does not aggregate: its overrides sum the daily records that start in the range asked.
    val daily = listOf(
        StepsRecord(at("1T09:00:00"), null, at("1T10:00:00"), null, 4210, Metadata.manualEntry()),
        StepsRecord(at("2T08:00:00"), null, at("2T09:00:00"), null, 2950, Metadata.manualEntry()),
        StepsRecord(at("2T17:00:00"), null, at("2T17:45:00"), null, 4830, Metadata.manualEntry()),
        StepsRecord(at("3T12:00:00"), null, at("3T13:00:00"), null, 3120, Metadata.manualEntry()),
        TotalCaloriesBurnedRecord(at("1T00:00:00"), null, at("1T23:59:00"), null, Energy.kilocalories(2050.0),
            Metadata.manualEntry()),
        TotalCaloriesBurnedRecord(at("2T00:00:00"), null, at("2T23:59:00"), null, Energy.kilocalories(2310.0),
            Metadata.manualEntry()),
        NutritionRecord(startTime = at("2T12:30:00"), startZoneOffset = null, endTime = at("2T13:00:00"),
            endZoneOffset = null, metadata = Metadata.manualEntry(), energy = Energy.kilocalories(720.0)),
        NutritionRecord(startTime = at("2T19:00:00"), startZoneOffset = null, endTime = at("2T19:40:00"),
            endZoneOffset = null, metadata = Metadata.manualEntry(), energy = Energy.kilocalories(1170.0)),
    )
    runBlocking { fake.insertRecords(daily) }
    val zone = ZoneId.systemDefault()
    fun instant(at: Instant?, local: LocalDateTime?) = at ?: local!!.atZone(zone).toInstant()
    fun sum(from: Instant, to: Instant): AggregationResult {
      val inside = daily.filter { !it.startTime.isBefore(from) && it.startTime.isBefore(to) }
      fun kcal(of: List<Energy>) = of.ifEmpty { null }?.let { e -> Energy.kilocalories(e.sumOf { it.inKilocalories }) }
      val totals = mapOf(
          StepsRecord.COUNT_TOTAL to inside.filterIsInstance<StepsRecord>().ifEmpty { null }?.sumOf { it.count },
          TotalCaloriesBurnedRecord.ENERGY_TOTAL to kcal(inside.mapNotNull { (it as? TotalCaloriesBurnedRecord)?.energy }),
          NutritionRecord.ENERGY_TOTAL to kcal(inside.mapNotNull { (it as? NutritionRecord)?.energy }),
      ).filterValues { it != null }
      @Suppress("UNCHECKED_CAST")
      return FakeAggregationResult(metrics = totals as Map<AggregateMetric<Any>, Any>)
    }
    fake.overrides.aggregate = MutableStub { request ->
      val range = request.timeRangeFilter
      sum(instant(range.startTime, range.localStartTime), instant(range.endTime, range.localEndTime))
    }
    // One result a period, from the range's local start to its local end.
    fake.overrides.aggregateGroupByPeriod = MutableStub { request ->
      val end = request.timeRangeFilter.localEndTime!!
      generateSequence(request.timeRangeFilter.localStartTime!!) { it + request.timeRangeSlicer }.takeWhile { it < end }.map {
        val to = minOf(it + request.timeRangeSlicer, end)
        AggregationResultGroupedByPeriod(sum(it.atZone(zone).toInstant(), to.atZone(zone).toInstant()), it, to)
      }.toList()
    }
    // The status is fixed at SDK_AVAILABLE whatever the device, whereas
    // HealthConnectClient.getSdkStatus reports the provider as unavailable or needing an update
    // when it is missing or outdated. Every client call gets this same pre-filled fake.
    HealthReader.provider = object : HealthReader.Provider() {
      override fun status(context: Context) = HealthConnectClient.SDK_AVAILABLE
      override fun client(context: Context) = fake
    }
  }
}
