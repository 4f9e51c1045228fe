// Stand-in for React Native's module annotation; see stubs/com/facebook/react/bridge/Bridge.kt.
package com.facebook.react.module.annotations

@Retention(AnnotationRetention.RUNTIME)
annotation class ReactModule(val name: String)
