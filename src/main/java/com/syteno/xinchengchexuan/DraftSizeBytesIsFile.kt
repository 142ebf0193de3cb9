/*
 * A predicate that accepts only existing regular files, so directories and missing paths are
 * rejected.
 */
package com.syteno.xinchengchexuan

import java.io.File

private object DraftSizeBytesIsFile : (File) -> Boolean {
    override fun invoke(file: File): Boolean =
        file.isFile
}
