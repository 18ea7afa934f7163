/*
 * Defines demo access levels that cycle in declaration order. Each one turns into an
 * EntitlementSnapshot marked DEBUG_DEMO, and every product set includes FREE_PREVIEW.
 */
package life.mykey.divinepath.domain

enum class DemoEntitlementPreset {
    FREE,
    REPORT,
    REPORT_AND_FORECASTS,
    REPORT_AND_ASSISTANT,
    COMPLETE;

    /**
     * Wraps with modulo: COMPLETE has ordinal 4, and (4 + 1) % 5 = 0, so next() returns FREE. A
     * new entry joins the cycle automatically.
     */
    fun next(): DemoEntitlementPreset = DemoEntitlementPreset.entries[
        (ordinal + 1) % DemoEntitlementPreset.entries.size
    ]

    /**
     * The when covers every preset, so a new preset will not compile until it gets a product set.
     */
    fun snapshot(): EntitlementSnapshot {
        val products = when (this) {
            FREE -> setOf(ProductEntitlement.FREE_PREVIEW)
            REPORT -> setOf(
                ProductEntitlement.FREE_PREVIEW,
                ProductEntitlement.FULL_REPORT
            )
            REPORT_AND_FORECASTS -> setOf(
                ProductEntitlement.FREE_PREVIEW,
                ProductEntitlement.FULL_REPORT,
                ProductEntitlement.ANNUAL_FORECASTS
            )
            // Grants VOICE_TRIAL but leaves out ANNUAL_FORECASTS.
            REPORT_AND_ASSISTANT -> setOf(
                ProductEntitlement.FREE_PREVIEW,
                ProductEntitlement.FULL_REPORT,
                ProductEntitlement.ASSISTANT_TEXT,
                ProductEntitlement.VOICE_TRIAL
            )
            COMPLETE -> setOf(
                ProductEntitlement.FREE_PREVIEW,
                ProductEntitlement.FULL_REPORT,
                ProductEntitlement.ANNUAL_FORECASTS,
                ProductEntitlement.ASSISTANT_TEXT,
                ProductEntitlement.VOICE_TRIAL,
                ProductEntitlement.VOICE_PLUS
            )
        }
        // The label is the lowercased enum name, for example report_and_forecasts.
        return EntitlementSnapshot(
            products = products,
            authority = EntitlementAuthority.DEBUG_DEMO,
            accountLabel = name.lowercase()
        )
    }
}
