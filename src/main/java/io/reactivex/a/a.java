package io.reactivex.a;

/**
 * Action taking no arguments and returning nothing.
 */
public interface a {
   void run();
}
