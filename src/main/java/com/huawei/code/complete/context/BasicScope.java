/*
 * Records the names visible at one completion point: each registered name maps to a
 * ReferenceDescriptor holding its kind, its type without generic arguments, and those arguments,
 * kept in registration order. Lookups filter the descriptors by kind and by exact or subtype match
 * of the type, and return the newest names first. Side tables hold inferred types, nullity marks,
 * new-object marks, loop base/iteration pairs and earlier qualified expressions; usages() indexes
 * those expressions lazily by the text before the first dot. equals and hashCode cover the class,
 * package, descriptors, nullity, new-object marks, qualified expressions, outerCallName and method
 * name and type, but not inferred types, forward references or loops.
 */
package com.huawei.code.complete.context;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.huawei.code.types.TypeFlags;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.objectweb.asm.Type;

public class BasicScope extends AbstractScope implements IScope, IVisibleVariablesProvider {
    private static final long serialVersionUID = -7561529692824629947L;
    /**
     * Non-forward registrations keyed by name; registering a name again replaces its descriptor
     * but keeps its first position in this LinkedHashMap.
     */
    protected Map<String, ReferenceDescriptor> referenceDescriptors = new LinkedHashMap<>();
    /**
     * Filled only by register(..., true); these names never reach referenceDescriptors or all, so
     * lookup, distance and isVisible ignore them.
     */
    protected Map<String, ReferenceDescriptor> forwardReferenceDescriptors = new LinkedHashMap<>();
    /**
     * Overrides the declared type in getInferredType when a non-null value is stored for the name.
     */
    protected Map<String, String> inferredTypes = new HashMap<>();
    /**
     * Every non-forward registration is appended, repeats included, so distance measures from the
     * first occurrence found by indexOf.
     */
    protected List<String> all = new ArrayList<>();
    protected Map<String, Nullity> nullityInfo = new HashMap<>();
    protected Set<String> brandNew = new HashSet<>();
    /**
     * Source for the usages index; replace it through setPreviousQualifiedExprs so the cached
     * index is dropped.
     */
    protected List<String> previousQualifiedExprs = new ArrayList<>();
    protected String methodName = ""; //$NON-NLS-1$
    protected String methodType = ""; //$NON-NLS-1$

    /**
     * Cache built on the first usages call; it is null after deserialization or after
     * setPreviousQualifiedExprs, and usages rebuilds it then.
     */
    @SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED", justification = "Workis. Don't touch it.")
    private transient Multimap<String, String> qualifiedExprsMap;
    /**
     * Maps a loop base to its iteration name, so each base keeps one iteration and a later
     * registerLoop for the same base replaces it.
     */
    protected Map<String, String> loops = new HashMap<>();

    private String clazzName;
    private String packageName = ""; //$NON-NLS-1$
    /**
     * Default until setTypesInformation: no nearest types, an empty previous type and fresh
     * TypeFlags.
     */
    private ITypesInformation typesInformation = new BasicTypesInformation(
            Collections.<TypeWithFlags> emptyList(), "", new TypeFlags()); //$NON-NLS-1$

