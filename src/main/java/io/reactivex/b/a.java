package io.reactivex.b;

import io.reactivex.functions.b;
import io.reactivex.functions.f;
import io.reactivex.e;
import io.reactivex.i;
import io.reactivex.j;

import java.util.concurrent.Callable;

/**
 * Static hook points. Each field holds an optional handler; when it is null, the input is returned
 * or used unchanged.
 */
public final class a {
   static volatile io.reactivex.a.e<Throwable> dvz;
   static volatile f<Runnable, Runnable> dvA;
   static volatile f<Callable<j>, j> dvB;
   static volatile f<Callable<j>, j> dvC;
   static volatile f<Callable<j>, j> dvD;
   static volatile f<Callable<j>, j> dvE;
   static volatile f<j, j> dvF;
   static volatile f<j, j> dvG;
   static volatile f<j, j> dvH;
   static volatile f<j, j> dvI;
   static volatile f<e, e> dvJ;
   static volatile b<e, i, i> dvK;
   /**
    * Once true, d(handler) throws. In this class it guards only the error-handler setter.
    */
   static volatile boolean dvL;

   /**
    * Assembly hook dvJ; passes the source through when it is unset.
    */
   public static <T> e<T> a(e<T> source) {
      f handler = dvJ;
      return handler != null?(e)a(handler, source):source;
   }

   /**
    * Subscribe hook dvK receives both source and observer; without it the observer is returned as
    * is.
    */
   public static <T> i<? super T> a(e<T> source, i<? super T> observer) {
      b handler = dvK;
      return handler != null?(i)a(handler, source, observer):observer;
   }

   static j a(f<Callable<j>, j> handler, Callable<j> callable) {
      // raw handler and Object argument select the generic overload instead of this method
      return (j)io.reactivex.internal.a.b.requireNonNull(a((f)handler, (Object)callable), "Scheduler Callable result can\'t be null");
   }

   static <T, U, R> R a(b<T, U, R> handler, T first, U second) {
      try {
         return handler.apply(first, second);
      } catch (Throwable error) {
         // Any Throwable from a handler is passed to io.reactivex.internal.util.a.l, and its
         // result is thrown.
         throw io.reactivex.internal.util.a.l(error);
      }
   }

   static <T, R> R a(f<T, R> handler, T value) {
      try {
         return handler.apply(value);
      } catch (Throwable error) {
         throw io.reactivex.internal.util.a.l(error);
      }
   }

   static j b(Callable<j> callable) {
      try {
         return (j)io.reactivex.internal.a.b.requireNonNull(callable.call(), "Scheduler Callable result can\'t be null");
      } catch (Throwable error) {
         throw io.reactivex.internal.util.a.l(error);
      }
   }

   /**
    * Uses dvB. A null callable is rejected with this message; without a handler the callable is
    * called directly.
    */
   public static j c(Callable<j> callable) {
      io.reactivex.internal.a.b.requireNonNull(callable, "Scheduler Callable can\'t be null");
      f<Callable<j>, j> handler = dvB;
      return handler == null?b(callable):a(handler, callable);
   }

   /**
    * The scheduler overloads map d, e, f and g to dvF, dvH, dvI and dvG; the Callable overloads
    * map d, e and f to dvD, dvE and dvC.
    */
   public static j d(j scheduler) {
      f handler = dvF;
      return handler != null?(j)a(handler, scheduler):scheduler;
   }

   public static j d(Callable<j> callable) {
      io.reactivex.internal.a.b.requireNonNull(callable, "Scheduler Callable can\'t be null");
      f<Callable<j>, j> handler = dvD;
      return handler == null?b(callable):a(handler, callable);
   }

   public static void d(io.reactivex.a.e<Throwable> handler) {
      if(dvL) {
         throw new IllegalStateException("Plugins can\'t be changed anymore");
      }
      dvz = handler;
   }

   public static j e(j scheduler) {
      f handler = dvH;
      return handler != null?(j)a(handler, scheduler):scheduler;
   }

   public static j e(Callable<j> callable) {
      io.reactivex.internal.a.b.requireNonNull(callable, "Scheduler Callable can\'t be null");
      f<Callable<j>, j> handler = dvE;
      return handler == null?b(callable):a(handler, callable);
   }

   public static j f(j scheduler) {
      f handler = dvI;
      return handler != null?(j)a(handler, scheduler):scheduler;
   }

   public static j f(Callable<j> callable) {
      io.reactivex.internal.a.b.requireNonNull(callable, "Scheduler Callable can\'t be null");
      f<Callable<j>, j> handler = dvC;
      return handler == null?b(callable):a(handler, callable);
   }

   public static j g(j scheduler) {
      f handler = dvG;
      return handler != null?(j)a(handler, scheduler):scheduler;
   }

   /**
    * Java falls back to the thread group when no handler is set on the thread.
    */
   static void m(Throwable error) {
      Thread currentThread = Thread.currentThread();
      currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, error);
   }

   /**
    * A null error becomes a NullPointerException. If dvz throws, its own error is printed and
    * delivered first, then the original error is delivered too.
    */
   public static void onError(Throwable error) {
      io.reactivex.a.e<Throwable> handler = dvz;
      if(error == null) {
         error = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
      }

      if(handler != null) {
         try {
            handler.accept(error);
            return;
         } catch (Throwable handlerError) {
            handlerError.printStackTrace();
            m(handlerError);
         }
      }

      error.printStackTrace();
      m(error);
   }

   /**
    * Runnable hook dvA; the input is returned unchanged when it is unset.
    */
   public static Runnable z(Runnable runnable) {
      f handler = dvA;
      return handler != null?(Runnable)a(handler, runnable):runnable;
   }
}
