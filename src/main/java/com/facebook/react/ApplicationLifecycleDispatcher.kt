package com.facebook.react

import android.app.Application

import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/**
 * React Native setup of the main process; the ":vpn" process skips it.
 */
object ApplicationLifecycleDispatcher {
    @JvmStatic
    fun onApplicationCreate(application: Application) {
        SoLoader.init(application, OpenSourceMergedSoMapping)
    }
}
