// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core.io;

import java.io.IOException;
import java.io.InputStream;

public class ByteStreams {

    /**
     * Everything left in the stream.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
