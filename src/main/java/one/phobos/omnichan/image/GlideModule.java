/*
 * Registers with Glide an OkHttp loader for GlideUrl models whose client wraps each response body
 * so reads report byte progress, and sends that progress to per-URL listeners on the main thread.
 * Callers register a ProgressUpdater for a URL string with listen and drop it with forget.
 * ProgressDispatcher's maps are static, so every request shares them, keyed by the request's
 * HttpUrl.toString(); the string given to listen must match that form. Each read on a wrapped body
 * goes from ProgressResponseBody's forwarding source to ProgressDispatcher.onProgress, which
 * throttles by the updater's granularity and posts updates to a main-looper Handler.
 */
package one.phobos.omnichan.image;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class GlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        // Starts from MODERN_TLS but enables every TLS version and cipher suite the platform
        // offers; the list holds only this spec, so the client gets no cleartext spec.
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).allEnabledTlsVersions()
                .allEnabledCipherSuites().build();
        List<ConnectionSpec> specs = Collections.singletonList(spec);
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectionSpecs(specs).addInterceptor(
                new Interceptor() {
                    @Override public Response intercept(Interceptor.Chain chain) throws IOException {
                        Request request = chain.request();

                        // The body is wrapped after the response arrives, so progress counts body
                        // bytes only, not headers.
                        Response response = chain.proceed(request);
                        // A new dispatcher per response; its listener and progress maps are
                        // static, so state is shared across all of them.
                        ProgressDispatcher progressDispatcher = new ProgressDispatcher();
                        return response.newBuilder()
                                .body(new ProgressResponseBody(request.url(), response.body(),
                                        progressDispatcher))
                                .build();
                    }
                });
        OkHttpClient client = builder.build();
        // Replacing the GlideUrl-to-InputStream loader sends every such Glide load through this
        // client and its interceptor.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }

    /**
     * Drops both the listener and the last notified progress bucket for the URL.
     */
    public static void forget(String url) {
        ProgressDispatcher.forget(url);
    }

    public static void listen(String url, ProgressUpdater progressUpdater) {
        ProgressDispatcher.listen(url, progressUpdater);
    }

    private interface UrlProgressCallback {
        void onProgress(HttpUrl url, long bytesRead, long expectedLength);
    }

    private static class ProgressResponseBody extends ResponseBody {
        private final HttpUrl url;
        private final ResponseBody delegate;
        private final UrlProgressCallback listener;
        private BufferedSource progressSource;

        ProgressResponseBody(HttpUrl url, ResponseBody delegate, UrlProgressCallback listener) {
            this.url = url;
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() {
            return delegate.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The wrapped source is built once and reused, so repeated source() calls continue the
            // same byte count instead of restarting it.
            if (null == progressSource) {
                progressSource = Okio.buffer(wrapSource(delegate.source()));
            }
            return progressSource;
        }

        private Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    long fullLength = delegate.contentLength();
                    // At end of stream the total is set to the full length, so the listener sees
                    // read equal to expected. Example: reads of 1000 bytes each on a 3000-byte
                    // body report 1000, 2000, 3000, and EOF reports 3000 again.
                    if (bytesRead == -1) {
                        totalBytesRead = fullLength;
                    } else {
                        totalBytesRead += bytesRead;
                    }
                    // Called on every read, including the end-of-stream read.
                    listener.onProgress(url, totalBytesRead, fullLength);
                    return bytesRead;
                }
            };
        }
    }

    private static class ProgressDispatcher implements UrlProgressCallback {

        /**
         * Synchronized wrappers make each single get, put or remove synchronized across network
         * and caller threads.
         */
        private static final Map<String, ProgressUpdater> LISTENERS = Collections.synchronizedMap(new HashMap<>());
        /**
         * Holds, per URL, the last progress bucket that triggered a notification.
         */
        private static final Map<String, Long> PROGRESSES = Collections.synchronizedMap(new HashMap<>());
        private final Handler handler;

        ProgressDispatcher() {
            // Posting through a main-looper handler makes update run on the main thread.
            handler = new Handler(Looper.getMainLooper());
        }

        static void forget(String url) {
            LISTENERS.remove(url);
            PROGRESSES.remove(url);
        }

        static void listen(String url, ProgressUpdater updater) {
            LISTENERS.put(url, updater);
        }

        @Override
        public void onProgress(HttpUrl url, final long bytesRead, final long expectedLength) {
            String key = url.toString();
            final ProgressUpdater updater = LISTENERS.get(key);
            // Without a listener nothing is tracked, not even a progress bucket.
            if (null == updater) {
                return;
            }
            // On completion the maps are cleared first; the updater was already fetched, so the
            // final update still posts, while the repeated EOF read finds no listener and is
            // dropped.
            if (expectedLength == bytesRead) {
                forget(key);
            }
            if (shouldNotify(key, bytesRead, expectedLength, updater.getGranularityPercentage())) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        updater.update(bytesRead, expectedLength);
                    }
                });
            }
        }

        private boolean shouldNotify(String key, long bytesRead, long expectedLength, float granularity) {
            // Zero granularity, zero bytes read and completion always notify; the zero-bytes test
            // also covers an empty body, where the division below would divide by zero.
            if (granularity == 0 || bytesRead == 0 || expectedLength == bytesRead) {
                return true;
            }
            // Example: granularity 5 and 3000 of 10000 bytes give 30 percent, bucket 6; 3400 bytes
            // stays in bucket 6 and is skipped; 3500 bytes reaches bucket 7 and notifies.
            float percent = 100F * bytesRead / expectedLength;
            long currentProgress = (long)(percent / granularity);
            Long lastProgress = PROGRESSES.get(key);
            if (null == lastProgress || currentProgress != lastProgress) {
                PROGRESSES.put(key, currentProgress);
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * Callbacks arrive on the main thread through ProgressDispatcher's handler.
     */
    public interface ProgressUpdater {
        /**
         * Get the update granularity percentage. For example, if the value is `1.0f`, only progress
         * increased at 1% granularity will notify the update.
         */
        float getGranularityPercentage();

        /**
         * Receives raw byte counts; expectedLength is the response body's contentLength().
         */
        void update(long bytesRead, long expectedLength);
    }
}
