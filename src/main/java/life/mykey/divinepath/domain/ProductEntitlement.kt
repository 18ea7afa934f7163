/*
 * Lists seven entitlements, from the free preview up to the voice tiers.
 */
package life.mykey.divinepath.domain

enum class ProductEntitlement { FREE_PREVIEW, FULL_REPORT, ANNUAL_FORECASTS, ASSISTANT_TEXT, VOICE_TRIAL, VOICE_ESSENTIAL, VOICE_PLUS }
