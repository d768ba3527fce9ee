package com.facebook.react

import com.facebook.react.bridge.ModuleHolder
import com.facebook.react.bridge.ReactApplicationContext
import logging.Logger

object N_2 {
    /**
     * Returns holders for the package's native modules, which are all instantiated eagerly.
     */
    fun a(
        reactPackage: ReactPackage,
        reactApplicationContext: ReactApplicationContext
    ): Iterable<ModuleHolder> {
        Logger.log("ReactNative", "${reactPackage.javaClass.simpleName} is not a LazyReactPackage, falling back to old version.")
        // Created once, when this is called, so every iterator over the result shares these module
        // instances.
        val modules = reactPackage.createNativeModules(reactApplicationContext)
        return object : Iterable<ModuleHolder> {
            override fun iterator(): Iterator<ModuleHolder> = object : Iterator<ModuleHolder> {
                private var index = 0

                override fun hasNext(): Boolean {
                    return index < modules.size
                }

                override fun next(): ModuleHolder {
                    // Each pass wraps the modules in new holders, and calling next() past the end
                    // throws from the list lookup.
                    return ModuleHolder(modules[index++])
                }
            }
        }
    }
}
