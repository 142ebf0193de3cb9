/* Stands in for the TUIKit atomicx app builder config (not in the vendored slice): the kit-wide switches the pieces read. */
package io.trtc.tuikit.atomicx.basecomponent.config

enum class MessageAlignment { LEFT, RIGHT, TWO_SIDED }

object AppBuilderConfig {
    var enableReadReceipt = false
    var messageAlignment = MessageAlignment.TWO_SIDED
}
