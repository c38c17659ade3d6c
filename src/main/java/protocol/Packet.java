/*
 * Base of every protocol packet and owner of the static registry that maps a command byte to its
 * packet class. Each subclass registers itself from its static initializer. parse looks up the
 * first byte of a received frame, creates that class reflectively, marks it as a response and lets
 * its parseBody validate and decode it. Frames end in a one-byte additive checksum, which
 * appendChecksum adds when building and verifyChecksum recomputes when parsing.
 */
package protocol;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Packet类是通信数据包的基类，每一个实际的数据包必须扩展此类。
 *
 */
public abstract class Packet {

    /**
     * registry实例是一个用来存放通信指令和对应的数据包类数据结构
     */
    public static HashMap<Byte, Class<? extends Packet>> registry;

    /**
     * Command byte; parse sets it from the frame, and each build sets it before encoding.
     */
    protected int commCode;

    /**
     * Received frame bytes, kept only for the hex dump in toString.
     */
    private byte[] rawPacket = null;

    private boolean response = false;

    public Packet() {

    }

    /**
     * Integer.toHexString sign-extends negative bytes, so -86 gives "ffffffaa", which is trimmed
     * to "aa"; single digits get a leading zero. Each byte is preceded by a space, as in " 58 55".
     */
    private String toHex(byte[] barray, int size) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < size; i++) {
            String hex = Integer.toHexString(barray[i]);
            if (hex.length() < 2) {
                int count = 2 - hex.length();
                for (int j = 0; j < count; j++) {
                    hex = "0" + hex;
                }
            } else {
                hex = hex.substring(hex.length() - 2);
            }

            result.append(" ");
            result.append(hex);

        }
        return result.toString().toUpperCase();
    }

    /**
     * 将通信指令和其对应的数据包类写到registry中
     *
     * @param commCode 通信指令
     * @param clazz    对应的数据包类
     */
    public static void register(byte commCode, Class<? extends Packet> clazz) {
        if (registry == null) {
            registry = new HashMap<Byte, Class<? extends Packet>>();
        }
        // The first class registered for a code keeps it; later registrations are ignored.
        if (!registry.containsKey(commCode)) {
            registry.put(commCode, clazz);
        }
    }

    /**
     * 将数据包字符串封装成数据包的具体实现类
     *
     * @param responseData 数据包字节数组
     * @return 数据包的具体实现类
     */
    public static Packet parse(byte[] responseData) {
        if (responseData != null && responseData.length > 0) {
            try {
                // Only codes whose subclass has already been initialized are in the registry, so a
                // frame for a type not yet loaded yields null.
                if (registry != null && registry.containsKey(responseData[0])) {
                    // newInstance needs a public no-argument constructor, which every subclass
                    // here has.
                    Packet packet = registry.get(responseData[0]).newInstance();
                    packet.response = true;
                    packet.commCode = responseData[0];
                    packet.rawPacket = responseData;
                    // A failed checksum or decode returns null, as does an empty or unknown frame.
                    if (packet.parseBody(responseData)) {
                        return packet;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 在数据末尾追加校验和
     *
     * @param responseData 数据包字节部分数组
     * @return 完整的数据包的字节数组
     */
    protected byte[] appendChecksum(byte[] responseData) {
        if (responseData != null && responseData.length > 0) {
            byte checksum = 0;
            for (byte b : responseData) {
                // Byte addition wraps modulo 256: 0x58 + 0x55 + 0xAA = 343, leaving 0x57.
                checksum += b;
            }
            byte[] dataPacket = new byte[responseData.length + 1];
            ByteBuffer fill = ByteBuffer.wrap(dataPacket);
            fill.put(responseData);
            fill.put(checksum);
            return dataPacket;
        }
        return null;
    }

    protected int toInt(byte[] data) {
        int dataInt = 0;
        // &0xff 去掉前面多余的1
        if (data != null && data.length >= 1) {
            dataInt |= data[0] & 0xff;
            if (data.length > 1) {
                for (int i = 1, len = data.length; i < len; i++) {
                    // Big-endian and unsigned: {0x01, 0x2C} gives 1*256 + 44 = 300.
                    dataInt = (dataInt * 256) + (data[i] & 0xff);
                }
            }
        }
        return dataInt;
    }

    /**
     * 对数组进行截取操作的函数
     *
     * @param responseData 数据包字节数组
     * @param start        需要截取的开始位置
     * @param size         需要截取的长度
     * @return
     */
    protected byte[] copyRange(byte[] responseData, int start, int size) {
        try {
            byte[] data = new byte[size];
            // An out-of-range start or size throws; the exception is printed and the method
            // returns null, which toInt reads as 0.
            System.arraycopy(responseData, start, data, 0, data.length);

            return data;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 生成数据包的字节数组的抽象函数，
     *
     * @return 数据包生成函数
     */
    public abstract byte[] build();

    /**
     * 返回当前数据包是否为对应的响应包
     */
    public boolean isResponse() {
        return response;
    }

    /**
     * 解析数据包字节数组的抽象函数，不同的数据包各自实现自己的解析逻辑
     *
     * @param responseData 数据包字节数组
     * @return
     */
    protected abstract boolean parseBody(byte[] responseData);

    /**
     * 校验数据包末尾的校验和
     *
     * @param data 数据包字节数组
     * @return
     */
    protected boolean verifyChecksum(byte[] data) {
        boolean isCheckSum = false;
        if (data != null && data.length > 0) {
            byte[] dataPacket = new byte[data.length - 1];
            ByteBuffer fill = ByteBuffer.wrap(dataPacket);
            // Copies all but the last byte and recomputes their sum; the frame is valid when that
            // sum equals the final byte. A one-byte frame leaves nothing to sum, so appendChecksum
            // returns null and the index below throws, which callers catch.
            fill.put(data, 0, data.length - 1);

            byte[] checkData = appendChecksum(dataPacket);
            if (checkData[data.length - 1] == data[data.length - 1]) {
                isCheckSum = true;
            }

        }
        return isCheckSum;
    }

    @Override
    public String toString() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("className", this.getClass().getSimpleName());
            jsonObject.put("isResponse", response);
            String commCodeHex = Integer.toHexString(commCode);
            // Pads a single hex digit, so 0x5 prints as 0x05.
            jsonObject.put("commCode", "0x" + (commCodeHex.length() > 1 ? "" : "0") + commCodeHex);
            if (rawPacket != null && rawPacket.length > 0) {
                jsonObject.put("responsePacket", toHex(rawPacket, rawPacket.length));
            }
            return jsonObject.toString();

        } catch (Exception e) {
            return super.toString();
        }
    }
}
