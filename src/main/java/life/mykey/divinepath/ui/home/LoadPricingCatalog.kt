/*
 * Loads the pricing catalog through a newly constructed repository on every call.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.data.PricingCatalogRepository
import life.mykey.divinepath.domain.PricingCatalog

internal suspend fun loadPricingCatalog(): PricingCatalog = PricingCatalogRepository().load()
