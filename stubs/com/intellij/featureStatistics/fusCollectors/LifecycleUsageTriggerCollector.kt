// Stand-in for the IDE platform's usage statistics collector: no statistics are collected here.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  fun onIdeStart() {}
}
