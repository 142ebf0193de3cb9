/*
 * Builds a greeting by passing the platform name, read once at construction, to sayHello.
 */
package com.syteno.xinchengchexuan

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return sayHello(platform.name)
    }
}
