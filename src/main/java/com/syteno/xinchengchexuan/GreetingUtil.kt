package com.syteno.xinchengchexuan

/**
 * Wraps a name in a fixed greeting; for example "Android" gives "Hello, Android!".
 */
fun sayHello(to: String): String {
    return "Hello, $to!"
}
