// Stand-in for the generated model's ArgumentPacker: the arguments of a reflective call, and the method
// that a call id names.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object ArgumentPacker {
  private val methods: Map<Long, Method> = mapOf(
    5483684363977810584L to System::class.java.getMethod("getProperty", String::class.java))

  fun packArguments(vararg arguments: Any?): Array<out Any?> = arguments

  fun findMethod(id: Long, key: Long): Method = methods[id] ?: throw NoSuchMethodException("No method for call id $id")
}
