/*
 * A single shared Flowable that completes each subscriber at once without emitting; its call()
 * returns null.
 */
package z3;

public final class c_2 extends io.reactivex.Flowable<Object> implements io.reactivex.internal.fuseable.ScalarCallable<Object> {
    public static final io.reactivex.Flowable<Object> c = new c_2();
    
    private c_2() {
    }
    
    @Override
    public void subscribeActual(org.reactivestreams.Subscriber<? super Object> s) {
        io.reactivex.internal.subscriptions.EmptySubscription.complete(s);
    }
    
    @Override
    public Object call() {
        return null;
    }
}
