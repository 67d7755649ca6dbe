// Stand-in for com.gu:option (not served): the Option members the dirchooser library calls at run time.
package com.gu.option

class Option<T> private constructor(private val value: T?, private val defined: Boolean) {

    @Suppress("UNCHECKED_CAST")
    fun get(): T {
        if (!defined) throw NoSuchElementException("None.get")
        return value as T
    }

    @Suppress("UNCHECKED_CAST")
    fun foreach(f: UnitFunction<T>) {
        if (defined) f.apply(value as T)
    }

    companion object {
        @JvmStatic
        fun <T> none(): Option<T> = Option(null, false)

        @JvmStatic
        fun <T> some(value: T): Option<T> = Option(value, true)

        @JvmStatic
        fun <T> option(value: T?): Option<T> = if (value == null) none() else Option(value, true)
    }
}
