package com.huawei.code.complete.context;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Information about references available in a local scope.
 */
public interface IScope {

    /**
     * @param name the reference name
     * @return the distance for the reference
     */
    int distance(String name);

    /**
     * @return the maximal distance of a referenced var.
     */
    int maxDistance();

    /**
     * @param name the reference name in current frame
     * @return true if referenced variable was used as a loop base
     */
    boolean isUsedAsLoopBase(String name);

    /**
     * @param name the reference name in current frame
     * @return true if referenced variable was used as a loop iteration variable
     */
    boolean isUsedAsLoopIteration(String name);


    /**
     * Usages carry a before flag, so one name may have entries on both sides of the offset.
     */
    List<RefUsage> allUsages(String name);

    boolean hasReference(String name);

    /**
     * Forward references are also exposed as a map by getForwardReferences.
     */
    boolean hasForwardReference(String name);

    String getMethodName();

    String getEnclosingClassName();

    String getEnclosingPackage();

    String getResolvedMethodReturnType();

    /**
     * The kind varargs may be empty; results are type names or references from this scope.
     */
    List<String> lookup(Set<String> names, IClassResolver resolver, ReferenceKind... kind);

    List<String> lookup(String maskExpectedType, IClassResolver resolver, ReferenceKind... kind);

    Set<String> usages(String name);

    Map<String, String> getAllReferences();

    Map<String, String> getReferenceInferredTypes();

    Map<String, String> getForwardReferences();

    String getReferenceType(String name);

    String getInferredType(String name);

    TemplateArgs templateArgs(String name, String from);

    /**
     * Field names mapped to types, separate from getAllReferences.
     */
    public Map<String, String> fields();

    /**
     * Kind of a named reference, also passed to lookup as varargs.
     */
    enum ReferenceKind {
        LOCAL,
        PARAMETER,
        FIELD,
        NO_ARG_METHOD,
    }

    /**
     * @param name the reference name
     * @return the kind of referenced variable that is valid in current frame
     */
    ReferenceKind getReferenceKind(String name);

    /**
     * Crude static null pointer analysis.
     *
     * @param name the reference name
     * @return the estimate that the variable is null
     */
    double isNull(String name);


    /**
     * Static information for null pointer analysis of a variable.
     *
     * @param referenceName the name of the variable
     * @return Nullity of this variable.
     */
    Nullity getNullityInfo(String referenceName);

    /**
     * @param name the reference name
     * @return the estimate that the variable is assigned to a new instance
     */
    double isBrandNew(String name);

    ITypesInformation getTypesInformation();

    String getOuterCallName();

    String getOuterType();

    String getCurrentPath();

    int getCurrentOffset();

    int getCurrentLine();

    int getCurrentColumn();

}
