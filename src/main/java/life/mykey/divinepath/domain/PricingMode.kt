/*
 * Names the three catalog states: server price discovery, live sales, or the local placeholder.
 */
package life.mykey.divinepath.domain

enum class PricingMode { DISCOVERY, LIVE, UNAVAILABLE }
