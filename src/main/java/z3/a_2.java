package z3;

/**
 * Declares no members; T is only a type parameter, and the class extends o3.f_2 of R.
 */
abstract class a_2<T, R> extends o3.f_2<R> {

}
