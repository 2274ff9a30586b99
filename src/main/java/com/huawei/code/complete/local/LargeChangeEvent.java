/*
 * Document event carrying a possibly null path and the document's full new text, which
 * getDocumentText returns unchanged.
 */
package com.huawei.code.complete.local;

import javax.annotation.Nullable;

public class LargeChangeEvent extends AbstractDocumentEvent {

    static final long serialVersionUID = 42L;

    protected String newText;

    public LargeChangeEvent(@Nullable String path, @Nullable String newText) {
        super(path);
        this.newText = newText;
    }

    public String getDocumentText() {
        return newText;
    }
}
