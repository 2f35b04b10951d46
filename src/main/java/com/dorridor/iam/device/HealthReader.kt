package com.dorridor.iam.device

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.MenstruationPeriodRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads sleep, exercise, daily totals and the opt-in body signals from Health Connect as JSON.
 * With Health Connect absent or a permission not granted, the matching data is simply left empty.
 */
object HealthReader {

    /** Package of the Health Connect provider. */
    const val PROVIDER = "com.google.android.apps.healthdata"

    /** Request code for the main consent screen. */
    const val REQUEST_CODE = 4130

    /** Request code for the body-signals consent screen. */
    const val BODY_REQUEST_CODE = 4131

    /** Record types whose read permissions are required. */
    private val TYPES = listOf(SleepSessionRecord::class, ExerciseSessionRecord::class, StepsRecord::class)

    /** Optional record types, asked together with [TYPES]; their data is read only when granted. */
    private val MORE = listOf(TotalCaloriesBurnedRecord::class, NutritionRecord::class, WeightRecord::class, HeightRecord::class)

    /** The opt-in body signals by key, in display order; each is granted separately. */
    val BODY: Map<String, KClass<out Record>> = linkedMapOf(
        "Weight" to WeightRecord::class,
        "BloodPressure" to BloodPressureRecord::class,
        "BloodGlucose" to BloodGlucoseRecord::class,
        "OxygenSaturation" to OxygenSaturationRecord::class,
        "RestingHeartRate" to RestingHeartRateRecord::class,
        "HeartRateVariabilityRmssd" to HeartRateVariabilityRmssdRecord::class,
        "BodyFat" to BodyFatRecord::class,
        "BodyTemperature" to BodyTemperatureRecord::class,
        "MenstruationPeriod" to MenstruationPeriodRecord::class,
    )

    private fun read(type: KClass<out Record>) = HealthPermission.getReadPermission(type)

    /**
     * Built lazily, on first use.
     */
    val PERMISSIONS: Set<String> by lazy { TYPES.map { read(it) }.toSet() }
    /** Required and optional read permissions, asked together. */
    val ASKED: Set<String> by lazy { PERMISSIONS + MORE.map { read(it) } }

    /**
     * Below API 26 the Health Connect client is never used.
     */
    private fun supported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /** Where the provider's status and client come from; a host without Health Connect sets a stand-in. */
    var provider = Provider()

    open class Provider {
        open fun status(context: Context): Int = HealthConnectClient.getSdkStatus(context, PROVIDER)
        open fun client(context: Context): HealthConnectClient = HealthConnectClient.getOrCreate(context, PROVIDER)
    }

    fun status(context: Context): String {
        if (!supported()) return "unsupported"
        // Any status other than available or update-required is reported as not_installed.
        return when (provider.status(context)) {
            HealthConnectClient.SDK_AVAILABLE -> "available"
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "update"
            else -> "not_installed"
        }
    }

    suspend fun allowed(context: Context): Set<String> {
        // Grants are queried only when the provider is available. Any other status reports no
        // grants.
        if (status(context) != "available") return emptySet()
        return provider.client(context).permissionController.getGrantedPermissions()
    }

    /** True when every required read permission is granted. */
    suspend fun granted(context: Context): Boolean = allowed(context).containsAll(PERMISSIONS)

    /** True when every asked read permission, required and optional, is granted. */
    suspend fun grantedAll(context: Context): Boolean = allowed(context).containsAll(ASKED)

    /** The system consent dialog's intent, started for result; the outcome is parsed after. */
    fun requestIntent(context: Context): Intent =
        startable(PermissionController.createRequestPermissionResultContract(PROVIDER).createIntent(context, ASKED))

