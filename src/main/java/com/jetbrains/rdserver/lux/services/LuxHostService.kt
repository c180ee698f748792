package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application

class LuxHostService {
  /**
   * Volatile, so other threads see the flag without taking a lock.
   */
  @Volatile
  var isWelcomeFramePostponed: Boolean = false
    private set

  /**
   * The welcome frame waits until a client joins: nobody sits at the host to see it.
   */
  fun postponeWelcomeFrameShowing() {
    // Once set, the flag is never cleared here.
    isWelcomeFramePostponed = true
    logger.info("The welcome frame is shown when a client joins")
  }

  companion object {
    private val logger = Logger.getInstance(LuxHostService::class.java)

    fun getInstance(): LuxHostService = application.getService(LuxHostService::class.java)
  }
}
