/*
 * Gathers per-parameter facts about a call and decides which candidate arguments to reject
 * outright. Parameters is a mutable holder with chained package-private setters. The constructor
 * copies its values, reads the result name and type from the invocation context, takes the called
 * method's semantic role, derives two ban flags from argument statistics, and records the
 * reference the call is made on. shouldBan runs its checks in a fixed order and returns true at
 * the first rejection: handleName (hasClearlyBetterOptions, isBadOption, handleMethodAccess),
 * template bounds, use of the call's receiver, constructor-based options, then returnIsOkRef.
 * ParameterRanker reads the remaining fields through the getters.
 */
package com.huawei.code.complete.context.parameters;

import com.huawei.code.complete.bundle.ArgumentValuesInfo;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.IClassResolver;
import com.huawei.code.complete.context.TemplateArgs;
import com.huawei.code.complete.context.options.BaseRef;
import com.huawei.code.complete.context.options.CallAccess;
import com.huawei.code.complete.context.options.IConstructorAccess;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.NewAccess;
import com.huawei.code.complete.context.options.NewAnonAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.context.options.StaticCallAccess;
import com.huawei.code.complete.features.MethodUsageFeatures;
import com.huawei.code.complete.features.roles.IRoleAccess;
import com.huawei.code.complete.features.roles.MethodRoles;
import com.huawei.code.complete.features.roles.ObjectRoles;
import com.huawei.code.complete.features.roles.RolesAccess;
import com.huawei.code.complete.features.roles.SemanticMethodRole;
import com.huawei.code.complete.suggestions.impl.AdvancedProposalFilters;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

public class ParameterSelectionFeatures {
    /**
     * No setter validates its input. The outer constructor dereferences parameterizedType,
     * invocationContext and methodAccess, while argumentValuesInfo is checked for null there.
     */
    public static class Parameters  {
        private ParameterizedType parameterizedType;
        private ExecutableInvocationContext invocationContext;
        private MethodAccess methodAccess;
        private ArgumentValuesInfo argumentValuesInfo;
        private int referencesCount;
        private List<String> oftenNames;
        private MethodUsageFeatures.ArgTypeStat argTypeStat;
        private String name;
        private int level;
        private int pNum;
        private IRoleAccess roleAccess;

        public ParameterizedType getParameterizedType() {
            return parameterizedType;
        }

        Parameters setParameterizedType(ParameterizedType parameterizedType) {
            this.parameterizedType = parameterizedType;
            return this;
        }

        public ExecutableInvocationContext getInvocationContext() {
            return invocationContext;
        }

        Parameters setInvocationContext(ExecutableInvocationContext invocationContext) {
            this.invocationContext = invocationContext;
            return this;
        }

        public MethodAccess getMethodAccess() {
            return methodAccess;
        }

        Parameters setMethodAccess(MethodAccess methodAccess) {
            this.methodAccess = methodAccess;
            return this;
        }

        public ArgumentValuesInfo getArgumentValuesInfo() {
            return argumentValuesInfo;
        }

        Parameters setArgumentValuesInfo(ArgumentValuesInfo argumentValuesInfo) {
            this.argumentValuesInfo = argumentValuesInfo;
            return this;
        }

        public int getReferencesCount() {
            return referencesCount;
        }

        Parameters setReferencesCount(int referencesCount) {
            this.referencesCount = referencesCount;
            return this;
        }

        public List<String> getOftenNames() {
            return oftenNames;
        }

        Parameters setOftenNames(List<String> oftenNames) {
            this.oftenNames = oftenNames;
            return this;
        }

        MethodUsageFeatures.ArgTypeStat getArgTypeStat() {
            return argTypeStat;
        }

        Parameters setArgTypeStat(MethodUsageFeatures.ArgTypeStat argTypeStat) {
            this.argTypeStat = argTypeStat;
            return this;
        }

        public String getName() {
            return name;
        }

        Parameters setName(String name) {
            this.name = name;
            return this;
        }

        public int getLevel() {
            return level;
        }

        Parameters setLevel(int level) {
            this.level = level;
            return this;
        }

        int getpNum() {
            return pNum;
        }

        Parameters setpNum(int pNum) {
            this.pNum = pNum;
            return this;
        }

