package com.galvitor.db.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.ojai.Document;
import org.ojai.Value;
import org.ojai.store.QueryCondition.Op;

/**
 * Stand-in for the document database's client: a condition on documents, a conjunction of
 * comparisons of a field's value with a string.
 */
public class ConditionImpl {
  private final List<String> fields = new ArrayList<>();
  private final List<Op> ops = new ArrayList<>();
  private final List<String> values = new ArrayList<>();

  /** Opens an AND block; conditions here are conjunctions only, so blocks need no record. */
  public ConditionImpl and() {
    return this;
  }

  public ConditionImpl close() {
    return this;
  }

  public ConditionImpl build() {
    return this;
  }

  public ConditionImpl is(String field, Op op, String value) {
    fields.add(field);
    ops.add(op);
    values.add(value);
    return this;
  }

  /** Adds all comparisons of another condition. */
  public ConditionImpl condition(ConditionImpl other) {
    fields.addAll(other.fields);
    ops.addAll(other.ops);
    values.addAll(other.values);
    return this;
  }

  public boolean isEmpty() {
    return fields.isEmpty();
  }

  /** True when every comparison holds; a missing field fails its comparison. */
  public boolean matches(Document document) {
    for (int i = 0; i < fields.size(); i++) {
      Value value = document.getValue(fields.get(i));
      if (value == null) {
        return false;
      }
      int c = String.valueOf(value.getObject()).compareTo(values.get(i));
      switch (ops.get(i)) {
        case LESS: if (c >= 0) return false; break;
        case LESS_OR_EQUAL: if (c > 0) return false; break;
        case EQUAL: if (c != 0) return false; break;
        case NOT_EQUAL: if (c == 0) return false; break;
        case GREATER_OR_EQUAL: if (c < 0) return false; break;
        default: if (c <= 0) return false;
      }
    }
    return true;
  }

  /** The serialized form that parseFrom reads: a count, then field, op and value of each. */
  public ByteBuffer serialize() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      out.writeInt(fields.size());
      for (int i = 0; i < fields.size(); i++) {
        out.writeUTF(fields.get(i));
        out.writeUTF(ops.get(i).name());
        out.writeUTF(values.get(i));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return ByteBuffer.wrap(bytes.toByteArray());
  }

  public static ConditionImpl parseFrom(ByteBuffer buffer) {
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    ConditionImpl condition = new ConditionImpl();
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      for (int n = in.readInt(); n > 0; n--) {
        condition.is(in.readUTF(), Op.valueOf(in.readUTF()), in.readUTF());
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return condition.build();
  }
}
