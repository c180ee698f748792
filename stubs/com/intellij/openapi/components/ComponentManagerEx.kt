// Stand-in for the IDE platform's ComponentManagerEx: where services are asked for.
package com.intellij.openapi.components

interface ComponentManagerEx {
  suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T
}
