package net.belteria.common.util.concurrent

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Objects are shared between threads as they are on the JVM, so this returns the object unchanged. */
fun <T> T.freeze(): T = this

val mainDispatcher: CoroutineDispatcher = Dispatchers.Main
