// Stand-in for react-native-screens' fragment factory (the npm package's Android code needs React
// Native's Gradle codegen): a FragmentFactory that builds fragments the default way.
package com.swmansion.rnscreens.fragment.restoration

import androidx.fragment.app.FragmentFactory

class RNScreensFragmentFactory : FragmentFactory()
