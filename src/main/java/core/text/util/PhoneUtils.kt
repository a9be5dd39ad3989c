/*
 * Phone number validation, forwarded to the shared helper in app.cookies.util.
 */
package core.text.util

object PhoneUtils {
    fun isValidPhone(phone: String): Boolean = app.cookies.util.isValidPhone(phone)
}
