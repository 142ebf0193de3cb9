package com.syteno.xinchengchexuan.design

// Lower-case names the screens import; they are the same colours as XccxTheme's, not a second palette.
val xccxInk = XccxInk
val xccxMuted = XccxMuted
val xccxOrange = XccxOrange
val xccxOrangeAction = XccxOrangeAction
val xccxOrangeSoft = XccxOrangeSoft
val xccxNavy = XccxNavy
val xccxCyanStrong = XccxCyanStrong
