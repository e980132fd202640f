/*
 * A Single that emits the element at position c of Flowable b, counting from 0. If b completes
 * before reaching that position, it emits the default d, or fails with NoSuchElementException when
 * d is null. Each subscription wraps the observer in an inner subscriber. That subscriber requests
 * every element, counts them in f, and cancels upstream once the index is hit. g marks that a
 * terminal signal has been sent.
 */
package z3;

import java.util.NoSuchElementException;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.plugins.RxJavaPlugins;

import org.reactivestreams.Subscription;

public final class b_2<T> extends Single<T> {
    final Flowable<T> b;

    final T d;

    final long c;
    
    public b_2(Flowable<T> source, long index, T defaultValue) {
        this.b = source;
        this.c = index;
        this.d = defaultValue;
    }
    
    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        // Each subscription gets its own counter and done flag.
        b.subscribe(new a_2<T>(observer, c, d));
    }
    
    static final class a_2<T> implements FlowableSubscriber<T>, Disposable {
        final SingleObserver<? super T> b;
        
        final T d;
        
        final long c;

        Subscription e;
        
        /**
         * Number of elements skipped so far.
         */
        long f;
        
        /**
         * Set once a success or error has been sent downstream.
         */
        boolean g;
        
        a_2(SingleObserver<? super T> actual, long index, T defaultValue) {
            this.b = actual;
            this.c = index;
            this.d = defaultValue;
        }
        
        @Override
        public void onError(Throwable t) {
            // After a terminal event, errors go to RxJavaPlugins.onError instead of downstream.
            if (g) {
                RxJavaPlugins.onError(t);
                return;
            }
            g = true;
            e = SubscriptionHelper.CANCELLED;
            b.onError(t);
        }
        
        @Override
        public void onSubscribe(Subscription s) {
            if (SubscriptionHelper.validate(this.e, s)) {
                // Stored before b.onSubscribe(this), so a dispose during that call finds e set.
                this.e = s;

                b.onSubscribe(this);

                // Requests without limit, since every element before the index must arrive to be
                // counted.
                s.request(Long.MAX_VALUE);
            }
        }
        
        @Override
        public void onNext(T t) {
            if (g) {
                return;
            }
            long current = f;
            // Example with index 2: elements 0 and 1 raise f to 2, and the third element is
            // delivered.
            if (current == c) {
                g = true;
                e.cancel();
                e = SubscriptionHelper.CANCELLED;
                b.onSuccess(t);
                return;
            }
            f = current + 1;
        }
        
        @Override
        public void dispose() {
            e.cancel();
            e = SubscriptionHelper.CANCELLED;
        }
        
        @Override
        public boolean isDisposed() {
            return e == SubscriptionHelper.CANCELLED;
        }
        
        @Override
        public void onComplete() {
            // Reached only when fewer than c+1 elements arrived, because a hit sets g first.
            e = SubscriptionHelper.CANCELLED;
            if (!g) {
                g = true;
                T v = d;
                if (v != null) {
                    b.onSuccess(v);
                } else {
                    b.onError(new NoSuchElementException());
                }
            }
        }
    }
}
