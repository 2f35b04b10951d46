package com.dorridor.iam.device

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process

import kotlin.system.exitProcess

/**
 * Keeps crashes in the app's own classes on the device, in shared preferences.
 *
 * The installed handler wraps the previous default handler: the crash is kept
 * first, then passed on, or the process is ended if there was no handler before.
 */
internal object CrashKeeper {

    private const val PREFS = "iam_crashes"
    private const val KEY_KEPT = "kept"

    private val lock = Any()
    @Volatile private var installed = false
    @Volatile private var version: String? = null

    fun install(context: Context) {
        // The flag is checked and set under the lock, so concurrent first calls install one
        // handler.
        synchronized(lock) {
            if (installed) return
            installed = true
        }
        val appContext = context.applicationContext ?: context
        version = versionOf(appContext)
        // The previous handler is taken before replacing it, so it still receives every crash
        // afterwards.
        val chain = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // Only crashes with a frame in the app's own classes are kept; placeOf returning
                // null skips the write.
                CrashLog.placeOf(error)?.let { keep(appContext, CrashLog.CODE_NATIVE, it) }
            } catch (_: Throwable) {
                // A fault while keeping the fault must not stop the dying below.
            }
            if (chain != null) chain.uncaughtException(thread, error)
            else {
                Process.killProcess(Process.myPid())
                // Only reached if killProcess has not already ended the process.
                exitProcess(10)
            }
        }
    }

    /**
     * Keeps the crash under the current version. `ms` is an optional value of
     * which the largest is kept. False if the version is unknown or the write failed.
     */
    fun keep(context: Context, code: String, where: String, ms: Long? = null,
             at: Long = System.currentTimeMillis()): Boolean {
        // A version found here is cached; if the lookup failed during install, it is tried again
        // on each call.
        val v = version ?: versionOf(context)?.also { version = it } ?: return false
        synchronized(lock) {
            val prefs = prefs(context)
            val kept = CrashLog.added(prefs.getString(KEY_KEPT, null), code, where, v, at, ms)
            // commit writes before returning, so a crash is stored before the handler passes it on
            // or ends the process.
            return prefs.edit().putString(KEY_KEPT, kept).commit()
        }
    }

    /** The kept entries as a JSON array. */
    fun kept(context: Context): String = synchronized(lock) {
        prefs(context).getString(KEY_KEPT, null) ?: "[]"
    }

    /** Removes the entries with the given keys, leaving the rest. */
    fun drop(context: Context, keys: List<String>) {
        synchronized(lock) {
            val prefs = prefs(context)
            val rest = CrashLog.without(prefs.getString(KEY_KEPT, null), keys)
            prefs.edit().putString(KEY_KEPT, rest).commit()
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun versionOf(ctx: Context): String? = try {
        val pm = ctx.packageManager
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            pm.getPackageInfo(ctx.packageName, PackageManager.PackageInfoFlags.of(0))
        else @Suppress("DEPRECATION") pm.getPackageInfo(ctx.packageName, 0)
        info.versionName
    } catch (e: Exception) {
        null
    }
}
