package io.reactivex.a;

/**
 * Callback with a single cancel operation.
 */
public interface d {
   void cancel();
}
