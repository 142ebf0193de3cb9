/*
 * Extends AndroidX FileProvider unchanged, giving this module its own provider class.
 */
package io.trtc.tuikit.atomicx.messageinput.utils

class FileProvider : androidx.core.content.FileProvider()
