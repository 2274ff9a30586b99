package com.huawei.code.complete.context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Scope with info about declarations and usages.
 */
public class AbstractScope implements Serializable {

    private static final long serialVersionUID = -7561529692824629947L;


    /**
     * Map from usage String to all usages of references with such a depiction.
     */
    protected Map<String, List<RefUsage>> allUsagesMap = new LinkedHashMap<>();

    /**
     * Map from local variable name to its initialization expression.
     */
    protected Map<String, String> initExpresions = new LinkedHashMap<>();


    /**
     * Get all usages depictions for reference.
     *
     * @param reference original reference.
     *
     * @return list of all usages, which could possibly refer to this reference.
     */
    @SuppressWarnings("checkstyle:JavadocMethod")
    public List<RefUsage> allUsages(@Nullable String reference) {
        // A null reference yields an empty list, but a reference that was never recorded yields
        // null, because the map lookup is returned as is.
        if (reference == null) {
            return Collections.emptyList();
        }
        return allUsagesMap.get(reference);
    }

    /**
     * All three coordinates start at -1 until setCurrentPosition is called, so -1 means no
     * position has been set yet.
     */
    private int currentOffset = -1; // global offset

    private int currentLine = -1; // current line
    private int currentColumn = -1; // visual current column

    private String currentPath; // absolute path to current file
    /**
     * Name of method invocation in which expression is located.
     */
    protected String outerCallName;

    /**
     * The type variable is instantiated with.
     */
    protected String outerType;

    /**
     * Get method invocation in which expression is located.
     *
     * @return name of outer call.
     */
    @SuppressWarnings("checkstyle:JavadocMethod")
    public String getOuterCallName() {
        return outerCallName;
    }

    /**
     * Name of type variable is instantiated with.
     *
     * @return type name.
     */
    @SuppressWarnings("checkstyle:JavadocMethod")
    public String getOuterType() {
        return this.outerType;
    }

    /**
     * Set call context.
     *
     * @param outerCall name of method where expression is searched.
     */
    @SuppressWarnings("checkstyle:JavadocMethod")
    public void setOuterCallName(@Nullable String outerCall) {
        this.outerCallName = outerCall;
    }

    /**
     * Set variable type context.
     *
     * @param outer name of variable type.
     */
    @SuppressWarnings("checkstyle:JavadocMethod")
    public void setOuterType(@Nullable String outer) {
        this.outerType = outer;
    }


    /**
     * Record usage in map.
     * The usage is registered under its base and under its name.
     *
     * @param usage current usage of some property
     */
    @SuppressWarnings("checkstyle:JavadocMethod")
    public void recordUsage(@Nonnull RefUsage usage) {
        // Fails fast on null before either key is touched. The usage is filed under its base and
        // then its name, so a lookup by either key finds it. If base equals name, the same usage
        // lands twice in one list.
        Objects.requireNonNull(usage);
        inject(usage, usage.base);
        inject(usage, usage.name);
    }

    /**
     * registration of RefUsage in given key for current usage.
     *
     * @param usage given usage
     * @param full  name original key
     */
    @SuppressWarnings("checkstyle:JavadocMethod")
    private void inject(RefUsage usage, String full) {
        // A null base or name is skipped, so the map never holds a null key.
        if (full == null) {
            return;
        }
        List<RefUsage> refUsages = allUsagesMap.computeIfAbsent(full, k -> new ArrayList<>());
        refUsages.add(usage);
    }

    /**
     * Take named usages from another Scope.
     *
     * @param scope source scope
     */
    @SuppressWarnings("checkstyle:JavadocMethod")
    public void updateUsages(@Nullable IScope scope) {
        // Only a BasicScope is taken over; any other IScope or null leaves this scope unchanged.
        // The other scope's map object itself is assigned, not copied, so later recordUsage calls
        // here also change that scope's map.
        if (scope instanceof BasicScope) {
            BasicScope s1 = (BasicScope) scope;
            allUsagesMap = s1.allUsagesMap;
        }
    }

    /**
     * Update current path. Set <code>currentPath</code> parameter.
     *
     * @param currentPath absolute path of current file.
     */
    @SuppressWarnings("checkstyle:JavadocMethod")
    public void setCurrentPath(@Nullable String currentPath) {
        this.currentPath = currentPath;
    }

    /**
     * Set current position in absolute file coordinates.
     *
     * @param offset   absolute number of char in file.
     * @param line     line number.
     * @param column   position in current line.
     */
    @SuppressWarnings("checkstyle:JavadocMethod")
    public void setCurrentPosition(int offset, int line, int column) {
        // Values are stored without checks; callers decide the meaning of offset, line and column.
        this.currentOffset = offset;
        this.currentLine = line;
        this.currentColumn = column;
    }

    /**
     * Abs path to current file.
     *
     * @return path.
     */
    @SuppressWarnings("checkstyle:JavadocMethod")
    public String getCurrentPath() {
        return currentPath;
    }


    /**
     * abs offset of current position.
     *
     * @return offset.
     */
    @SuppressWarnings("checkstyle:JavadocMethod")
    public int getCurrentOffset() {
        return currentOffset;
    }

    /**
     * Column of the current file.
     *
     * @return index of position in line.
     */
    @SuppressWarnings("checkstyle:JavadocMethod")
    public int getCurrentColumn() {
        return currentColumn;
    }

    /**
     * Line number in file.
     *
     * @return line number.
     */
    @SuppressWarnings("checkstyle:JavadocMethod")
    public int getCurrentLine() {
        return currentLine;
    }


    /**
     * Register local variable initialization.
     *
     * @param name  name of local variable.
     * @param exprs pure string depiction of initialization expression.
     */
    void addInitExpression(String name, String exprs) {
        // A repeated name overwrites the earlier expression but keeps its original place in the
        // insertion order. A null expression is stored too, so a null result from
        // getInitExpression cannot tell the two cases apart.
        initExpresions.put(name, exprs);
    }

    /**
     * Get local variable initialization as string.
     *
     * @param name local var name.
     * @return pure string depiction of initialization expression. Is null in two cases :
     * 1) if not registered
     * 2) if registered null
     */
    String getInitExpression(String name) {
        return initExpresions.get(name);
    }

}