    /**
     * From API 34 the contract's intent is one only an activity-result registry can start: the
     * platform's permission screen takes the same permissions for result instead, and [answer]
     * turns its reply back into the contract's.
     */
    private fun startable(intent: Intent): Intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) intent else
        Intent("android.content.pm.action.REQUEST_PERMISSIONS")
            .putExtra(NAMES, intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS))

    private fun answer(data: Intent?): Intent? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || data == null) data else
        Intent().putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, data.getStringArrayExtra(NAMES))
            .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, data.getIntArrayExtra(RESULTS))

    private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

    /**
     * The system consent dialog for the given opt-in body signals alone (`types` are [BODY] keys;
     * unknown keys are skipped).
     */
    fun bodyRequestIntent(context: Context, types: List<String>): Intent {
        val contract = PermissionController.createRequestPermissionResultContract(PROVIDER)
        // Unknown keys are dropped, and if none match, the contract refuses the empty permission
        // set (IllegalArgumentException).
        return startable(contract.createIntent(context, types.mapNotNull { BODY[it] }.map { read(it) }.toSet()))
    }

    /** The result of a body-signals consent round: the keys of BODY the user actually authorized. */
    fun parseBodyResult(resultCode: Int, data: Intent?): List<String> {
        val granted = PermissionController.createRequestPermissionResultContract(PROVIDER).parseResult(resultCode, answer(data))
        // Keys come out in BODY order and are limited to BODY's types, whatever order was
        // requested.
        return buildList { for ((key, type) in BODY) if (read(type) in granted) add(key) }
    }

    /** The opt-in body-signal keys currently authorized. */
    suspend fun bodyAllowed(context: Context): List<String> {
        val granted = allowed(context)
        // Weight shares its permission with the optional MORE list, so granting either makes it
        // show up here.
        return buildList { for ((key, type) in BODY) if (read(type) in granted) add(key) }
    }

    /** True when the consent result includes every required read permission. */
    fun parseResult(resultCode: Int, data: Intent?): Boolean =
        PermissionController.createRequestPermissionResultContract(PROVIDER).parseResult(resultCode, answer(data)).containsAll(PERMISSIONS)

    /** Opens the Health Connect settings when it's available, else its store page. */
    fun openIntent(context: Context): Intent {
        if (status(context) == "available") {
            return Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Fallback when Health Connect isn't available: the Play Store page for the provider, with
        // an onboarding deep link passed as a URL-encoded parameter.
        return Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$PROVIDER&url=healthconnect%3A%2F%2Fonboarding"),
        ).setPackage("com.android.vending").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Read-only samples inside [fromMs, toMs], as JSON with seven lists. Sleep and exercise
     * sessions ending after [toMs] are left out; daily totals come from the OS's aggregate
     * rather than summed records.
     */
    suspend fun read(context: Context, fromMs: Long, toMs: Long): String {
        val out = JSONObject()
        // All seven keys are always present, so readers never meet a missing list.
        for (key in listOf("sleep", "exercise", "steps", "burned", "eaten", "weight", "height")) out.put(key, JSONArray())
        // Without all three required permissions, the result is the seven empty lists. Optional
        // grants alone are not enough.
        if (!granted(context)) return out.toString()

        val client = provider.client(context)
        // Grants are fetched again here to decide which optional types (burned, eaten, weight,
        // height) to read.
        val allowed = client.permissionController.getGrantedPermissions()
        val interval = TimeRangeFilter.between(Instant.ofEpochMilli(fromMs), Instant.ofEpochMilli(toMs))

        for (session in readAll(client, SleepSessionRecord::class, interval)) {
            // Sessions that end past toMs are skipped even when they start inside the window.
            if (session.endTime.toEpochMilli() > toMs) continue
            out.getJSONArray("sleep").put(
                JSONObject().put("id", session.metadata.id)
                    .put("start", session.startTime.toEpochMilli()).put("end", session.endTime.toEpochMilli()),
            )
        }
        for (session in readAll(client, ExerciseSessionRecord::class, interval)) {
            if (session.endTime.toEpochMilli() > toMs) continue
            out.getJSONArray("exercise").put(
                JSONObject().put("id", session.metadata.id)
                    .put("start", session.startTime.toEpochMilli()).put("end", session.endTime.toEpochMilli())
                    .put("kind", HealthKinds.of(session.exerciseType)),
            )
        }

        // Daily totals through the OS's aggregate (steps always; burned/eaten only if their read
        // permission was granted). Past days are grouped by one-day periods from local midnight
        // until toMs or today's midnight, whichever comes first; today, when the window reaches
        // it, uses a plain aggregate from today's midnight until now.
        val zone = ZoneId.systemDefault()
        val startDay = Instant.ofEpochMilli(fromMs).atZone(zone).toLocalDate()
        val today = LocalDate.now(zone)
        val pastEnd = minOf(today.atStartOfDay(), LocalDateTime.ofInstant(Instant.ofEpochMilli(toMs), zone))
        val catalog = buildList {
            add("steps" to StepsRecord.COUNT_TOTAL)
            // Burned and eaten are added only when granted, so putDay never writes those lists
            // otherwise. Steps is always present, so the metric set is never empty.
            if (read(TotalCaloriesBurnedRecord::class) in allowed) add("burned" to TotalCaloriesBurnedRecord.ENERGY_TOTAL)
            if (read(NutritionRecord::class) in allowed) add("eaten" to NutritionRecord.ENERGY_TOTAL)
        }
        val metrics: Set<AggregateMetric<*>> = catalog.map { it.second }.toSet()
        // With fromMs today or later there are no past days, and only today's total is written.
        if (startDay.atStartOfDay().isBefore(pastEnd)) {
            val days = client.aggregateGroupByPeriod(
                AggregateGroupByPeriodRequest(
                    metrics,
                    TimeRangeFilter.between(startDay.atStartOfDay(), pastEnd),
                    Period.ofDays(1),
                ),
            )
            // The period start is local, so its date is the day the totals belong to.
            for (period in days) putDay(zone, catalog, out, period.startTime.toLocalDate(), period.result, isToday = false)
        }
        // Today runs from local midnight until this moment, so its totals are partial and flagged
        // today=true. A window that ends before today has none.
        if (pastEnd == today.atStartOfDay()) {
            val todayResult = client.aggregate(
                AggregateRequest(metrics, TimeRangeFilter.between(today.atStartOfDay(), LocalDateTime.now(zone))),
            )
            putDay(zone, catalog, out, today, todayResult, isToday = true)
        }

        // Weight is a stock read: keep the latest within each day-bucket, bucketed the same
        // way as the daily totals above.
        if (read(WeightRecord::class) in allowed) {
            val latestByDay = linkedMapOf<LocalDate, WeightRecord>()
            for (w in readAll(client, WeightRecord::class, interval)) {
                // Records come back in ascending time order, so a later reading on the same local
                // day overwrites an earlier one. The linked map keeps days in the order first
                // seen, which is oldest first.
                latestByDay[w.time.atZone(zone).toLocalDate()] = w
            }
            for ((day, w) in latestByDay) {
                out.getJSONArray("weight").put(
                    JSONObject().put("date", day.toString())
                        .put("start", day.atStartOfDay(zone).toInstant().toEpochMilli())
                        .put("at", w.time.toEpochMilli())
                        .put("value", w.weight.inKilograms),
                )
            }
        }

        // Height: only the most recent reading in the window, in centimetres.
        if (read(HeightRecord::class) in allowed) {
            // Descending order with a page size of 1 returns only the newest height in the window.
            val last = client.readRecords(
                ReadRecordsRequest(HeightRecord::class, timeRangeFilter = interval, ascendingOrder = false, pageSize = 1),
            ).records.firstOrNull()
            if (last != null) {
                out.getJSONArray("height").put(
                    JSONObject().put("at", last.time.toEpochMilli()).put("value", last.height.inMeters * 100),
                )
            }
        }
        return out.toString()
    }

    /**
     * The granted opt-in body signals' samples inside [fromMs, toMs], as
     * `{"allowed":[…],"records":[…]}`.
     */
    suspend fun readBody(context: Context, fromMs: Long, toMs: Long): String {
        val out = JSONObject().put("allowed", JSONArray()).put("records", JSONArray())
        if (status(context) != "available") return out.toString()
        // Body signals need only availability and their own grants, not the required permissions
        // that read needs.
        val allowed = bodyAllowed(context)
        for (key in allowed) out.getJSONArray("allowed").put(key)
        val client = provider.client(context)
        val interval = TimeRangeFilter.between(Instant.ofEpochMilli(fromMs), Instant.ofEpochMilli(toMs))
        val records = out.getJSONArray("records")

        for (key in allowed) {
            when (key) {
                "Weight" -> for (r in readAll(client, WeightRecord::class, interval)) {
                    records.put(baseJson(key, r, r.time).put("kg", r.weight.inKilograms))
                }
                "BloodPressure" -> for (r in readAll(client, BloodPressureRecord::class, interval)) {
                    records.put(baseJson(key, r, r.time)
                        .put("systolic", r.systolic.inMillimetersOfMercury)
                        .put("diastolic", r.diastolic.inMillimetersOfMercury))
                }
                "BloodGlucose" -> for (r in readAll(client, BloodGlucoseRecord::class, interval)) {
                    records.put(baseJson(key, r, r.time)
                        .put("mgPerDl", r.level.inMilligramsPerDeciliter)
                        .put("specimenSource", r.specimenSource)
                        .put("relationToMeal", r.relationToMeal)
                        .put("mealType", r.mealType))
                }
                "OxygenSaturation" -> for (r in readAll(client, OxygenSaturationRecord::class, interval)) {
                    // Percentage value as stored, on a 0–100 scale.
                    records.put(baseJson(key, r, r.time).put("percent", r.percentage.value))
                }
                "RestingHeartRate" -> for (r in readAll(client, RestingHeartRateRecord::class, interval)) {
                    records.put(baseJson(key, r, r.time).put("bpm", r.beatsPerMinute))
                }
                "HeartRateVariabilityRmssd" -> for (r in readAll(client, HeartRateVariabilityRmssdRecord::class, interval)) {
                    records.put(baseJson(key, r, r.time).put("ms", r.heartRateVariabilityMillis))
                }
                "BodyFat" -> for (r in readAll(client, BodyFatRecord::class, interval)) {
                    records.put(baseJson(key, r, r.time).put("percent", r.percentage.value))
                }
                "BodyTemperature" -> for (r in readAll(client, BodyTemperatureRecord::class, interval)) {
                    records.put(baseJson(key, r, r.time)
                        .put("celsius", r.temperature.inCelsius)
                        .put("location", r.measurementLocation))
                }
                "MenstruationPeriod" -> for (r in readAll(client, MenstruationPeriodRecord::class, interval)) {
                    // Menstruation periods are intervals: "time" is the start and "end" is stored
                    // separately.
                    records.put(baseJson(key, r, r.startTime).put("end", r.endTime.toEpochMilli()))
                }
            }
        }
        return out.toString()
    }

    private fun baseJson(type: String, r: Record, time: Instant): JSONObject =
        JSONObject().put("type", type).put("id", r.metadata.id).put("time", time.toEpochMilli())
            // The recording device's type, when the record names one.
            .also { r.metadata.device?.let { d -> it.put("device", d.type) } }

    // Page size for record reads; paging stops once 5000 records are collected.
    private const val PAGE = 500

    /** Adds one day's value for each metric in [catalog] that the OS reported; missing metrics
     *  are skipped rather than written as zero. */
    private fun putDay(
        zone: ZoneId,
        catalog: List<Pair<String, AggregateMetric<*>>>,
        out: JSONObject,
        day: LocalDate,
        result: AggregationResult,
        isToday: Boolean,
    ) {
        // Epoch ms of the day's local midnight, the same "start" used by the weight entries.
        val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
        for ((field, metric) in catalog) {
            // A metric the OS didn't report is skipped rather than written as zero.
            val total = HealthValues.total(result, metric) ?: continue
            out.getJSONArray(field).put(JSONObject().put("date", day.toString()).put("start", start).put("value", total).put("today", isToday))
        }
    }

    private suspend fun <T : Record> readAll(
        client: HealthConnectClient,
        type: KClass<T>,
        interval: TimeRangeFilter,
    ): List<T> {
        val out = ArrayList<T>()
        var token: String? = null
        do {
            val page = client.readRecords(ReadRecordsRequest(type, timeRangeFilter = interval, pageSize = PAGE, pageToken = token))
            out.addAll(page.records)
            token = page.pageToken
        } while (token != null && out.size < 5000)
        return out
    }
}
