// Stand-in for the IDE platform's coroutine helpers: Dispatchers.EDT is the application's one EDT thread,
// ModalityState is a context element that only says which modality was asked for.
package com.intellij.openapi.application

import com.intellij.util.application
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

val Dispatchers.EDT: CoroutineDispatcher get() = application.edtDispatcher

class ModalityState private constructor() : AbstractCoroutineContextElement(ModalityState) {
  companion object Key : CoroutineContext.Key<ModalityState> {
    fun any(): ModalityState = ModalityState()
  }
}

fun ModalityState.asContextElement(): CoroutineContext = this
