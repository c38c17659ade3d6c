/*
 * Reads and writes any Collection as a JSON array. The factory resolves the element type, gets its
 * adapter from Gson and an ObjectConstructor for the collection type, and combines them in
 * CollectionTypeAdapter. Reading builds a fresh collection through that constructor and adds each
 * element in JSON order. Writing emits elements in the collection's iteration order.
 */
package app.json.adapter;

import java.lang.reflect.Type;
import java.util.Collection;

import reflect.TypeToken;

import stream.JsonReader;
import stream.JsonToken;
import stream.JsonWriter;

import gson.Gson;
import gson.TypeAdapter;
import gson.TypeAdapterFactory;

import internal.$Gson$Types;
import internal.ConstructorConstructor;
import internal.ObjectConstructor;

public final class CollectionTypeAdapterFactory implements TypeAdapterFactory {
    private final ConstructorConstructor constructorConstructor;

    public CollectionTypeAdapterFactory(ConstructorConstructor constructorConstructor) {
        this.constructorConstructor = constructorConstructor;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        Type type = typeToken.getType();
        Class<? super T> rawType = typeToken.getRawType();
        // Types that are not collections get null, so Gson tries its next factory.
        if (!Collection.class.isAssignableFrom(rawType)) {
            return null;
        }

        // Taken from the generic signature, so List<String> gives String.
        Type elementType = $Gson$Types.getCollectionElementType(type, rawType);
        TypeAdapter<?> elementTypeAdapter = gson.getAdapter(TypeToken.get(elementType));
        // Looked up once here and reused for every read by the adapter built below.
        ObjectConstructor<T> constructor = constructorConstructor.get(typeToken);

        TypeAdapter<T> result = new CollectionTypeAdapter(
                gson, elementType, elementTypeAdapter, constructor);
        return result;
    }

    private static final class CollectionTypeAdapter<E> extends TypeAdapter<Collection<E>> {
        private final TypeAdapter<E> elementAdapter;
        private final ObjectConstructor<? extends Collection<E>> constructor;

        public CollectionTypeAdapter(Gson context, Type elementType,
                                     TypeAdapter<E> elementAdapter,
                                     ObjectConstructor<? extends Collection<E>> constructor) {
            this.elementAdapter =
                    new TypeAdapterRuntimeTypeWrapper<E>(context, elementAdapter, elementType);
            this.constructor = constructor;
        }

        @Override
        public Collection<E> read(JsonReader in) {
            // JSON null reads as null, while [] gives an empty collection.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            // Each read gets a new collection; duplicates survive only as far as the collection's
            // add keeps them, so a Set drops them.
            Collection<E> collection = constructor.construct();
            in.beginArray();
            while (in.hasNext()) {
                E instance = elementAdapter.read(in);
                collection.add(instance);
            }
            in.endArray();
            return collection;
        }

        @Override
        public void write(JsonWriter out, Collection<E> collection) {
            if (collection == null) {
                out.nullValue();
                return;
            }

            out.beginArray();
            // Elements, nulls included, go to the element adapter as they are.
            for (E element : collection) {
                elementAdapter.write(out, element);
            }
            out.endArray();
        }
    }

}
