/*
 * Decodes a tag-4 packet into hex text: load builds a 16-bit value from bytes 3 and 2 and XORs it
 * with 0xD87, and setHex can replace that text.
 */
package packet;

import codec.tags.Encodable;
import codec.tags.TaggedCodec;

public class HexPacket extends TaggedCodec implements Encodable {
    private String hex;

    public HexPacket() {

    }

    public HexPacket(byte[] data) {
        super(data);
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
        tag = 4;
    }

    @Override
    protected void load(byte[] bytes) {
        // Byte 3 is the high byte; for example, bytes[2]=0x34 and bytes[3]=0x12 give 0x1234 ^
        // 0xD87 = 0x1FB3, stored as "1fb3" without leading zeros.
        this.hex = Integer.toHexString((((bytes[3] & 0xFF) << 8) + (bytes[2] & 0xFF)) ^ 0xD87);
    }

    public void requestStatus() {
        setFromBytes(true);
    }

    public void setHex(String hex) {
        this.hex = hex;
    }
}