    // Qualified array types become "[L...;" descriptors; generic arguments are split off the base type.
    public static TypeAndArg cleanup(@Nullable String type) {
        if (type == null) {
            return new TypeAndArg(null, null);
        }
        // Only dotted names become descriptors: "java.lang.String[]" gives "[Ljava.lang.String;",
        // while "int[]" stays as written.
        if (type.endsWith("[]") && //$NON-NLS-1$
                !(type.indexOf('.') == -1)) {
            type = "[L" + type.substring(0, type.length() - 2) + ";"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        // lastIndexOf keeps nested arguments whole: "java.util.Map<K, List<V>>" gives base
        // "java.util.Map" and arguments "K, List<V>".
        int openIndex = type.indexOf('<');

        if (openIndex != -1) {
            String base = type.substring(0, openIndex);
            int endIndex = type.lastIndexOf('>');

            if (endIndex != -1) {
                String args = type.substring(openIndex + 1, endIndex);
                return new TypeAndArg(base, args);
            }
            // A '<' with no closing '>' keeps the base and reports no arguments.
            return new TypeAndArg(base, null);
        }
        return new TypeAndArg(type, null);
    }

    @Override
    public int distance(@Nullable String refName) {
        ReferenceKind referenceKind = getReferenceKind(refName);

        if (referenceKind == ReferenceKind.LOCAL || referenceKind == ReferenceKind.PARAMETER) {
            return all.size() - all.indexOf(refName);
        }
        return all.size();
    }

    @Override
    public int maxDistance() {
        return referenceDescriptors.size();
    }

    @Override
    public boolean hasReference(@Nullable String referenceName) {
        return referenceDescriptors.containsKey(referenceName);
    }

    @Override
    public String getMethodName() {
        return methodName;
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
        return methodType;
    }

    /**
     * Nulls are stored as given and replace the "" defaults.
     */
    public void registerMethod(@Nullable String methodType, @Nullable String methodName) {
        this.methodType = methodType;
        this.methodName = methodName;
    }

    /**
     * Returns names whose kind is wanted and whose type equals one of argTypes, plus array names
     * whose element type is a subtype of a wanted array's element type. The list is newest first.
     * A name can appear twice when both tests match. No kinds means all kinds.
     */
    @Override
    public List<String> lookup(@Nonnull Set<String> argTypes, @Nullable IClassResolver resolver,
            @Nonnull ReferenceKind... referenceKinds) {
        Objects.requireNonNull(referenceKinds);
        Objects.requireNonNull(argTypes);

        if (argTypes.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> patchedTypes = null;

        // Each "T[]" entry also gets its "[LT;" form, the shape register stores, so it can match
        // descriptors; "int[]" adds "[Lint;". The set is copied only when something must be added,
        // so the caller's set is left unchanged.
        for (String s : argTypes) {
            if (s != null) {
                if (s.endsWith("[]")) { //$NON-NLS-1$
                    String className = "[L" + s.substring(0, s.length() - 2) + ";"; //$NON-NLS-1$ //$NON-NLS-2$
                    if (!argTypes.contains(className)) {
                        if (patchedTypes == null) {
                            patchedTypes = new HashSet<>(argTypes);
                        }
                        patchedTypes.add(className);
                    }
                }
            }
        }
        if (patchedTypes != null) {
            argTypes = patchedTypes;
        }
        EnumSet<ReferenceKind> wantedKinds;

        if (referenceKinds.length == 0) {
            wantedKinds = EnumSet.allOf(ReferenceKind.class);
        } else {
            wantedKinds = EnumSet.noneOf(ReferenceKind.class);
            Collections.addAll(wantedKinds, referenceKinds);
        }
        ArrayList<String> vars = null;

        for (Map.Entry<String, ReferenceDescriptor> entry : referenceDescriptors.entrySet()) {
            ReferenceDescriptor descriptor = entry.getValue();

            if (!wantedKinds.contains(descriptor.referenceKind)) {
                continue;
            }
            String descriptorType = descriptor.type;

            if (argTypes.contains(descriptorType)) {
                if (vars == null) {
                    vars = new ArrayList<>();
                }
                vars.add(entry.getKey());
            }
            // Only array descriptors longer than two characters are checked by subtype;
            // "[Ljava.util.List;" qualifies, but "[I" does not.
            if (descriptorType.charAt(0) == '[' && descriptorType.length() > 2) {
                if (vars == null) {
                    vars = new ArrayList<>();
                }
                processArrayTypes(argTypes, resolver, vars, entry.getKey(), descriptorType);
            }
        }
        if (vars == null) {
            return Collections.emptyList();
        }
        // Registration order is oldest first, so reversing puts the latest declarations first.
        Collections.reverse(vars);
        return vars;
    }

    /**
     * Strips "[L" and ";" from the descriptor, so "[Ljava.util.ArrayList;" becomes
     * "java.util.ArrayList", and compares it with each array entry of argTypes. The key is added
     * once for each wanted array type the resolver reports as a supertype. With a null resolver
     * nothing is added.
     */
    private void processArrayTypes(Set<String> argTypes, IClassResolver resolver, List<String> vars, String key,
            String descriptorType) {
        descriptorType = descriptorType.substring(2, descriptorType.length() - 1);

        for (String argType : argTypes) {
            if (argType != null) {
                if (argType.startsWith("[")) { //$NON-NLS-1$
                    String type;
                    // Entries longer than three characters are taken as "[L...;" and stripped the
                    // same way. Shorter ones such as "[I" go through ASM's Type, whose class name
                    // "int[]" loses its "[]" and gives "int".
                    if (argType.length() > 3) {
                        type = argType.substring(2, argType.length() - 1);
                    } else {
                        String className = Type.getType(argType).getClassName();
                        type = className.substring(0, className.length() - 2);
                    }
                    if (resolver != null && resolver.isSubtype(descriptorType, type)) {
                        vars.add(key);
                    }
                }
            }
        }
    }

    /**
     * Keeps each descriptor of a wanted kind whose type the resolver reports as a subtype of
     * argType, newest first. A null resolver yields an empty list, and a new mutable list is
     * always returned.
     */
    @Override
    public List<String> lookup(@Nullable String argType, @Nullable IClassResolver resolver,
            @Nonnull ReferenceKind... referenceKinds) {
        Objects.requireNonNull(referenceKinds);
        EnumSet<ReferenceKind> wantedKinds;

        if (referenceKinds.length == 0) {
            wantedKinds = EnumSet.allOf(ReferenceKind.class);
        } else {
            wantedKinds = EnumSet.noneOf(ReferenceKind.class);
            Collections.addAll(wantedKinds, referenceKinds);
        }
        ArrayList<String> vars = new ArrayList<>();

        for (Map.Entry<String, ReferenceDescriptor> entry : referenceDescriptors.entrySet()) {
            ReferenceDescriptor descriptor = entry.getValue();

            if (!wantedKinds.contains(descriptor.referenceKind)) {
                continue;
            }
            String descriptorType = descriptor.type;

            if (resolver != null && resolver.isSubtype(descriptorType, argType)) {
                vars.add(entry.getKey());
            }
        }
        Collections.reverse(vars);
        return vars;
    }

    @Override
    public Set<String> usages(@Nullable String baseName) {
        if (qualifiedExprsMap == null) {
            qualifiedExprsMap = HashMultimap.create();
            for (String expression: previousQualifiedExprs) {
                int idx = expression.indexOf('.');
                if (idx > 0) {
                    qualifiedExprsMap.put(expression.substring(0, idx), expression.substring(idx + 1));
                }
            }
        }
        return new HashSet<>(qualifiedExprsMap.get(baseName));
    }

    public void register(@Nullable String name, @Nonnull String type, @Nullable ReferenceKind referenceKind) {
        Objects.requireNonNull(type);
        register(name, type, referenceKind, false);
    }

    /**
     * Any "[]" suffix becomes "[L...;", even for primitives ("int[]" gives "[Lint;"). The generic
     * split follows that step, so "List<String>[]" gives base "[LList" and arguments "String". A
     * type containing '<' must also contain '>', since otherwise lastIndexOf gives -1 and
     * substring throws.
     */
    public void register(@Nullable String name, @Nonnull String type, @Nullable ReferenceKind referenceKind,
            boolean forward) {
        Objects.requireNonNull(type);
        if (type.endsWith("[]")) { //$NON-NLS-1$
            type = "[L" + type.substring(0, type.length() - 2) + ";"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        int openIndex = type.indexOf('<');
        ReferenceDescriptor referenceDescriptor;

        if (openIndex != -1) {
            String base = type.substring(0, openIndex);
            String args = type.substring(openIndex + 1, type.lastIndexOf('>'));
            referenceDescriptor = new ReferenceDescriptor(referenceKind, name, base, args);
        } else {
            referenceDescriptor = new ReferenceDescriptor(referenceKind, name, type);
        }
        // A forward registration touches only the forward map. Any other goes into both the
        // descriptor map and the ordered list.
        if (forward) {
            forwardReferenceDescriptors.put(name, referenceDescriptor);
        } else {
            referenceDescriptors.put(name, referenceDescriptor);
            all.add(name);
        }
    }

    /**
     * A stored null is treated like an absent entry by getInferredType, which then falls back to
     * the declared type.
     */
    public void registerInferredType(@Nullable String varName, @Nullable String inferredType) {
        inferredTypes.put(varName, inferredType);
    }

    @Override
    public boolean hasForwardReference(@Nullable String name) {
        return forwardReferenceDescriptors.containsKey(name);
    }

    @Override
    public Map<String, String> getAllReferences() {
        return referenceDescriptors.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().type));
    }

    @Override
    public Map<String, String> getForwardReferences() {
        return forwardReferenceDescriptors.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().type));
    }

    @Override
    public String getReferenceType(@Nullable String referenceName) {
        return referenceDescriptors.containsKey(referenceName) ? referenceDescriptors.get(referenceName).type : null;
    }

    @Override
    public String getInferredType(@Nullable String referenceName) {
        String inferredType = inferredTypes.get(referenceName);

        if (inferredType != null) {
            return inferredType;
        }
        return getReferenceType(referenceName);
    }

    @Override
    public Map<String, String> getReferenceInferredTypes() {
        return inferredTypes;
    }

    @Override
    public TemplateArgs templateArgs(@Nullable String name, @Nullable String baseType) {
        if (referenceDescriptors.containsKey(name)) {
            String templateArgs = referenceDescriptors.get(name).templateArgs;

            if (templateArgs != null) {
                return new TemplateArgs(templateArgs);
            }
        }
        if (baseType != null && baseType.indexOf('<') != -1) {
            return new TemplateArgs(cleanup(baseType).templateArgs);
        }
        return null;
    }

    @Override
    public Map<String, String> fields() {
        List<ReferenceDescriptor> fieldDesciptors = referenceDescriptors.values().stream()
                .filter(referenceDescriptor -> referenceDescriptor.referenceKind == ReferenceKind.FIELD)
                .collect(Collectors.toList());
        Map<String, String> resMap = new HashMap<>();

        for (ReferenceDescriptor descriptor: fieldDesciptors) {
            resMap.put(descriptor.name, descriptor.type);
        }
        return resMap;
    }

    @Override
    public ReferenceKind getReferenceKind(@Nullable String referenceName) {
        ReferenceDescriptor referenceDescriptor = referenceDescriptors.get(referenceName);

        return referenceDescriptor != null ? referenceDescriptor.referenceKind : ReferenceKind.LOCAL;
    }

    public void markNullity(@Nullable String referenceName, @Nullable final Nullity nullity) {
        nullityInfo.put(referenceName, nullity);
    }

    public void markAsBrandNew(@Nullable String ref) {
        brandNew.add(ref);
    }

    @Override
    public Nullity getNullityInfo(@Nullable String referenceName) {
        return nullityInfo.getOrDefault(referenceName, Nullity.UNKNOWN);
    }

    @Override
    public double isNull(@Nullable String referenceName) {
        Nullity nullity = nullityInfo.get(referenceName);

        if (nullity == Nullity.NOTNULL) {
            return 0;
        } else if (nullity == Nullity.NULL) {
            return 1;
        }
        return 0;
    }

    @Override
    public double isBrandNew(@Nullable String referenceName) {
        if (brandNew.contains(referenceName)) {
            return 1;
        }
        return 0;
    }

    /**
     * Dropping the cache makes the next usages call index the new list.
     */
    public void setPreviousQualifiedExprs(@Nullable List<String> previousQualifiedExprs) {
        this.previousQualifiedExprs = previousQualifiedExprs;
        this.qualifiedExprsMap = null;
    }

    public void setClazzName(@Nullable String clazzName) {
        this.clazzName = clazzName;
    }

    public void setPackageName(@Nullable String packageName) {
        this.packageName = packageName;
    }

    @Override
    public boolean isVisible(@Nullable String variableName) {
        ReferenceDescriptor referenceDescriptor = referenceDescriptors.get(variableName);

        return referenceDescriptor != null && referenceDescriptor.referenceKind != ReferenceKind.NO_ARG_METHOD;
    }

    @Override
    public boolean equals(@Nullable Object objct) {
        if (this == objct) {
            return true;
        }
        if (objct == null ||
                getClass() != objct.getClass()) {
            return false;
        }

        BasicScope that = (BasicScope) objct;

        if (!Objects.equals(clazzName, that.clazzName)) {
            return false;
        }
        if (!Objects.equals(packageName, that.packageName)) {
            return false;
        }
        if (!Objects.equals(referenceDescriptors, that.referenceDescriptors)) {
            return false;
        }
        return equalFields(that);
    }

    private boolean equalFields(BasicScope that) {
        if (!Objects.equals(nullityInfo, that.nullityInfo)) {
            return false;
        }
        if (!Objects.equals(brandNew, that.brandNew)) {
            return false;
        }
        if (!Objects.equals(previousQualifiedExprs, that.previousQualifiedExprs)) {
            return false;
        }
        if (!Objects.equals(outerCallName, that.outerCallName)) {
            return false;
        }
        if (!Objects.equals(methodName, that.methodName)) {
            return false;
        }
        return Objects.equals(methodType, that.methodType);
    }

    @Override
    public int hashCode() {
        int result = clazzName != null ? clazzName.hashCode() : 0;

        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (referenceDescriptors != null ? referenceDescriptors.hashCode() : 0);
        result = 31 * result + (nullityInfo != null ? nullityInfo.hashCode() : 0);
        result = 31 * result + (brandNew != null ? brandNew.hashCode() : 0);
        result = 31 * result + (previousQualifiedExprs != null ? previousQualifiedExprs.hashCode() : 0);
        result = 31 * result + (outerCallName != null ? outerCallName.hashCode() : 0);
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        result = 31 * result + (methodType != null ? methodType.hashCode() : 0);
        return result;
    }

    @Override
    public boolean isUsedAsLoopBase(@Nullable String basedOn) {
        return loops.containsKey(basedOn);
    }

    @Override
    public boolean isUsedAsLoopIteration(@Nullable String basedOn) {
        return loops.containsValue(basedOn);
    }

    public void registerLoop(@Nullable String base, @Nullable String iteration) {
        loops.put(base, iteration);
    }

    /**
     * Fixed description of one name: type must be non-null, while kind, name and generic arguments
     * may be null. Equality covers all four fields.
     */
    public static class ReferenceDescriptor implements Serializable {
        private static final long serialVersionUID = 3878833608693879959L;
        public final ReferenceKind referenceKind;
        public final String name;
        public final String type;
        public final String templateArgs;

        public ReferenceDescriptor(@Nullable ReferenceKind referenceKind, @Nullable String name, @Nonnull String type) {
            this(referenceKind, name, type, null);
        }

        public ReferenceDescriptor(@Nullable ReferenceKind referenceKind, @Nullable String name, @Nonnull String type,
                @Nullable String templateArgs) {
            this.referenceKind = referenceKind;
            this.name = name;
            this.type = Objects.requireNonNull(type);
            this.templateArgs = templateArgs;
        }

        @Override
        public boolean equals(@Nullable Object objct) {
            if (this == objct) {
                return true;
            }
            if (objct == null ||
                    getClass() != objct.getClass()) {
                return false;
            }

            ReferenceDescriptor that = (ReferenceDescriptor) objct;

            if (referenceKind != that.referenceKind) {
                return false;
            }
            if (!Objects.equals(name, that.name)) {
                return false;
            }
            if (!Objects.equals(type, that.type)) {
                return false;
            }
            return Objects.equals(templateArgs, that.templateArgs);
        }

        @Override
        public int hashCode() {
            int result = referenceKind != null ? referenceKind.hashCode() : 0;

            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (type != null ? type.hashCode() : 0);
            result = 31 * result + (templateArgs != null ? templateArgs.hashCode() : 0);
            return result;
        }
    }

    /**
     * Pair returned by cleanup; both parts are null for a null input.
     */
    public static class TypeAndArg implements Serializable {
        private static final long serialVersionUID = 7222454973237891118L;
        public final String type;
        public final String templateArgs;

        public TypeAndArg(@Nullable String type, @Nullable String templateArgs) {
            this.type = type;
            this.templateArgs = templateArgs;
        }
    }

    @Override
    public ITypesInformation getTypesInformation() {
        return typesInformation;
    }

    /**
     * Accepts null and replaces the default set at construction.
     */
    public void setTypesInformation(@Nullable ITypesInformation typesInformation) {
        this.typesInformation = typesInformation;
    }
}
