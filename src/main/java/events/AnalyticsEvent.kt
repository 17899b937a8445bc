package events

// Work run once an asynchronous step is done
typealias AnalyticsEvent = () -> Unit
