// Stand-in for Expo's coroutine functions (Expo cannot run on a JVM), written from this project's
// call sites.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlin.reflect.typeOf

/** What `AsyncFunction(name)` gives; `Coroutine { }` completes it. */
class AsyncFunctionBuilder(@PublishedApi internal val owner: ModuleDefinitionBuilder, @PublishedApi internal val name: String)

infix fun <R> AsyncFunctionBuilder.Coroutine(body: suspend () -> R) =
    owner.addHostCoroutine(name, emptyList()) { body() }

inline infix fun <R, reified P0, reified P1> AsyncFunctionBuilder.Coroutine(
    crossinline body: suspend (P0, P1) -> R
) = owner.addHostCoroutine(name, listOf(typeOf<P0>(), typeOf<P1>())) { a -> body(a[0] as P0, a[1] as P1) }
