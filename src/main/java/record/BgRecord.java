/*
 * Stores one blood-glucose reading with an id, a timestamp and a memo, and renders it as JSON text
 * through toString.
 */
package record;

import app.theme.DateUtil;

import org.json.JSONObject;

public class BgRecord {
    private float bg;
    private int id;
    private String memo;
    private long time;

    public BgRecord(int id, float bg, long time, String memo) {
        this.id = id;
        this.bg = bg;
        this.time = time;
        this.memo = memo;
    }

    public float getBg() {
        return this.bg;
    }

    public int getId() {
        return this.id;
    }

    public long getTime() {
        return this.time;
    }

    /**
     * The time is formatted through DateUtil rather than written as raw millis. If building the
     * JSON throws, the default Object string is returned instead, so toString never fails.
     */
    public String toString() {
        try {
            JSONObject out = new JSONObject();
            out.put("id", this.id);
            out.put("bg", this.bg);
            out.put("time", DateUtil.formatTimestamp(this.time));
            out.put("memo", this.memo);
            return out.toString();
        } catch (Exception e) {
            return super.toString();
        }
    }
}
