package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager

/**
 * The session of the connected controller client, the one that owns the host.
 */
val Application.controllerSession: ClientAppSession
  get() = ClientSessionsManager.getAppSessions().firstOrNull { it.isController }
          ?: throw IllegalStateException("No controller client is connected")
