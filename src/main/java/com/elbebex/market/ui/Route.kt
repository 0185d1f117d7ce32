/*
 * Defines every screen destination as one closed set of routes, so a `when` over Route must cover
 * each case; screens without parameters are singleton objects, while screens that need data carry
 * it as constructor fields.
 */
package com.elbebex.market.ui

import com.elbebex.market.data.AppItem

/** 全量路由。 */
sealed interface Route {
    data object Home : Route
    data object Discover : Route
    data object Rank : Route
    data object Mine : Route
    /**
     * Detail, Developer, Report and Compare each carry a whole AppItem.
     */
    data class Detail(val app: AppItem) : Route
    data class Developer(val app: AppItem) : Route
    data class Report(val app: AppItem) : Route
    /**
     * Data-class equality makes each new stage or percent a distinct route value.
     */
    data class Downloading(val app: AppItem, val stage: String, val percent: Int) : Route
    data class Mini(val name: String) : Route
    data object Search : Route
    data object Favorites : Route
    data object Updates : Route
    data object Messages : Route
    data object Local : Route
    data object Installed : Route
    data object Clean : Route
    data object Settings : Route
    data object Elder : Route
    data object Migrate : Route
    data object About : Route
    data object RankRule : Route
    data class Compare(val app: AppItem) : Route
    data class Topic(val id: String) : Route
}
