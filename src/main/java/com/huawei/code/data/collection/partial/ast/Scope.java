/*
 * Tracks, for one type declaration, the names visible inside a method and the resolved type of
 * each, so callers can ask which names fit a wanted type, what kind a name is and how recently it
 * was declared. The constructor records every field and every no-argument method once. setMethod
 * then clears the method-level state and adds this and the parameters, and update adds each local
 * declaration as the body is walked. Template arguments of each name are kept apart in targs.
 * Nullity, freshness and forward-reference queries return fixed neutral values.
 */
package com.huawei.code.data.collection.partial.ast;

import com.huawei.code.complete.context.AbstractScope;
import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.BasicTypesInformation;
import com.huawei.code.complete.context.IClassResolver;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.ITypesInformation;
import com.huawei.code.complete.context.Nullity;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.types.TypeFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.objectweb.asm.Type;

/**
 * Scopes are used to operate on variable-levels within a single class
 */
public class Scope extends AbstractScope implements IScope {
    private static final long serialVersionUID = -4844914629800193753L;
    /**
     * Name to its usage set; setMethod clears it and targets() hands out the live map, so entries
     * added through that map are what usages returns.
     */
    protected Map<String, Set<String>> targets = new LinkedHashMap<>();
    protected TypeDeclaration declaration;
    protected Map<String, String> fields = new LinkedHashMap<>();
    protected Map<String, String> methods = new LinkedHashMap<>();
    protected Map<String, String> locals = new LinkedHashMap<>();
    /**
     * Declaration index of each parameter and local, used with maxNum by distance; both the map
     * and maxNum keep accumulating across setMethod calls.
     */
    protected Map<String, Integer> localsDistances = new LinkedHashMap<>();
    protected Map<String, String> parameters = new LinkedHashMap<>();
    protected Map<String, String> targs = new HashMap<>();
    /**
     * The template arguments of the fields and no-argument methods, which setMethod restores.
     */
    private final Map<String, String> memberTargs;
    protected MethodDeclaration method;
    /**
     * Loop base name to iteration name, filled by registerLoop.
     */
    protected Map<String, String> loops = new HashMap<>();
    private int maxNum = 0;
    private String clazzName;
    private String packageName;

    public Scope(@Nonnull TypeDeclaration td) {
        this.declaration = Objects.requireNonNull(td);
        FieldDeclaration[] allFields = declaration.getAllFields();
        for (FieldDeclaration fieldDeclaration : allFields) {
            // A field maps to its resolved type, while its template arguments come from the
            // declared type text.
            String value = fieldDeclaration.resolvedType();
            String name = fieldDeclaration.getName();
            this.fields.put(name, value);
            String type = fieldDeclaration.getType();
            processPotentialTemplates(name, type, td.getUnit());
        }
        MethodDeclaration[] allMethods = declaration.getAllMethods();
        for (MethodDeclaration methodDeclaration : allMethods) {
            // Only no-argument methods are recorded, keyed by name, so among same-named ones the
            // last return type wins.
            if (methodDeclaration.getParameters().length == 0) {
                methods.put(methodDeclaration.getName(), methodDeclaration.getResolvedReturnType());
                processPotentialTemplates(methodDeclaration.getName(), methodDeclaration.getReturnType(), td.getUnit());
            }
        }
        // Snapshot taken after all members are processed, so setMethod can restore the member
        // entries after discarding the previous method's.
        memberTargs = new HashMap<>(targs);
    }

    public MethodDeclaration getMethod() {
        return method;
    }

    public void setMethod(@Nonnull MethodDeclaration method) {
        this.method = Objects.requireNonNull(method);
        locals.clear();
        parameters.clear();
        targs.clear();
        targs.putAll(memberTargs);
        // Static methods get no "this" entry.
        if (!method.isStatic())
            locals.put("this", method.getDeclaringType().getQualifiedName());
        targets.clear();
        for (MethodDeclaration.Parameter parameter : method.getParameters()) {
            processPotentialTemplates(parameter.name, parameter.type, method.getDeclaringType().getUnit());

            // Parameters resolve against the declaring type's unit, so a short type such as "List"
            // follows that unit's imports.
            String resolvedType = (new RefToDecl.ParameterReference(parameter)).resolve();
            parameters.put(parameter.name, resolvedType);
            // Each parameter takes the next index, which is the current map size.
            localsDistances.put(parameter.name, localsDistances.size());
            maxNum++;
        }
    }

    public Map<String, Set<String>> targets() {
        return targets;
    }

