/*
 * A titled section with paragraphs and bullet points, both empty by default.
 */
package com.syteno.xinchengchexuan.screens

data class DocumentSection(
    val title: String,
    val paragraphs: List<String> = emptyList(),
    val bullets: List<String> = emptyList()
)
