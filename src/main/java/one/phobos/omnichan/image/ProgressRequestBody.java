/*
 * Wraps an OkHttp RequestBody so that writing it reports upload progress as a whole percent.
 * writeTo streams the delegate through a buffer into a CountingSink, which totals the bytes passed
 * on and calls the listener after each write. Content type and length come from the delegate.
 */
package one.phobos.omnichan.image;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

    private final RequestBody delegate;

    private final ProgressListener listener;

    private CountingSink countingSink;

    public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        // Stays -1 if the delegate throws.
        long contentLength = -1;
        try {
            contentLength = delegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contentLength;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new CountingSink per writeTo, so a repeated write starts counting from zero.
        countingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        delegate.writeTo(bufferedSink);
        // Flushing pushes the buffered tail through the counting sink, so the final progress
        // report and the last bytes reach the real sink before writeTo returns.
        bufferedSink.flush();
    }

    protected final class CountingSink extends ForwardingSink {
        private long bytesWritten = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            // Bytes are counted only after super.write returns, so a write that throws adds
            // nothing.
            super.write(source, byteCount);
            bytesWritten += byteCount;
            // Example: 2,048 of 8,192 bytes reports 25. The length is asked of contentLength() again on every
            // write.
            listener.onProgress((int) (100F * bytesWritten / ProgressRequestBody.this.contentLength()));
        }
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }

}
