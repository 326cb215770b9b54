/*
 * Four drawable resource ids from android.R, one for each control: previous, pause, play and next.
 */
package app.pictureinpicture

// The platform's own media icons, so the PiP controls need no app art.
object PipIcons {
  val previous = android.R.drawable.ic_media_previous
  val pause = android.R.drawable.ic_media_pause
  val play = android.R.drawable.ic_media_play
  val next = android.R.drawable.ic_media_next
}
