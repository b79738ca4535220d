package com.dorrera.app.ui

// Default item key: no key for any item
object NextTrainingNoKey : (Any?) -> Any? {
    /**
     * The item is ignored; every call yields null, so no item gets its own key.
     */
    override fun invoke(item: Any?): Any? = null
}
