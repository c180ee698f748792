package com.jetbrains.rdserver.ports

/**
 * The ports that the host may listen on, in the order they are tried.
 */
interface PortSpec {
  /**
   * Tried in ascending order, and the first port that binds is used.
   */
  val candidates: IntRange
}

/**
 * The first free port of 5990..5999.
 */
object DefaultPortSpec : PortSpec {
  override val candidates: IntRange = 5990..5999
}

object DefaultPortSpecs {
  val DEFAULT: PortSpec = DefaultPortSpec
}

/**
 * Exactly [port], or a failure when it is taken.
 */
class FixedPort(val port: Int) : PortSpec {
  /**
   * A one-port range, so a taken port fails instead of moving on.
   */
  override val candidates: IntRange get() = port..port
}
