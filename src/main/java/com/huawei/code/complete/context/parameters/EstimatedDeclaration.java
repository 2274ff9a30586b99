/*
 * A candidate method declaration scored by a conditional probability, an argument-length
 * probability and a trust value, plus optional per-argument value info keyed by integer. Instances
 * sort by conditionalProbability, highest first. adapt points an existing method-call option at
 * this declaration and can replace its arguments.
 */
package com.huawei.code.complete.context.parameters;

import com.huawei.code.complete.bundle.ArgumentValuesInfo;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.options.MethodAccess;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EstimatedDeclaration implements java.lang.Comparable<EstimatedDeclaration>, java.io.Serializable {
    private static final long serialVersionUID = 3598140028598607490L;
    @SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "Workis. Don't touch it.")
    public final  MethodDeclaration declaration;
    public final double conditionalProbability;
    public final double argLenProbability;
    public final double trustFullness;
    public final Map<Integer, ArgumentValuesInfo> argInfos;

    /**
     * The arguments arrive in a different order from the fields: matchedSum becomes
     * conditionalProbability, and trust comes before argLenProb.
     */
    public EstimatedDeclaration(@Nullable MethodDeclaration declaration, double matchedSum, double trust, double argLenProb, @Nullable Map<Integer, ArgumentValuesInfo> argInfos) {
        this.declaration = declaration;
        this.conditionalProbability = matchedSum;
        this.trustFullness = trust;
        this.argLenProbability = argLenProb;
        this.argInfos = argInfos;
    }

    /**
     * Multiplies by 10 for each parameter whose type string equals the return type. Example:
     * parameters (String, String, int) returning String give 100, and no match gives 1.0. The
     * declaration must be non-null.
     */
    public double downscaleFactor() {
        Objects.requireNonNull(this.declaration);
        double downScale=1.0;
        String[] pTypes = declaration.parameterTypes();
        String result = declaration.getType();
        for(String p: pTypes) {
            if (p.equals(result)) {
                downScale *= 10.0;
            }
        }
        return downScale;
    }

    @Override
    public String toString() {
        Objects.requireNonNull(this.declaration);
        return declaration.getShortSignature() + ":" + conditionalProbability + ":" + trustFullness;
    }

    @Override
    public int compareTo(@Nonnull EstimatedDeclaration o) {
        Objects.requireNonNull(o);
        // Arguments are reversed, so a higher conditionalProbability sorts first.
        return Double.compare(o.conditionalProbability, conditionalProbability);
    }

    @Override
    public boolean equals(@Nullable  Object o) {
        if (this == o) { return true; }
        if (!(o instanceof EstimatedDeclaration)) { return false; }
        EstimatedDeclaration that = (EstimatedDeclaration) o;
        return Double.compare(that.conditionalProbability, conditionalProbability) == 0 && Double.compare(that.argLenProbability, argLenProbability) == 0 && Double.compare(that.trustFullness, trustFullness) == 0 && Objects.equals(declaration, that.declaration) && Objects.equals(argInfos, that.argInfos);
    }

    @Override
    public int hashCode() {
        return Objects.hash(declaration, conditionalProbability, argLenProbability, trustFullness, argInfos);
    }


    /**
     * Uses the option's clone(MethodDeclaration), which keeps the option's current arguments.
     */
    MethodAccess adapt(MethodAccess use) {
        return (MethodAccess) use.clone(declaration);
    }
    /**
     * Swaps the declaration first and then the arguments; both casts rely on clone returning a
     * MethodAccess.
     */
    MethodAccess adapt(MethodAccess use, List<IAccessOption> opts) {
        MethodAccess clone = (MethodAccess) use.clone(declaration);
        return (MethodAccess)clone.clone(opts);
    }
}
