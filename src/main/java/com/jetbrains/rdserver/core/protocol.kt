package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.Protocol

/**
 * The getter creates the Protocol on first use under the session's lock, so concurrent first calls
 * share one.
 */
private val PROTOCOL_KEY = Key<Protocol>("rd.protocol")

/**
 * The rd protocol of the connection to this session's client.
 */
val ClientAppSession.protocol: Protocol
  get() = synchronized(this) { getUserData(PROTOCOL_KEY) ?: Protocol().also { putUserData(PROTOCOL_KEY, it) } }
