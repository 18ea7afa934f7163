/*
 * Holds the per-rule outcomes; isValid is recomputed on each read and is true only when all five
 * hold.
 */
package life.mykey.divinepath.domain

data class PasswordPolicyResult(
    val hasMinimumLength: Boolean,
    val hasUppercase: Boolean,
    val hasLowercase: Boolean,
    val hasDigit: Boolean,
    val hasSpecialCharacter: Boolean,
) {
    val isValid: Boolean
        get() = hasMinimumLength && hasUppercase && hasLowercase && hasDigit && hasSpecialCharacter
}
