// Part of the stand-in host for React Native and Expo (which cannot run on a JVM), written for this
// project: the ReactHost that creates the Expo modules, runs their lifecycle and calls their
// functions by name.
package expo.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.HostFunction
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.reflect.KClass
import kotlin.reflect.KType
import org.json.JSONArray
import org.json.JSONObject

/**
 * [start] creates the React context and the modules of the Expo packages and runs their OnCreate;
 * the activity lifecycle runs their OnActivity* blocks; [call] runs a function by name;
 * [destroy] runs their OnDestroy. What they send goes to [HostReport].
 */
class ExpoHost(context: Context, private val packages: List<ReactPackage>) : ReactHost {
  private val base: Context = context.applicationContext ?: context
  private val appContext = AppContext(this)
  private val instanceListeners = CopyOnWriteArrayList<ReactInstanceEventListener>()
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()

  @Volatile
  override var currentReactContext: ReactContext? = null
    private set

  /** The resumed ReactActivity, if any. */
  @Volatile
  var currentActivity: Activity? = null
    private set

  /** The names of the modules created, in config order. */
  val moduleNames: List<String>
    get() = modules.keys.toList()

  fun module(name: String): Module? = modules[name]?.first

  override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
    instanceListeners += listener
  }

  override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
    instanceListeners -= listener
  }

  override fun start() {
    if (currentReactContext != null) return
    val context = ReactContext(base)
    currentReactContext = context
    for (pkg in packages.filterIsInstance<ExpoModulesPackage>()) {
      for (className in pkg.moduleClassNames()) load(className)
    }
    for ((name, entry) in modules) entry.second.onCreate.forEach { guard(name, "OnCreate", it) }
    instanceListeners.forEach { it.onReactContextInitialized(context) }
  }

  private fun load(className: String) {
    val type =
        try {
          Class.forName(className, true, javaClass.classLoader)
        } catch (e: ClassNotFoundException) {
          HostReport.note("$className is not in the build: skipped")
          return
        } catch (e: LinkageError) {
          HostReport.note("$className cannot be loaded ($e): skipped")
          return
        }
    val module = type.getDeclaredConstructor().newInstance() as Module
    val definition = module.definition()
    val name = definition.name ?: type.simpleName
    module.attachToHost(appContext, name)
    modules[name] = module to definition
  }

  /** Runs every module's OnDestroy and drops the modules and the React context. */
  fun destroy() {
    for ((name, entry) in modules) entry.second.onDestroy.forEach { guard(name, "OnDestroy", it) }
    modules.clear()
    currentReactContext = null
    currentActivity = null
  }

  override fun startSurface(activity: Activity, moduleName: String?, initialProperties: Bundle?) {
    HostReport.add("surface", moduleName ?: "", initialProperties ?: Bundle.EMPTY)
  }

  override fun onHostResume(activity: Activity) {
    currentActivity = activity
    for ((name, entry) in modules) entry.second.onForeground.forEach { guard(name, "OnActivityEntersForeground", it) }
  }

  override fun onHostPause(activity: Activity) {
    for ((name, entry) in modules) entry.second.onBackground.forEach { guard(name, "OnActivityEntersBackground", it) }
  }

  override fun onHostDestroy(activity: Activity) {
    if (currentActivity === activity) currentActivity = null
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    for ((name, entry) in modules) {
      entry.second.onActivityResult.forEach { guard(name, "OnActivityResult") { it(activity, payload) } }
    }
  }

  /** A lifecycle block that throws is noted in the report; the others still run. */
  private fun guard(module: String, block: String, body: () -> Unit) {
    try {
      body()
    } catch (e: Exception) {
      HostReport.note("$module.$block threw $e")
    }
  }

  /**
   * Calls [module].[function] with [argsJson], a JSON array converted to the declared argument
   * types. Returns what a Function returns; for an AsyncFunction, what its promise got
   * ([Pending] if it has not settled yet; it lands in the report when it does), throwing
   * [PromiseRejected] for a rejection. A Coroutine runs to completion first (up to a minute).
   */
  fun call(module: String, function: String, argsJson: String = "[]"): Any? {
    start()
    val definition =
        modules[module]?.second
            ?: throw IllegalArgumentException("no module $module (there are: ${moduleNames.joinToString()})")
    val fn =
        definition.functions[function]
            ?: throw IllegalArgumentException(
                "$module has no function $function (it has: ${definition.functions.keys.joinToString()})")
    val where = "$module.$function"
    val promise = HostPromise(where)
    val takesPromise = fn.isAsync && fn.argTypes.lastOrNull()?.classifier == Promise::class
    val declared = if (takesPromise) fn.argTypes.dropLast(1) else fn.argTypes
    val args = convertArgs(JSONArray(argsJson.ifBlank { "[]" }), declared, where)
    val suspendBody = fn.suspendBody
    when {
      !fn.isAsync -> return fn.plainBody!!(args.toTypedArray())
      suspendBody != null -> {
        suspend { suspendBody(args.toTypedArray()) }
            .startCoroutine(Continuation(EmptyCoroutineContext) { result ->
              result.fold({ promise.resolve(it) }, { promise.fail(it) })
            })
        promise.await(COROUTINE_WAIT_MS)
      }
      else ->
          try {
            val value = fn.plainBody!!((if (takesPromise) args + promise else args).toTypedArray())
            if (!takesPromise) promise.resolve(value)
          } catch (e: Exception) {
            promise.fail(e)
          }
    }
    return promise.outcome()
  }

  private fun convertArgs(json: JSONArray, types: List<KType>, where: String): List<Any?> {
    if (json.length() > types.size) {
      throw IllegalArgumentException("$where takes ${types.size} arguments, got ${json.length()}")
    }
    return types.mapIndexed { i, type -> convert(if (i < json.length()) json.get(i) else null, type, "$where argument ${i + 1}") }
  }

  /** Converts one JSON value to [type]: String, Boolean, Int, Double, Long or a List of them. */
  private fun convert(value: Any?, type: KType, where: String): Any? {
    if (value == null || value == JSONObject.NULL) {
      if (type.isMarkedNullable) return null
      throw IllegalArgumentException("$where: ${describe(type)} cannot be null")
    }
    val converted: Any? =
        when (type.classifier as? KClass<*>) {
          String::class -> value as? String
          Boolean::class -> value as? Boolean
          Double::class -> (value as? Number)?.toDouble()
          Int::class -> (value as? Number)?.takeIf { it.toDouble() % 1.0 == 0.0 }?.toInt()
          Long::class -> (value as? Number)?.takeIf { it.toDouble() % 1.0 == 0.0 }?.toLong()
          List::class -> {
            val items = value as? JSONArray
            val itemType = type.arguments.singleOrNull()?.type
            if (items == null || itemType == null) null
            else List(items.length()) { convert(items.get(it), itemType, "$where[$it]") }
          }
          else -> throw IllegalArgumentException("$where: the host cannot convert to ${describe(type)}")
        }
    return converted ?: throw IllegalArgumentException("$where: expected ${describe(type)}, got ${HostReport.json(value)}")
  }

  /** Kotlin's own KType.toString needs kotlin-reflect, which is not on the class path. */
  private fun describe(type: KType): String {
    val args = type.arguments.map { it.type?.let(::describe) ?: "*" }
    return (type.classifier as? KClass<*>)?.simpleName.orEmpty() +
        (if (args.isEmpty()) "" else args.joinToString(", ", "<", ">")) +
        (if (type.isMarkedNullable) "?" else "")
  }

  /** What [call] returns for a promise that has not settled yet. */
  object Pending {
    override fun toString() = "pending"
  }

  class PromiseRejected(val code: String, message: String?, cause: Throwable?) :
      Exception("$code: $message", cause)

  /** Settles once; records the settlement in the report. */
  private class HostPromise(private val where: String) : Promise {
    private val settled = AtomicBoolean(false)
    private val done = CountDownLatch(1)
    @Volatile private var value: Any? = null
    @Volatile private var rejection: PromiseRejected? = null

    override fun resolve(value: Any?) {
      if (!settled.compareAndSet(false, true)) return
      this.value = value
      HostReport.add("promise", where, value)
      done.countDown()
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      if (!settled.compareAndSet(false, true)) return
      rejection = PromiseRejected(code, message, cause)
      HostReport.add("promise", where, mapOf("rejected" to code, "message" to message))
      done.countDown()
    }

    fun fail(e: Throwable) = reject("ERR_UNEXPECTED", e.toString(), e)

    fun await(ms: Long) {
      done.await(ms, TimeUnit.MILLISECONDS)
    }

    fun outcome(): Any? {
      if (!settled.get() || done.count > 0) return Pending
      rejection?.let { throw it }
      return value
    }
  }

  private companion object {
    const val COROUTINE_WAIT_MS = 60_000L
  }
}
