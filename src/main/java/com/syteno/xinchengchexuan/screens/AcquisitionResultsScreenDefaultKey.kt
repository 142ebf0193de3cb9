package com.syteno.xinchengchexuan.screens

// Default content type: no type for any item.
object AcquisitionResultsScreenDefaultKey : (Any?) -> Any? {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
