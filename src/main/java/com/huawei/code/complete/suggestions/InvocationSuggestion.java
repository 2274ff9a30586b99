/*
 * Models a method call whose arguments are themselves suggestions, rendered as the simple method
 * name followed by the rendered arguments. Exceptions and imports are merged from the call and its
 * arguments. setOrigin works out the call's result type and a list of candidate variable names for
 * storing that result. expand pulls arguments out into preceding local variable assignments and
 * returns a MultiStatementSuggestion that ends with a copy of this call using the new variables.
 * NewSuggestion reuses this logic for constructor calls.
 */
package com.huawei.code.complete.suggestions;

import com.huawei.code.complete.bundle.VarNamesInfo;
import com.huawei.code.complete.context.ContextProvider;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.IVisibleVariablesProvider;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.naming.VariableNameGuesser;
import com.huawei.code.complete.suggestions.impl.RatedOption;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.objectweb.asm.Type;

public class InvocationSuggestion
        implements ISuggestionWithOrigin, ISuggestionWithResult, IExpandableSuggestion, ICompositeSuggestion {
    static final long serialVersionUID = 42;

    private static final int MIN_VAR_NAME_LEN = 3;

    /**
     * Static, so one switch covers every instance; origin is kept only while it is true.
     */
    private static boolean storeOrigin = false;

    protected final String name;
    protected final Set<String> exceptions;
    protected final boolean completesStatement;

    protected final double score;
    protected List<ISuggestion> args;
    protected List<String> argTypes;

    protected List<String> possibleResultNames;
    protected boolean argComplete;
    @SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED",
            justification = "Workis. Don't touch it.")
    protected transient RatedOption origin;
    protected String resultType;

    public InvocationSuggestion(@Nullable String name,
            @Nonnull List<ISuggestion> args,
            @Nonnull Collection<String> exceptions,
            boolean argsComplete,
            double score,
            boolean completesStatement) {
        // Each argument's type is taken from its result type, or null when the argument cannot
        // report one.
        this(name, args, computeArgTypes(args), exceptions, argsComplete, score, completesStatement);
    }

    public InvocationSuggestion(@Nullable String name,
            @Nonnull List<ISuggestion> args,
            @Nonnull List<String> argTypes,
            @Nonnull Collection<String> exceptions,
            boolean argsComplete,
            double score,
            boolean completesStatement) {
        Objects.requireNonNull(args);
        Objects.requireNonNull(exceptions);
        Objects.requireNonNull(argTypes);
        this.name = name;
        // Insertion order is kept so that exceptions() lists the call's own exceptions before
        // those of its arguments.
        this.exceptions = new LinkedHashSet<>(exceptions); //important, order
        this.args = new ArrayList<>(args);
        this.argTypes = argTypes;

        // The args list is copied but argTypes is stored as given; an empty argTypes list
        // alongside real arguments is replaced by types computed from those arguments.
        if (argTypes.isEmpty() && !args.isEmpty())
            this.argTypes = computeArgTypes(args);

        this.argComplete = argsComplete;
        this.score = score;
        this.completesStatement = completesStatement;
    }

    public static void setStoreOrigin(boolean store) {
        storeOrigin = store;
    }

    @Override
    public int cursorShift() {
        // An incomplete argument list pulls the caret one place back from the end of the text,
        // which puts it before the closing parenthesis.
        if (!argComplete) return -1;
        return 0;
    }

    private static List<String> computeArgTypes(List<ISuggestion> args) {
        return
                args.stream()
                        .map(arg -> arg instanceof ISuggestionWithResult
                                ? ((ISuggestionWithResult) arg).getResultType()
                                : null)
                        .collect(Collectors.toList());
    }

    public String name() {
        return name;
    }

    @Override
    public Set<String> exceptions() {
        LinkedHashSet<String> exceptions = new LinkedHashSet<>(this.exceptions);
        args.forEach(v -> exceptions.addAll(v.exceptions()));
        return exceptions;
    }

    @Override
    public Set<String> imports() {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        args.forEach(v -> result.addAll(v.imports()));
        return result;
    }

    @Override
    public String suggestionString() {
        return getSimpleName() + '(' + args.stream()
                .map(ISuggestion::suggestionString)
                .collect(Collectors.joining(", ")) + ')';
    }

    protected String getSimpleName() {
        // The '$' replacement only widens the search for the last separator and keeps every index
        // the same, so the substring is taken from the original name: "a.Outer$inner" gives
        // "inner". A name without a separator, or one whose only separator is at index 0, is
        // returned unchanged.
        int i = name.replace('$', '.').lastIndexOf('.');
        if (i > 0) {
            return name.substring(i + 1);
        } else {
            return name;
        }
    }

    public boolean complete() {
        return argComplete;
    }

    @Override
    public double score() {
        return score;
    }

    @Override
    public boolean completesStatement() {
        return completesStatement;
    }

    @Override
    public String toString() {
        return suggestionString();
    }

    @Override
    public RatedOption origin() {
        return origin;
    }

    /**
     * When the option is not a MethodAccess, resultType keeps whatever value it had before. A
     * non-simple result type is used for naming only if its segment count is at least the method's
     * count minus one. Names from VarNamesInfo shorter than three characters are dropped, and when
     * at most one name remains, method-based names not already in the list are appended.
     */
    public void setOrigin(@Nonnull RatedOption callAccess) {
        Objects.requireNonNull(callAccess);
        if (callAccess.getOption() instanceof MethodAccess)
            resultType = calcResultType((MethodAccess) callAccess.getOption());

        int methodSegmentCount = VariableNameGuesser.segmentCount(name);

        if (resultType != null
                && !Types.isSimple(resultType)
                && VariableNameGuesser.segmentCount(resultType) >= (methodSegmentCount - 1)) {
            possibleResultNames = VarNamesInfo.getInstance().query(resultType, "").stream()
                    .filter(str -> str.length() >= MIN_VAR_NAME_LEN)
                    .collect(Collectors.toList());

            if (possibleResultNames.size() <= 1) {
                List<String> methodBased = new ArrayList<>(VariableNameGuesser.suggestForMethod(name));
                methodBased.removeAll(possibleResultNames);
                possibleResultNames.addAll(methodBased);
            }
        } else
            possibleResultNames = VariableNameGuesser.suggestForMethod(name);

        if (storeOrigin)
            origin = callAccess;
    }

    /**
     * "?" becomes "Object", and a descriptor starting with '[' is converted by ASM into a class
     * name, so "[I" gives "int[]" and "[Ljava/lang/String;" gives "java.lang.String[]". Null or
     * empty input is returned unchanged.
     */
    private String calcResultType(MethodAccess callAccess) {
        String s= callAccess.resultTypeWithGenerics();
        if (s != null && !s.isEmpty()) {
            if (s.equals("?"))
                s = "Object";
            if (s.charAt(0) == '[') {
                Type type = Type.getType(s);
                return type.getClassName();
            }
        }

        return s;
    }

    public List<ISuggestion> getArgs() {
        return args;
    }

    public List<String> getArgTypes() {
        return argTypes;
    }

    @Override
    public String getResultType() {
        // The value set by setOrigin comes first; the origin is only a fallback and exists only
        // when storeOrigin was on.
        if (resultType != null)
            return resultType;

        if (origin != null)
            if (origin.getOption() instanceof MethodAccess)
                return calcResultType((MethodAccess) origin.getOption());

        return null;
    }

    /**
     * Each argument with an acceptable result type becomes an assignment of that argument to a
     * freshly named variable, and the call gets that variable in its place. For example,
     * foo(bar()) becomes an assignment of bar() to a chosen name n, followed by foo(n).
     * introducedNames keeps two extracted arguments from getting the same name. Returns null when
     * no argument qualifies.
     */
    @Override
    public IMultiStatementSuggestion expand() {
        List<ISuggestion> patchedArgs = new ArrayList<>();
        List<ISuggestion> extractedVars = new ArrayList<>();
        Set<String> introducedNames = new HashSet<>();

        for (ISuggestion suggestion : args) {
            if (hasGoodResultType(suggestion)) {
                String resultType = ((ISuggestionWithResult) suggestion).getResultType();
                String argCallName = tryGetCallName(suggestion);
                String paramName = chooseName(resultType, argCallName, introducedNames);

                introducedNames.add(paramName);
                IdentifierSuggestion newId = new IdentifierSuggestion(paramName, score, true);
                extractedVars.add(new AssignmentSuggestion(
                        new IdentifierSuggestion(resultType, score, true),
                        newId,
                        suggestion));
                patchedArgs.add(newId);
            } else
                patchedArgs.add(suggestion);
        }

        if (!extractedVars.isEmpty()) {
            MultiStatementSuggestion multiStatementSuggestion = new MultiStatementSuggestion(extractedVars);
            ISuggestion patchedSuggestion = cloneWithArgs(patchedArgs);
            multiStatementSuggestion.setLastPart(patchedSuggestion);
            return multiStatementSuggestion;
        }

        return null;
    }

    private String tryGetCallName(ISuggestion suggestion) {
        // NewSuggestion extends this class, so it must be ruled out before the
        // InvocationSuggestion test; otherwise a constructor's class name would be used as a
        // method name. For a chain only the last link counts.
        if (suggestion instanceof ChainSuggestion)
            suggestion = ((ChainSuggestion) suggestion).getLastSuggestion();
        if (suggestion instanceof NewSuggestion)
            return null;
        if (suggestion instanceof InvocationSuggestion)
            return ((InvocationSuggestion) suggestion).getSimpleName();
        return null;
    }

    private String chooseName(String resultType, String callName, Set<String> introducedNames) {
        IScope scope = ContextProvider.getScope();
        // A name counts as taken if the current scope reports it visible or this expansion already
        // introduced it.
        IVisibleVariablesProvider visibleVariablesProvider =
                curName -> {
                    if (scope instanceof IVisibleVariablesProvider
                            && ((IVisibleVariablesProvider) scope).isVisible(curName)) {
                        return true;
                    } else {
                        return introducedNames.contains(curName);
                    }
                };

        String name = null;

        // For simple result types the name is based first on the called method's name, and falls
        // back to a type-based name when that yields nothing.
        if (Types.isSimple(resultType) && callName != null) {
            List<String> callBased
                    = VariableNameGuesser.suggestForMethod(callName, visibleVariablesProvider);
            if (callBased.size() > 0) {
                name = callBased.get(0);
            }
        }

        if (name == null) {
            name = VariableNameGuesser.suggestName(resultType, visibleVariablesProvider);
        }
        return name;
    }

    /**
     * Uses the constructor that recomputes argTypes from the new arguments; NewSuggestion
     * overrides this so its construction flags carry over.
     */
    protected ISuggestion cloneWithArgs(List<ISuggestion> newArgs) {
        return new InvocationSuggestion(name, newArgs, exceptions, argComplete, score, completesStatement);
    }

    @SuppressWarnings("PMD.SimplifyBooleanReturns")
    protected boolean hasGoodResultType(ISuggestion suggestion) {
        if (suggestion instanceof NewSuggestion)
            if (((NewSuggestion) suggestion).isAnonymousSubClass()) return false;

        if (suggestion instanceof ISuggestionWithResult) {
            String resultType = ((ISuggestionWithResult) suggestion).getResultType();
            return Types.canBeReturned(resultType)
                    && !Types.isGeneric(resultType);
        }

        return false;
    }

    @Override
    public List<String> getPossibleResultNames() {
        return possibleResultNames;
    }

    @Override
    public boolean canExtractResult() {
        return getResultType() != null
                && Types.canBeReturned(getResultType())
                && getPossibleResultNames().size() > 0;
    }

    @Override
    public List<ISuggestion> getChildSuggestions() {
        return args;
    }
}
