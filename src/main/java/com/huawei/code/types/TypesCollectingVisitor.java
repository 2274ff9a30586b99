/*
 * Walks a unit's declarations and records the resolved types it meets as TypeWithFlags, tagged as
 * member (field or return type), parameter, or method-body types. startVisitType must run first:
 * it sets the current type and a new Scope, and the method, parameter and body visits return early
 * until then. Every record made while a type is current holds that same Scope object, which body
 * visits keep updating. All records accumulate in one list read through getTypesInUnit.
 */
package com.huawei.code.types;

import com.huawei.code.complete.context.TypeWithFlags;
import com.huawei.code.complete.context.TypeWithFlagsAndScope;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.util.TypeNameUtil;
import com.huawei.code.data.collection.partial.ast.ASTElement;
import com.huawei.code.data.collection.partial.ast.DefaultUnitDeclarationVisitor;
import com.huawei.code.data.collection.partial.ast.FieldDeclaration;
import com.huawei.code.data.collection.partial.ast.MethodDeclaration;
import com.huawei.code.data.collection.partial.ast.RefToDecl;
import com.huawei.code.data.collection.partial.ast.Scope;
import com.huawei.code.data.collection.partial.ast.TypeDeclaration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class TypesCollectingVisitor extends DefaultUnitDeclarationVisitor {
    /**
     * Grows across every type visited; nothing here clears it.
     */
    private final List<TypeWithFlags> typesInUnit = new ArrayList<>();

    private TypeDeclaration typeDeclaration;
    private Scope scope;

    @Override
    public void startVisitType(@Nonnull TypeDeclaration type) {
        Objects.requireNonNull(type);
        this.typeDeclaration = type;
        // A fresh Scope per type, so records from an earlier type keep their own scope object.
        this.scope = new Scope(typeDeclaration);
    }

    @Override
    public void visitField(@Nonnull FieldDeclaration field) {
        String resolvedType = field.resolvedType();
        // A field without a resolved type gets no direct record, but the generics hook still runs.
        if (resolvedType != null) {
            typesInUnit.add(createMemberTypeRecord(checkCustom(resolvedType), false));
        }
        // The base hook returns an empty list; subclasses can override it to add generic-argument
        // records.
        typesInUnit.addAll(processMemberTypeGenerics());
    }

    @Override
    public void startVisitMethod(@Nonnull MethodDeclaration method) {
        Objects.requireNonNull(method);
        if (typeDeclaration == null || scope == null) {
            return;
        }
        String rawRetType = method.getReturnType();
        String resolvedReturnType = method.getResolvedReturnType();
        // Both must hold: a resolved return type is skipped when canBeReturned rejects the raw
        // type.
        if (Types.canBeReturned(rawRetType) && resolvedReturnType != null) {
            typesInUnit.add(createMemberTypeRecord(checkCustom(resolvedReturnType), false));
        }
        typesInUnit.addAll(processMemberTypeGenerics());
        scope.setMethod(method);
    }

    @Override
    public void visitMethodParam(@Nonnull MethodDeclaration.Parameter parameter) {
        Objects.requireNonNull(parameter);
        if (typeDeclaration == null) {
            return;
        }

        String qualifiedName = typeDeclaration.lookupQualifiedName(parameter.type, false);
        // An unqualifiable parameter type adds no direct record, yet its generic arguments are
        // still looked up below.
        if (qualifiedName != null) {
            typesInUnit.add(createParamTypeRecord(checkCustom(qualifiedName), false));
        }

        List<String> paramTypes = getResolvedGenericTypes(typeDeclaration, parameter.type);
        for (String genericType : paramTypes) {
            typesInUnit.add(createParamTypeRecord(checkCustom(genericType), true));
        }
    }

    @Override
    public void visitMethodBodyElement(@Nonnull ASTElement bodyElement) {
        Objects.requireNonNull(bodyElement);
        if (typeDeclaration == null || scope == null) {
            return;
        }

        // build scope
        scope.update(bodyElement);
        // The name stays empty, and nothing is recorded, unless one of the two branches below
        // resolves it.
        String resolvedName = "";
        List<String> genericTypes = new ArrayList<>();
        if (bodyElement.isCallRef()) {
            RefToDecl reference = bodyElement.reference();
            // Only static call references are resolved; other calls leave the name empty.
            if (reference instanceof RefToDecl.StaticCallReference) {
                resolvedName = reference.resolve();
            }
        } else if (bodyElement.isVarDeclaration()) {
            String unresolvedType = bodyElement.getUnresolvedType();
            // Variable declarations are the only elements whose generic arguments are collected.
            resolvedName = typeDeclaration.getUnit().lookupExternal(unresolvedType);
            genericTypes = getResolvedGenericTypes(typeDeclaration, unresolvedType);
        }

        // Generic records are added only when the outer type resolved, so an unresolved
        // declaration contributes nothing at all.
        if (resolvedName != null && !resolvedName.isEmpty()) {
            typesInUnit.add(createBodyTypeRecord(checkCustom(resolvedName), bodyElement, false));
            for (String genericType : genericTypes) {
                typesInUnit.add(createBodyTypeRecord(checkCustom(genericType), bodyElement, true));
            }
        }
    }

    /**
     * Copies the element's six usage flags and sets the body flag, so body records are the only
     * ones carrying usage context.
     */
    protected TypeWithFlags createBodyTypeRecord(String resolvedType, ASTElement astElement, boolean inGenerics){
        TypeFlags typeFlags = new TypeFlags();
        typeFlags.isInBody = true;
        typeFlags.isInGenerics = inGenerics;
        typeFlags.isAssignment = astElement.isAssignment();
        typeFlags.isInAssign = astElement.isInAssign();
        typeFlags.isInCondition = astElement.isInCondition();
        typeFlags.isNestedCall = astElement.isNestedCall();
        typeFlags.isConstructorCall = astElement.isConstructorCall();
        typeFlags.isThrow = astElement.isThrow();
        // intern makes equal type names across records share one String instance.
        return new TypeWithFlagsAndScope(resolvedType.intern(), typeFlags, scope);
    }

    protected TypeWithFlags createMemberTypeRecord(String resolvedType, boolean inGenerics){
        TypeFlags typeFlags = TypeFlags.inMemberType();
        typeFlags.isInGenerics = inGenerics;
        return new TypeWithFlagsAndScope(resolvedType.intern(), typeFlags, scope);
    }

    /**
     * Every recorded name passes through flattenArrayMarker before a record is built.
     */
    private String checkCustom(String resolvedType){
        return TypeNameUtil.flattenArrayMarker(resolvedType);
    }

    protected List<TypeWithFlags> processMemberTypeGenerics(){
        return Collections.emptyList();
    }

    /**
     * The first part from splitToAtomic is skipped as the outer type; each remaining part is
     * qualified against the declaration and unresolved ones are dropped. Example: if splitting
     * yields three parts and only the second resolves, the result has one name.
     */
    protected List<String> getResolvedGenericTypes(TypeDeclaration typeDeclaration, String rawType) {
        List<String> atomicTypes = TypeNameUtil.splitToAtomic(rawType);
        return atomicTypes.subList(1, atomicTypes.size()).stream()
                .map(curType -> typeDeclaration.lookupQualifiedName(curType, false))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    protected TypeWithFlags createParamTypeRecord(String resolvedType, boolean inGenerics){
        TypeFlags typeFlags = TypeFlags.inParameters();
        typeFlags.isInGenerics = inGenerics;
        return new TypeWithFlagsAndScope(resolvedType.intern(), typeFlags, scope);
    }

    /**
     * Returns the live list, not a copy, so later visits keep changing what callers hold.
     */
    public List<TypeWithFlags> getTypesInUnit() {
        return typesInUnit;
    }
}
