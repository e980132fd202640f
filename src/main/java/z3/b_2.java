package z3;

import java.util.NoSuchElementException;

import o3.r;
import o3.t_2;

/**
 * Emits the item at zero-based index c, or d if the source completes first; with a null d,
 * completion yields NoSuchElementException.
 */
public final class b_2<T> extends r<T> {
    final o3.f_2<T> b;

    final T d;

    final long c;
    
    public b_2(o3.f_2<T> source, long index, T defaultValue) {
        this.b = source;
        this.c = index;
        this.d = defaultValue;
    }
    
    @Override
    protected void C(t_2<? super T> observer) {
        b.h(new a_2<T>(observer, c, d));
    }
    
    static final class a_2<T> implements o3.g_2<T>, r3.c_2 {
        final t_2<? super T> b;
        
        final T d;
        
        final long c;

        o4.c_2 e;
        
        long f;
        
        boolean g;
        
        a_2(t_2<? super T> actual, long index, T defaultValue) {
            this.b = actual;
            this.c = index;
            this.d = defaultValue;
        }
        
        @Override
        public void a(Throwable t) {
            // After a terminal event, errors go to l4.a_2.r instead of downstream.
            if (g) {
                l4.a_2.r(t);
                return;
            }
            g = true;
            e = h4.f_2.CANCELLED;
            b.a(t);
        }
        
        @Override
        public void b(o4.c_2 s) {
            if (h4.f_2.h(this.e, s)) {
                // Stored before b.b(this), so a dispose during that call finds e set.
                this.e = s;

                b.b(this);

                s.f(Long.MAX_VALUE);
            }
        }
        
        @Override
        public void d(T t) {
            if (g) {
                return;
            }
            long current = f;
            // f counts the items already skipped: with c = 2 the third item is delivered and
            // upstream is cancelled.
            if (current == c) {
                g = true;
                e.cancel();
                e = h4.f_2.CANCELLED;
                b.c(t);
                return;
            }
            f = current + 1;
        }
        
        @Override
        public void h() {
            e.cancel();
            e = h4.f_2.CANCELLED;
        }
        
        @Override
        public boolean f() {
            return e == h4.f_2.CANCELLED;
        }
        
        @Override
        public void onComplete() {
            e = h4.f_2.CANCELLED;
            if (!g) {
                g = true;
                T v = d;
                if (v != null) {
                    b.c(v);
                } else {
                    b.a(new NoSuchElementException());
                }
            }
        }
    }
}
