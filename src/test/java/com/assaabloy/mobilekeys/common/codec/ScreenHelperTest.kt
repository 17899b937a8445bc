package com.assaabloy.mobilekeys.common.codec

import android.content.Context
import android.os.PowerManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenHelperTest {

    @Test
    fun answersWhetherThePowerManagerReportsTheScreenInteractive() {
        val context = RuntimeEnvironment.getApplication()
        val power = shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        power.turnScreenOn(true)
        assertTrue(ScreenHelper.isScreenInteractive(context))
        power.turnScreenOn(false)
        assertFalse(ScreenHelper.isScreenInteractive(context))
    }
}
