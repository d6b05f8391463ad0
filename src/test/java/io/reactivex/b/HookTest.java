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
        a.dvA = null;
        a.dvB = null;
        a.dvF = null;
        a.dvJ = null;
        a.dvz = null;
        a.dvL = false;
    }

    @Test
    public void hooksPassInputsThroughWhenUnsetAndUseASetHandler() throws Exception {
        Runnable runnable = () -> { };
        Observable<Integer> source = Observable.just(1);
        Scheduler io = Schedulers.io();
        assertSame(runnable, a.z(runnable));
        assertSame(source, a.a(source));
        assertSame(io, a.d(io));
        assertSame(io, a.c(() -> io));

        final Runnable replaced = () -> { };
        final Observable<Integer> other = Observable.just(2);
        a.dvA = r -> replaced;
        a.dvJ = s -> other;
        a.dvF = s -> Schedulers.single();
        a.dvB = c -> Schedulers.computation();
        assertSame(replaced, a.z(runnable));
        assertSame(other, a.a(source));
        assertSame(Schedulers.single(), a.d(io));
        assertSame(Schedulers.computation(), a.c(() -> io));

        a.dvA = r -> {
            throw new IOException("bad hook");
        };
        try {
            a.z(runnable);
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
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        IllegalStateException error = new IllegalStateException("boom");
        a.onError(error);
        assertEquals(1, uncaught.size());

        final List<Throwable> handled = new ArrayList<>();
        a.d(handled::add);
        a.onError(error);
        a.onError(null);
        assertSame(error, handled.get(0));
        assertEquals(NullPointerException.class, handled.get(1).getClass());

        final IllegalArgumentException handlerError = new IllegalArgumentException("handler");
        a.d(e -> {
            throw handlerError;
        });
        a.onError(error);
        assertEquals("[" + error + ", " + handlerError + ", " + error + "]", uncaught.toString());

        a.dvL = true;
        try {
            a.d(handled::add);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Plugins can't be changed anymore", expected.getMessage());
        }
    }
}
