/*
 * Runs b_2 and c_2 over RxJava Flowables and checks the items, defaults and errors they emit.
 */
package z3;

import static org.junit.Assert.assertEquals;

import io.reactivex.Flowable;

import org.junit.Test;

import java.util.NoSuchElementException;

public class OperatorsTest {
    @Test
    public void elementAtGivesTheItemAtTheIndexElseTheDefaultElseNoSuchElement() {
        assertEquals("c", new b_2<>(Flowable.just("a", "b", "c"), 2, "x").blockingGet());
        // The source counts up from 0 to Integer.MAX_VALUE, so index 5 holds 5, and the test ends
        // quickly only if the source stops being read once that item arrives.
        assertEquals(Integer.valueOf(5), new b_2<>(Flowable.range(0, Integer.MAX_VALUE), 5, -1).blockingGet());
        assertEquals("x", new b_2<>(Flowable.just("a"), 3, "x").blockingGet());
        // With a null default, a source too short for the index is expected to fail with
        // NoSuchElementException.
        new b_2<>(Flowable.just("a"), 3, null).test().assertError(NoSuchElementException.class);
        // An error from the source is expected to pass through even when a default is given.
        new b_2<>(Flowable.<String>error(new IllegalStateException()), 0, "x").test().assertError(IllegalStateException.class);
    }

    @Test
    public void emptyCompletesAtOnceWithNoItem() {
        c_2.c.test().assertNoValues().assertComplete();
    }
}
