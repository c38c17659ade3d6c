/*
 * Builds the device-id packet, which is command byte 0x48 followed by a ten-character id and a
 * checksum, and validates received frames of that type by checksum alone. Registering this class
 * also registers DataRecordPacket.
 */
package protocol;

import java.nio.ByteBuffer;

/**
 * DeviceIdPacket包 设备id数据包
 */
public class DeviceIdPacket extends Packet{

    private String deviceId;

    /**
     * 用来判断DeviceIdPacket数据包是否被初始化过，保证只初始化一次。
     */
    public static boolean initialized = false;

    static{
        registerType();
    }

    /**
     * 在类被加载时进行DeviceIdPacket注册
     */
    public static void registerType(){
        if(!initialized){
            register((byte)0x48, DeviceIdPacket.class);
            initialized = true;
        }
        // Runs on every call, outside the guard, so registering this type also loads
        // DataRecordPacket and its 0x44 entry.
        DataRecordPacket.registerType();
    }

    public DeviceIdPacket(){

    }
    /**
     * DeviceIdPacket构造器
     *
     * @param deviceId
     *        设备id值（长度为10）
     *
     */
    public DeviceIdPacket(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * 生成DeviceIdPacket包的byte数组</br>
     *		命令字节0x48 + 设备id + 校验和
     *	@return
     */
    @Override
    public byte[] build() {
        commCode = 0x48;
        // Any id that is null or not exactly 10 characters yields null instead of a frame.
        if(deviceId!=null&&deviceId.length()==10){
            try {
                byte[] dataPacket = new byte[11];
                ByteBuffer fillBuffer = ByteBuffer.wrap(dataPacket);
                fillBuffer.put((byte)0x48);
                // getBytes uses the default charset. If that gives more than 10 bytes, the buffer
                // overflows, the exception is swallowed and build returns null.
                fillBuffer.put(deviceId.getBytes());
                return appendChecksum(dataPacket);
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * 对DeviceIdPacket数据包字节数组进行校验
     */
    @Override
    protected boolean parseBody(byte[] responseData) {
        try{
            if (verifyChecksum(responseData)) {
                return true;
            }
        }catch (Exception e){

        }
        return false;
    }

}
