/*
 * Tests HealthReader's status, permission and reading calls through the IamNative bridge, with
 * MainActivity as the activity that starts requests. HealthReader.provider is swapped for one that
 * answers a chosen SDK status and a FakeHealthConnectClient loaded with records, grants and
 * stubbed totals, and the real provider is restored after each test. Permission requests go out as
 * activities for result; the test answers each with a platform-style reply intent and reads the
 * resolved promise from HostReport. The read window runs from midnight two days ago to midnight
 * today in the system zone.
 */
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
import com.dorridor.iam.MainActivity
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import expo.modules.HostReport
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthReaderTest {
  private val context = RuntimeEnvironment.getApplication()
  private val zone = ZoneId.systemDefault()
  private val today = LocalDate.now(zone)
  /**
   * day1 and day2 are the two whole days before today; from is day1's midnight and to is today's
   * midnight, both in epoch ms.
   */
  private val day1 = today.minusDays(2)
  private val day2 = today.minusDays(1)
  private val from = ms(day1, 0)
  private val to = ms(today, 0)
  private lateinit var activity: MainActivity
  private lateinit var host: ExpoHost

  /**
   * Epoch ms of an hour after a day's start in the system zone, so day1 at 23 is the night before
   * day2.
   */
  private fun ms(day: LocalDate, hour: Int) = day.atStartOfDay(zone).plusHours(hour.toLong()).toInstant().toEpochMilli()
  private fun at(day: LocalDate, hour: Int) = Instant.ofEpochMilli(ms(day, hour))
  private fun read(type: KClass<out Record>) = HealthPermission.getReadPermission(type)

  /**
   * Replaces the static provider; client uses fake!!, so a test that passes only a status must not
   * reach a read that needs a client.
   */
  private fun provide(status: Int, fake: FakeHealthConnectClient? = null) {
    HealthReader.provider = object : HealthReader.Provider() {
      override fun status(context: android.content.Context) = status
      override fun client(context: android.content.Context) = fake!!
    }
  }

  /**
   * Grants exactly the given permissions rather than all of them, and inserts the records before
   * any call uses the client.
   */
  private fun fake(granted: Set<String>, vararg records: Record): FakeHealthConnectClient {
    val permissions = FakePermissionController(grantAll = false).apply { grantPermissions(granted) }
    return FakeHealthConnectClient(permissionController = permissions).also { runBlocking { it.insertRecords(records.toList()) } }
  }

  /**
   * Builds an AggregationResult from metric and value pairs; the cast is unchecked because each
   * metric has its own value type.
   */
  @Suppress("UNCHECKED_CAST")
  private fun totals(vararg values: Pair<AggregateMetric<*>, Any>): AggregationResult =
      FakeAggregationResult(metrics = values.toMap() as Map<AggregateMetric<Any>, Any>)

  /** The platform permission screen's reply: the names asked and, for each, granted or denied. */
  private fun reply(vararg answers: Pair<String, Boolean>) = Intent()
      .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", answers.map { it.first }.toTypedArray())
      .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
          answers.map { if (it.second) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())

  /**
   * The permission names a started request asked for, read from the platform's extra.
   */
  private fun names(intent: Intent) = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toSet()

  private fun call(function: String, args: String = "[]") = host.call("IamNative", function, args)

  /** openHealthConnect through the host: it answers true, and this is what it started. */
  private fun opened(): Intent = assertEquals(true, call("openHealthConnect")).let { shadowOf(context).nextStartedActivity }

  /** Starts [function]'s permission screen through the host and answers it: the intent started and what the promise got. */
  private fun ask(function: String, args: String, result: Int, data: Intent?): Pair<Intent, Any?> {
    // The call first answers Pending; the started intent is taken from the activity, and
    // HostReport is cleared so only this answer's promise remains.
    assertEquals(ExpoHost.Pending, call(function, args))
    val intent = shadowOf(activity).nextStartedActivityForResult.intent
    HostReport.clear()
    shadowOf(activity).receiveResult(intent, result, data)
    // Wrapping the promise detail in brackets lets JSONArray parse a bare true, false or JSON
    // string alike.
    return intent to JSONArray("[" + HostReport.entries.single { it.kind == "promise" }.detail + "]").get(0)
  }

  @Before
  fun setUp() {
    // MainActivity is set up before each test so requests for result have an activity to start
    // from and return to.
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    host = (context as ReactApplication).reactHost as ExpoHost
    HostReport.clear()
  }

  @After
  fun restoreProvider() {
    // Restores the real provider so a fake never leaks into the next test.
    HealthReader.provider = HealthReader.Provider()
  }

  @Test
  fun notInstalledGivesEmptyReadsAndTheStorePage() {
    // Robolectric has no Health Connect: the real status check answers not installed.
    assertEquals("not_installed", call("healthState"))
    // Even when not installed, readHealth gives all seven keys with empty lists, and
    // readBodyHealth gives empty allowed and records.
    val health = JSONObject(call("readHealth", "[$from, $to]") as String)
    assertEquals(listOf("sleep", "exercise", "steps", "burned", "eaten", "weight", "height").sorted(), health.keys().asSequence().sorted().toList())
    for (key in health.keys()) assertEquals(key, 0, health.getJSONArray(key).length())
    assertEquals("""{"allowed":[],"records":[]}""", call("readBodyHealth", "[$from, $to]"))
    // Not installed, openHealthConnect sends the user to the store's details page for Health
    // Connect.
    val open = opened()
    assertEquals("com.android.vending", open.`package`)
    assertTrue(open.dataString!!.startsWith("market://details?id=com.google.android.apps.healthdata"))
  }

  @Test
  fun statusAnswersFromTheProvider() {
    // Update required maps to update and also opens the store; available opens Health Connect's
    // settings action with FLAG_ACTIVITY_NEW_TASK set.
    provide(HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED)
    assertEquals("update", call("healthState"))
    assertEquals("com.android.vending", opened().`package`)
    provide(HealthConnectClient.SDK_AVAILABLE)
    assertEquals("available", call("healthState"))
    val open = opened()
    assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, open.action)
    assertTrue(open.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun requestAsksForDeclaredPermissionsAndResolvesFromTheReply() {
    provide(HealthConnectClient.SDK_AVAILABLE)
    // Every required permission is granted and weight is denied in the same reply, and the promise
    // still resolves true.
    val required = HealthReader.PERMISSIONS.map { it to true }.toTypedArray()
    val (intent, granted) = ask("requestHealth", "[]", Activity.RESULT_OK, reply(*required, read(WeightRecord::class) to false))
    assertEquals(true, granted)
    // On API 34+ the platform's permission screen is what startActivityForResult can reach.
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", intent.action)
    // The names asked are exactly HealthReader.ASKED, and the manifest must declare them and every
    // body kind's read permission; the message lists any that are not declared.
    assertEquals(HealthReader.ASKED, names(intent))
    val declared = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toSet()
    val body = HealthReader.BODY.values.map { read(it) }
    assertTrue("undeclared: " + (HealthReader.ASKED + body - declared), declared.containsAll(HealthReader.ASKED + body))

    // A denied sleep permission, a cancelled screen or a reply with no data each resolve false.
    assertEquals(false, ask("requestHealth", "[]", Activity.RESULT_OK, reply(*required, read(SleepSessionRecord::class) to false)).second)
    assertEquals(false, ask("requestHealth", "[]", Activity.RESULT_CANCELED, reply(*required)).second)
    assertEquals(false, ask("requestHealth", "[]", Activity.RESULT_OK, null).second)
  }

  @Test
  fun bodyRequestAsksForKnownKindsAndAnswersGrantedKeysInBodyOrder() {
    provide(HealthConnectClient.SDK_AVAILABLE)
    // Steps is not among the kinds asked, so only blood pressure and weight appear in the request.
    val kinds = """[["BloodPressure", "Steps", "Weight"]]"""
    val (intent, granted) = ask("requestBodyHealth", kinds, Activity.RESULT_OK,
        reply(read(BloodPressureRecord::class) to true, read(WeightRecord::class) to true))
    assertEquals(setOf(read(BloodPressureRecord::class), read(WeightRecord::class)), names(intent))
    // Granted keys come back in BODY's order, Weight before BloodPressure, not in the order they
    // were asked.
    assertEquals("""["Weight","BloodPressure"]""", granted)
    // A denied kind is left out of the answer, leaving only Weight.
    assertEquals("""["Weight"]""", ask("requestBodyHealth", kinds, Activity.RESULT_OK,
        reply(read(BloodPressureRecord::class) to false, read(WeightRecord::class) to true)).second)
    // No known kind: the contract refuses the empty set, and requestBodyHealth answers "[]" at once.
    for (none in listOf("[[]]", """[["Steps"]]""")) assertEquals("[]", call("requestBodyHealth", none))
    assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
  }

  @Test
  fun grantedReadTurnsRecordsAndTotalsIntoJson() {
    // Everything asked except nutrition is granted.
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
    // The grouped stub gives one period for each whole day: day1 has steps, burned and eaten, and
    // day2 has only steps.
    fake.overrides.aggregateGroupByPeriod = MutableStub {
      listOf(
          AggregationResultGroupedByPeriod(totals(StepsRecord.COUNT_TOTAL to 5000L, TotalCaloriesBurnedRecord.ENERGY_TOTAL to Energy.kilocalories(2000.0), eaten),
              day1.atStartOfDay(), day2.atStartOfDay()),
          // Burned missing for this day: skipped, not written as zero.
          AggregationResultGroupedByPeriod(totals(StepsRecord.COUNT_TOTAL to 7000L), day2.atStartOfDay(), today.atStartOfDay()),
      )
    }
    // The plain aggregate supplies today's partial totals, here 1_200 steps, which appear as the
    // last row, flagged today.
    fake.overrides.aggregate = MutableStub { totals(StepsRecord.COUNT_TOTAL to 1200L, eaten) }
    provide(HealthConnectClient.SDK_AVAILABLE, fake)

    val json = JSONObject(call("readHealth", "[$from, $to]") as String)
    // Only the first sleep is kept, and its id comes from the fake, so it is read back rather than
    // fixed in the expected text.
    assertEquals("""[{"id":"${json.getJSONArray("sleep").getJSONObject(0).getString("id")}","start":${ms(day1, 23)},"end":${ms(day2, 7)}}]""",
        json.getJSONArray("sleep").toString())
    val run = json.getJSONArray("exercise").getJSONObject(0)
    // The running type constant is written as the word running, with start and end in epoch ms.
    assertEquals(listOf(1, ms(day1, 10), ms(day1, 11), "running"),
        listOf(json.getJSONArray("exercise").length(), run.getLong("start"), run.getLong("end"), run.getString("kind")))
    // Steps has one row per day with its date, midnight start and value; today's row comes last
    // and is the only one flagged today.
    assertEquals("""[{"date":"$day1","start":${ms(day1, 0)},"value":5000,"today":false},""" +
        """{"date":"$day2","start":${ms(day2, 0)},"value":7000,"today":false},""" +
        """{"date":"$today","start":${ms(today, 0)},"value":1200,"today":true}]""", json.getJSONArray("steps").toString())
    // Burned has only day1's row, because day2's period has no burned total.
    assertEquals("""[{"date":"$day1","start":${ms(day1, 0)},"value":2000,"today":false}]""", json.getJSONArray("burned").toString())
    // Nutrition not granted: nothing eaten is written though the totals hold it.
    assertEquals("[]", json.getJSONArray("eaten").toString())
    // Weight keeps the last reading of each day, so 79.5 at 20:00 wins over 80.0 at 08:00 on day1;
    // 79.0 prints as 79.
    assertEquals("""[{"date":"$day1","start":${ms(day1, 0)},"at":${ms(day1, 20)},"value":79.5},""" +
        """{"date":"$day2","start":${ms(day2, 0)},"at":${ms(day2, 8)},"value":79}]""", json.getJSONArray("weight").toString())
    // Height is given in centimetres, so 1.81 m becomes 181.
    assertEquals(181.0, json.getJSONArray("height").getJSONObject(0).getDouble("value"), 1e-9)

    // A window that ends yesterday leaves out today's partial totals.
    val past = JSONObject(call("readHealth", "[$from, ${ms(day2, 0)}]") as String)
    assertEquals(false, "\"today\":true" in past.getJSONArray("steps").toString())

    // Optional grants alone are not enough: without a required one every list is empty.
    (fake.permissionController as FakePermissionController).revokePermission(read(StepsRecord::class))
    val empty = JSONObject(call("readHealth", "[$from, $to]") as String)
    for (key in empty.keys()) assertEquals(key, 0, empty.getJSONArray(key).length())
  }

  @Test
  fun bodyReadReturnsOnlyTheOptedInKinds() {
    // Only blood pressure and HRV are granted; the weight record exists but is left out of the
    // body read.
    val fake = fake(setOf(read(BloodPressureRecord::class), read(HeartRateVariabilityRmssdRecord::class)),
        WeightRecord(at(day1, 8), null, Mass.kilograms(80.0), Metadata.manualEntry()),
        BloodPressureRecord(time = at(day1, 9), zoneOffset = null, metadata = Metadata.manualEntry(),
            systolic = Pressure.millimetersOfMercury(120.0), diastolic = Pressure.millimetersOfMercury(80.0)),
        HeartRateVariabilityRmssdRecord(at(day2, 9), null, 42.5, Metadata.manualEntry()),
    )
    provide(HealthConnectClient.SDK_AVAILABLE, fake)

    val json = JSONObject(call("readBodyHealth", "[$from, $to]") as String)
    // allowed lists the granted body kinds, and records hold one entry for each reading, each with
    // a type, a time and fields of its own kind.
    assertEquals("""["BloodPressure","HeartRateVariabilityRmssd"]""", json.getJSONArray("allowed").toString())
    val records = json.getJSONArray("records")
    assertEquals(2, records.length())
    val pressure = records.getJSONObject(0)
    // Blood pressure carries systolic and diastolic in millimetres of mercury, here 120 over 80.
    assertEquals(listOf("BloodPressure", ms(day1, 9), 120.0, 80.0),
        listOf(pressure.getString("type"), pressure.getLong("time"), pressure.getDouble("systolic"), pressure.getDouble("diastolic")))
    val hrv = records.getJSONObject(1)
    assertEquals(listOf("HeartRateVariabilityRmssd", ms(day2, 9), 42.5),
        listOf(hrv.getString("type"), hrv.getLong("time"), hrv.getDouble("ms")))
  }
}
