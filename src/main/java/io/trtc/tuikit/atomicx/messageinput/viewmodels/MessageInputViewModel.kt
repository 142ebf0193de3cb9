package io.trtc.tuikit.atomicx.messageinput.viewmodels

// 图片大小 单位：字节
const val IMAGE_MAX_SIZE: Int = 28 * 1024 * 1024

// 动图大小 单位：字节  10M
const val GIF_IMAGE_MAX_SIZE: Int = 10 * 1024 * 1024

// 语音消息最长时长 单位：毫秒  60秒
const val AUDIO_MAX_RECORD_TIME: Int = 60_000

// 语音消息最短时长 单位：毫秒  2秒以内
const val AUDIO_MIN_RECORD_TIME: Int = 2_000

// 视频限制 单位: 字节  && 视频限制100M
const val VIDEO_MAX_SIZE: Int = 100 * 1024 * 1024

// 文件限制 单位: 字节  && 文件限制100M
const val FILE_MAX_SIZE: Int = 100 * 1024 * 1024