        public IRoleAccess getRoleAccess() {
            return roleAccess;
        }

        Parameters setRoleAccess(IRoleAccess roleAccess) {
            this.roleAccess = roleAccess;
            return this;
        }
    }

    private final String type;
    private final String baseName;
    private final ArgumentValuesInfo argValInfo;
    private final boolean booleanResult;
    private final SemanticMethodRole outerRole;
    private final IRoleAccess access;
    private final MethodAccess outerUse;
    private final RefAccess baseRef;
    private final String resultName;
    private final MethodAccess methodUse;
    private final String resultType;
    private final MethodUsageFeatures.ArgTypeStat argStat;
    private final String name;
    private final String ptype;
    private final int level;
    private final int pNum;
    private final String[] bounds;
    private final ExecutableInvocationContext context;
    private final int referencesCount;
    /**
     * Set only in the constructor, and only when argument statistics exist; otherwise they stay
     * false.
     */
    private boolean banConstructors = false;
    private boolean banDefaultConstructors = false;

    /**
     * Calls whose declaring class is listed here always ban constructor-based and
     * default-constructor candidates. Static calls into the classes in BAN_STATIC_CLASSES are
     * rejected by handleMethodAccess.
     */
    private static final Set<String> NEVER_USE_EMPTY = new HashSet<>();
    private static final Set<String> BAN_STATIC_CLASSES;

    static {
        NEVER_USE_EMPTY.add(String.class.getName());
        NEVER_USE_EMPTY.add(StringBuilder.class.getName());
        NEVER_USE_EMPTY.add(Collections.class.getName());

        BAN_STATIC_CLASSES = new HashSet<>();
        BAN_STATIC_CLASSES.add(System.class.getName());
    }

    private final List<String> oftenNames;

    public ParameterSelectionFeatures(@Nonnull Parameters parameters) {
        Objects.requireNonNull(parameters);

        this.ptype = parameters.getParameterizedType().type;
        this.bounds = parameters.getParameterizedType().bounds;
        this.pNum = parameters.getpNum();
        this.oftenNames = parameters.getOftenNames();
        this.level = parameters.getLevel();
        this.name = parameters.getName();
        this.context = parameters.getInvocationContext();

        this.referencesCount = parameters.getReferencesCount();
        this.access = parameters.getRoleAccess();

        this.methodUse = parameters.getMethodAccess();
        this.argStat = parameters.getArgTypeStat();
        this.resultName = context.getCleanResultName();
        this.resultType = context.getResultType();
        this.booleanResult = this.resultType != null && this.resultType.equals("boolean");
        // A constructor call takes the CREATE role; any other call is classified by method name
        // and parameter count.
        this.outerRole = (this.methodUse instanceof NewAccess)
                ? SemanticMethodRole.CREATE
                : MethodRoles.role(methodUse.declaration().getName(), methodUse.declaration().parameterCount());
        // Null for non-constructor calls, so the type comparison in returnIsOkRef can only succeed
        // for constructor calls.
        this.type = methodUse.declaration().isConstructor() ? methodUse.declaration().getType() : null;
        this.baseName = context.getBaseName();

        this.argValInfo = parameters.getArgumentValuesInfo();
        if (argValInfo != null) {
            boolean contains = NEVER_USE_EMPTY.contains(methodUse.declaration().declaringClass().getName());
            // Decided only with more than 500 values or a listed class. With totalCount 1000,
            // newInstanceCount 5 (500 < 1000) bans constructors, and newDefaultInstanceCount 15
            // (750 < 1000) bans default constructors.
            if (argValInfo.totalCount > 500 || contains) {
                this.banConstructors = contains || argValInfo.newInstanceCount * 100 < argValInfo.totalCount;
                this.banDefaultConstructors = contains || argValInfo.newDefaultInstanceCount * 50 < argValInfo.totalCount;
            }
        }

        // Reference the call is made on, if any
        RefAccess baseRef = null;
        if (methodUse instanceof CallAccess) {
            CallAccess callAccess = (CallAccess) methodUse;
            IAccessOption base = callAccess.base();
            if (base instanceof RefAccess) {
                baseRef = (RefAccess) base;
            }
        }
        this.baseRef = baseRef;

        this.outerUse = methodUse;
    }

