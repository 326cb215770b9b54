/*
 * Exposes picture-in-picture control to JavaScript as an Expo module, plus two functions that hash
 * the app's signing certificate and HMAC a message with that hash. The "update" and "enter"
 * functions check PiP support on the current activity, register one broadcast receiver on the
 * application context, and build params whose remote actions send broadcasts back to that
 * receiver. The receiver forwards each tap's "cmd" extra to JavaScript as an "onAction" event. The
 * receiver and its context are shared state: they are set on the first registration and the
 * receiver is released when the module is destroyed.
 */
package app.pictureinpicture

import Yc.u_2
import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class PictureInPictureModule : Module() {
  /**
   * The remote-action intents and the receiver filter both use this action, so the two must stay
   * identical or taps never arrive.
   */
  private val ACTION_PIP_CONTROL =
    "com.powerreelshort.app.PIP_CONTROL"

  private var receiver: BroadcastReceiver? = null
  // The context the receiver is registered on, so that it is unregistered from the same one.
  private var receiverContext: Context? = null

  /**
   * With no current activity this returns false, so callers quietly do nothing. Otherwise it needs
   * API 26 and the device's PiP feature.
   */
  private fun isPipAvailable(): Boolean {
    val activity = appContext.currentActivity ?: return false
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
  }

  /**
   * Returns the lowercase hex SHA-256 of the first signer certificate, which is 64 characters. A
   * missing context, a null signingInfo, no signers or any thrown exception all give an empty
   * string instead.
   */
  private fun computeSigningCertHash(): String {
    return try {
      val context = appContext.reactContext ?: return ""
      val packageManager = context.packageManager
      val signature =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo
            ?.apkContentsSigners
        } else {
          @Suppress("DEPRECATION")
          packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }?.firstOrNull()
      val bytes = signature?.toByteArray() ?: return ""
      val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
      digest.joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
      ""
    }
  }

  private fun buildRemoteAction(
    context: Context,
    requestCode: Int,
    command: String,
    icon: Int,
    title: String
  ): RemoteAction {
    // PendingIntent matching ignores extras, so each button needs its own request code to keep a
    // separate intent. FLAG_UPDATE_CURRENT replaces the "cmd" extra on an intent that already
    // exists.
    val pendingIntent =
      PendingIntent.getBroadcast(
        context,
        requestCode,
        Intent(ACTION_PIP_CONTROL).setPackage(context.packageName).putExtra("cmd", command),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    return RemoteAction(Icon.createWithResource(context, icon), title, title, pendingIntent)
  }

  private fun buildPipParams(
    activity: Activity,
    isPlaying: Boolean,
    hasPrev: Boolean,
    hasNext: Boolean,
    autoEnterEnabled: Boolean
  ): PictureInPictureParams {
    // Actions are added only when auto-enter is on. For example, isPlaying true, hasPrev true and
    // hasNext false give two actions: prev, then pause.
    val actions = mutableListOf<RemoteAction>()
    if (autoEnterEnabled) {
      if (hasPrev) {
        actions.add(
          buildRemoteAction(
            activity,
            1,
            "prev",
            PipIcons.previous,
            "Episódio anterior"
          )
        )
      }
      if (isPlaying) {
        actions.add(buildRemoteAction(activity, 2, "pause", PipIcons.pause, "Pausar"))
      } else {
        actions.add(buildRemoteAction(activity, 3, "play", PipIcons.play, "Reproduzir"))
      }
      if (hasNext) {
        actions.add(
          buildRemoteAction(
            activity,
            4,
            "next",
            PipIcons.next,
            "Próximo episódio"
          )
        )
      }
    }

    // The aspect ratio is fixed at portrait 9:16.
    val builder =
      PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16)).setActions(actions)
    // setAutoEnterEnabled exists only on API 31 and later, so older devices never get the flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setAutoEnterEnabled(autoEnterEnabled)
    }
    return builder.build()
  }

  private fun registerControlReceiver(context: Context) {
    // This guard makes registration idempotent, so repeated update calls neither stack receivers
    // nor send duplicate events.
    if (receiver != null) return

    val localReceiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          // Broadcasts without a "cmd" extra are dropped.
          val action = intent?.getStringExtra("cmd") ?: return
          sendEvent("onAction", mapOf("action" to action))
        }
      }

    val filter = IntentFilter(ACTION_PIP_CONTROL)
    // API 33 and later require an explicit export flag when registering.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(localReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(localReceiver, filter)
    }
    receiver = localReceiver
    receiverContext = context
  }

  private fun unregisterControlReceiver() {
    // A failed unregister is swallowed, and the receiver is cleared anyway, so a later
    // registration runs again.
    val localReceiver = receiver ?: return
    try {
      receiverContext?.unregisterReceiver(localReceiver)
    } catch (e: Exception) {
    }
    receiver = null
  }

  private fun updatePictureInPicture(
    isPlaying: Boolean,
    hasPrev: Boolean,
    hasNext: Boolean,
    autoEnterEnabled: Boolean
  ) {
    val activity = appContext.currentActivity ?: return
    if (!isPipAvailable()) return
    // The application context outlives a recreated activity, so taps keep reaching the receiver.
    registerControlReceiver(activity.applicationContext)
    // Failures are swallowed so the JavaScript call never throws. PipState is updated before the
    // activity, so it keeps the new values even if setPictureInPictureParams throws.
    try {
      val params = buildPipParams(activity, isPlaying, hasPrev, hasNext, autoEnterEnabled)
      PipState.recordAutoEnter(autoEnterEnabled)
      PipState.recordParams(params)
      activity.setPictureInPictureParams(params)
    } catch (e: Exception) {
    }
  }

  private fun enterPictureInPicture() {
    val activity = appContext.currentActivity ?: return
    if (!isPipAvailable()) return
    registerControlReceiver(activity.applicationContext)
    try {
      // Direct entry always assumes playback with no neighbours, so the window shows only the
      // pause action.
      activity.enterPictureInPictureMode(buildPipParams(activity, true, false, false, true))
    } catch (e: Exception) {
    }
  }

  override fun definition(): ModuleDefinitionData = ModuleDefinition {
    Name("PowerPip")
    Events("onAction")

    // Returns an empty string when the hash cannot be computed.
    Function("cert") { computeSigningCertHash() }

    // HMAC-SHA256 over the message joined with the signing certificate hash
    Function("sign") { message: String ->
      val mac = Mac.getInstance("HmacSHA256")
      // The key is the UTF-8 bytes of the joined strings.
      val keyMaterial = u_2.O0(hmacKeyParts()).joinToString("")
      val secretKey = SecretKeySpec(keyMaterial.toByteArray(Charsets.UTF_8), "HmacSHA256")
      mac.init(secretKey)
      // For message "abc" the payload is "abc|" followed by the 64-character hash, or just "abc|"
      // when the hash is empty. The result is 64 hex characters.
      val payload = "$message|${computeSigningCertHash()}"
      mac.doFinal(payload.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    Function("isSupported") { isPipAvailable() }
    // Returns false when no activity is attached.
    Function("isInPip") {
      val activity = appContext.currentActivity
      activity?.isInPictureInPictureMode == true
    }

    Function("update") { isPlaying: Boolean, hasPrev: Boolean, hasNext: Boolean, autoEnterEnabled: Boolean ->
      updatePictureInPicture(isPlaying, hasPrev, hasNext, autoEnterEnabled)
    }

    Function("enter") { enterPictureInPicture() }

    // Registration stays active for the module's whole lifetime and ends only here.
    OnDestroy { unregisterControlReceiver() }
  }
}
