/*
 * Shows a section heading whose tag reports how many apps the list holds.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elbebex.market.data.AppItem
import com.elbebex.market.ui.components.SectionTitle

@Composable
internal fun LazyItemScope.AppsSectionTitle(apps: List<AppItem>) {
    // With 12 apps, the tag reads "共 12 款在架".
    SectionTitle(
        title = "按需要找",
        tag = "共 ${apps.size} 款在架",
    )
}
