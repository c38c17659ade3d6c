/*
 * A request packet with tag 0xFF that has no fields of its own. A reply parsed through the
 * raw-byte constructor leaves its status byte in result, and startSession only calls
 * setFromBytes(true).
 */
package control;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

/**
 * Keep-alive and session check (tag 0xFF) without a payload. The reply carries one result byte at
 * offset 2; 0 means the pump accepts the session.
 */
public class BlePairingRequest extends TaggedCodec implements Encodable {
    private int result;

    public BlePairingRequest() {
    }

    public BlePairingRequest(byte[] raw) {
        super(raw);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    @Override
    public byte[] encode() {
        return null;
    }

    @Override
    protected void init() {
        tag = 0xFF;
    }

    @Override
    protected void load(byte[] raw) {
        // Reads just the unsigned byte at offset 2; this class does not parse the bytes before it.
        result = readUnsigned(copyRange(raw, 2, 1));
    }

    public int getResult() {
        return result;
    }

    public void setValue(int result) {
        this.result = result;
    }

    public void startSession() {
        setFromBytes(true);
    }
}
