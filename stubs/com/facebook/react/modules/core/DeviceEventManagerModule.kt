// Stand-in for React Native's device event emitter; ReactContext records what it emits.
package com.facebook.react.modules.core

object DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
