/*
 * Mutable holder that pairs a piece of source text with its line and column range and its parsed
 * block, and any of the three may be null. The setters are package-private, so only code in this
 * package, such as CurrentFileCache.processEvent, can rewrite the body or shift the range after an
 * edit.
 */
package com.huawei.code.complete.local;

import com.github.javaparser.Range;
import com.github.javaparser.ast.stmt.BlockStmt;

import javax.annotation.Nullable;

public class BodyRange {
    private Range range;
    private String body;
    private BlockStmt block;

    public BodyRange(@Nullable String body, @Nullable Range range, @Nullable BlockStmt astBody) {
        this.body = body;
        this.range = range;
        block = astBody;
    }

    public Range getRange() {
        return range;
    }

    public String getBody() {
        return body;
    }

    void setBody(String newContent) {
        body = newContent;
    }

    void setBlock(BlockStmt block) {
        this.block = block;
    }

    public BlockStmt getBlock() {
        return block;
    }

    void setRange(Range range) {
        this.range = range;
    }
}
