package com.calberix.Healio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Registers DrLinaCompanionModule with the React host. */
class DrLinaCompanionPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(DrLinaCompanionModule(reactContext))
}
