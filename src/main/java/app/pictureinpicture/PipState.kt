/*
 * Holds the auto-enter flag and params from the latest update, which can be written only through
 * the two record methods.
 */
package app.pictureinpicture

import android.app.PictureInPictureParams

// The last PiP settings that update recorded, for the app's activity to read (for example to enter
// PiP itself before Android 12, which has no auto-enter).
object PipState {
  /**
   * Volatile, so a read on another thread sees the newest record.
   */
  @Volatile
  var autoEnterEnabled = false
    private set

  @Volatile
  var params: PictureInPictureParams? = null
    private set

  fun recordAutoEnter(enabled: Boolean) {
    autoEnterEnabled = enabled
  }

  fun recordParams(params: PictureInPictureParams) {
    this.params = params
  }
}
