/*
 * Builds a TimePacket from a Calendar time, compares it byte by byte, parses it back and checks
 * that a changed checksum byte makes parsing fail.
 */
package protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    @Test
    public void timePacketIsBuiltWithChecksumAndParsedBack() {
        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.MARCH, 5, 14, 30, 15);
        byte[] bytes = new TimePacket(time.getTimeInMillis()).build();

        // After 0x54 come the year as two bytes (high first), the one-based month 3
        // (Calendar.MARCH is 2), then day, hour, minute and second, and finally 0x86, the low byte
        // of the sum 0x186 of the eight bytes before it.
        assertArrayEquals(new byte[] {0x54, 0x07, (byte) 0xE8, 3, 5, 14, 30, 15, (byte) 0x86}, bytes);
        Packet parsed = Packet.parse(bytes);
        assertTrue(parsed instanceof TimePacket);
        assertTrue(parsed.isResponse());

        bytes[8]++;
        assertNull(Packet.parse(bytes));
    }
}
