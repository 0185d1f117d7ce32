/*
 * Supplies two lazy-list item lambdas. The first emits a SectionTitle with two fixed strings. The
 * second emits a NoteBar with spacers above and below it. Both are static fields that the getters
 * return unchanged.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elbebex.market.ui.components.NoteBar
import com.elbebex.market.ui.components.SectionTitle

/**
 * Composable Singletons class for Topic
 *
 * This class holds the singleton composable functions for the `Topic` component.
 */
public object `ComposableSingletons$TopicKt` {
  @JvmField
  public var lambda_1: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("\u8fd9\u671f\u9009\u4e86\u4ec0\u4e48", "\u4eba\u5de5\u6311\u9009")
  }
  /**
   * The three calls emit in order inside one item: 10 dp of space, the note, then 24 dp before
   * whatever follows.
   */
  @JvmField
  public var lambda_2: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(10.dp))
    NoteBar("\u4e13\u9898\u4e0d\u5356\u4f4d\u7f6e\u3002\u8fdb\u8fd9\u4e2a\u5217\u8868\u7684\u552f\u4e00\u6807\u51c6\u662f\u7f16\u8f91\u89c9\u5f97\u5b83\u5bf9\u672c\u5730\u4eba\u6709\u7528\uff0c\u4e0e\u63a8\u5e7f\u8d39\u7528\u65e0\u5173\u3002")
    Spacer(Modifier.height(24.dp))
  }

  /**
   * The getters return whatever the field currently holds, including any replacement assigned
   * later.
   */
  internal fun getLambda_1(): @Composable LazyItemScope.() -> Unit = lambda_1

  internal fun getLambda_2(): @Composable LazyItemScope.() -> Unit = lambda_2
}
