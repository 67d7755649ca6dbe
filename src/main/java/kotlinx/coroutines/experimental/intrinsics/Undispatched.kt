package kotlinx.coroutines.experimental.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// Runs the coroutine in the calling thread and resumes the completion directly unless it suspended.
@Suppress("UNCHECKED_CAST")
fun <E, R> (suspend E.() -> R).startCoroutineUndispatched(receiver: E, completion: Continuation<R>) {
    // Any exception thrown before the first suspension goes to the completion instead of the
    // caller.
    val value = try {
        (this as Function2<E, Continuation<R>, Any?>).invoke(receiver, completion)
    } catch (e: Throwable) {
        completion.resumeWithException(e)
        // Return here so the completion is not resumed a second time below.
        return
    }
    // On suspension the coroutine resumes the completion itself later, so resuming here would do
    // it twice.
    if (value !== COROUTINE_SUSPENDED) {
        completion.resume(value as R)
    }
}
