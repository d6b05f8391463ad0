/*
 * Holds static, optional hooks that the reactive code calls at assembly, subscribe and schedule
 * time and when schedulers are created, plus a global error sink. Each hook method reads its
 * volatile field once. When that field is null the input passes through; otherwise the handler's
 * result replaces it. Handler failures go through apply, which rethrows them via
 * ExceptionHelper.wrapOrThrow. Scheduler factories taking a Callable require both the callable and
 * the scheduler it produces to be non-null. onError delivers to errorHandler, or else to the
 * current thread's uncaught-exception handler.
 */
package io.reactivex.b;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.concurrent.Callable;

public final class a {
   static volatile Consumer<Throwable> errorHandler;
   static volatile Function<Runnable, Runnable> onScheduleHandler;
   /**
    * dvB, dvC, dvD and dvE wrap Callable-based scheduler creation and are read by the Callable
    * forms of c, f, d and e respectively.
    */
   static volatile Function<Callable<Scheduler>, Scheduler> dvB;
   static volatile Function<Callable<Scheduler>, Scheduler> dvC;
   static volatile Function<Callable<Scheduler>, Scheduler> dvD;
   static volatile Function<Callable<Scheduler>, Scheduler> dvE;
   /**
    * dvF, dvG, dvH and dvI replace an existing Scheduler and are read by the Scheduler forms of d,
    * g, e and f respectively.
    */
   static volatile Function<Scheduler, Scheduler> dvF;
   static volatile Function<Scheduler, Scheduler> dvG;
   static volatile Function<Scheduler, Scheduler> dvH;
   static volatile Function<Scheduler, Scheduler> dvI;
   static volatile Function<Observable, Observable> onAssemblyHandler;
   static volatile BiFunction<Observable, Observer, Observer> onSubscribeHandler;
   /**
    * Once true, setErrorHandler throws. In this class it guards only the error-handler setter.
    */
   static volatile boolean lockdown;

   /**
    * Assembly hook; passes the source through when it is unset.
    */
   public static <T> Observable<T> onAssembly(Observable<T> source) {
      // Reading the field once into a local keeps a concurrent reset from slipping between the
      // null check and the call.
      Function handler = onAssemblyHandler;
      return handler != null?(Observable)apply(handler, source):source;
   }

   /**
    * Subscribe hook receives both source and observer; without it the observer is returned as
    * is.
    */
   public static <T> Observer<? super T> onSubscribe(Observable<T> source, Observer<? super T> observer) {
      BiFunction handler = onSubscribeHandler;
      return handler != null?(Observer)apply(handler, source, observer):observer;
   }

   static Scheduler applyRequireNonNull(Function<Callable<Scheduler>, Scheduler> handler, Callable<Scheduler> callable) {
      // The handler's result is null-checked after apply returns, so a null result throws directly
      // instead of going through wrapOrThrow.
      return io.reactivex.internal.functions.ObjectHelper.requireNonNull(apply(handler, callable), "Scheduler Callable result can\'t be null");
   }

   static <T, U, R> R apply(BiFunction<T, U, R> handler, T first, U second) {
      try {
         return handler.apply(first, second);
      } catch (Throwable error) {
         // Any Throwable from a handler is passed to
         // io.reactivex.internal.util.ExceptionHelper.wrapOrThrow, and its result is thrown.
         throw io.reactivex.internal.util.ExceptionHelper.wrapOrThrow(error);
      }
   }

   static <T, R> R apply(Function<T, R> handler, T value) {
      try {
         return handler.apply(value);
      } catch (Throwable error) {
         throw io.reactivex.internal.util.ExceptionHelper.wrapOrThrow(error);
      }
   }

   static Scheduler callRequireNonNull(Callable<Scheduler> callable) {
      try {
         // The call and its null check both sit inside the try. A checked exception from call() or
         // a null result therefore both pass through wrapOrThrow.
         return io.reactivex.internal.functions.ObjectHelper.requireNonNull(callable.call(), "Scheduler Callable result can\'t be null");
      } catch (Throwable error) {
         throw io.reactivex.internal.util.ExceptionHelper.wrapOrThrow(error);
      }
   }

