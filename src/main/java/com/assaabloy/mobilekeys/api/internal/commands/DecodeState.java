/*
 * Holds a statistics recorder fixed at construction plus akeOperations and pollCycles counters,
 * both starting at zero.
 */
package com.assaabloy.mobilekeys.api.internal.commands;

import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder;

final class DecodeState
{
  int akeOperations = 0;
  final StatisticsRecorder statistics;
  int pollCycles = 0;
  
  public DecodeState(StatisticsRecorder statistics)
  {
    this.statistics = statistics;
  }
}
