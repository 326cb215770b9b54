// Stand-in for the HMAC key's hidden parts, which the first commit does not hold. These placeholders
// are no real key.
package app.pictureinpicture

fun hmacKeyParts(): List<String> = listOf("placeholder-", "not-a-real-key")
