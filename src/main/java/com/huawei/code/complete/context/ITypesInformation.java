package com.huawei.code.complete.context;

import com.huawei.code.types.TypeFlags;

import java.io.Serializable;
import java.util.List;

/**
 * Type information available at the completion offset.
 */
public interface ITypesInformation extends Serializable {

    /**
     *
     * @return flags at offset from code
     */
    TypeFlags getFlagsAtOffset();


    /**
     * @return list of nearest type refs
     */
    List<TypeWithFlags> getNearestTypeRefs();

    /**
     * @return the previous type
     */
    String getPreviousType();
}
