/*
 * Abstract byte store with long offsets: write buffers at an offset, read slices, report length,
 * copy out to a stream.
 */
package stream.bytes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public abstract class ByteStream {

    public abstract void clear();

    public abstract void writeTo(OutputStream stream) throws IOException;

    public abstract ByteBuffer readBuffer(int length, long offset);

    public abstract long getLength();

    public abstract void write(ByteBuffer buffer, long offset);

}
