// Stand-in for the IDE platform's ProcessCanceledException: a canceled operation.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.ControlFlowException

class ProcessCanceledException : RuntimeException(), ControlFlowException
