/*
 * Immutable record holding a permission name, its purpose and a required flag.
 */
package com.elbebex.market.data

data class PermissionItem(
    val name: String,
    val purpose: String,
    val required: Boolean
)
