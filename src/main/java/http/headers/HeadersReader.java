/*
 * readHeaders calls readLine until it gets an empty line and adds each earlier line leniently to a
 * Headers builder. readLine bounds each strict UTF-8 line by the remaining limit and then
 * subtracts that line's length. The budget is therefore shared by every line this reader reads.
 */
package http.headers;

import okhttp3.Headers;

import java.io.IOException;

import okio.BufferedSource;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Reads header lines from a source, with at most 256 KiB read in total.
 */
public final class HeadersReader {
    /**
     * The Companion holds no members.
     */
    public static final Companion Companion = new Companion(null);
    private final BufferedSource source;
    private long limit;

    public HeadersReader(BufferedSource source) {
        Intrinsics.checkNotNullParameter(source, "source");
        this.source = source;
        // 262144 is 256 × 1024.
        this.limit = 262144;
    }

    /** Reads headers or trailers, terminating when it encounters a blank line. */
    public final Headers readHeaders() throws IOException {
        Headers.Builder result = new Headers.Builder();
        while (true) {
            String line = this.readLine();
            // The blank line ends the block and is not added as a header.
            if (line.length() == 0) break;
            result.addLenient$okhttp(line);
        }
        return result.build();
    }

    public final String readLine() throws IOException {
        // readUtf8LineStrict throws if no line end is found within the remaining limit.
        String line = this.source.readUtf8LineStrict(this.limit);
        // The cost is the line's character count, and the line terminator is not counted. For
        // example, "Host: a" costs 7.
        this.limit -= (long) line.length();
        return line;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
