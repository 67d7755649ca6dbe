// Stand-in for BigImageViewer's Glide progress support (com.github.piasy.biv.loader.glide): replaces
// Glide's GlideUrl -> InputStream loader with an OkHttp client whose response bodies count the bytes
// read and tell the listener expected for that URL (start, whole percent, finish) on the main thread.
package com.github.piasy.biv.loader.glide;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

public final class GlideProgressSupport {
    private static final Map<String, ProgressListener> LISTENERS = new ConcurrentHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private GlideProgressSupport() {
    }

    /** okHttpClient may be null; its settings are kept otherwise. */
    public static void init(Glide glide, OkHttpClient okHttpClient) {
        OkHttpClient.Builder builder = okHttpClient != null ? okHttpClient.newBuilder() : new OkHttpClient.Builder();
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Response response = chain.proceed(request);
                String url = request.url().toString();
                if (!LISTENERS.containsKey(url) || !response.isSuccessful() || response.body() == null) {
                    return response;
                }
                dispatch(url, -1);
                return response.newBuilder().body(new ProgressBody(url, response.body())).build();
            }
        });
        glide.getRegistry().replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(builder.build()));
    }

    public static void expect(String url, ProgressListener listener) {
        LISTENERS.put(url, listener);
    }

    public static void forget(String url) {
        LISTENERS.remove(url);
    }

    /** progress -1 = download started, 0..100 = percent read, 101 = download finished. */
    private static void dispatch(final String url, final int progress) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                ProgressListener listener = LISTENERS.get(url);
                if (listener == null) {
                    return;
                }
                if (progress < 0) {
                    listener.onDownloadStart();
                } else if (progress > 100) {
                    listener.onDownloadFinish();
                } else {
                    listener.onProgress(progress);
                }
            }
        });
    }

    private static final class ProgressBody extends ResponseBody {
        private final String url;
        private final ResponseBody delegate;
        private BufferedSource source;

        ProgressBody(String url, ResponseBody delegate) {
            this.url = url;
            this.delegate = delegate;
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
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(delegate.source()) {
                    private long read;
                    private int lastPercent = -1;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long n = super.read(sink, byteCount);
                        if (n == -1) {
                            dispatch(url, 101);
                            return n;
                        }
                        read += n;
                        long length = delegate.contentLength();
                        int percent = length > 0 ? (int) (100 * read / length) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            dispatch(url, percent);
                        }
                        return n;
                    }
                });
            }
            return source;
        }
    }

    public interface ProgressListener {
        void onDownloadStart();

        void onProgress(int progress);

        void onDownloadFinish();
    }
}
