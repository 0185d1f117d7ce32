/*
 * Topic record pairing display texts with the ids of its apps.
 */
package com.elbebex.market.ui.screens

data class TopicData(val id: String, val kicker: String, val title: String, val lead: String, val appIds: List<String>)
