/*
 * Enumerates six signed-out screens; ordinals follow declaration order, Welcome first.
 */
package life.mykey.divinepath.ui.home

internal enum class SignedOutScreen { Welcome, Access, Onboarding, Verify, Login, ForgotPassword }
