/*
 * Provides two lazy-list item lambdas that each emit one 24 dp spacer, kept as static fields so
 * each instance is shared across compositions.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable Singletons class for Tools
 *
 * This class holds the singleton composable functions for the `Tools` component.
 */
public object `ComposableSingletons$ToolsKt` {
  // Bottom spacing item of a list
  @JvmField
  public var lambda_1: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }
  /**
   * This has the same body as lambda_1 but is a separate object, so the two getters return
   * distinct instances.
   */
  @JvmField
  public var lambda_2: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }

  internal fun getLambda_1(): @Composable LazyItemScope.() -> Unit = lambda_1

  internal fun getLambda_2(): @Composable LazyItemScope.() -> Unit = lambda_2
}
