/*
 * Describes the place where completion is asked for: the typed prefix, the receiver's name and
 * type, the expected result names and types, the scope, the expression tree, and position flags.
 * ContextType flags are packed into the short context field and read by the matching isIn
 * accessors, while other positional facts live in plain boolean fields. Result names and types are
 * each kept as one "&"-joined string and split on read. Instances come from static factories that
 * set one flag and a few fields, or from builder(), whose Builder writes into the very object that
 * create() returns. The transient caches for hasStaticBase and name matches are null after
 * deserialization and are computed again on first use.
 */
package com.huawei.code.complete.context;

import com.huawei.code.ast.IExpression;
import com.huawei.code.complete.remote.server.ISyncMessage;
import com.huawei.code.words.BasicWordExtractor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ExecutableInvocationContext implements Serializable, ISyncMessage {
	private static final long serialVersionUID = -945792416110740630L;
	/**
	 * Joins several result names or types into one field; a name that itself contains "&" is split
	 * apart on read.
	 */
	public static final String DELIMITER = "&";
	/**
	 * Bit set of ContextType flags; 0 means no flag is set.
	 */
	protected short context;
	protected String baseName;
	protected String baseType;
	/**
	 * Null means no result names; otherwise it holds one or more entries joined by DELIMITER.
	 */
	private String resultNames;
	protected String resultTypes;
	protected String prefix;
	protected boolean hasInitializer;
	protected IScope scope;
	protected IExpression rootExpression;
	protected IExpression currentExpression;
	private boolean isInDirectNew;
	private boolean isInBinaryOp;
	private boolean isInVariableName;
	private boolean isInConstant;
	private boolean inClassDeclarationName;
	private boolean isInInterfece;
	private boolean isInForDeclaration;
	private boolean afterQualifier;

	/**
	 * Null until hasStaticBase() first runs, then it holds that answer.
	 */
	@SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED", justification = "Workis. Don't touch it.")
	private transient Boolean hasStaticBase;

	/**
	 * Cache for getPotentiallyMatchingNames; null until that method runs with a result name
	 * present.
	 */
	@SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED", justification = "Workis. Don't touch it.")
	private transient Collection<Map.Entry<String, String>> nameMatches;
	
	private boolean isInCatch;
	private boolean isInForEach;
	private boolean isUnaryOp;
	/**
	 * Stays UNKNOWN unless the Builder sets it; the Builder may also set it to null.
	 */
	private NewMemberType newMemberType = NewMemberType.UNKNOWN;
	protected String instanceOfOperand;


	/**
	 * Used by builder(): every field starts null, false or 0, except newMemberType.
	 */
	protected ExecutableInvocationContext(){
	}

	/**
	 * Scores every scope reference name against the first result name with
	 * BasicWordExtractor.match and keeps those scoring 0.5 or more, in the scope map's iteration
	 * order. The set is computed once and then reused. With no result name and nothing cached it
	 * returns null. A result name with a null scope throws.
	 */
	public Collection<Map.Entry<String, String>> getPotentiallyMatchingNames() {
		String resultName = getResultName();
		if(nameMatches == null && resultName != null) {
			IScope scope = scope();
			Map<String, String> allReferences = scope.getAllReferences();
			Collection<Map.Entry<String,String>> pNames = new LinkedHashSet<>();
			for (Map.Entry<String, String> allReference : allReferences.entrySet()) {
				double matchScore = BasicWordExtractor.match(allReference.getKey(), resultName, null);
				if(matchScore >= 0.5) {
					pNames.add(allReference);
				}
			}
			nameMatches = pNames;
			return pNames;
		}
		return nameMatches;
	}

	public String prefix() {
		return prefix;
	}

	public String getBaseName() {
		return baseName;
	}

	public String getBaseType() {return baseType;}

	public String getResultName() {
		// Takes the first "&"-separated entry: stored names "a&b" give "a", and no names give
		// null.
		return Arrays.stream(getResultNames()).findFirst().orElse(null);
	}

	public String getResultType() {
		return Arrays.stream(getResultTypes()).findFirst().orElse(null);
	}

	/**
	 * Runs the first result type through BasicScope.cleanup and keeps its type part; null when
	 * there is no result type.
	 */
	public String getRawResultType() {
		String resultType = getResultType();
		if(resultType != null) {
			return BasicScope.cleanup(resultType).type;
		}
		return null;
	}

	/**
	 * Same as getRawResultType, but it keeps the template-argument part that cleanup yields.
	 */
	public String getRawResultTemplateArgs() {
		String resultType = getResultType();
		if(resultType != null) {
			return BasicScope.cleanup(resultType).templateArgs;
		}
		return null;
	}


	public boolean isInNestedCall() {
		// Each isIn accessor below tests its own bit of context, so several can be true at once.
		return ContextType.IS_IN_NESTED_CALL.isSet(context);
	}

	public boolean isInBooleanCondition() {
		return ContextType.IS_IN_BOOLEAN_CONDITION.isSet(context);
	}

	public boolean isInVariableName() {
		return isInVariableName;
	}

	public boolean isInBinaryOp() {
		return isInBinaryOp;
	}

	public boolean isInUnaryOp() {
		return isUnaryOp;
	}

	public NewMemberType getNewMemberType() {
		return newMemberType;
	}

	public boolean isFirstInvocationOnThisBaseInTheMethod() {
		return ContextType.IS_FIRST_INVOCATION.isSet(context);
	}

	public boolean isInFinallyBlock() {
		return ContextType.IS_IN_FINALLY.isSet(context);
	}

	public boolean isInReturnStatement() {
		return ContextType.IS_IN_RETURN.isSet(context);
	}

	public boolean isInConstructorDeclaration() {
		return ContextType.IS_IN_CONSTRUCTOR.isSet(context);
	}

	public boolean isInExtendClause() {
		return ContextType.IS_IN_EXTEND.isSet(context);
	}

	public boolean isInImplementClause() {
		return ContextType.IS_IN_IMPLEMENTS.isSet(context);
	}

	public boolean isInThrowsClause() {
		return ContextType.IS_IN_THROWS.isSet(context);
	}

	public boolean isInThrowClause() {
		return ContextType.IS_IN_THROW.isSet(context);
	}

	public boolean isAsRightSideOfAssignment() {
		return ContextType.IS_AS_RIGHT_SIDE_OF_ASSIGN.isSet(context);
	}

	public boolean isInParametersDeclaration() {
		return ContextType.IS_IN_PARAMETERS.isSet(context);
	}

	public boolean isInNew() {
		return ContextType.IS_IN_NEW.isSet(context);
	}

	public String getInstanceOfOperand() {
		return instanceOfOperand;
	}

	public ExecutableInvocationContext(
			short context,
			@Nullable String prefix,
			@Nullable String baseName,
			@Nullable String baseType,
			@Nullable String resultType,
			@Nullable String resultName,
			@Nullable IScope scope
	) {
		// Result type and name are stored as given, so a caller may pass strings already joined
		// with "&" to supply several entries.
		this.context = context;
		this.prefix = prefix;
		this.baseName = baseName;
		this.baseType = baseType;
		this.resultTypes = resultType;
		this.resultNames = resultName;
		this.scope = scope;
	}

	public static ExecutableInvocationContext createAssignment(@Nullable String resultType, @Nullable String resultName, @Nullable IScope scope) {
		// Factories passing "" and those passing null as prefix both give hasPrefix() false.
		return new ExecutableInvocationContext(ContextType.IS_AS_RIGHT_SIDE_OF_ASSIGN.getFlag(),  "",  null,  null,  resultType,  resultName, scope);
	}
	public static ExecutableInvocationContext createAssignment(@Nullable String resultType, @Nullable IScope scope) {
		return new ExecutableInvocationContext(ContextType.IS_AS_RIGHT_SIDE_OF_ASSIGN.getFlag(),  "",  null,  null,  resultType,  null, scope);
	}
	public static ExecutableInvocationContext createAssignmentWithPrefix(@Nullable String resultType, @Nullable String prefix, @Nullable IScope scope) {
		return new ExecutableInvocationContext(ContextType.IS_AS_RIGHT_SIDE_OF_ASSIGN.getFlag(),  prefix,  null,  null,  resultType,  null, scope);
	}

	public static ExecutableInvocationContext createNestedWithPrefix(@Nullable String resultType, @Nullable String prefix, @Nullable IScope scope) {
		return new ExecutableInvocationContext(ContextType.IS_IN_NESTED_CALL.getFlag(),  prefix,  null,  null,  resultType,  null, scope);
	}

	public static ExecutableInvocationContext createAssignmentWithResultName(@Nullable String resultType, @Nullable String resultName, @Nullable IScope scope) {
		return new ExecutableInvocationContext(ContextType.IS_AS_RIGHT_SIDE_OF_ASSIGN.getFlag(),  null,  null,  null,  resultType,  resultName, scope);
	}

	public static ExecutableInvocationContext createAssignmentWithBaseType(@Nullable String resultType, @Nullable String baseType, @Nullable IScope scope) {
		return new ExecutableInvocationContext(ContextType.IS_AS_RIGHT_SIDE_OF_ASSIGN.getFlag(),  "",  null,  baseType,  resultType,  null, scope);
	}

	public static ExecutableInvocationContext createAssignmentWithBaseTypePrefix(@Nullable String resultType, @Nullable String baseType, @Nullable String prefix, @Nullable IScope scope) {
		return new ExecutableInvocationContext(ContextType.IS_AS_RIGHT_SIDE_OF_ASSIGN.getFlag(), prefix, null, baseType, resultType, null, scope);
	}

	public static ExecutableInvocationContext createMethodCall(@Nullable String baseType, @Nullable IScope scope) {
		// A zero context means no ContextType flag is set for a plain call on the base type.
		return new ExecutableInvocationContext((short) 0, "", null, baseType, null, null, scope);
	}

	public static ExecutableInvocationContext createMethodCallWithPrefix(@Nullable String baseType, @Nullable String prefix, @Nullable IScope scope) {
		return new ExecutableInvocationContext((short) 0, prefix, null, baseType, null, null, scope);
	}

	public static ExecutableInvocationContext createNewInvocation(@Nullable String prefix, @Nullable BasicScope scope) {
		return new ExecutableInvocationContext(ContextType.IS_IN_NEW.getFlag(), prefix, null, null, null, null, scope);
	}

	public static ExecutableInvocationContext createPlain(@Nullable String prefix, @Nullable IScope scope) {
		return new ExecutableInvocationContext((short) 0, prefix, null, null, null, null, scope);
	}

	public static ExecutableInvocationContext createIf(@Nullable String prefix, @Nullable BasicScope scope) {
		return new ExecutableInvocationContext(ContextType.IS_IN_BOOLEAN_CONDITION.getFlag(), prefix, null, null, null, null, scope);
	}

	public static ExecutableInvocationContext createNewWithTypeInvocation(@Nullable String prefix, @Nullable String type, @Nullable BasicScope scope) {
		return new ExecutableInvocationContext(ContextType.IS_IN_NEW.getFlag(), prefix, null, null, type, null, scope);
	}

	public static ExecutableInvocationContext createTypeName(@Nullable String prefix, @Nullable IScope scope) {
		// Builds the same state as createPlain with the same arguments.
		return new ExecutableInvocationContext((short) 0, prefix, null, null, null, null, scope);
	}


	public IScope scope() {
		return scope;
	}

	public short context() {
		return context;
	}

	public @Nonnull String[] getResultNames() {
		// A new array is built on every call, and a null field gives an empty array. For example,
		// "java.util.List&java.util.Set" yields two entries.
		return resultNames != null ?  resultNames.split(DELIMITER) : new String[0];
	}
	public @Nonnull String[] getResultTypes() {
		return resultTypes != null ? resultTypes.split(DELIMITER) : new String[0];
	}

	public static Builder builder() {
		// The Builder is an inner instance bound to a fresh context, so its setters fill that
		// context directly.
		return new ExecutableInvocationContext().new Builder();
	}

	public boolean isInDirectNew() {
		return isInDirectNew;
	}

	public boolean isInInterface() {
		return isInInterfece;
	}

	public boolean isInForDeclaration() {
		return isInForDeclaration;
	}

	public final String getCleanResultName() {
		String resultName = getResultName();
		// "this.count" becomes "count"; other names are returned unchanged.
		if(resultName != null && resultName.startsWith("this."))
			resultName = resultName.substring("this.".length());
		return resultName;
	}


	public boolean isInCatchClause() {
		return isInCatch;
	}

	/**
	 * Compares the listed state but not the prefix.
	 */
	public boolean equalsWithoutPrefix(@Nullable ExecutableInvocationContext other) {
		if(this == other) return true;
		if(other==null || getClass() != other.getClass()) return false;
		// Every field except prefix and the nameMatches cache is compared. Calling hasStaticBase
		// on both sides fills both caches as a side effect.
		return context == other.context &&
				hasInitializer == other.hasInitializer &&
				isInDirectNew == other.isInDirectNew &&
				isInBinaryOp == other.isInBinaryOp &&
				isUnaryOp == other.isUnaryOp &&
				isInConstant == other.isInConstant &&
				isInVariableName == other.isInVariableName &&
				inClassDeclarationName == other.inClassDeclarationName &&
				isInInterfece == other.isInInterfece &&
				isInForDeclaration == other.isInForDeclaration &&
				afterQualifier == other.afterQualifier &&
				isInCatch == other.isInCatch &&
				isInForEach == other.isInForEach &&
				Objects.equals(baseName, other.baseName) &&
				Objects.equals(baseType, other.baseType) &&
				Objects.equals(resultNames, other.resultNames) &&
				Objects.equals(resultTypes, other.resultTypes) &&
				Objects.equals(scope, other.scope) &&
				Objects.equals(rootExpression, other.rootExpression) &&
				Objects.equals(currentExpression, other.currentExpression) &&
				hasStaticBase() == other.hasStaticBase() &&
				newMemberType == other.newMemberType &&
				Objects.equals(instanceOfOperand, other.instanceOfOperand);
	}

	public boolean hasStaticBase() {
		// The answer is computed once from baseName and baseType and then cached. It is true when
		// the base name equals the part of the base type after its last dot: baseName "Math" with
		// baseType "java.lang.Math" gives true. A base type with no dot gives false.
		if(hasStaticBase != null) return hasStaticBase;
		if(baseName != null && baseType != null) {
			int i = baseType.lastIndexOf('.');
			if(i!=-1) {
				if (baseType.substring(i + 1).equals(baseName)) {
					hasStaticBase = true;
					return true;
				}
			}
		}
		hasStaticBase = false;
		return false;
	}

	public boolean isAfterQualifier() {
		return afterQualifier;
	}

	/**
	 * setAfterQualifier and setInClassDeclarationName are package-private, so only code in this
	 * package changes these flags after construction.
	 */
	void setAfterQualifier(boolean afterQualifier) {
		this.afterQualifier = afterQualifier;
	}

	public void setPrefix(@Nullable String prefix) {
		this.prefix = prefix;
	}

	public boolean isInClassDeclarationName() {
		return inClassDeclarationName;
	}

	void setInClassDeclarationName(boolean inClassDeclarationName) {
		this.inClassDeclarationName = inClassDeclarationName;
	}

	public boolean hasInitializer() {
		return hasInitializer;
	}

	public boolean hasPrefix() {
		return prefix != null && prefix.length() > 0;
	}

	public boolean looksLikeTypeStart() {
		// Callers need hasPrefix() first: a null prefix throws NullPointerException and an empty
		// one throws StringIndexOutOfBoundsException.
		return Character.isUpperCase(prefix().charAt(0));
	}

	public boolean hasResultType() {
		// A first result type of "void" counts as having no result type.
		return getResultType() != null && !getResultType().equals("void");
	}

	public IExpression getRootExpression() {
		return rootExpression;
	}

	public IExpression getCurrentExpression() {
		return currentExpression;
	}

	public boolean hasBase() {
		// Either part alone is enough; hasStaticBase needs both.
		return baseType != null || baseName != null;
	}

	/**
	 * Each setter writes into the enclosing context and returns this for chaining. A call made
	 * after create() still changes the object that was already returned.
	 */
	public class Builder {


		public Builder withResultName(@Nullable String resultName) {
			ExecutableInvocationContext.this.resultNames = resultName;
			return this;
		}

		public Builder withDirectNew(boolean directNew) {
			ExecutableInvocationContext.this.isInDirectNew = directNew;
			return this;
		}

		public Builder withBinaryOp(boolean isBinaryOp) {
			ExecutableInvocationContext.this.isInBinaryOp = isBinaryOp;
			return this;
		}

		public Builder withUnaryOp(boolean isUnaryOp) {
			ExecutableInvocationContext.this.isUnaryOp = isUnaryOp;
			return this;
		}


		public Builder setInVarName(boolean isInVarName) {
			ExecutableInvocationContext.this.isInVariableName = isInVarName;
			return this;
		}

		public Builder setInClassDeclarationName(boolean inClassDeclarationName) {
			ExecutableInvocationContext.this.inClassDeclarationName = inClassDeclarationName;
			return this;
		}

		public Builder setInInstanceOf(@Nullable String decl) {
			ExecutableInvocationContext.this.instanceOfOperand = decl;
			return this;
		}

		public Builder withInForDeclaration(boolean inFor) {
			ExecutableInvocationContext.this.isInForDeclaration = inFor;
			return this;
		}

		public Builder setNewMemberType(@Nullable NewMemberType newMemberType) {
			ExecutableInvocationContext.this.newMemberType = newMemberType;
			return this;
		}

		public Builder withResultType(@Nullable String resultType) {
			ExecutableInvocationContext.this.resultTypes = resultType;
			return this;
		}

		public Builder withResultNames(@Nonnull List<String> resultNames) {
			Objects.requireNonNull(resultNames);
			// Joins the list with DELIMITER, so ["a", "b"] is stored as "a&b" and read back as two
			// names.
			ExecutableInvocationContext.this.resultNames = String.join(DELIMITER, resultNames);
			return this;
		}

		public Builder withResultTypes(@Nonnull List<String> resultTypes) {
			Objects.requireNonNull(resultTypes);
			ExecutableInvocationContext.this.resultTypes = String.join(DELIMITER, resultTypes);
			return this;
		}


		public Builder withBaseName(@Nullable String baseName) {
			ExecutableInvocationContext.this.baseName = baseName;
			return this;
		}

		public Builder withInInterface(boolean inInterface) {
			ExecutableInvocationContext.this.isInInterfece = inInterface;
			return this;
		}

		public Builder withBaseType(@Nullable String baseType) {
			ExecutableInvocationContext.this.baseType = baseType;
			return this;
		}

		public Builder withPrefix(@Nullable String prefix) {
			ExecutableInvocationContext.this.prefix = prefix;
			return this;
		}

		public Builder withInCatch(boolean inCatch) {
			ExecutableInvocationContext.this.isInCatch = inCatch;
			return this;
		}


		public Builder withScope(@Nullable IScope scope) {
			ExecutableInvocationContext.this.scope = scope;
			return this;
		}

		/**
		 * Stores the given expression and follows parent links to the top one, which becomes
		 * rootExpression. A null argument throws IllegalArgumentException.
		 */
		Builder withCurrentExpression(IExpression currentExpression) {
			if(currentExpression == null) {
				throw new IllegalArgumentException("currentExpression shouln't be null!");
			}
			ExecutableInvocationContext.this.currentExpression = currentExpression;
			IExpression rootExpression = currentExpression;
			while (rootExpression.getParent() != null) {
				rootExpression = rootExpression.getParent();
			}
			ExecutableInvocationContext.this.rootExpression = rootExpression;
			return this;
		}

		public Builder withAfterQualifier(boolean afterQualifier) {
			ExecutableInvocationContext.this.afterQualifier = afterQualifier;
			return this;
		}

		public Builder withContext(@Nonnull ContextType... types) {
			Objects.requireNonNull(types);
			short context = 0;
			for (ContextType type : types) {
				context = type.setIn(context);
			}
			// This overload ORs the new flags into those already set. With IS_IN_RETURN (16)
			// already set, adding IS_IN_NEW (4096) gives 4112.
			ExecutableInvocationContext.this.context = (short) (ExecutableInvocationContext.this.context | context);
			return this;
		}

		public Builder withContext(@Nonnull EnumSet<ContextType> types) {
			Objects.requireNonNull(types);
			// Unlike the varargs overload, this one replaces all existing flags with those in the
			// set.
			ExecutableInvocationContext.this.context = ContextType.getFlags(types);
			return this;
		}



		public Builder withHasInitializer(boolean hasInitializer) {
			ExecutableInvocationContext.this.hasInitializer = hasInitializer;
			return this;
		}

		public Builder withInForEach(boolean inForEach) {
			ExecutableInvocationContext.this.isInForEach = inForEach;
			return this;
		}

		public Builder withInConstant(boolean inConstant) {
			ExecutableInvocationContext.this.isInConstant = inConstant;
			return this;
		}

		/**
		 * No validation or copying happens; the builder's own target instance is returned.
		 */
		public ExecutableInvocationContext create() {
			return ExecutableInvocationContext.this;
		}
	}

	public boolean isInForEach() {
		return isInForEach;
	}

	public boolean isInMemberDeclaration() {
		// True when the scope has no method name (null or empty) but does have an enclosing class.
		// It needs a non-null scope.
		return (scope.getMethodName() == null || scope.getMethodName().isEmpty()) && scope.getEnclosingClassName() != null;
	}

	public boolean isInConstant() {
		return isInConstant;
	}
}
