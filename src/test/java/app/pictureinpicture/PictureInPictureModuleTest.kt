/*
 * Drives the PiP module under Robolectric through the host helpers, then checks function results,
 * the events that control taps raise, and what update records in PipState. Each test gets a fresh
 * PiP-capable activity and collects event actions into an ordered list. Broadcasts and pending
 * intents arrive only after the main looper is idled.
 */
package app.pictureinpicture

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper.getMainLooper
import android.util.Rational
import expo.modules.kotlin.modules.AppContext
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PictureInPictureModuleTest {
  private val activity = pipActivity()
  private val events = mutableListOf<Any?>()
  private val host = AppContext(activity, activity)
  /**
   * Keeps only each event body's action value, in arrival order, and drops the event name.
   */
  private val pip = startPowerPip(host) { _, body -> events += body["action"] }

  /**
   * Two lowercase hex digits per byte, with negative bytes read as unsigned: 10 gives 0a and -1
   * gives ff.
   */
  private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

  /**
   * Titles of the recorded controls, in order; throws if no update has recorded params yet.
   */
  private fun controls() = PipState.params!!.actions.map { it.title.toString() }

  @Test
  fun isSupportedNeedsActivityAndFeatureAndEnterPutsActivityInPipWithItsControl() {
    assertEquals(true, pip.call("isSupported"))
    assertEquals(false, pip.call("isInPip"))
    pip.call("enter")
    assertEquals(true, pip.call("isInPip"))
    // A broadcast aimed at this package with cmd pause reaches the module's receiver and raises
    // one pause event.
    activity.sendBroadcast(Intent("com.powerreelshort.app.PIP_CONTROL").setPackage(activity.packageName).putExtra("cmd", "pause"))
    shadowOf(getMainLooper()).idle()
    assertEquals(listOf("pause"), events)

    // With no current activity both checks give false; without the system feature, isSupported is
    // false even with an activity.
    val noActivity = startPowerPip(AppContext(null, activity)) { _, _ -> }
    assertEquals(false, noActivity.call("isSupported"))
    assertEquals(false, noActivity.call("isInPip"))
    shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false)
    assertEquals(false, pip.call("isSupported"))
  }

  @Test
  fun updateRecordsParamsForTheFlags() {
    pip.call("update", true, true, true, true)
    assertEquals(Rational(9, 16), PipState.params!!.aspectRatio)
    assertEquals(listOf("Episódio anterior", "Pausar", "Próximo episódio"), controls())
    assertTrue(PipState.params!!.isAutoEnterEnabled)
    assertTrue(PipState.autoEnterEnabled)

    // With only the last flag true, just the play control remains.
    pip.call("update", false, false, false, true)
    assertEquals(listOf("Reproduzir"), controls())

    // With the last flag false there are no controls, and auto-enter is off in both params and
    // PipState.
    pip.call("update", true, true, true, false)
    assertEquals(listOf<String>(), controls())
    assertFalse(PipState.params!!.isAutoEnterEnabled)
    assertFalse(PipState.autoEnterEnabled)

    // Without the feature, update records nothing: params stay the same object and the flag stays
    // false.
    val before = PipState.params
    shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false)
    pip.call("update", true, true, true, true)
    assertSame(before, PipState.params)
    assertFalse(PipState.autoEnterEnabled)
  }

  @Test
  fun eachTapRaisesOneEventAndBroadcastWithoutCmdNone() {
    pip.call("update", true, true, true, true)
    // A second update must not double the receiver, so three taps give exactly three events.
    pip.call("update", true, true, true, true)
    PipState.params!!.actions.forEach(::tap)
    assertEquals(listOf("prev", "pause", "next"), events)

    val controlAction = shadowOf(PipState.params!!.actions[0].actionIntent).savedIntent.action
    // The same action with no cmd extra raises nothing, so the count stays three.
    activity.sendBroadcast(Intent(controlAction).setPackage(activity.packageName))
    shadowOf(getMainLooper()).idle()
    assertEquals(3, events.size)
  }

  @Test
  fun destroyUnregistersAndUpdateRegistersAgain() {
    pip.call("update", false, false, false, true)
    // Destroy still stops the receiver with no current activity, so the tap goes unheard.
    host.currentActivity = null
    pip.destroy()
    tap(PipState.params!!.actions[0])
    assertEquals(listOf<Any?>(), events)

    host.currentActivity = activity
    // Update with the activity back registers again, and the same tap now gives play.
    pip.call("update", false, false, false, true)
    tap(PipState.params!!.actions[0])
    assertEquals(listOf("play"), events)
  }

  @Test
  fun certIsSignerHashOrEmptyAndSignIsHmacOverMessageAndCert() {
    // Without signing info, cert is empty.
    assertEquals("", pip.call("cert"))

    val signer = byteArrayOf(1, 2, 3, 4)
    val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
    info.signingInfo = SigningInfo()
    shadowOf(info.signingInfo).setSignatures(arrayOf(Signature(signer)))
    // Cert is the lowercase hex SHA-256 of the signer bytes.
    val cert = hex(MessageDigest.getInstance("SHA-256").digest(signer))
    assertEquals(cert, pip.call("cert"))

    val mac = Mac.getInstance("HmacSHA256")
    // The key is the parts joined after O0; sign hashes the message, a pipe and the cert.
    mac.init(SecretKeySpec(Yc.u_2.O0(hmacKeyParts()).joinToString("").toByteArray(), "HmacSHA256"))
    assertEquals(hex(mac.doFinal("play|$cert".toByteArray())), pip.call("sign", "play"))
  }
}
