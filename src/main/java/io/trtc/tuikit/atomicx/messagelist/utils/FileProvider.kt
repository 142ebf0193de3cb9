package io.trtc.tuikit.atomicx.messagelist.utils

/**
 * Custom FileProvider to handle file sharing across apps.
 */
class FileProvider : androidx.core.content.FileProvider()
