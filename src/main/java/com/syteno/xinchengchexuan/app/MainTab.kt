/*
 * The five main tabs, in declaration order from finding a car to the profile.
 */
package com.syteno.xinchengchexuan.app

enum class MainTab {
    FIND_CAR,
    COMMUNITY,
    SERVICE,
    MESSAGES,
    PROFILE,
}
