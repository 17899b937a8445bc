package com.assaabloy.mobilekeys.api.analytics.storage

import android.content.Context
import com.assaabloy.mobilekeys.api.analytics.AnalyticsEvent

class TrackingConfig(@JvmField val context: Context, @JvmField val analytics: AnalyticsEvent)
