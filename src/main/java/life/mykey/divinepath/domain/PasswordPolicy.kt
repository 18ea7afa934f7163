/*
 * Checks a password against five independent rules and reports each result, so callers can show
 * which rules fail.
 */
package life.mykey.divinepath.domain

object PasswordPolicy {
    const val MINIMUM_LENGTH = 8

    fun evaluate(password: String): PasswordPolicyResult {
        return PasswordPolicyResult(
            hasMinimumLength = password.length >= MINIMUM_LENGTH,
            hasUppercase = password.any { it.isUpperCase() },
            hasLowercase = password.any { it.isLowerCase() },
            hasDigit = password.any { it.isDigit() },
            hasSpecialCharacter = password.any { !it.isLetterOrDigit() && !it.isWhitespace() },
        )
    }
}
