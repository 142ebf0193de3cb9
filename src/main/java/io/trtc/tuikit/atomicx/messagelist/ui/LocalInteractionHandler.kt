/*
 * Composition local that carries the InteractionHandler; the JvmName places it in the
 * InteractionHandlerKt class.
 */
@file:JvmName("InteractionHandlerKt")

package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

val LocalInteractionHandler: ProvidableCompositionLocal<InteractionHandler> = compositionLocalOf {
    // Reading it without a provider throws IllegalStateException.
    error("no MessageInteraction")
}
