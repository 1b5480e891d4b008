/*
 * An OkHttp Interceptor that writes each call to the Logger as separate lines: first the request,
 * then the response or the failure. It passes the response back up the chain untouched. The level
 * can be changed at any time through setLevel, which returns this so it can be chained after the
 * constructor.
 */
package com.quamevio.dair.net;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * Logs each call through the Logger: the request and response lines (BASIC), their headers
 * (HEADERS) and their bodies (BODY). NONE logs nothing.
 */
public class MyHttpLoggingInterceptor implements Interceptor {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    public interface Logger {
        void log(String message);
    }

    private final Logger logger;
    /**
     * volatile so that a level set on one thread is seen by calls running on OkHttp's threads; it
     * starts at NONE, so nothing is logged until setLevel is called.
     */
    private volatile Level level = Level.NONE;

    public MyHttpLoggingInterceptor(Logger logger) {
        this.logger = logger;
    }

    public MyHttpLoggingInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Read once into a local, so a setLevel made during this call cannot mix levels within one
        // request's lines.
        Level level = this.level;
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        boolean logHeaders = level == Level.HEADERS || level == Level.BODY;
        boolean logBody = level == Level.BODY;

        RequestBody requestBody = request.body();
        logger.log("--> " + request.method() + " " + request.url());
        if (logHeaders) {
            logHeaders(request.headers());
        }
        if (logBody && requestBody != null) {
            Buffer buffer = new Buffer();
            // The body is written into a separate Buffer and decoded as UTF-8, whatever its
            // content type.
            requestBody.writeTo(buffer);
            logger.log(buffer.readString(UTF8));
        }
        logger.log("--> END " + request.method());

        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            logger.log("<-- HTTP FAILED: " + e);
            throw e;
        }
        // Elapsed nanoseconds divided by 1,000,000 give whole milliseconds: 2,345,678 ns logs as
        // 2ms.
        long tookMs = (System.nanoTime() - start) / 1000000L;

        logger.log("<-- " + response.code() + " " + response.message() + " " + response.request().url()
                + " (" + tookMs + "ms)");
        if (logHeaders) {
            logHeaders(response.headers());
        }
        if (logBody && response.body() != null) {
            // peekBody with Long.MAX_VALUE copies the whole body into a new ResponseBody, so the
            // body of the returned response is still unread for the caller.
            ResponseBody peek = response.peekBody(Long.MAX_VALUE);
            logger.log(peek.string());
        }
        logger.log("<-- END HTTP");
        return response;
    }

    private void logHeaders(Headers headers) {
        for (int i = 0; i < headers.size(); i++) {
            logger.log(headers.name(i) + ": " + headers.value(i));
        }
    }
}
