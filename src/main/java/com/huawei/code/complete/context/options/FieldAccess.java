/*
 * Represents reading a named member through a fixed qualifier string, together with an occurrence
 * count. It becomes a two-part chain suggestion, qualifier first and member second, and reports
 * the declaring class as its base type. It can also find the matching FieldDeclaration by name.
 * Dataflow visitors reach it through accept, which passes this option to the visitor.
 */
package com.huawei.code.complete.context.options;

import com.huawei.code.complete.bundle.FieldDeclaration;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.context.AccessOptionKind;
import com.huawei.code.complete.context.BasicAccess;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.suggestions.ChainSuggestion;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.IdentifierSuggestion;
import com.huawei.code.complete.suggestions.impl.RatedOption;
import com.huawei.code.data.collection.dataflow.ArgContainer;
import com.huawei.code.data.collection.dataflow.FlowVisitorWithOptions;

import java.util.ArrayList;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Qualified member read as refName.name, where refName is the qualifier text and name the
 * member.
 */
public class FieldAccess extends BasicAccess {

    protected IClassDeclaration declaration;
    protected int count;
    protected String name;
    /**
     * Qualifier text, used as-is in toString and as the first suggestion part. FieldOnBase fills
     * it with its receiver option's text.
     */
    private final String refName;

    @Override
    public String toString() {
        return refName + "." + name;
    }

    public FieldAccess(@Nullable IClassDeclaration declaration, @Nullable String refName, @Nullable String name, int count) {
        this.declaration = declaration;
        this.refName = refName;
        this.name = name;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    @Override
    public IAccessOption base() {
        // No receiver option is kept here. FieldOnBase overrides this to return its receiver.
        return null;
    }

    @Override
    public ISuggestion toSuggestion(@Nonnull RatedOption rating) {
        Objects.requireNonNull(rating);
        ArrayList<ISuggestion> elements = new ArrayList<>();
        // Both parts and the chain share the option's rating. Only the qualifier part passes true.
        elements.add(new IdentifierSuggestion(refName, rating.getRating(), true));
        elements.add(new IdentifierSuggestion(name, rating.getRating(), false));
        return new ChainSuggestion(elements, rating.getRating());
    }

    @Override
    public AccessOptionKind kind() {
        return AccessOptionKind.LITERAL;
    }

    @Override
    public String baseType() {
        // Needs a declaration: a null one accepted by the constructor fails when this reads the
        // name.
        return declaration.getName();
    }

    @Override
    public String resultType() {
        return "void";
    }

    public String name() {
        return name;
    }

    public FieldDeclaration declaration() {
        // Scans the class's fields in order and returns the first whose name equals name exactly.
        // Returns null if none matches or if name is null.
        FieldDeclaration[] fields = declaration.getFields();
        for (FieldDeclaration f : fields) {
            if (f.getName().equals(name))
                return f;
        }
        return null;
    }

    @Override
    public void accept(@Nonnull FlowVisitorWithOptions flowVisitorAdapter, @Nonnull ArgContainer argContainer) {
        Objects.requireNonNull(flowVisitorAdapter);
        Objects.requireNonNull(argContainer);
        // Passes this typed as a FieldAccess, so subclasses reach the same visitor method.
        flowVisitorAdapter.visit(this, argContainer);
    }
}
