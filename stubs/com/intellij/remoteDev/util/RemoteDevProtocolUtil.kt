// Stand-in for the remote-dev platform's link builders: the http and gateway links for an SSH connection.
package com.intellij.remoteDev.util

import java.net.URLEncoder

class SshLinkConnectionDetails(val idePath: String, val projectPath: String, val host: String, val port: Int, val user: String) {
  fun toParams(): Map<String, String> = linkedMapOf(
    "idePath" to idePath, "projectPath" to projectPath, "host" to host, "port" to port.toString(), "user" to user,
    "type" to "ssh", "deploy" to "false")
}

object RemoteDevProtocolUtil {
  fun createHttpUrl(params: Map<String, String>): String = "https://code-with-me.jetbrains.com/remoteDev#" + encode(params)

  fun createGatewayUrl(params: Map<String, String>): String = "jetbrains-gateway://connect#" + encode(params)

  private fun encode(params: Map<String, String>) =
    params.entries.joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, Charsets.UTF_8) }
}
