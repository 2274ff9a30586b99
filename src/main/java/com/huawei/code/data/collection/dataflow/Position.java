/*
 * Holds a source location from start line and column to end line and column, optionally with its
 * syntax node; both constructors reject values below the same lower bounds.
 */
package com.huawei.code.data.collection.dataflow;

import com.github.javaparser.ast.Node;

import javax.annotation.Nullable;

public class Position {

    int line;
    int column;
    Node astNode;
    private int endLine;
    private int endColumn;


    /**
     * Each start and end value is checked on its own; a start after the end is accepted.
     */
    public Position(int line, int column, int endLine, int endColumn, @Nullable Node astNode) {
        if (line < -2) {
            throw new IllegalArgumentException();
        }
        if (column < -1) {
            throw new IllegalArgumentException();
        }
        if (endLine < -2) {
            throw new IllegalArgumentException();
        }
        if (endColumn < -1) {
            throw new IllegalArgumentException();
        }
        this.line = line;
        this.column = column;
        this.astNode = astNode;
        this.endLine = endLine;
        this.endColumn = endColumn;
    }

    /**
     * The end line and column stay 0 and astNode stays null here.
     */
    public Position(int line, int column) {
        if (line < -2) {
            throw new IllegalArgumentException();
        }
        if (column < -1) {
            throw new IllegalArgumentException();
        }
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public Node getAstNode() {
        return astNode;
    }

    public int getEndLine() {
        return endLine;
    }

    public int getEndColumn() {
        return endColumn;
    }
}
