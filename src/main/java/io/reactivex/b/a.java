package io.reactivex.b;

import io.reactivex.a.b;
import io.reactivex.a.f;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;

import java.util.concurrent.Callable;

/**
 * Static hook points. Each field holds an optional handler; when it is null, the input is returned
 * or used unchanged.
 */
public final class a {
   static volatile io.reactivex.a.e<Throwable> dvz;
   static volatile f<Runnable, Runnable> dvA;
   static volatile f<Callable<Scheduler>, Scheduler> dvB;
   static volatile f<Callable<Scheduler>, Scheduler> dvC;
   static volatile f<Callable<Scheduler>, Scheduler> dvD;
   static volatile f<Callable<Scheduler>, Scheduler> dvE;
   static volatile f<Scheduler, Scheduler> dvF;
   static volatile f<Scheduler, Scheduler> dvG;
   static volatile f<Scheduler, Scheduler> dvH;
   static volatile f<Scheduler, Scheduler> dvI;
   static volatile f<Observable, Observable> dvJ;
   static volatile b<Observable, Observer, Observer> dvK;
   /**
    * Once true, d(handler) throws. In this class it guards only the error-handler setter.
    */
   static volatile boolean dvL;

   /**
    * Assembly hook dvJ; passes the source through when it is unset.
    */
   public static <T> Observable<T> a(Observable<T> source) {
      f handler = dvJ;
      return handler != null?(Observable)a(handler, source):source;
   }

   /**
    * Subscribe hook dvK receives both source and observer; without it the observer is returned as
    * is.
    */
   public static <T> Observer<? super T> a(Observable<T> source, Observer<? super T> observer) {
      b handler = dvK;
      return handler != null?(Observer)a(handler, source, observer):observer;
   }

   static Scheduler a(f<Callable<Scheduler>, Scheduler> handler, Callable<Scheduler> callable) {
      // raw handler and Object argument select the generic overload instead of this method
      return (Scheduler)io.reactivex.internal.functions.ObjectHelper.requireNonNull(a((f)handler, (Object)callable), "Scheduler Callable result can\'t be null");
   }

   static <T, U, R> R a(b<T, U, R> handler, T first, U second) {
      try {
         return handler.apply(first, second);
      } catch (Throwable error) {
         // Any Throwable from a handler is passed to
         // io.reactivex.internal.util.ExceptionHelper.wrapOrThrow, and its result is thrown.
         throw io.reactivex.internal.util.ExceptionHelper.wrapOrThrow(error);
      }
   }

   static <T, R> R a(f<T, R> handler, T value) {
      try {
         return handler.apply(value);
      } catch (Throwable error) {
         throw io.reactivex.internal.util.ExceptionHelper.wrapOrThrow(error);
      }
   }

   static Scheduler b(Callable<Scheduler> callable) {
      try {
         return (Scheduler)io.reactivex.internal.functions.ObjectHelper.requireNonNull(callable.call(), "Scheduler Callable result can\'t be null");
      } catch (Throwable error) {
         throw io.reactivex.internal.util.ExceptionHelper.wrapOrThrow(error);
      }
   }

   /**
    * Uses dvB. A null callable is rejected with this message; without a handler the callable is
    * called directly.
    */
   public static Scheduler c(Callable<Scheduler> callable) {
      io.reactivex.internal.functions.ObjectHelper.requireNonNull(callable, "Scheduler Callable can\'t be null");
      f<Callable<Scheduler>, Scheduler> handler = dvB;
      return handler == null?b(callable):a(handler, callable);
   }

   /**
    * The scheduler overloads map d, e, f and g to dvF, dvH, dvI and dvG; the Callable overloads
    * map d, e and f to dvD, dvE and dvC.
    */
   public static Scheduler d(Scheduler scheduler) {
      f handler = dvF;
      return handler != null?(Scheduler)a(handler, scheduler):scheduler;
   }

   public static Scheduler d(Callable<Scheduler> callable) {
      io.reactivex.internal.functions.ObjectHelper.requireNonNull(callable, "Scheduler Callable can\'t be null");
      f<Callable<Scheduler>, Scheduler> handler = dvD;
      return handler == null?b(callable):a(handler, callable);
   }

   public static void d(io.reactivex.a.e<Throwable> handler) {
      if(dvL) {
         throw new IllegalStateException("Plugins can\'t be changed anymore");
      }
      dvz = handler;
   }

   public static Scheduler e(Scheduler scheduler) {
      f handler = dvH;
      return handler != null?(Scheduler)a(handler, scheduler):scheduler;
   }

   public static Scheduler e(Callable<Scheduler> callable) {
      io.reactivex.internal.functions.ObjectHelper.requireNonNull(callable, "Scheduler Callable can\'t be null");
      f<Callable<Scheduler>, Scheduler> handler = dvE;
      return handler == null?b(callable):a(handler, callable);
   }

   public static Scheduler f(Scheduler scheduler) {
      f handler = dvI;
      return handler != null?(Scheduler)a(handler, scheduler):scheduler;
   }

   public static Scheduler f(Callable<Scheduler> callable) {
      io.reactivex.internal.functions.ObjectHelper.requireNonNull(callable, "Scheduler Callable can\'t be null");
      f<Callable<Scheduler>, Scheduler> handler = dvC;
      return handler == null?b(callable):a(handler, callable);
   }

   public static Scheduler g(Scheduler scheduler) {
      f handler = dvG;
      return handler != null?(Scheduler)a(handler, scheduler):scheduler;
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
