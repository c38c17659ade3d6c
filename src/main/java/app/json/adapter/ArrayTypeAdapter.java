/*
 * Reads and writes Java arrays as JSON arrays. FACTORY accepts array classes and generic array
 * types, gets the component type's adapter from Gson and builds an ArrayTypeAdapter with the
 * component's raw class. Reading collects elements into a list first, because the length is
 * unknown until the closing bracket, then copies them into a new array of that class. Writing
 * walks the array by reflection.
 */
package app.json.adapter;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import reflect.TypeToken;

import stream.JsonReader;
import stream.JsonToken;
import stream.JsonWriter;

import gson.Gson;
import gson.TypeAdapter;
import gson.TypeAdapterFactory;

import internal.$Gson$Types;

public final class ArrayTypeAdapter<E> extends TypeAdapter<Object> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            Type type = typeToken.getType();
            // Any other type gets null, so Gson moves on to its next factory.
            if (!(type instanceof GenericArrayType || type instanceof Class &&
                    ((Class<?>) type).isArray())) {
                return null;
            }

            Type componentType = $Gson$Types.getArrayComponentType(type);
            TypeAdapter<?> componentTypeAdapter =
                    gson.getAdapter(TypeToken.get(componentType));
            // The raw class is needed because Array.newInstance takes a Class; for List<String>[]
            // it is List.class.
            return new ArrayTypeAdapter(
                    gson, componentTypeAdapter, $Gson$Types.getRawType(componentType));
        }
    };

    private final Class<E> componentType;
    private final TypeAdapter<E> elementAdapter;

    public ArrayTypeAdapter(Gson context,
                            TypeAdapter<E> componentTypeAdapter, Class<E> componentType) {
        this.elementAdapter =
                new TypeAdapterRuntimeTypeWrapper<E>(context, componentTypeAdapter, componentType);
        this.componentType = componentType;
    }

    @Override
    public Object read(JsonReader in) {
        // JSON null reads as a null array, while [] gives a zero-length array.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        List<E> list = new ArrayList<E>();
        in.beginArray();
        while (in.hasNext()) {
            E instance = elementAdapter.read(in);
            list.add(instance);
        }
        in.endArray();
        int size = list.size();
        // Array.newInstance and Array.set also handle primitive components by unboxing, so [1,2]
        // fills an int[2]; a null element for a primitive component makes Array.set throw
        // IllegalArgumentException.
        Object array = Array.newInstance(componentType, size);
        for (int i = 0; i < size; i++) {
            Array.set(array, i, list.get(i));
        }
        return array;
    }

    @Override
    public void write(JsonWriter out, Object array) {
        if (array == null) {
            out.nullValue();
            return;
        }

        out.beginArray();
        // Array.getLength and Array.get work on primitive arrays too, boxing each element.
        int length = Array.getLength(array);
        for (int i = 0; i < length; i++) {
            @SuppressWarnings("unchecked")
            E element = (E) Array.get(array, i);
            elementAdapter.write(out, element);
        }
        out.endArray();
    }
}
