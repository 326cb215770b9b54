// Stand-in for Expo's module API (expo-modules-core), the host program, which can neither build nor
// load here. It holds only what PictureInPictureModule calls, plus what a host needs to call a
// function by name, receive the module's events and destroy it.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context

class AppContext(var currentActivity: Activity?, val reactContext: Context?)

abstract class Module {
  var appContext = AppContext(null, null)
  var eventListener: ((String, Map<String, Any?>) -> Unit)? = null

  fun sendEvent(name: String, body: Map<String, Any?>) {
    // With no listener set the event is dropped, unlike Expo, which emits it to JavaScript.
    eventListener?.invoke(name, body)
  }

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  private val functions: Map<String, (List<Any?>) -> Any?>,
  private val onDestroy: () -> Unit
) {
  fun call(function: String, vararg args: Any?): Any? = functions.getValue(function)(args.toList())

  fun destroy() = onDestroy()
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  // One overload for every arity: separate () -> R and (P0) -> R overloads are ambiguous for `{ }`.
  @Suppress("UNCHECKED_CAST")
  fun <R> Function(name: String, body: kotlin.Function<R>) {
    functions[name] = { args ->
      when (args.size) {
        0 -> (body as () -> R)()
        1 -> (body as (Any?) -> R)(args[0])
        else -> (body as (Any?, Any?, Any?, Any?) -> R)(args[0], args[1], args[2], args[3])
      }
    }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name, events, functions, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) =
  ModuleDefinitionBuilder().apply(block).build()
