/*
 * Asserts how class a's static hooks behave. With no handler set, the hooks return their input; a
 * set handler's result replaces it; a throwing handler and a null scheduler result fail as checked
 * below. Errors go to the error handler, or else to the thread's uncaught handler, and lockdown
 * blocks setting a new error handler.
 */
package io.reactivex.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HookTest {
    private final List<Throwable> uncaught = new ArrayList<>();

    @After
    public void tearDown() {
        a.onScheduleHandler = null;
        a.dvB = null;
        a.dvF = null;
        a.onAssemblyHandler = null;
        a.errorHandler = null;
        a.lockdown = false;
    }

    @Test
    public void hooksPassInputsThroughWhenUnsetAndUseASetHandler() throws Exception {
        Runnable runnable = () -> { };
        Observable<Integer> source = Observable.just(1);
        Scheduler io = Schedulers.io();
        assertSame(runnable, a.onSchedule(runnable));
        assertSame(source, a.onAssembly(source));
        assertSame(io, a.d(io));
        assertSame(io, a.c(() -> io));

        final Runnable replaced = () -> { };
        final Observable<Integer> other = Observable.just(2);
        a.onScheduleHandler = r -> replaced;
        a.onAssemblyHandler = s -> other;
        a.dvF = s -> Schedulers.single();
        a.dvB = c -> Schedulers.computation();
        assertSame(replaced, a.onSchedule(runnable));
        assertSame(other, a.onAssembly(source));
        assertSame(Schedulers.single(), a.d(io));
        assertSame(Schedulers.computation(), a.c(() -> io));

        // A handler that throws the checked IOException must surface as a RuntimeException that
        // has it as the cause.
        a.onScheduleHandler = r -> {
            throw new IOException("bad hook");
        };
        try {
            a.onSchedule(runnable);
            fail();
        } catch (RuntimeException e) {
            assertEquals("bad hook", e.getCause().getMessage());
        }
        try {
            a.e(() -> null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Scheduler Callable result can't be null", e.getMessage());
        }
    }

    @Test
    public void errorsReachTheHandlerElseTheThreadsHandler() {
        // With no error handler set, errors are expected to reach this thread's uncaught handler,
        // which collects them.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        IllegalStateException error = new IllegalStateException("boom");
        a.onError(error);
        assertEquals(1, uncaught.size());

        final List<Throwable> handled = new ArrayList<>();
        a.setErrorHandler(handled::add);
        a.onError(error);
        // A null error is expected to arrive at the handler as a NullPointerException.
        a.onError(null);
        assertSame(error, handled.get(0));
        assertEquals(NullPointerException.class, handled.get(1).getClass());

        final IllegalArgumentException handlerError = new IllegalArgumentException("handler");
        a.setErrorHandler(e -> {
            throw handlerError;
        });
        a.onError(error);
        // The list holds the error from the first step, then, for the failing handler, that
        // handler's own exception followed by the original error.
        assertEquals("[" + error + ", " + handlerError + ", " + error + "]", uncaught.toString());

        a.lockdown = true;
        try {
            a.setErrorHandler(handled::add);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Plugins can't be changed anymore", expected.getMessage());
        }
    }
}
