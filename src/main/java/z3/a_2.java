package z3;

/**
 * Declares no members; T is only a type parameter, and the class extends Flowable of R.
 */
abstract class a_2<T, R> extends io.reactivex.Flowable<R> {

}
