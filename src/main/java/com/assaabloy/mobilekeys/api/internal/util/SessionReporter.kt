package com.assaabloy.mobilekeys.api.internal.util

import android.os.SystemClock
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticEvents
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder

// Records the reader openings in the statistics
class SessionReporter(val eventLog: StatisticsRecorder) {
    fun report(report: BleSessionReport, startMs: Long) {
        eventLog.record(StatisticEvents.Opening(report.getOpeningStatus(), SystemClock.elapsedRealtime() - startMs))
    }
}
