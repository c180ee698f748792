/*
 * Message bundle read from messages.SplitBackendBundle; the port-forwarding status tooltips come
 * from it.
 */
package com.jetbrains.rdserver

import com.intellij.DynamicBundle

object SplitBackendBundle : DynamicBundle("messages.SplitBackendBundle")
