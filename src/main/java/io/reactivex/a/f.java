package io.reactivex.a;

import java.io.IOException;

/**
 * Function of one argument; apply may throw IOException.
 */
public interface f<T, R> {
   R apply(T value) throws IOException;
}
