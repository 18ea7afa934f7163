/*
 * Bundles MobileTokens with MobileMember, so both arrive and are passed around together.
 */
package life.mykey.divinepath.network

data class MobileAuthSession(
    val tokens: MobileTokens,
    val member: MobileMember,
)
