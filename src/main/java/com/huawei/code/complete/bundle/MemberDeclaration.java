/*
 * Reads the name, type and modifier flags of a method or field record stored at a fixed address in
 * a bundle's pool, and packs reflection modifiers into the one-byte flag set used there.
 */
package com.huawei.code.complete.bundle;

import java.lang.reflect.Modifier;

import javax.annotation.Nullable;

/**
 * Adapter-like class allowing access to method and field data stored in class
 * data structure.
 */
public class MemberDeclaration extends BundleMember {

    /**
     * Bit flags for the modifier byte are STATIC 1, FINAL 2, PROTECTED 4, PUBLIC 8, LOCAL 16 and
     * PRIVATE 32, so a public static final member encodes as 8|1|2 = 11.
     */
    public static final byte STATIC = 1;
    public static final byte FINAL = 1 << 1;
    public static final byte PROTECTED = 1 << 2;
    public static final byte PRIVATE = 1 << 5;
    public static final byte PUBLIC = 1 << 3;
    public static final byte LOCAL = 1 << 4;
    static byte encodeModifiers(int modifiers) {
        byte result = 0;
        if (Modifier.isPublic(modifiers)) result |= PUBLIC;
        if (Modifier.isProtected(modifiers)) result |= PROTECTED;
        if (Modifier.isPrivate(modifiers)) result |= PRIVATE;
        if (Modifier.isFinal(modifiers)) result |= FINAL;
        if (Modifier.isStatic(modifiers)) result |= STATIC;
        if (Modifier.isStrict(modifiers)) result |= LOCAL;
        return result;
    }

    /**
     * Record layout relative to the member address: a 4-byte name reference at 0, a 4-byte type
     * reference at 4, the modifier byte at 8, and subclass-specific data from 9.
     */
    public static final int NAME_OFFSET = 0;
    protected static final int TYPE_OFFSET = 4;
    public static final int MODIFIER_OFFSET = 8;
    protected static final int EXTRA_OFFSET = 9;

    public boolean isLocal() {
        return getModifier(MODIFIER_OFFSET, LOCAL);
    }

    public MemberDeclaration(@Nullable Bundle owner, int address) {
        super(owner, address);
    }

    public String getName() {
        return getString(NAME_OFFSET);
    }

    public String getType() {
        return getString(TYPE_OFFSET);
    }

    /**
     * Reads the raw type reference straight from the pool without building a declaration object.
     */
    static int getTypeInt(Bundle bundle, int address) {
        return bundle.pool.getInt(address + TYPE_OFFSET);
    }

    public boolean isStatic() {
        return getModifier(MODIFIER_OFFSET, STATIC);
    }

    public final boolean isFinal() {
        return getModifier(MODIFIER_OFFSET, FINAL);
    }

    public final boolean isPublic() {
        return getModifier(MODIFIER_OFFSET, PUBLIC);
    }

    public final boolean isProtected() {
        return getModifier(MODIFIER_OFFSET, PROTECTED);
    }

    public final boolean isPrivate() {
        return getModifier(MODIFIER_OFFSET, PRIVATE);
    }

    public int addr() {
        return address;
    }
}
