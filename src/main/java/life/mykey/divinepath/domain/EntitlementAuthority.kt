/*
 * Names the two sources an EntitlementSnapshot can record: SERVER or DEBUG_DEMO.
 */
package life.mykey.divinepath.domain

enum class EntitlementAuthority {
    SERVER,
    DEBUG_DEMO
}
