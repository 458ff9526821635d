/*
 * An OkHttp interceptor that limits how long marked requests may take to produce a response.
 * Requests without the header pass straight through. With the value "1", the header is stripped
 * and a 15-second deadline is scheduled on a shared single-thread executor; when it fires first,
 * it cancels the call. A per-request AtomicBoolean decides whether the deadline or the response
 * wins. Any other header value fails the request.
 */
package expo.modules.networkdiagnostics;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Bounds the setup of requests marked with {@link #HEADER} to 15 seconds. */
public final class TransientWebSocketSetupInterceptor implements Interceptor {
    public static final String HEADER = "X-Syvero-Transient-Connect";
    private final ScheduledExecutorService deadlines;
    public static final TransientWebSocketSetupInterceptor INSTANCE =
        new TransientWebSocketSetupInterceptor(newDeadlines());

    TransientWebSocketSetupInterceptor(ScheduledExecutorService executor) {
        deadlines = executor;
    }

    /** Single daemon thread that fires setup deadlines. */
    private static ScheduledThreadPoolExecutor newDeadlines() {
        // The thread is a daemon, so pending deadlines never keep the JVM alive.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, "exampleco-transient-ws-setup");
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled deadlines leave the queue at once instead of sitting there until their 15
        // seconds run out.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String policy = request.header(HEADER);
        if (policy == null) {
            return chain.proceed(request);
        }
        Request forwarded = request.newBuilder().removeHeader(HEADER).build();
        if (!"1".equals(policy)) {
            throw new IOException("Unsupported transient WebSocket setup policy");
        }

        Call call = chain.call();
        // Whichever side first flips this from true to false wins: the timer cancels the call, or
        // the completed request keeps its response.
        AtomicBoolean setup = new AtomicBoolean(true);
        ScheduledFuture<?> deadline = deadlines.schedule(() -> {
            if (setup.compareAndSet(true, false)) call.cancel();
        }, 15, TimeUnit.SECONDS);
        try {
            Response response = chain.proceed(forwarded);
            // The timer got here first and has already cancelled the call, so any response is
            // closed and reported as a timeout.
            if (!setup.compareAndSet(true, false)) {
                if (response.body() != null) response.close();
                throw new SocketTimeoutException("Transient WebSocket setup deadline exceeded");
            }
            return response;
        } finally {
            // Disarm the deadline once setup has finished or failed.
            setup.set(false);
            // cancel(false) does not interrupt a deadline that is already running; that task then
            // finds the flag false and does nothing.
            deadline.cancel(false);
        }
    }
}
