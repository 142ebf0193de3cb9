/*
 * Provides one root object for this module's resources: path-based reads and URIs under a fixed
 * prefix, plus empty namespace objects that the per-kind accessor properties extend.
 */
package com.syteno.xinchengchexuan.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

@kotlin.OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal object Res {
  // Paths are relative to this module's generated resources directory
  suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/com.syteno.xinchengchexuan.generated.resources/" + path)

  fun getUri(path: String): String =
      getResourceUri("composeResources/com.syteno.xinchengchexuan.generated.resources/" + path)

  /**
   * This holds no members itself; entries such as Res.drawable.brand_logo attach to it as
   * extension properties.
   */
  object drawable

  object string

  object plurals

  object array

  object font
}
