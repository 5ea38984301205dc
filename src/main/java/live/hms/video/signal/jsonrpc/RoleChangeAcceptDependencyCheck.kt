/*
 * Makes the suspending getDependency of a bound ISignalEventsObserver callable as a Function2. The
 * category is forwarded unchanged, and the observer's nullable CompletableDeferred<Long> is
 * returned directly or after suspending.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package live.hms.video.signal.jsonrpc

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendFunction
import kotlin.jvm.internal.FunctionReferenceImpl

import kotlinx.coroutines.CompletableDeferred

import live.hms.video.signal.ISignalEventsObserver
import live.hms.video.transport.models.TransportFailureCategory

/**
 * The given observer is stored as the bound receiver. Arity 2 matches one real argument plus the
 * continuation.
 */
internal class RoleChangeAcceptDependencyCheck(
    observer: ISignalEventsObserver
) : FunctionReferenceImpl(2, observer, ISignalEventsObserver::class.java, "getDependency", "getDependency(Llive/hms/video/transport/models/TransportFailureCategory;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), Function2<TransportFailureCategory, Continuation<CompletableDeferred<Long>?>, Any?>, SuspendFunction {
    /**
     * The call is started unintercepted, on the thread that calls invoke.
     */
    override fun invoke(p0: TransportFailureCategory, completion: Continuation<CompletableDeferred<Long>?>): Any? {
        // Calls the bound observer's suspending getDependency with the caller's continuation
        val call: suspend () -> CompletableDeferred<Long>? = { (receiver as ISignalEventsObserver).getDependency(p0) }
        // Gives the deferred straight back, or COROUTINE_SUSPENDED, in which case completion later
        // receives the value or the exception.
        return call.startCoroutineUninterceptedOrReturn(completion)
    }
}
