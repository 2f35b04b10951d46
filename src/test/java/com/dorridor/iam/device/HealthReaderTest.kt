package com.dorridor.iam.device

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.AggregationResult as FakeAggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.MutableStub
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Pressure
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HealthReaderTest {
  private val context = RuntimeEnvironment.getApplication()
  private val zone = ZoneId.systemDefault()
  private val today = LocalDate.now(zone)
  private val day1 = today.minusDays(2)
  private val day2 = today.minusDays(1)
  private val from = ms(day1, 0)
  private val to = ms(today, 0)

  private fun ms(day: LocalDate, hour: Int) = day.atStartOfDay(zone).plusHours(hour.toLong()).toInstant().toEpochMilli()
  private fun at(day: LocalDate, hour: Int) = Instant.ofEpochMilli(ms(day, hour))
  private fun read(type: KClass<out Record>) = HealthPermission.getReadPermission(type)

  private fun provide(status: Int, fake: FakeHealthConnectClient? = null) {
    HealthReader.provider = object : HealthReader.Provider() {
      override fun status(context: android.content.Context) = status
      override fun client(context: android.content.Context) = fake!!
    }
  }

  private fun fake(granted: Set<String>, vararg records: Record): FakeHealthConnectClient {
    val permissions = FakePermissionController(grantAll = false).apply { grantPermissions(granted) }
    return FakeHealthConnectClient(permissionController = permissions).also { runBlocking { it.insertRecords(records.toList()) } }
  }

  @Suppress("UNCHECKED_CAST")
  private fun totals(vararg values: Pair<AggregateMetric<*>, Any>): AggregationResult =
      FakeAggregationResult(metrics = values.toMap() as Map<AggregateMetric<Any>, Any>)

  /** The platform permission screen's reply: the names asked and, for each, granted or denied. */
  private fun reply(vararg answers: Pair<String, Boolean>) = Intent()
      .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", answers.map { it.first }.toTypedArray())
      .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
          answers.map { if (it.second) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())

  private fun names(intent: Intent) = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toSet()

  @After
  fun restoreProvider() {
    HealthReader.provider = HealthReader.Provider()
  }

  @Test
  fun notInstalledGivesEmptyReadsAndTheStorePage() = runBlocking {
    // Robolectric has no Health Connect: the real status check answers not installed.
    assertEquals("not_installed", HealthReader.status(context))
    val health = JSONObject(HealthReader.read(context, from, to))
    assertEquals(listOf("sleep", "exercise", "steps", "burned", "eaten", "weight", "height").sorted(), health.keys().asSequence().sorted().toList())
    for (key in health.keys()) assertEquals(key, 0, health.getJSONArray(key).length())
    assertEquals("""{"allowed":[],"records":[]}""", HealthReader.readBody(context, from, to))
    val open = HealthReader.openIntent(context)
    assertEquals("com.android.vending", open.`package`)
    assertTrue(open.dataString!!.startsWith("market://details?id=com.google.android.apps.healthdata"))
  }

  @Test
  fun statusAnswersFromTheProvider() {
    provide(HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED)
    assertEquals("update", HealthReader.status(context))
    assertEquals("com.android.vending", HealthReader.openIntent(context).`package`)
    provide(HealthConnectClient.SDK_AVAILABLE)
    assertEquals("available", HealthReader.status(context))
    val open = HealthReader.openIntent(context)
    assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, open.action)
    assertTrue(open.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun requestAsksForDeclaredPermissionsAndResolvesFromTheReply() {
    val intent = HealthReader.requestIntent(context)
    // On API 34+ the platform's permission screen is what startActivityForResult can reach.
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", intent.action)
    assertEquals(HealthReader.ASKED, names(intent))
    val declared = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toSet()
    val body = HealthReader.BODY.values.map { read(it) }
    assertTrue("undeclared: " + (HealthReader.ASKED + body - declared), declared.containsAll(HealthReader.ASKED + body))

    val required = HealthReader.PERMISSIONS.map { it to true }.toTypedArray()
    assertTrue(HealthReader.parseResult(Activity.RESULT_OK, reply(*required, read(WeightRecord::class) to false)))
    assertFalse(HealthReader.parseResult(Activity.RESULT_OK, reply(*required, read(SleepSessionRecord::class) to false)))
    assertFalse(HealthReader.parseResult(Activity.RESULT_CANCELED, reply(*required)))
    assertFalse(HealthReader.parseResult(Activity.RESULT_OK, null))
  }

  @Test
  fun bodyRequestAsksForKnownKindsAndAnswersGrantedKeysInBodyOrder() {
    val intent = HealthReader.bodyRequestIntent(context, listOf("BloodPressure", "Steps", "Weight"))
    assertEquals(setOf(read(BloodPressureRecord::class), read(WeightRecord::class)), names(intent))
    val granted = HealthReader.parseBodyResult(Activity.RESULT_OK,
        reply(read(BloodPressureRecord::class) to true, read(WeightRecord::class) to true))
    assertEquals(listOf("Weight", "BloodPressure"), granted)
    assertEquals(listOf("Weight"), HealthReader.parseBodyResult(Activity.RESULT_OK,
        reply(read(BloodPressureRecord::class) to false, read(WeightRecord::class) to true)))
    // No known kind: the contract refuses the empty set, and requestBodyHealth answers "[]".
    for (kinds in listOf(emptyList(), listOf("Steps"))) {
      try {
        HealthReader.bodyRequestIntent(context, kinds)
        throw AssertionError("no request for $kinds expected")
      } catch (expected: IllegalArgumentException) {
      }
    }
  }

  @Test
  fun grantedReadTurnsRecordsAndTotalsIntoJson() = runBlocking {
    val granted = HealthReader.ASKED - read(NutritionRecord::class)
    val fake = fake(granted,
        SleepSessionRecord(startTime = at(day1, 23), startZoneOffset = null, endTime = at(day2, 7), endZoneOffset = null, metadata = Metadata.manualEntry()),
        // Ends after `to`: left out.
        SleepSessionRecord(startTime = at(day2, 22), startZoneOffset = null, endTime = at(today, 6), endZoneOffset = null, metadata = Metadata.manualEntry()),
        ExerciseSessionRecord(startTime = at(day1, 10), startZoneOffset = null, endTime = at(day1, 11), endZoneOffset = null,
            metadata = Metadata.manualEntry(), exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
        WeightRecord(at(day1, 8), null, Mass.kilograms(80.0), Metadata.manualEntry()),
        WeightRecord(at(day1, 20), null, Mass.kilograms(79.5), Metadata.manualEntry()),
        WeightRecord(at(day2, 8), null, Mass.kilograms(79.0), Metadata.manualEntry()),
        HeightRecord(at(day2, 9), null, Length.meters(1.81), Metadata.manualEntry()),
    )
    val eaten = NutritionRecord.ENERGY_TOTAL to Energy.kilocalories(1500.0)
    fake.overrides.aggregateGroupByPeriod = MutableStub {
      listOf(
          AggregationResultGroupedByPeriod(totals(StepsRecord.COUNT_TOTAL to 5000L, TotalCaloriesBurnedRecord.ENERGY_TOTAL to Energy.kilocalories(2000.0), eaten),
              day1.atStartOfDay(), day2.atStartOfDay()),
          // Burned missing for this day: skipped, not written as zero.
          AggregationResultGroupedByPeriod(totals(StepsRecord.COUNT_TOTAL to 7000L), day2.atStartOfDay(), today.atStartOfDay()),
      )
    }
    fake.overrides.aggregate = MutableStub { totals(StepsRecord.COUNT_TOTAL to 1200L, eaten) }
    provide(HealthConnectClient.SDK_AVAILABLE, fake)

    val json = JSONObject(HealthReader.read(context, from, to))
    assertEquals("""[{"id":"${json.getJSONArray("sleep").getJSONObject(0).getString("id")}","start":${ms(day1, 23)},"end":${ms(day2, 7)}}]""",
        json.getJSONArray("sleep").toString())
    val run = json.getJSONArray("exercise").getJSONObject(0)
    assertEquals(listOf(1, ms(day1, 10), ms(day1, 11), "running"),
        listOf(json.getJSONArray("exercise").length(), run.getLong("start"), run.getLong("end"), run.getString("kind")))
    assertEquals("""[{"date":"$day1","start":${ms(day1, 0)},"value":5000,"today":false},""" +
        """{"date":"$day2","start":${ms(day2, 0)},"value":7000,"today":false},""" +
        """{"date":"$today","start":${ms(today, 0)},"value":1200,"today":true}]""", json.getJSONArray("steps").toString())
    assertEquals("""[{"date":"$day1","start":${ms(day1, 0)},"value":2000,"today":false}]""", json.getJSONArray("burned").toString())
    // Nutrition not granted: nothing eaten is written though the totals hold it.
    assertEquals("[]", json.getJSONArray("eaten").toString())
    assertEquals("""[{"date":"$day1","start":${ms(day1, 0)},"at":${ms(day1, 20)},"value":79.5},""" +
        """{"date":"$day2","start":${ms(day2, 0)},"at":${ms(day2, 8)},"value":79}]""", json.getJSONArray("weight").toString())
    assertEquals(181.0, json.getJSONArray("height").getJSONObject(0).getDouble("value"), 1e-9)

    // Optional grants alone are not enough: without a required one every list is empty.
    (fake.permissionController as FakePermissionController).revokePermission(read(StepsRecord::class))
    val empty = JSONObject(HealthReader.read(context, from, to))
    for (key in empty.keys()) assertEquals(key, 0, empty.getJSONArray(key).length())
  }

  @Test
  fun bodyReadReturnsOnlyTheOptedInKinds() = runBlocking {
    val fake = fake(setOf(read(BloodPressureRecord::class), read(HeartRateVariabilityRmssdRecord::class)),
        WeightRecord(at(day1, 8), null, Mass.kilograms(80.0), Metadata.manualEntry()),
        BloodPressureRecord(time = at(day1, 9), zoneOffset = null, metadata = Metadata.manualEntry(),
            systolic = Pressure.millimetersOfMercury(120.0), diastolic = Pressure.millimetersOfMercury(80.0)),
        HeartRateVariabilityRmssdRecord(at(day2, 9), null, 42.5, Metadata.manualEntry()),
    )
    provide(HealthConnectClient.SDK_AVAILABLE, fake)

    val json = JSONObject(HealthReader.readBody(context, from, to))
    assertEquals("""["BloodPressure","HeartRateVariabilityRmssd"]""", json.getJSONArray("allowed").toString())
    val records = json.getJSONArray("records")
    assertEquals(2, records.length())
    val pressure = records.getJSONObject(0)
    assertEquals(listOf("BloodPressure", ms(day1, 9), 120.0, 80.0),
        listOf(pressure.getString("type"), pressure.getLong("time"), pressure.getDouble("systolic"), pressure.getDouble("diastolic")))
    val hrv = records.getJSONObject(1)
    assertEquals(listOf("HeartRateVariabilityRmssd", ms(day2, 9), 42.5),
        listOf(hrv.getString("type"), hrv.getLong("time"), hrv.getDouble("ms")))
  }
}
