/*
 * Base type whose only member, destroy, each subclass must implement.
 */
package com.brinovo.android.backspin.common

abstract class BaseModule {
    abstract fun destroy()
}
