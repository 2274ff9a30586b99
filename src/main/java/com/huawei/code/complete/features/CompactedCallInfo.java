package com.huawei.code.complete.features;

import com.huawei.code.complete.bundle.IClassCallStatistics;
import com.huawei.code.data.collection.services.AbstractCallStatistics;
import com.huawei.code.data.collection.services.CallStatisticsV2;
import com.huawei.code.data.collection.services.MethodUseDataSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents use of multiple methods for compute Probability call with some method on some object
 */
public class CompactedCallInfo implements IHasInputFeatures {

    protected short kind = (short) 0;
    protected int parent = 0;
    protected byte method = (byte) 0;
    protected short[] flags;

    /**
     * Constructs new CompactedCallInfo instance
     *
     * @param kind   kind of call
     * @param parent index of type on which usage
     * @param method index of method in corresponding type that was actually used
     * @param flags  flags for all method in that type specifying if method is a good candidate for call
     */
    public CompactedCallInfo(short kind, int parent, byte method, @Nullable short[] flags) {
        this.kind = kind;
        this.parent = parent;
        this.method = method;
        // A null flags array becomes an empty one. The array is copied, so later changes to the
        // caller's array do not reach this instance.
        short[] srcFlags = Optional.ofNullable(flags).orElseGet(() -> new short[0]);
        this.flags = Arrays.copyOf(srcFlags, srcFlags.length);
    }

    /**
     * Reads the fields in exactly the order write emits them: short kind, int parent, byte method,
     * one count byte, then that many shorts. Both methods must change together.
     */
    public CompactedCallInfo(@Nonnull DataInputStream bufferedInputStream) throws IOException {
        Objects.requireNonNull(bufferedInputStream);
        kind = bufferedInputStream.readShort();
        parent = bufferedInputStream.readInt();
        method = bufferedInputStream.readByte();
        // The count is read as a signed byte, so only flag arrays of 0 to 127 entries round-trip
        // through write and this constructor.
        flags = new short[bufferedInputStream.readByte()];
        for (int i = 0; i < flags.length; ++i) {
            flags[i] = bufferedInputStream.readShort();
        }
    }

    /**
     * Gets all features ready for using in neural network
     *
     * @param statistics statistics collector
     * @param useData    data that holds all types available in current context
     * @return feature matrix of 42 rows by 30 columns
     */
    public float[][] getInputFeatures(@Nonnull CallStatisticsV2 statistics, @Nonnull MethodUseDataSet useData) {
        Objects.requireNonNull(statistics);
        Objects.requireNonNull(useData);
        // parent must be a valid index into useData.allTypes.
        String typeName = useData.allTypes.get(parent);
        final AbstractCallStatistics.ClassCallStatistics resolve = statistics.resolve(typeName);
        return getInputFeatures(resolve);
    }

    public float[][] getInputFeatures(@Nullable IClassCallStatistics resolve) {
        return getInputFeatures(resolve, false);
    }

    /**
     * Layout: rows 0 to 8 hold usage ratios, row 9 stays zero, and rows 10 to 41 hold the 32 bits
     * from features. There is one column per flag, so flags.length must not exceed 30. With a null
     * resolve, only the bit rows are filled.
     */
    public float[][] getInputFeatures(@Nullable IClassCallStatistics resolve, boolean isUser) {
        final float[][] input = new float[42][30];
        final List<String> names = resolve == null ? Collections.emptyList() : resolve.names();
        for (int i = 0; i < flags.length; ++i) {
            if (resolve != null) {
                // Positions past the end of names get all-zero statistics, so every ratio for them
                // is 0.
                MethodUsageFeatures methodStatistics = i < names.size() ? resolve.get(names.get(i)) : new MethodUsageFeatures();
                if (isUser) {
                    // The shift is applied to a new instance rather than to the one returned by
                    // resolve.
                    MethodUsageFeatures shifted = new MethodUsageFeatures();
                    shifted.init(methodStatistics);
                    shifted.shiftBackFromUser();
                    methodStatistics = shifted;
                }
                // Avoids division by zero; all-zero counters then give ratios of 0. When isUser is
                // false, this writes to the object returned by resolve.
                if (methodStatistics.callCount == 0) {
                    methodStatistics.callCount = 1;
                }
                // Each counter is divided by callCount, in row order. For example, methodCount 3
                // and callCount 4 give 0.75 in row 1.
                final float[] ratios = new float[]{
                        (float) methodStatistics.constructorCount / (float) methodStatistics.callCount,
                        (float) methodStatistics.methodCount / (float) methodStatistics.callCount,
                        (float) methodStatistics.repeatCount / (float) methodStatistics.callCount,
                        (float) methodStatistics.firstCount / (float) methodStatistics.callCount,
                        (float) methodStatistics.boolCount / (float) methodStatistics.callCount,
                        (float) methodStatistics.nestedCount / (float) methodStatistics.callCount,
                        (float) methodStatistics.finallyCount / (float) methodStatistics.callCount,
                        (float) methodStatistics.rightAssignSide / (float) methodStatistics.callCount,
                        (float) methodStatistics.inReturn / (float) methodStatistics.callCount
                };
                int j = 0;
                for (float r : ratios) input[j++][i] = r;
            }
            final float[] features = features(flags[i]);
            int j = 10;
            for (float feature : features) input[j++][i] = feature;
        }
        return input;
    }

    private float[] features(short flag) {
        // kind in the upper 16 bits, flag in the lower 16 bits
        long mask = ((long) this.kind << 16) + (flag & 0xFFFF);
        BitSet bitSet = BitSet.valueOf(new long[]{mask});
        float[] result = new float[32];
        for (int i = 0; i < 32; ++i) {
            result[i] = bitSet.get(i) ? 1.0f : 0.0f;
        }
        return result;
    }

    /**
     * One-hot target over 30 slots. method -1 maps to slot 0, the same slot as method index 0, so
     * method must lie between -1 and 29.
     */
    public float[] getOutputFeatures() {
        final float[] output = new float[30];
        if (method == -1) {
            output[0] = 1.0f;
        } else {
            output[method] = 1.0f;
        }
        return output;
    }

    /**
     * Stream content of this instance
     *
     * @param out target output stream
     * @throws IOException if case of any IO error
     */
    public final void write(@Nonnull DataOutputStream out) throws IOException {
        Objects.requireNonNull(out);
        out.writeShort(kind);
        out.writeInt(parent);
        out.writeByte(method);
        // Only the low 8 bits of the length are written.
        out.writeByte(flags.length);
        for (short flag : flags) {
            out.writeShort(flag);
        }
    }

}
