/*
 * Checks the pump link codec in four parts: the classic frame PacketManager builds and its
 * checksum, BLE replies that TaggedCodec.create maps to classes by their header bytes, history
 * replies with their status and end, and the classic request queue that matches a reply to its
 * head request. The queue is emptied before each test so only that test's own requests can be the
 * head.
 */
package com.lormenix.danar.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import codec.tags.TaggedCodec;
import control.BlePairingRequest;
import control.BolusDeliveryStatus;
import device.AlarmCodePacket;
import device.BolusCompletePacket;
import device.BolusProgressPacket;
import device.MissedBolusPacket;
import device.protocol.BolusHistoryMessage;
import device.protocol.DeviceSettingsMessage;
import device.protocol.HistoryRequestMessage;
import device.protocol.OneByteCommand;
import device.protocol.SingleValueMessage;
import device.protocol.StatusMessage;

@RunWith(RobolectricTestRunner.class)
public class PumpLinkTest {
    private PacketManager packetManager;

    @Before
    public void setUp() {
        packetManager = PacketManager.getInstance(RuntimeEnvironment.getApplication());
        packetManager.clearQueue();
    }

    private static byte[] bytes(int... values) {
        // Casts each int to a byte so values above 0x7F can be written unsigned: 0xF1 is stored as
        // -15.
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void classicFrameCarriesCommandPayloadAndCrcAfterIt() {
        byte[] frame = packetManager.buildPacket(0x4301, new BolusHistoryMessage(24, 3, 4, 0, 0, 0).toBytes());

        // The asserted frame has two 0x7E starts, then the length 9 (0xF1, the command bytes 0x43
        // 0x01 and the six payload bytes), the payload, two checksum bytes and two 0x2E ends.
        assertArrayEquals(bytes(0x7E, 0x7E, 9, 0xF1, 0x43, 0x01, 24, 3, 4, 0, 0, 0, 0x4A, 0x6B, 0x2E, 0x2E), frame);
        // Checks the checksum function on its own, over the nine ASCII digits 1 to 9.
        assertEquals(0x31C3, PacketManager.checksum("123456789".getBytes(), 9));
    }

    @Test
    public void bleRepliesDecodeToTheClassOfTheirRequest() {
        TaggedCodec[] requests = {new packet.StatusPacket(), new SingleValueMessage(), new OneByteCommand(1),
                new StatusMessage(), new HistoryRequestMessage(0, 1, 1, 0, 0, 0), new BlePairingRequest(),
                new BolusDeliveryStatus(7, 24, 3, 4, 10, 30, 0, 67, 40), new app.bluetooth.packet.StatusPacket(),
                new pump.packet.ClockPacket(), new app.packet.ValuePacket105()};
        for (TaggedCodec request : requests) {
            // Each reply is 100 bytes with 0xB2 first, the request's getTag() second and the rest
            // zero; create must pick the request's class and mark the result as built from bytes.
            byte[] reply = new byte[100];
            reply[0] = (byte) 0xB2;
            reply[1] = (byte) request.getTag();
            TaggedCodec decoded = TaggedCodec.create(reply);
            assertEquals(request.getClass(), decoded.getClass());
            assertTrue(decoded.isFromBytes());
        }
        // 0xC3 replies are told apart by their second byte, 1 to 4, each mapped to its own packet
        // class.
        assertTrue(TaggedCodec.create(bytes(0xC3, 1, 0, 0)) instanceof BolusCompletePacket);
        assertTrue(TaggedCodec.create(bytes(0xC3, 2, 0, 0)) instanceof BolusProgressPacket);
        assertTrue(TaggedCodec.create(bytes(0xC3, 3, 5)) instanceof AlarmCodePacket);
        assertTrue(TaggedCodec.create(bytes(0xC3, 4, 1, 2, 3, 4)) instanceof MissedBolusPacket);
    }

    @Test
    public void historyRepliesCarryRecordStatusAndEnd() {
        DeviceSettingsMessage record = (DeviceSettingsMessage) TaggedCodec.create(bytes(0xB2, 0x1F, 2, 24, 3, 4, 10, 30, 0, 'B', 0x01, 0x2C));
        // getPayload is everything after the two header bytes; a reply with only a status byte
        // gives that status, and only a lone status of 0 marks the end.
        assertArrayEquals(bytes(2, 24, 3, 4, 10, 30, 0, 'B', 0x01, 0x2C), record.getPayload());
        assertEquals(0, record.getStatus());
        assertFalse(record.isDone());
        DeviceSettingsMessage failed = (DeviceSettingsMessage) TaggedCodec.create(bytes(0xB2, 0x1F, 5));
        assertEquals(5, failed.getStatus());
        assertFalse(failed.isDone());
        assertTrue(((DeviceSettingsMessage) TaggedCodec.create(bytes(0xB2, 0x1F, 0))).isDone());

        // Classic: the record's type byte 1 (bolus) is stored as 2, the code used over BLE.
        BolusHistoryMessage request = new BolusHistoryMessage(24, 3, 4, 0, 0, 0);
        packetManager.addToQueue(request);
        // The classic record, sent under command 0x4301 with type byte 1, comes back with 2 in
        // that place and the rest unchanged.
        DeviceSettingsMessage classic = (DeviceSettingsMessage) packetManager.parseResponse(
                packetManager.buildPacket(0x4301, bytes(1, 24, 3, 4, 10, 30, 0, 'B', 0x01, 0x2C)));
        assertArrayEquals(bytes(2, 24, 3, 4, 10, 30, 0, 'B', 0x01, 0x2C), classic.getPayload());
        assertFalse(classic.isDone());
        // A 0x4300 frame with no payload returns the queued request itself and marks it done.
        assertSame(request, packetManager.parseResponse(packetManager.buildPacket(0x4300, null)));
        assertTrue(request.isDone());
    }

    @Test
    public void classicQueueCompletesOnlyTheHeadWithItsOwnReply() {
        SingleValueMessage first = new SingleValueMessage();
        OneByteCommand second = new OneByteCommand(1);
        packetManager.addToQueue(first);
        packetManager.addToQueue(second);

        // A 0x3001 reply while first is the head gives null and leaves both queued; first then
        // takes its 0xF0F2 reply with value 3, and the same 0x3001 frame now completes second.
        assertNull(packetManager.parseResponse(packetManager.buildPacket(0x3001, bytes(1))));
        assertSame(first, packetManager.parseResponse(packetManager.buildPacket(0xF0F2, bytes(3))));
        assertEquals(3, first.getValue());
        assertTrue(first.isFromBytes());
        assertSame(second, packetManager.parseResponse(packetManager.buildPacket(0x3001, bytes(1))));
        assertEquals(0, second.getSecondary());
    }
}
