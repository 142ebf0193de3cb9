/*
 * Maps every item to a null key, so no explicit key is supplied.
 */
package io.trtc.tuikit.atomicx.search.ui

internal val DefaultItemKey = { _: Any -> null }