    private void processPotentialTemplates(String name, String type, UnitDeclaration decl) {
        // cleanup separates the template argument text from the base type; nothing is stored when
        // there is none.
        BasicScope.TypeAndArg cleanup = BasicScope.cleanup(type);
        if (cleanup.templateArgs != null) {
            // List of template args
            String templateArgs = cleanup.templateArgs;
            String[] argsList = new TemplateArgs(templateArgs).bound();

            ArrayList<String> resolvedArgs = new ArrayList<>();
            for (String templateArg : argsList) {
                templateArg = templateArg.trim();
                // Each argument is trimmed and resolved in the given unit, falling back to its own
                // text; e.g. entries "K" and " V" that do not resolve are stored as "K,V".
                String qualifiedName = decl.lookupQualifiedName(templateArg);
                if (qualifiedName == null) qualifiedName = templateArg;
                resolvedArgs.add(qualifiedName);
            }
            templateArgs = String.join(",", resolvedArgs);
            targs.put(name, templateArgs);
        }
    }

    @Override
    public List<String> lookup(@Nullable String argType, @Nullable IClassResolver resolver,
            @Nonnull ReferenceKind... referenceKinds) {
        Objects.requireNonNull(referenceKinds);
        // Delegates with a one-element set that may hold null; the loop below skips null entries.
        return lookup(Collections.singleton(argType), resolver, referenceKinds);
    }

    @Override
    public List<String> lookup(@Nonnull Set<String> argTypes, @Nullable IClassResolver
            resolver, @Nonnull ReferenceKind... referenceKinds) {
        Objects.requireNonNull(referenceKinds);
        Objects.requireNonNull(argTypes);
        Set<String> patchedTypes = null;


        for (String s : argTypes) {
            // A JVM array descriptor longer than two characters such as "[Ljava/lang/String;" also
            // matches its Java spelling "java.lang.String[]", while "[I" is left out; the caller's
            // set is copied before such names are added, and the copy is used only when a
            // descriptor was found.
            if (s != null && s.charAt(0) == '[' && s.length() > 2) {
                String className = Type.getType(s).getClassName();
                if (patchedTypes == null) patchedTypes = new HashSet<>(argTypes);
                patchedTypes.add(className);
            }
        }

        // Passing no kinds means all kinds.
        EnumSet<ReferenceKind> wantedKinds = referenceKinds.length == 0 ?
                EnumSet.allOf(ReferenceKind.class) :
                EnumSet.noneOf(ReferenceKind.class);
        Collections.addAll(wantedKinds, referenceKinds);

        return lookupResult(Optional.ofNullable(patchedTypes).orElse(argTypes), wantedKinds);
    }

    private List<String> lookupResult(Set<String> argTypes, EnumSet<ReferenceKind> wantedKinds) {
        List<String> results = new ArrayList<>();
        // Matching is by exact type string; results come in the order locals, fields, no-argument
        // methods, parameters, and a name found in several maps appears once per map.
        if (wantedKinds.contains(ReferenceKind.LOCAL))
            locals.entrySet().stream().filter(entry -> argTypes.contains(entry.getValue()))
                    .forEach(entry -> results.add(entry.getKey()));

        if (wantedKinds.contains(ReferenceKind.FIELD))
            fields.entrySet().stream().filter(entry -> argTypes.contains(entry.getValue()))
                    .forEach(entry -> results.add(entry.getKey()));
        if (wantedKinds.contains(ReferenceKind.NO_ARG_METHOD))
            methods.entrySet().stream().filter(entry -> argTypes.contains(entry.getValue()))
                    .forEach(entry -> results.add(entry.getKey()));
        if (wantedKinds.contains(ReferenceKind.PARAMETER)) {
            parameters.entrySet().stream().filter(entry -> argTypes.contains(entry.getValue()))
                    .forEach(entry -> results.add(entry.getKey()));
        }
        return results;
    }

    @Override
    public Set<String> usages(@Nullable String baseName) {
        // An unknown or null name gives an empty, immutable set.
        if (targets.containsKey(baseName))
            return targets.get(baseName);
        return Collections.emptySet();
    }

    @Override
    public Map<String, String> getAllReferences() {
        // Locals override fields of the same name; parameters and methods are not included.
        Map<String, String> result = new LinkedHashMap<>(fields);
        result.putAll(locals);
        return result;
    }

