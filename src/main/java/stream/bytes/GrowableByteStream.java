/*
 * Byte stream backed by one array, replaced by a larger copy when a write reaches past its end.
 * length counts the bytes in use and may be below the array size; reads and writeTo see only those
 * bytes.
 */
package stream.bytes;

import org.apache.poi.util.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class GrowableByteStream extends ByteStream {
    private long length;
    private byte[] data;

    public GrowableByteStream(byte[] data) {
        this(data, data.length);
    }

    /**
     * Keeps the given array itself; a length below data.length marks the tail as spare room.
     */
    public GrowableByteStream(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    // Grows by at least a quarter of the current size and never by less than 4096 bytes.
    private void grow(long needed_capacity) {
        // Example: a 20000-byte array needing 20100 has its gap of 100 raised to 5000, giving
        // 25000; a 100-byte array needing 150 grows to 4196.
        long difference = needed_capacity - data.length;
        if (difference < (data.length * .25)) {
            difference = (long)(data.length * .25);
        }
        if (difference < 4096) {
            difference = 4096L;
        }

        byte[] new_data = IOUtils.safelyAllocate(data.length + difference, Integer.MAX_VALUE);
        System.arraycopy(this.data, 0, new_data, 0, (int)this.length);
        this.data = new_data;
    }

    @Override
    public void clear() {
        this.data = null;
        this.length = -1L;
    }

    @Override
    public void writeTo(OutputStream stream) throws IOException {
        stream.write(this.data, 0, (int)this.length);
    }

    @Override
    public ByteBuffer readBuffer(int length, long offset) {
        if (offset >= this.length) {
            throw new IndexOutOfBoundsException("Unable to read " + length + " bytes from " + offset + " in stream of length " + this.length);
        }

        // Clips to the bytes in use: 100 bytes at offset 90 of a 120-byte stream gives a 30-byte
        // buffer sharing the array.
        length = (int)Math.min(length, this.length - offset);

        return ByteBuffer.wrap(this.data, (int)offset, length);
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public void write(ByteBuffer buffer, long offset) {
        long needed_capacity = offset + buffer.capacity();

        if (needed_capacity > data.length) {
            grow(needed_capacity);
        }

        buffer.get(this.data, (int)offset, buffer.capacity());

        if (needed_capacity > length) {
            length = needed_capacity;
        }
    }
}
