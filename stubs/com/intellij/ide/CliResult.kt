// Stand-in for the IDE platform's CliResult: the exit code and message of a command line.
package com.intellij.ide

data class CliResult(val exitCode: Int, val message: String?) {
  companion object {
    @JvmField
    val OK = CliResult(0, null)
  }
}
