package http.headers;

import http.Headers;

import java.io.EOFException;

import io.TextSource;

import internal.Checks;
import internal.ConstructorMarker;

/**
 * Reads header lines from a source, with at most 256 KiB read in total.
 */
public final class HeadersReader {
    public static final Companion Companion = new Companion(null);
    private final TextSource source;
    private long limit;

    public HeadersReader(TextSource source) {
        Checks.checkNotNullParameter(source, "source");
        this.source = source;
        // 262144 bytes is 256 * 1024. This one budget is shared by every line this reader reads.
        this.limit = 262144;
    }

    /** Reads headers or trailers, terminating when it encounters a blank line. */
    public final Headers readHeaders() throws EOFException {
        Headers.Builder result = new Headers.Builder();
        while (true) {
            String line = this.readLine();
            // An empty line ends the block and is not added to the headers.
            if (line.length() == 0) break;
            result.addLine(line);
        }
        return result.build();
    }

    public final String readLine() throws EOFException {
        String line = this.source.readLineStrict(this.limit);
        // Each line's length is subtracted, so later lines are read with a smaller limit.
        this.limit -= (long) line.length();
        return line;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker marker) {
            this();
        }
    }
}
