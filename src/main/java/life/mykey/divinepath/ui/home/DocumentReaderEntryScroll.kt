/*
 * Scrolls the list so the item one position past index is placed first.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollEntryIntoView(list: LazyListState, index: Int) {
    list.scrollToItem(index + 1)
}
