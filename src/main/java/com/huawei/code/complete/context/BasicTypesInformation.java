/*
 * Holds the nearest type references, the previous type and the type flags at the offset, all fixed
 * at construction and returned as given without copying. Any of the three may be null.
 */
package com.huawei.code.complete.context;

import com.huawei.code.types.TypeFlags;

import java.util.List;

import javax.annotation.Nullable;

public class BasicTypesInformation implements ITypesInformation {
    private static final long serialVersionUID = 3955813025176607417L;
    private final List<TypeWithFlags> nearestTypes;
    private final String previousType;
    private final TypeFlags flagsAtOffset;

    public BasicTypesInformation(@Nullable List<TypeWithFlags> nearestTypes,
            @Nullable String previousType, @Nullable TypeFlags flagsAtOffset) {
        this.nearestTypes = nearestTypes;
        this.previousType = previousType;
        this.flagsAtOffset = flagsAtOffset;
    }
    
    @Override
    public TypeFlags getFlagsAtOffset() {
        return flagsAtOffset;
    }

    @Override
    public List<TypeWithFlags> getNearestTypeRefs() {
        return nearestTypes;
    }

    @Override
    public String getPreviousType() {
        return previousType;
    }
}
