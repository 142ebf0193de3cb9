/*
 * Bundles callbacks for render, tap and long press, each doing nothing by default.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

class InteractionHandler(
    val onRendered: () -> Unit = {},
    val onTap: () -> Unit = {},
    val onLongPress: () -> Unit = {}
)
