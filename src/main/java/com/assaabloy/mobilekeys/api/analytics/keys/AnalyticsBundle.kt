package com.assaabloy.mobilekeys.api.analytics.keys

/** A stored analytics record, as EventStore hands it out. */
class AnalyticsBundle
