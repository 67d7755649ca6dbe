// Stand-in for com.gu:option (not served): the function type Option.foreach takes.
package com.gu.option

interface UnitFunction<T> {
    fun apply(value: T)
}
