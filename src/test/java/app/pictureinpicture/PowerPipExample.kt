/*
 * Runs the module once, as a host would. It builds a PiP-capable Robolectric activity, wires the
 * module to that activity and to a printing listener, and calls each function by name. It then
 * taps one control and destroys the module. The helpers below are shared with the module's tests.
 */
package app.pictureinpicture

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper.getMainLooper
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start: does the host's part once. Run with `mvn -q test -Dtest=PowerPipExample`.
@RunWith(RobolectricTestRunner::class)
class PowerPipExample {
  @Test
  fun run() {
    val activity = pipActivity()
    val pip = startPowerPip(AppContext(activity, activity)) { name, body -> println("event $name $body") }
    val calls =
      listOf(
        "isSupported" to listOf(),
        "isInPip" to listOf(),
        "update" to listOf(true, true, true, true),
        "cert" to listOf(),
        "sign" to listOf("play"),
        "enter" to listOf(),
        "isInPip" to listOf()
      )
    // Update runs before the tap below, because tap reads the controls that it records in
    // PipState.
    for ((name, args) in calls) println("$name$args -> ${pip.call(name, *args.toTypedArray())}")
    // With all four flags true, index 1 is the pause control, so this prints a pause event.
    tap(PipState.params!!.actions[1])
    pip.destroy()
  }
}

// A Robolectric activity on a device that has the PiP feature.
fun pipActivity(): Activity =
  Robolectric.buildActivity(Activity::class.java).setup().get().also {
    shadowOf(it.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
  }

// The host's part: hands the module its context, takes its events, and returns its definition so
// that functions are called by name.
fun startPowerPip(appContext: AppContext, onEvent: (String, Map<String, Any?>) -> Unit): ModuleDefinitionData {
  val module = PictureInPictureModule()
  module.appContext = appContext
  module.eventListener = onEvent
  return module.definition()
}

// A tap on a PiP control: the system sends its intent, and the main looper delivers it.
fun tap(action: android.app.RemoteAction) {
  // Sends the control's pending intent, then idles the main looper so the queued broadcast reaches
  // the receiver before the caller checks events.
  action.actionIntent.send()
  shadowOf(getMainLooper()).idle()
}
