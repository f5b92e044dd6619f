/*
 * Defines how one Java type is written to and read from a JSON stream, through the abstract write
 * and read methods. nullSafe wraps an adapter so that JSON null is handled before the wrapped
 * adapter is called. toJsonTree runs write against an in-memory tree writer to build a JsonElement
 * instead of text.
 */
package json.core;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import json.core.stream.JsonParseException;
import json.core.stream.JsonReader;
import json.core.stream.JsonToken;
import json.core.stream.JsonWriter;

public abstract class TypeAdapter<T> {

  public abstract void write(JsonWriter out, T value) throws IOException;

  public abstract T read(JsonReader in)
          throws JsonParseException, MalformedURLException, UnknownHostException;

  /**
   * The returned adapter delegates to this one except for nulls: it consumes a NULL token and
   * returns null on read, and writes a null value on write.
   */
  public final TypeAdapter<T> nullSafe() {
    return new TypeAdapter<T>() {
      @Override
      public T read(JsonReader reader) throws JsonParseException, MalformedURLException, UnknownHostException {
        if (reader.peek() == JsonToken.NULL) {
          reader.nextNull();
          return null;
        }
        return TypeAdapter.this.read(reader);
      }

      @Override
      public void write(JsonWriter writer, T value) throws IOException {
        if (value == null) {
          writer.nullValue();
          return;
        }
        TypeAdapter.this.write(writer, value);
      }
    };
  }

  public final JsonElement toJsonTree(T value) {
    try {
      // The tree writer collects the output of write as an element tree, which get returns once
      // writing is done.
      com.google.gson.internal.bind.JsonTreeWriter jsonWriter = new com.google.gson.internal.bind.JsonTreeWriter();
      write(jsonWriter, value);
      return jsonWriter.get();
    } catch (IOException e) {
      // IOException is checked, so it is rethrown wrapped in the unchecked JsonIOException.
      throw new JsonIOException(e);
    }
  }

}
