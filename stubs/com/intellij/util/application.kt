// Stand-in for the IDE platform's `application` shortcut: the one Application of this process.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()
