/*
 * Wraps streams in a compressing or decompressing stream chosen by the single constant Codec,
 * which both methods read. Data written through compressOutputStream decodes with
 * compressInputStream only while both use the same setting.
 */
package io.zennenex.holodesk.utils;

import com.ning.compress.lzf.LZFInputStream;
import com.ning.compress.lzf.LZFOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xerial.snappy.SnappyInputStream;
import org.xerial.snappy.SnappyOutputStream;

public class Compression {
    enum CompressCodec {
        LZF,
        SNAPPY
    }

    public static final CompressCodec Codec = CompressCodec.SNAPPY;

    public static OutputStream compressOutputStream(OutputStream os) throws IOException {
        switch (Codec) {
            case LZF:
                LZFOutputStream sos = new LZFOutputStream(os);
                // With this off, flush() does not end the current LZF block.
                sos.setFinishBlockOnFlush(false);
                return sos;
            case SNAPPY:
                // 65535 is the block size passed to the Snappy stream.
                return new SnappyOutputStream(os, 65535);
        }
        // Java needs a return after a switch with no default.
        return new LZFOutputStream(os);
    }

    public static InputStream compressInputStream(InputStream is) throws IOException {
        switch (Codec) {
            case LZF:
                return new LZFInputStream(is);
            case SNAPPY:
                return new SnappyInputStream(is);

        }
        return new LZFInputStream(is);
    }
}
