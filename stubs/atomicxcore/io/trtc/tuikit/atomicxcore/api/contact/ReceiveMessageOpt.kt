/* Stand-in for the Tencent atomicx core (io.trtc.tuikit.atomicxcore): how a conversation's messages are received. */
package io.trtc.tuikit.atomicxcore.api.contact

enum class ReceiveMessageOpt { RECEIVE, NOT_NOTIFY, NOT_RECEIVE }
