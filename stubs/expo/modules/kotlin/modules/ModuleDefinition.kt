// Stand-in for Expo's module definition DSL (Expo cannot run on a JVM), written from this
// project's call sites.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Builds a module's definition. */
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).buildDefinition()

/** A JS-callable function: its declared argument types and its body over converted arguments. */
class HostFunction(
    val argTypes: List<KType>,
    val isAsync: Boolean,
    val plainBody: ((Array<Any?>) -> Any?)?,
    val suspendBody: (suspend (Array<Any?>) -> Any?)?,
)

class ModuleDefinitionData(
    val name: String?,
    val eventNames: List<String>,
    val onCreate: List<() -> Unit>,
    val onDestroy: List<() -> Unit>,
    val onForeground: List<() -> Unit>,
    val onBackground: List<() -> Unit>,
    val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>,
    val functions: Map<String, HostFunction>,
)

class ModuleDefinitionBuilder {
  private var moduleName: String? = null
  private val eventList = mutableListOf<String>()
  private val createBlocks = mutableListOf<() -> Unit>()
  private val destroyBlocks = mutableListOf<() -> Unit>()
  private val foregroundBlocks = mutableListOf<() -> Unit>()
  private val backgroundBlocks = mutableListOf<() -> Unit>()
  private val resultBlocks = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
  private val functionTable = LinkedHashMap<String, HostFunction>()

  fun Name(name: String) {
    moduleName = name
  }

  fun Events(vararg names: String) {
    eventList += names
  }

  fun OnCreate(body: () -> Unit) {
    createBlocks += body
  }

  fun OnDestroy(body: () -> Unit) {
    destroyBlocks += body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    foregroundBlocks += body
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    backgroundBlocks += body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    resultBlocks += body
  }

  // The forms without arguments are members and the others member extensions, so that a lambda
  // with no parameter list picks the member, and one with parameters (not applicable to the
  // member) falls through to the extensions. Each argument's declared type is kept for the host.

  inline fun <R> Function(name: String, crossinline body: () -> R) =
      addHostFunction(name, emptyList(), false) { body() }

  inline fun <R, reified P0> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
      addHostFunction(name, listOf(typeOf<P0>()), false) { a -> body(a[0] as P0) }

  inline fun <R, reified P0, reified P1> ModuleDefinitionBuilder.Function(
      name: String,
      crossinline body: (P0, P1) -> R,
  ) = addHostFunction(name, listOf(typeOf<P0>(), typeOf<P1>()), false) { a -> body(a[0] as P0, a[1] as P1) }

  inline fun <R, reified P0, reified P1, reified P2, reified P3> ModuleDefinitionBuilder.Function(
      name: String,
      crossinline body: (P0, P1, P2, P3) -> R,
  ) =
      addHostFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), false) { a ->
        body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3)
      }

  /** An async function; a last argument of type Promise is the host's promise. */
  inline fun <R> AsyncFunction(name: String, crossinline body: () -> R) =
      addHostFunction(name, emptyList(), true) { body() }

  inline fun <R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
      addHostFunction(name, listOf(typeOf<P0>()), true) { a -> body(a[0] as P0) }

  inline fun <R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(
      name: String,
      crossinline body: (P0, P1) -> R,
  ) = addHostFunction(name, listOf(typeOf<P0>(), typeOf<P1>()), true) { a -> body(a[0] as P0, a[1] as P1) }

  inline fun <R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.AsyncFunction(
      name: String,
      crossinline body: (P0, P1, P2) -> R,
  ) =
      addHostFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), true) { a ->
        body(a[0] as P0, a[1] as P1, a[2] as P2)
      }

  /** The start of `AsyncFunction(name) Coroutine { ... }`. */
  fun AsyncFunction(name: String): AsyncFunctionBuilder = AsyncFunctionBuilder(this, name)

  @PublishedApi
  internal fun addHostFunction(
      name: String,
      argTypes: List<KType>,
      isAsync: Boolean,
      body: (Array<Any?>) -> Any?,
  ) {
    functionTable[name] = HostFunction(argTypes, isAsync, body, null)
  }

  @PublishedApi
  internal fun addHostCoroutine(
      name: String,
      argTypes: List<KType>,
      body: suspend (Array<Any?>) -> Any?,
  ) {
    functionTable[name] = HostFunction(argTypes, true, null, body)
  }

  internal fun buildDefinition() =
      ModuleDefinitionData(
          moduleName,
          eventList.toList(),
          createBlocks.toList(),
          destroyBlocks.toList(),
          foregroundBlocks.toList(),
          backgroundBlocks.toList(),
          resultBlocks.toList(),
          LinkedHashMap(functionTable),
      )
}
