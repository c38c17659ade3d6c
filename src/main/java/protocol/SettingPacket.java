/*
 * Builds the settings packet, which is command byte 0x55 followed by a two-byte value and a
 * checksum. Received 0x55 frames are accepted on checksum alone, and registering this class also
 * registers StatusPacket.
 */
package protocol;

import java.nio.ByteBuffer;

/**
 * SettingPacket包 设置包
 */
public class SettingPacket extends Packet {

    /**
     * 设置值
     */
    private int value;

    /**
     * 用来判断SettingPacket数据包是否被初始化过，保证只初始化一次。
     */
    public static boolean initialized = false;

    static {
        registerType();
    }

    /**
     * SettingPacket构造器
     */
    public SettingPacket() {
        this.value = 0;
    }

    /**
     * SettingPacket构造器
     *
     * @param value 设置值
     */
    public SettingPacket(int value) {
        this.value = value;
    }

    /**
     * 在类被加载时进行SettingPacket注册
     */

    public static void registerType() {
        if (!initialized) {
            register((byte) 0x55, SettingPacket.class);
            initialized = true;
        }
        // Called on every registration, outside the guard, so loading this class also registers
        // StatusPacket under 0x47.
        StatusPacket.registerType();
    }

    /**
     * 生成SettingPacket包的byte数组</br>
     * 命令字节0x55 + 2字节设置值 + 校验和
     */
    @Override
    public byte[] build() {
        commCode = 0x55;
        try {
            byte[] dataPacket = new byte[3];
            ByteBuffer fillBuffer = ByteBuffer.wrap(dataPacket);
            fillBuffer.put((byte) 0x55);
            // High byte first, keeping only the low 16 bits: 300 becomes 0x01 0x2C, and the
            // checksum 0x55 + 0x01 + 0x2C is 0x82.
            fillBuffer.put((byte) ((value >> 8) & 0xFF));
            fillBuffer.put((byte) ((value) & 0xFF));
            return appendChecksum(dataPacket);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 对SettingPacket数据包字节数组进行校验
     */
    @Override
    protected boolean parseBody(byte[] responseData) {
        try {
            if (verifyChecksum(responseData)) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

}
