/*
 * Order matters here: setup must run first so that nextStartedService holds the activity's intent.
 * Then create starts the server and startCommand delivers start id 1.
 */
package com.beldalix.app.tv

import android.os.Looper

import com.beldalix.app.core.ControlService

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

/** 启动入口：Robolectric 充当 Android，打开 TvActivity、启动它请求的服务，一直服务到进程被结束 */
@RunWith(RobolectricTestRunner::class)
class TvHost {
    @Test fun serve() {
        Robolectric.buildActivity(TvActivity::class.java).setup()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        Robolectric.buildService(ControlService::class.java, intent).create().startCommand(0, 1)
        println("Serving http://127.0.0.1:8099/ (TV) and /admin (parent); Ctrl+C stops")
        // Idling the main looper every 200 ms runs main-thread work that would otherwise stay
        // queued.
        while (true) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle() }
    }
}
