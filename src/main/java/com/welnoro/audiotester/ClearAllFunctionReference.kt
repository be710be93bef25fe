/*
 * Bound no-argument reference to MainViewModel.clearAll; invoke casts the receiver to
 * MainViewModel and calls clearAll on it.
 */
package com.welnoro.audiotester

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClearAllFunctionReference(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "clearAll", "clearAll()V", 0),
  () -> Any? {
  override fun invoke() {
    (receiver as MainViewModel).clearAll()
  }
}