   public static Scheduler c(Callable<Scheduler> callable) {
      io.reactivex.internal.functions.ObjectHelper.requireNonNull(callable, "Scheduler Callable can\'t be null");
      Function<Callable<Scheduler>, Scheduler> handler = dvB;
      // The callable has already been checked before any handler sees it. With dvB unset, it is
      // simply called.
      return handler == null?callRequireNonNull(callable):applyRequireNonNull(handler, callable);
   }

   public static Scheduler d(Scheduler scheduler) {
      Function handler = dvF;
      return handler != null?(Scheduler)apply(handler, scheduler):scheduler;
   }

   public static Scheduler d(Callable<Scheduler> callable) {
      io.reactivex.internal.functions.ObjectHelper.requireNonNull(callable, "Scheduler Callable can\'t be null");
      Function<Callable<Scheduler>, Scheduler> handler = dvD;
      return handler == null?callRequireNonNull(callable):applyRequireNonNull(handler, callable);
   }

   public static void setErrorHandler(Consumer<Throwable> handler) {
      // Once lockdown is set, the handler stays fixed. Passing null clears it, and onError then
      // falls back to the uncaught handler.
      if(lockdown) {
         throw new IllegalStateException("Plugins can\'t be changed anymore");
      }
      errorHandler = handler;
   }

   public static Scheduler e(Scheduler scheduler) {
      Function handler = dvH;
      return handler != null?(Scheduler)apply(handler, scheduler):scheduler;
   }

   public static Scheduler e(Callable<Scheduler> callable) {
      io.reactivex.internal.functions.ObjectHelper.requireNonNull(callable, "Scheduler Callable can\'t be null");
      Function<Callable<Scheduler>, Scheduler> handler = dvE;
      return handler == null?callRequireNonNull(callable):applyRequireNonNull(handler, callable);
   }

   public static Scheduler f(Scheduler scheduler) {
      Function handler = dvI;
      return handler != null?(Scheduler)apply(handler, scheduler):scheduler;
   }

   public static Scheduler f(Callable<Scheduler> callable) {
      io.reactivex.internal.functions.ObjectHelper.requireNonNull(callable, "Scheduler Callable can\'t be null");
      Function<Callable<Scheduler>, Scheduler> handler = dvC;
      return handler == null?callRequireNonNull(callable):applyRequireNonNull(handler, callable);
   }

   public static Scheduler g(Scheduler scheduler) {
      Function handler = dvG;
      return handler != null?(Scheduler)apply(handler, scheduler):scheduler;
   }

   static void uncaught(Throwable error) {
      Thread currentThread = Thread.currentThread();
      // getUncaughtExceptionHandler returns the thread's own handler, or its thread group when
      // none is set.
      currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, error);
   }

   /**
    * A null error becomes a NullPointerException. If the error handler throws, its own error is printed and
    * delivered first, then the original error is delivered too.
    */
   public static void onError(Throwable error) {
      Consumer<Throwable> handler = errorHandler;
      if(error == null) {
         error = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
      }

      if(handler != null) {
         try {
            handler.accept(error);
            // Returning here means a handled error is neither printed nor sent to the uncaught
            // handler.
            return;
         } catch (Throwable handlerError) {
            handlerError.printStackTrace();
            uncaught(handlerError);
         }
      }

      // Reached when errorHandler is null or has just thrown. In both cases the original error is
      // printed and delivered to the thread.
      error.printStackTrace();
      uncaught(error);
   }

   /**
    * Runnable hook; the input is returned unchanged when it is unset.
    */
   public static Runnable onSchedule(Runnable runnable) {
      Function handler = onScheduleHandler;
      return handler != null?(Runnable)apply(handler, runnable):runnable;
   }
}
