package com.facebook.react

import com.facebook.react.shell.MainReactPackage

/**
 * The autolinked packages, as React Native's autolinking generates this list: the core package
 * only, since no other autolinked package is built here.
 */
class PackageList(private val reactNativeHost: ReactNativeHost) {
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(MainReactPackage())
}
