// Stand-in for Anko's bg (org.jetbrains.anko.coroutines.experimental): runs block on the IO pool
// and hands back its Deferred result.
package org.jetbrains.anko.coroutines.experimental

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * Runs on Dispatchers.IO, not Anko's own fixed bg thread pool.
 */
fun <T> bg(block: () -> T): Deferred<T> = GlobalScope.async(Dispatchers.IO) { block() }
