/*
 * Holds three shared composable lambdas as static fields. Each is built once by
 * composableLambdaInstance around its own singleton instance, so every caller reuses the same
 * lambda object instead of creating a new one. The getters only return the current field values.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Composable Singletons class for Search
 *
 * This class holds the singleton composable functions for the `Search` component.
 */
public object `ComposableSingletons$SearchKt` {
  /**
   * lambda_1 takes no receiver, while lambda_2 and lambda_3 run in LazyItemScope and can only
   * serve as lazy list item content.
   */
  @JvmField
  public var lambda_1: @Composable () -> Unit = composableLambdaInstance(1515431548,
      false, `ComposableSingletons$SearchKt$1`.INSTANCE) as @Composable () -> Unit
  @JvmField
  public var lambda_2: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(-710833310,
      false, `ComposableSingletons$SearchKt$2`.INSTANCE) as @Composable LazyItemScope.() -> Unit
  @JvmField
  public var lambda_3: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(528133259,
      false, `ComposableSingletons$SearchKt$3`.INSTANCE) as @Composable LazyItemScope.() -> Unit

  internal fun getLambda_1(): @Composable () -> Unit = lambda_1

  internal fun getLambda_2(): @Composable LazyItemScope.() -> Unit = lambda_2

  internal fun getLambda_3(): @Composable LazyItemScope.() -> Unit = lambda_3
}
