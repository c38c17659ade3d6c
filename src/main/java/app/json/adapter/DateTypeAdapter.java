/*
 * Converts java.util.Date to and from JSON strings. The constructor fills formats in a fixed
 * order: US locale first, the default locale only when it differs from US, and on Java 9 or later
 * a US format from PreJava9DateFormatProvider. Reading tries these in that order and falls back to
 * ISO 8601. Writing always uses the first, US format.
 */
package app.json.adapter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.gson.internal.bind.util.ISO8601Utils;

import com.google.gson.reflect.TypeToken;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import com.google.gson.internal.JavaVersion;
import com.google.gson.internal.PreJava9DateFormatProvider;

/**
 * Adapter for java.util.Date. Although this class appears stateless, it is not.
 * DateFormat captures its time zone and locale when it is created, which gives
 * this class state. DateFormat isn't thread safe either, so this class has
 * to synchronize its read and write methods.
 */
public final class DateTypeAdapter extends TypeAdapter<Date> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // Only an exact Date raw type matches; subclasses get null. Each request gets a new
            // adapter with its own formats.
            return typeToken.getRawType() == Date.class
                    ? (TypeAdapter<T>) new DateTypeAdapter()
                    : null;
        }
    };

    /**
     * Order matters: parseDate takes the first format that succeeds, and write uses only the first
     * entry.
     */
    private final List<DateFormat> formats = new ArrayList<DateFormat>();

    public DateTypeAdapter() {

        formats.add(DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US));

        if (!Locale.getDefault().equals(Locale.US)) {
            formats.add(DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT));
        }
        if (JavaVersion.isJava9OrLater()) {
            formats.add(PreJava9DateFormatProvider.getUSDateTimeFormat(DateFormat.DEFAULT, DateFormat.DEFAULT));
        }
    }

    /**
     * A ParseException just moves on to the next format; only the ISO 8601 attempt can end the
     * call with an error.
     */
    private synchronized Date parseDate(String s) {
        for (DateFormat dateFormat : formats) {
            try {
                return dateFormat.parse(s);
            } catch (ParseException ignored) {
            }
        }
        try {
            return ISO8601Utils.parse(s, new ParsePosition(0));
        } catch (ParseException e) {
            // The failure carries the original string and the last ParseException.
            throw new JsonSyntaxException(s, e);
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        // read itself is not synchronized; the lock is taken inside parseDate.
        return parseDate(in.nextString());
    }

    @Override
    public synchronized void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }

        // Always the US format, so written text does not depend on the default locale and is read
        // back by the first parser.
        out.value(formats.get(0).format(value));
    }
}