    /**
     * Rejects passing the receiver to its own call: for `list.add(?)`, the candidate `list`
     * matches, as does a reference named like the context's base name. Without a reference
     * receiver this is always false.
     */
    private boolean usesCallBaseInParams(IAccessOption option) {
        if (baseRef != null) {
            if (option.contains(baseRef)) {
                return true;
            } else if (option instanceof RefAccess) {
                String name = ((RefAccess) option).name();
                return name.equals(baseRef.name()) || name.equals(baseName);
            }
        }
        return false;
    }
    /**
     * Whenever any references are in scope, an incomplete option is treated as dominated and
     * rejected.
     */
    private boolean hasClearlyBetterOptions(IAccessOption option) {
        return referencesCount > 0 && !option.isCompleted();
    }

    boolean shouldBan(IAccessOption option, IClassResolver classResolver) {
        if (this.handleName(option, classResolver)) {
            return true;
        }
        // Applies only when the parameter has bounds and the reference resolves to arguments with
        // a bound. Any bound that cannot potentially match rejects; an empty bounds array skips
        // the loop.
        if (this.bounds != null && option instanceof RefAccess) {
            RefAccess refAccess = (RefAccess) option;
            TemplateArgs resolve = refAccess.resolve(this.context.scope());
            if (resolve != null && resolve.bound() != null && this.bounds.length > 0) {
                for (String b : this.bounds) {
                    if (!resolve.potentiallyMatch(b, null)) {
                        return true;
                    }
                }
            }
        }
        if (this.usesCallBaseInParams(option)) {
            return true;
        }

        // Options built on a fresh `new` are rejected when constructors are banned, or when they
        // call a getter-like method, as in `new Foo().getX()`. Clearing refAccess makes
        // returnIsOkRef return false, so a constructor-based option that survives these checks is
        // kept.
        IAccessOption refAccess = option.base();
        if (refAccess instanceof NewAccess) {
            if (this.banConstructors) {
                return true;
            }

            if (option instanceof CallAccess) {
                String mname = ((CallAccess) option).declaration().getName();
                if (mname.startsWith("get") || mname.startsWith("is")) {
                    return true;
                }
            }

            refAccess = null;
        }

        return returnIsOkRef(option, refAccess);
    }

    /**
     * A true result means shouldBan rejects the option. It is true when the base's text equals the
     * context base name or the base is a BaseRef. For a base distinct from the option, the result
     * is whether its base type equals the constructor type. A null base gives false.
     */
    protected boolean returnIsOkRef(IAccessOption option, IAccessOption refAccess) {
        if (refAccess != null) {
            String refAccessName = refAccess.toString();
            if (refAccessName != null && refAccessName.equals(this.baseName)) {
                return true;
            } else if (refAccess instanceof BaseRef) {
                return true;
            } else if (refAccess != option) {
                return refAccess.baseType().equals(this.type);
            }
        }
        return false;
    }

    private boolean handleName(IAccessOption option, IClassResolver classResolver) {
        if (hasClearlyBetterOptions(option)) {
            return true;
        }

        // In a write-role call, an IO-role argument is rejected when the call's own receiver also
        // has the IO role.
        if (this.outerRole == SemanticMethodRole.WRITE && access.hasRole(option, ObjectRoles.IO)) {
            IAccessOption base = this.outerUse.base();
            if (base != null && access.hasRole(base, ObjectRoles.IO)) {
                return true;
            }
        }

        if (isBadOption(option, classResolver)) {
            return true;
        }

        // Methods whose names start with "remove" never take a freshly constructed object.
        if (this.name.startsWith("remove") && (option instanceof NewAccess || option instanceof NewAnonAccess)) {
            return true;
        }

        // Rejects `a.setX(a.getX())`: the candidate calls the matching getter on a reference named
        // like the context's base name. A getter with a non-reference base falls through to false.
        if (this.name.startsWith("set") && option instanceof CallAccess) {
            String localname = this.name.substring(3);
            CallAccess callOption = (CallAccess) option;
            if (callOption.declaration().getName().equals("get" + localname)) {
                IAccessOption base = callOption.base();
                if (base instanceof RefAccess) {
                    String baseName = base.toString();
                    return baseName != null && baseName.equals(this.context.getBaseName());
                }
            }
        }
        return false;
    }

