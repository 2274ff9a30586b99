/*
 * Holds semantic facts about a method as bit flags in kind, with a getter and a setter per flag,
 * plus a free-form magicValues string that defaults to empty.
 */
package com.huawei.code.complete.bundle;

public class MethodSemanticFeatures {
    /**
     * The flag bits are 1, 2, 4, 8, 16 and 32, so a nullable, pure method has kind 1|8 = 9.
     */
    public static final short NULLABLE = 0x1;
    public static final short NOT_NULLABLE = 0x1 << 1;
    public static final short ID_OR_KEY = 0x1 << 2;
    public static final short PURE = 0x1 << 3;
    public static final short MUTATES_PARAM = 0x1 << 4;
    public static final short MUTATES_THIS = 0x1 << 5;

    /**
     * Public, and written directly by MethodSemanticInfoStorage, which also ORs several kinds
     * together.
     */
    public short kind;
    public boolean isNullable(){
        return (kind & NULLABLE) != 0;
    }
    public boolean isNotNull(){
        return (kind & NOT_NULLABLE) != 0;
    }
    public boolean isId_or_key(){
        return (kind & ID_OR_KEY) != 0;
    }
    public boolean isPure(){
        return (kind & PURE) != 0;
    }
    public boolean isMutatesParam(){
        return (kind & MUTATES_PARAM) != 0;
    }
    public boolean isMutatesThis(){
        return (kind & MUTATES_THIS) != 0;
    }
    public String getMagicValues(){
        return magicValues;
    }
    /**
     * Each setter sets or clears its bit in kind according to its argument.
     */
    public void setNullable(boolean nullable) {
        // Example: with kind 9, setNullable(false) computes 9 & ~1 = 8. The cast back to short is
        // needed because the bit operations yield int.
        kind = (short) (nullable ? kind | NULLABLE : kind & ~NULLABLE);
    }
    public void setNotNull(boolean notNull) {
        kind = (short) (notNull ? kind | NOT_NULLABLE : kind & ~NOT_NULLABLE);
    }
    public void setIdOrKey(boolean idOrKey) {
        kind = (short) (idOrKey ? kind | ID_OR_KEY : kind & ~ID_OR_KEY);
    }
    public void setPure(boolean pure) {
        kind = (short) (pure ? kind | PURE : kind & ~PURE);
    }
    public void setMutatesParam(boolean mutatesParam) {
        kind = (short) (mutatesParam ? kind | MUTATES_PARAM : kind & ~MUTATES_PARAM);
    }
    public void setMutatesThis(boolean mutatesThis) {
        kind = (short) (mutatesThis ? kind | MUTATES_THIS : kind & ~MUTATES_THIS);
    }
    public void setMagicValues(String magicValues){
        this.magicValues = magicValues;
    }

    public String magicValues = "";
}
