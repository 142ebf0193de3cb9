/*
 * Exposes icpRecordQueryUrl as a compile-time constant web address.
 */
@file:JvmName("AppHostActionsKt")

package com.syteno.xinchengchexuan.app

const val icpRecordQueryUrl = "https://beian.miit.gov.cn/#/Integrated/recordQuery"
