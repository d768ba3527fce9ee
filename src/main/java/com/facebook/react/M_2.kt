package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface M_2 {
    fun createNativeModules(reactApplicationContext: ReactApplicationContext): List<NativeModule>
    fun createViewManagers(reactApplicationContext: ReactApplicationContext): List<*>
    /**
     * Defaults to null, so a package answers lookups by name only if it overrides this.
     */
    fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? = null
}