    private boolean isBadOption(IAccessOption option, IClassResolver classResolver) {
        if (option instanceof MethodAccess) {
            if (handleMethodAccess(option, classResolver)) {
                return true;
            }
        }
        if (option instanceof RefAccess) {
            // For a boolean result, references with a fresh score above 0.6 are rejected.
            if (this.booleanResult && context.scope().isBrandNew(option.toString()) > 0.6) {
                return true;
            }

            if (AdvancedProposalFilters.leadsToCycle(((RefAccess) option).name(), context.scope(), this.outerUse)) {
                return true;
            }
        }
        // When the result is boolean or constructors are banned, method options with "empty" in
        // their name, and constructor accesses, are rejected.
        if (option instanceof MethodAccess) {
            if (this.booleanResult || this.banConstructors) {
                MethodAccess access = (MethodAccess) option;
                if (access.declaration().getName().contains("empty")) {
                    return true;
                }
                if (access instanceof IConstructorAccess) {
                    return true;
                }
            }
        }
        if (option instanceof NewAccess) {
            NewAccess nw = ((NewAccess) option);
            // A static method never receives a new instance of its own declaring class. Otherwise,
            // with at least three references and default constructors banned, only no-argument
            // constructors are rejected.
            if (this.methodUse.declaration().isStatic() && nw.declaration().declaringClass().equals(this.methodUse.declaration().declaringClass())) {
                return true;
            } else if (this.referencesCount >= 3 && this.banDefaultConstructors) {
                return nw.declaration().parameterTypes().length == 0;
            }
        }
        return false;
    }

    private boolean handleMethodAccess(IAccessOption option, IClassResolver classResolver) {
        MethodAccess methodAccess = (MethodAccess) option;

        SemanticMethodRole role = MethodRoles.role(methodAccess.declaration().getName(),
                methodAccess.declaration().parameterCount());
        // Likelihood that a method with the candidate's role feeds a parameter of a method with
        // the outer role.
        double parameterWithRoleProbability =
                RolesAccess.getInOutStorage().getParameterWithRoleProbability(this.outerRole, role);

        if (methodAccess.declaration().isStatic() && methodAccess.declaration().declaringClass().getName().equals(this.context.getBaseType())) {
            return true;
        } else if (parameterWithRoleProbability < 0.03 && this.outerRole == role && role.isModifyRole()) {
            MethodUsageFeatures usage = methodAccess.declaration().usage();
            if (usage.nestedCount * 20 < usage.callCount) {
                return true;
            }
        }

        // Rejects calls on a variable whose fresh score is exactly 1.0 and whose type is a
        // Collection subtype. The check is skipped when classResolver is null.
        if (option instanceof CallAccess
                && classResolver != null
                && option.base() instanceof RefAccess
                && context.scope().isBrandNew(((RefAccess) option.base()).name()) == 1.0
                && classResolver.isSubtype(option.baseType(), Collection.class.getName())
        ) {
            return true;
        }

        // Any method option whose role pairing is below 1% is rejected, whatever the other checks
        // found.
        if (parameterWithRoleProbability < 0.01) {
            return true;
        }

        if (option instanceof StaticCallAccess) {
            StaticCallAccess staticCallAccess = (StaticCallAccess) option;
            return BAN_STATIC_CLASSES.contains(staticCallAccess.declaration().declaringClass().getName());
        }
        return false;
    }

    public ExecutableInvocationContext context() {
        return context;
    }

    public String getPtype() {
        return ptype;
    }

    public String getResultType() {
        return resultType;
    }

    public String getResultName() {
        return resultName;
    }

    public MethodAccess getMethodUse() {
        return methodUse;
    }

    public MethodUsageFeatures.ArgTypeStat getArgStat() {
        return argStat;
    }

    public String getName() {
        return name;
    }

    public List<String> getOftenNames() {
        return oftenNames;
    }

    public int getLevel() {
        return level;
    }

    /**
     * May be null when the Parameters carried no argument statistics; ParameterRanker checks for
     * this before use.
     */
    ArgumentValuesInfo getArgValInfo() {
        return argValInfo;
    }

    int getpNum() {
        return pNum;
    }

    public int getReferencesCount() {
        return referencesCount;
    }
}
