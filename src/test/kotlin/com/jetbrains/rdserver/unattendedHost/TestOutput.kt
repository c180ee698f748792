/*
 * Test helpers. captureOutput sends stdout and stderr into one buffer while the block runs, then
 * restores both streams even if the block throws. freePort returns the number of an ephemeral port
 * after closing its socket.
 */
package com.jetbrains.rdserver.unattendedHost

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket

/** Runs [block] and returns what it printed to stdout and stderr. */
fun captureOutput(block: () -> Unit): String {
  val buffer = ByteArrayOutputStream()
  val (out, err) = System.out to System.err
  PrintStream(buffer, true).use {
    System.setOut(it)
    System.setErr(it)
    try {
      block()
    }
    finally {
      System.setOut(out)
      System.setErr(err)
    }
  }
  return buffer.toString()
}

fun freePort(): Int = ServerSocket(0).use { it.localPort }
