// Stand-in for the app's string-hiding helper, which the first commit does not hold: O0 returns the
// parts as they are and decodes nothing.
package Yc

object u_2 {
  fun O0(parts: List<String>): List<String> = parts
}
