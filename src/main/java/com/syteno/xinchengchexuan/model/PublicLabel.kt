package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * 公共标签数据类
 *
 * @property code 标签代码
 * @property name 标签名称
 */
@Serializable
data class PublicLabel(
    val code: String,
    val name: String
)
