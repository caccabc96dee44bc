/*
 * Wraps, for each type Gson asks for, the adapter Gson would otherwise use. Reading runs that
 * adapter first and then the hook, while writing goes straight to it.
 */
package com.brinovo.android.backspin.common.network.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

// Calls onDeserialized() on every deserialized object implementing OnGsonDeserialization.
@SuppressWarnings({"Convert2Diamond", "unchecked"})
public class PostProcessingTypeAdapter implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
        // getDelegateAdapter skips this factory, so the wrapper never wraps itself.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);

        return new TypeAdapter<T>() {

            @SuppressWarnings({"unchecked", "ConstantConditions"})
            @Override
            public T read(final JsonReader in) throws IOException {
                final Object deserialized = delegate.read(in);
                // This runs only after the delegate has built the whole object. A JSON null fails
                // the instanceof and is returned as is.
                if (deserialized instanceof OnGsonDeserialization) {
                    ((OnGsonDeserialization) deserialized).onDeserialized();
                }
                return (T) deserialized;
            }

            @Override
            public void write(final JsonWriter out, final T value) throws IOException {
                delegate.write(out, value);
            }
        };
    }
}
