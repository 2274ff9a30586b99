package com.huawei.code.data.collection.partial.ast;

import com.huawei.code.complete.bundle.NameStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the parse-model nodes. Names are stored as ids in the bundle's NameStorage. Arrays are
 * written as a big-endian int count followed by the elements; a null array is written as count 0
 * and read back as an empty array.
 */
public abstract class ModelElement {

  public abstract void write(@Nonnull DataOutputStream ds) throws IOException;

  public abstract void read(@Nonnull DataInputStream ds) throws IOException;

  /**
   * Package-private on purpose: ASTElement and TypeDeclaration override it without widening.
   */
  abstract NameStorage nameStorage();

  /**
   * Maps the modifier flags of fields and methods (0x1 static, 0x2 public, 0x4 private, 0x8 final)
   * to java.lang.reflect.Modifier bits.
   */
  static int reflectModifiers(byte modifiers) {
    int mode = 0;
    if ((modifiers & 0x1) != 0) {
      mode |= Modifier.STATIC;
    }
    if ((modifiers & 0x2) != 0) {
      mode |= Modifier.PUBLIC;
    }
    if ((modifiers & 0x4) != 0) {
      mode |= Modifier.PRIVATE;
    }
    if ((modifiers & 0x8) != 0) {
      mode |= Modifier.FINAL;
    }
    return mode;
  }

  protected static void writeIntArray(@Nullable int[] values, @Nonnull DataOutputStream ds)
      throws IOException {
    if (values == null) {
      ds.writeInt(0);
      return;
    }
    ds.writeInt(values.length);
    for (int value : values) {
      ds.writeInt(value);
    }
  }

  protected static int[] readIntArray(@Nonnull DataInputStream ds) throws IOException {
    final int[] values = new int[ds.readInt()];
    for (int i = 0; i < values.length; i++) {
      values[i] = ds.readInt();
    }
    return values;
  }

  protected static void writeArray(@Nullable ModelElement[] elements,
      @Nonnull DataOutputStream ds) throws IOException {
    if (elements == null) {
      ds.writeInt(0);
      return;
    }
    ds.writeInt(elements.length);
    for (ModelElement element : elements) {
      element.write(ds);
    }
  }

  /**
   * Each element is created by the factory, so it gets its owner, and then reads itself.
   */
  @SuppressWarnings("unchecked")
  protected static <T extends ModelElement> T[] readArray(@Nonnull DataInputStream ds,
      @Nonnull Class<T> cls, @Nonnull Supplier<T> factory) throws IOException {
    final T[] elements = (T[]) Array.newInstance(cls, ds.readInt());
    for (int i = 0; i < elements.length; i++) {
      final T element = factory.get();
      element.read(ds);
      elements[i] = element;
    }
    return elements;
  }
}
