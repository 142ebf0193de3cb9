/*
 * Three ordered states a share preparation row can be in.
 */
package com.syteno.xinchengchexuan.screens

internal enum class SharePreparationRowState {
    WAITING,
    ACTIVE,
    COMPLETED,
}