    @Override
    public Map<String, String> getReferenceInferredTypes() {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, String> getForwardReferences() {
        return Collections.emptyMap();
    }

    @Override
    public String getReferenceType(@Nullable String name) {
        // Search order is locals, fields, no-argument methods, parameters, so a local hides a
        // field and a field hides a parameter of the same name.
        if (locals.containsKey(name)) return locals.get(name);
        if (fields.containsKey(name)) return fields.get(name);
        if (methods.containsKey(name)) return methods.get(name);
        if (parameters.containsKey(name)) return parameters.get(name);
        return null;
    }

    @Override
    public String getInferredType(@Nullable String referenceName) {
        return getReferenceType(referenceName);
    }

    @Override
    public TemplateArgs templateArgs(@Nullable String name, @Nullable String baseType) {
        // Only the name is used; baseType plays no part.
        if (targs.containsKey(name))
            return new TemplateArgs(targs.get(name));
        return null;
    }

    @Override
    public Map<String, String> fields() {
        return fields;
    }

    @Override
    public IScope.ReferenceKind getReferenceKind(@Nullable String referenceName) {
        // Parameters are checked first here, unlike getReferenceType, so a name held by a
        // parameter reports PARAMETER.
        if (parameters.containsKey(referenceName)) return IScope.ReferenceKind.PARAMETER;
        if (locals.containsKey(referenceName)) return IScope.ReferenceKind.LOCAL;
        if (fields.containsKey(referenceName)) return IScope.ReferenceKind.FIELD;
        if (methods.containsKey(referenceName)) return IScope.ReferenceKind.NO_ARG_METHOD;
        return null;
    }

    @Override
    public double isNull(@Nullable String referenceName) {
        // Fixed neutral answers: zero null probability here, unknown nullity, and zero for
        // isBrandNew.
        return 0;
    }

    @Override
    public Nullity getNullityInfo(@Nullable String referenceName) {
        return Nullity.UNKNOWN;
    }

    @Override
    public double isBrandNew(@Nullable String referenceName) {
        return 0;
    }

    @Override
    public String getOuterCallName() {
        return outerCallName;
    }

    @Override
    public void setOuterCallName(@Nullable String outerCallName) {
        this.outerCallName = outerCallName;
    }

    List<String> lookupFields(Set<String> argTypes) {
        ArrayList<String> results = new ArrayList<>();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            // A null argTypes matches every field.
            if (argTypes == null || argTypes.contains(entry.getValue())) {
                results.add(entry.getKey());
            }
        }
        return results;

    }

    public void update(@Nonnull ASTElement astElement) {
        Objects.requireNonNull(astElement);
        // Only variable declarations change the scope; template arguments are taken from scope()
        // while the stored type is getBaseType().
        if (astElement.isVarDeclaration()) {

            String nm = astElement.name();
            String tp = astElement.getBaseType();
            String scope = astElement.scope();
            processPotentialTemplates(nm, scope, astElement.getDeclaringType().getUnit());
            locals.put(nm, tp);
            // Gets the next index and raises maxNum, so the newest declaration has the smallest
            // distance.
            localsDistances.put(nm, localsDistances.size());
            maxNum++;
        }
    }

    @Override
    public int maxDistance() {
        return maxNum;
    }

    @Override
    public int distance(@Nullable String name) {
        // Distance is maxNum minus the declaration index: after parameters a and b and local x
        // (indices 0, 1, 2, maxNum 3), x gives 1 and a gives 3; an unknown name gets locals.size()
        // + 1.
        if (localsDistances.containsKey(name)) {
            Integer integer = localsDistances.get(name);
            return maxNum - integer;
        }
        return locals.size() + 1;
    }

    @Override
    public boolean hasReference(@Nonnull String referenceName) {
        Objects.requireNonNull(referenceName);
        // A leading "this." is stripped repeatedly; parameters are not consulted here.
        if (referenceName.startsWith("this.")) return hasReference(referenceName.substring(5));
        if (locals.containsKey(referenceName)) return true;
        if (fields.containsKey(referenceName)) return true;
        return methods.containsKey(referenceName);
    }

    @Override
    public boolean hasForwardReference(@Nullable String referenceName) {
        return false;
    }


    public String lookupTypeByName(@Nonnull String argName) {
        Objects.requireNonNull(argName);
        // Same prefix handling as hasReference, and parameters are not searched either.
        if (argName.startsWith("this.")) return lookupTypeByName(argName.substring(5));
        if (locals.containsKey(argName)) return locals.get(argName);
        if (fields.containsKey(argName)) return fields.get(argName);
        if (methods.containsKey(argName)) return methods.get(argName);
        return null;
    }

    @Override
    public String getMethodName() {
        if (method == null) return null;
        return method.getName();
    }

    public void setClazzName(@Nullable String clazzName) {
        this.clazzName = clazzName;
    }

    public void setPackageName(@Nullable String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String getEnclosingClassName() {
        return clazzName;
    }

    @Override
    public String getEnclosingPackage() {
        return packageName;
    }

    @Override
    public String getResolvedMethodReturnType() {
        // Requires setMethod to have run, whereas getMethodName returns null when no method is
        // set.
        return method.getResolvedReturnType();
    }

    @Override
    public boolean isUsedAsLoopBase(@Nullable String basedOn) {
        return loops.containsKey(basedOn);
    }

    @Override
    public boolean isUsedAsLoopIteration(@Nullable String basedOn) {
        // Always false; loops records only bases.
        return false;
    }

    void registerLoop(String base, String iteration) {
        // A later registration for the same base replaces the earlier iteration name.
        loops.put(base, iteration);
    }

    @Override
    public ITypesInformation getTypesInformation() {
        // A new empty instance with an empty package string is built on each call.
        return new BasicTypesInformation(Collections.emptyList(), "", new TypeFlags());
    }
}
