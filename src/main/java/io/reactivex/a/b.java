package io.reactivex.a;

/**
 * Function of two arguments producing a result of type R.
 */
public interface b<T1, T2, R> {
   R apply(T1 first, T2 second);
}
