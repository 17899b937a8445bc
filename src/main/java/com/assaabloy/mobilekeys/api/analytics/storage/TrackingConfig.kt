/*
 * Pairs an Android Context with a no-argument callback, both exposed as Java fields.
 */
package com.assaabloy.mobilekeys.api.analytics.storage

import android.content.Context

class TrackingConfig(@JvmField val context: Context, @JvmField val analytics: () -> Unit)
