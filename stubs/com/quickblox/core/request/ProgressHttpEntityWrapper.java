// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core.request;

import com.quickblox.core.QBProgressCallback;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * An entity whose content, as it is read, reports the percentage read so far (when the length is known).
 */
public class ProgressHttpEntityWrapper extends HttpEntityWrapper {

    private final QBProgressCallback progressCallback;

    public ProgressHttpEntityWrapper(HttpEntity entity, QBProgressCallback progressCallback) {
        super(entity);
        this.progressCallback = progressCallback;
    }

    @Override
    public InputStream getContent() throws IOException {
        final long length = getContentLength();
        return new FilterInputStream(super.getContent()) {
            private long read;

            @Override
            public int read() throws IOException {
                int b = super.read();
                count(b < 0 ? 0 : 1);
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int max) throws IOException {
                int n = super.read(buffer, offset, max);
                count(Math.max(n, 0));
                return n;
            }

            private void count(int n) {
                read += n;
                if (n > 0 && length > 0) {
                    progressCallback.onProgressUpdate((int) (read * 100 / length));
                }
            }
        };
    }
}
