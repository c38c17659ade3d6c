/*
 * Read access to a packet's entries, as a raw array or a boxed list.
 */
package app.packet;

import java.util.ArrayList;

/**
 * 定义数组封包对外提供的访问接口。
 */
public interface ArrayPayload {

    int[] getEntries();

    ArrayList<Integer> getEntryList();
}
