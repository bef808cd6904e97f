/*
 * Encodes one object tree as JSON onto a shared JsonWriter. add(Object) tries an object encoder,
 * then a value encoder, then a built-in rule for the value's type, recursing into arrays,
 * collections and maps. Object encoders call back the named add methods to fill the open object.
 * nested opens a sub-object served by a child context that shares the same writer. Only one child
 * is open at a time: a later write through the parent, or the end of the enclosing object, closes
 * it and marks it inactive so it refuses further writes. flush must run last so that a still-open
 * child gets closed.
 */
package com.google.firebase.encoders.h;

import android.util.Base64;
import android.util.JsonWriter;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes one value as JSON, using the registered object encoders (which add named fields) and value
 * encoders (which add a single value); strings, numbers, booleans, byte arrays (Base64), arrays,
 * collections, maps, enums and null are written directly when no encoder is registered for them.
 */
final class JsonValueObjectEncoderContext implements ObjectEncoderContext, ValueEncoderContext {
  private final JsonWriter jsonWriter;
  /**
   * Encoders are looked up by exact runtime class, so a subclass of a registered type does not
   * match and falls through to the built-in rules.
   */
  private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
  private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
  // The object opened by nested(); it is ended as soon as this context writes again.
  private JsonValueObjectEncoderContext child;
  /**
   * Only the parent's endChild clears this flag, so a root context stays active for its whole
   * life.
   */
  private boolean active = true;

  JsonValueObjectEncoderContext(Writer writer, Map<Class<?>, ObjectEncoder<?>> objectEncoders,
      Map<Class<?>, ValueEncoder<?>> valueEncoders) {
    this.jsonWriter = new JsonWriter(writer);
    // Lenient, so that a lone string, number or boolean is a valid document too.
    this.jsonWriter.setLenient(true);
    this.objectEncoders = objectEncoders;
    this.valueEncoders = valueEncoders;
  }

  /**
   * A child writes through the parent's writer and encoders, and it starts active with no child of
   * its own.
   */
  private JsonValueObjectEncoderContext(JsonValueObjectEncoderContext parent) {
    this.jsonWriter = parent.jsonWriter;
    this.objectEncoders = parent.objectEncoders;
    this.valueEncoders = parent.valueEncoders;
  }

  @SuppressWarnings("unchecked")
  JsonValueObjectEncoderContext add(Object o) throws IOException, EncodingException {
    // Null is written at once, with no encoder lookup.
    if (o == null) {
      jsonWriter.nullValue();
      return this;
    }
    ObjectEncoder<Object> objectEncoder = (ObjectEncoder<Object>) objectEncoders.get(o.getClass());
    if (objectEncoder != null) {
      jsonWriter.beginObject();
      objectEncoder.encode(o, this);
      // Closes any sub-object that the encoder's last nested call left open, so the closing brace
      // below ends this object and not that one.
      endChild();
      jsonWriter.endObject();
      return this;
    }
    ValueEncoder<Object> valueEncoder = (ValueEncoder<Object>) valueEncoders.get(o.getClass());
    if (valueEncoder != null) {
      valueEncoder.encode(o, this);
    } else if (o instanceof String) {
      jsonWriter.value((String) o);
    } else if (o instanceof Number) {
      jsonWriter.value((Number) o);
    } else if (o instanceof Boolean) {
      jsonWriter.value((Boolean) o);
    } else if (o instanceof byte[]) {
      add((byte[]) o);
    } else if (o.getClass().isArray()) {
      jsonWriter.beginArray();
      // Reflection covers primitive arrays too; each int or double element comes back boxed and
      // takes the Number branch.
      for (int i = 0; i < Array.getLength(o); i++) {
        add(Array.get(o, i));
      }
      jsonWriter.endArray();
    } else if (o instanceof Collection) {
      jsonWriter.beginArray();
      for (Object element : (Collection<?>) o) {
        add(element);
      }
      jsonWriter.endArray();
    } else if (o instanceof Map) {
      jsonWriter.beginObject();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
        // Keys go through String.valueOf, so a null key becomes the name "null", and two keys with
        // equal text produce duplicate names.
        jsonWriter.name(String.valueOf(entry.getKey()));
        add(entry.getValue());
      }
      jsonWriter.endObject();
    } else if (o instanceof Enum) {
      jsonWriter.value(((Enum<?>) o).name());
    } else {
      // Any other type with no registered encoder fails the whole encoding here.
      throw new EncodingException("No encoder registered for " + o.getClass().getName());
    }
    return this;
  }

  /** Ends any open nested object and flushes; the caller's Writer stays open. */
  void flush() throws IOException {
    endChild();
    jsonWriter.flush();
  }

  @Override
  public JsonValueObjectEncoderContext add(String name, Object value)
      throws IOException, EncodingException {
    // name goes through writable, which closes a previous sibling's nested object before the new
    // name is written.
    name(name);
    return add(value);
  }

  @Override
  public JsonValueObjectEncoderContext add(String name, double value)
      throws IOException, EncodingException {
    name(name).value(value);
    return this;
  }

  @Override
  public JsonValueObjectEncoderContext add(String name, int value)
      throws IOException, EncodingException {
    name(name).value(value);
    return this;
  }

  @Override
  public JsonValueObjectEncoderContext add(String name, long value)
      throws IOException, EncodingException {
    name(name).value(value);
    return this;
  }

  @Override
  public JsonValueObjectEncoderContext add(String name, boolean value)
      throws IOException, EncodingException {
    name(name).value(value);
    return this;
  }

  @Override
  public ObjectEncoderContext nested(String name) throws IOException {
    // name has already closed any earlier child via writable, so replacing the field here leaves
    // no object open.
    name(name).beginObject();
    child = new JsonValueObjectEncoderContext(this);
    return child;
  }

  @Override
  public JsonValueObjectEncoderContext add(String value)
      throws IOException, EncodingException {
    writable().value(value);
    return this;
  }

  @Override
  public JsonValueObjectEncoderContext add(double value)
      throws IOException, EncodingException {
    writable().value(value);
    return this;
  }

  @Override
  public JsonValueObjectEncoderContext add(int value)
      throws IOException, EncodingException {
    writable().value(value);
    return this;
  }

  @Override
  public JsonValueObjectEncoderContext add(long value)
      throws IOException, EncodingException {
    writable().value(value);
    return this;
  }

  @Override
  public JsonValueObjectEncoderContext add(boolean value)
      throws IOException, EncodingException {
    writable().value(value);
    return this;
  }

  @Override
  public JsonValueObjectEncoderContext add(byte[] bytes)
      throws IOException, EncodingException {
    if (bytes == null) {
      writable().nullValue();
    } else {
      writable().value(Base64.encodeToString(bytes, Base64.NO_WRAP));
    }
    return this;
  }

  private JsonWriter name(String name) throws IOException {
    return writable().name(name);
  }

  // A context whose parent has written since nested() would write into the wrong object.
  private JsonWriter writable() throws IOException {
    // Example: after nested("a") returns c and the parent then adds "b", c is inactive and any add
    // on c throws here.
    if (!active) {
      throw new IllegalStateException("This nested context was closed by a later write to its parent");
    }
    endChild();
    return jsonWriter;
  }

  private void endChild() throws IOException {
    if (child != null) {
      // Grandchildren are closed first, so the braces end from innermost to outermost.
      child.endChild();
      child.active = false;
      child = null;
      jsonWriter.endObject();
    }
  }
}
