package com.beldalix.app.tv

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

import com.beldalix.app.core.ControlService
import com.beldalix.app.core.Db
import com.beldalix.app.core.Repository
import com.beldalix.app.core.RuleEngine

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * 电视模式：全屏 WebView 指向本地服务，同时启动控制服务。
 */
class TvActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1) 启动控制服务
        val svc = Intent(this, ControlService::class.java)
        // From API 26 on, a background service start must go through startForegroundService.
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc) else startService(svc)

        // 2) 全屏 WebView 指向本地服务
        web = WebView(this)
        setContentView(web)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = false
        web.webViewClient = WebViewClient()
        web.addJavascriptInterface(Bridge(), "AndroidBridge")
        // The port here must match what Bridge.getServerPort reports.
        web.loadUrl("http://127.0.0.1:8099${startPage()}?tv=1")
    }

    /** 锁定且无需答题时进入锁屏页，否则进入首页 */
    private fun startPage(): String = try {
        val repo = Repository(Db.get(this))
        val s = RuleEngine(this, repo).state()
        // Any failure while reading the state falls back to the lock page.
        if (s.optBoolean("locked") && !s.optBoolean("needQuiz")) "/lock" else "/"
    } catch (e: Exception) { "/lock" }

    inner class Bridge {
        @JavascriptInterface fun getServerPort(): Int = 8099
        @JavascriptInterface fun getLocalIp(): String {
            try {
                val en = NetworkInterface.getNetworkInterfaces()
                while (en.hasMoreElements()) {
                    val n = en.nextElement()
                    // Interfaces that are down, loopback or virtual never supply an address.
                    if (!n.isUp || n.isLoopback || n.isVirtual) continue
                    val addrs = n.inetAddresses
                    while (addrs.hasMoreElements()) {
                        val a = addrs.nextElement()
                        // Returns the first private-range IPv4 address found. An empty string
                        // means none was found or enumeration threw.
                        if (!a.isLoopbackAddress && a is Inet4Address && a.isSiteLocalAddress)
                            return a.hostAddress ?: ""
                    }
                }
            } catch (e: Exception) {}
            return ""
        }
        /** 把网页端上报的事件写入日志 */
        @JavascriptInterface fun logEvent(type: String, detail: String) {
            // Uses the application context, so the write does not depend on this activity
            // instance.
            Db.get(applicationContext).logEvent(type, detail)
        }
    }
}
