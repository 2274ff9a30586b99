/*
 * Represents a named identifier visible in scope, such as a local variable, method parameter or
 * field, with its type and an availability weight. It is a leaf option: always completed, its own
 * base and root, and its plain and simplified forms are just itself. scaleCoef adjusts the weight
 * by scope distance and loop usage taken from the context's scope. complexity is derived from the
 * type name, and toSuggestion yields an IdentifierSuggestion carrying the name.
 */
package com.huawei.code.complete.context.options;

import com.huawei.code.complete.context.AccessOptionKind;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.IdentifierSuggestion;
import com.huawei.code.complete.suggestions.impl.RatedOption;
import com.huawei.code.data.collection.dataflow.ArgContainer;
import com.huawei.code.data.collection.dataflow.FlowVisitorWithOptions;
import com.huawei.code.words.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RefAccess implements IAccessOption {

    private final String name;
    private final String type;
    private final double scaleExtra; //extra coefficient which depends on availability: local var/method param/field etc

    public RefAccess(@Nonnull String name, @Nonnull String type, double weight) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(type);
        this.name = name;
        this.type = type;
        this.scaleExtra = weight;
    }

    /**
     * Get original name, as it exists in code
     */
    public String actualName() {
        return name;
    }

    @Override
    public boolean isCompleted() {
        return true;
    }

    @Override
    public RefAccess base() {
        return this;
    }

    @Override
    public String resultType() {
        return type;
    }

    @Override
    public boolean contains(@Nullable IAccessOption o) {
        return equals(o);
    }

    public TemplateArgs resolve(@Nonnull IScope scope) {
        Objects.requireNonNull(scope);
        return scope.templateArgs(name, type);
    }

    @Override
    public IAccessOption root() {
        return this;
    }

    @Override
    public double scaleCoef(@Nonnull ExecutableInvocationContext context) {//this is item from scope defined as global, arg of outer call, or local variable
        Objects.requireNonNull(context);
        IScope scope = context.scope();
        // Example: scaleExtra 1.0 and distance 5 give 1.0 - 5 * 0.001 = 0.995; as a loop iteration
        // variable this becomes 0.995 * 1.3 = 1.2935, and as a loop base 0.995 * 0.9 = 0.8955.
        int distance = scope.distance(name);
        double rating = scaleExtra - distance * DISTANCE_SCALER;
        // The loop checks exclude each other: loop base is tested first, so a name reported as
        // both gets only the 0.9 factor.
        if (scope.isUsedAsLoopBase(name)) {
            rating = rating * 0.9;
        } else if (scope.isUsedAsLoopIteration(name)) {
            rating = rating * 1.3;
        }
        return rating;
    }

    @Override
    public int complexity() {
        // Unqualified type names such as int score 1, as do qualified types that Types.isSimple
        // accepts; every other qualified type scores -3.
        if (!type.contains(".")) {
            return 1;
        }
        if (Types.isSimple(type)) {
            return 1;
        }
        return -3; //negative weight for possible base objects of non-simple qualified types
    }

    @Override
    public String baseType() {
        return type;
    }

    @Override
    public AccessOptionKind kind() {
        return AccessOptionKind.IDENTIFIER;
    }

    @Override
    public Collection<IAccessOption> simplifyBase() {
        return Collections.singletonList(this);
    }

    @Override
    public ISuggestion toSuggestion(@Nonnull RatedOption rating) {
        Objects.requireNonNull(rating);
        // The suggestion text is the name as written, and the rating comes wholly from the
        // RatedOption.
        return new IdentifierSuggestion(name, rating.getRating(), false);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (!(o instanceof RefAccess)) return false;
        RefAccess refAccess = (RefAccess) o;
        // scaleExtra is left out, so the same name and type with different weights are equal and
        // hash alike; through instanceof, subclass instances can also equal a RefAccess.
        return Objects.equals(name, refAccess.name) &&
                Objects.equals(type, refAccess.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }

    @Override
    public List<IAccessOption> toPlain() {
        return new ArrayList<>(Collections.singletonList(this));
    }

    @Override
    public String toString() {
        return name;
    }

    public String name() {
        return name;
    }

    /**
     * Rating penalty per unit of scope distance
     */
    public static final double DISTANCE_SCALER = 0.001;

    @Override
    public void accept(@Nonnull FlowVisitorWithOptions flowVisitorAdapter, @Nonnull ArgContainer argContainer) {
        Objects.requireNonNull(flowVisitorAdapter);
        Objects.requireNonNull(argContainer);
        flowVisitorAdapter.visit(this, argContainer);
    }

    public boolean isConstant() {
        // Tests the name, via toString, for being all upper-case letters, as constant names
        // usually are.
        return Utils.isAllUpperCaseLetters(toString());
    }
}
