// Stand-in for the maker's framework class of the same name: copies a submitted form onto a stored entity.
package com.bellerex.util.lang;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;

public class DomainUtil {

    /**
     * Copies the form's non-null properties onto the entity.
     */
    public static void setFormObjToEntityObj(Object form, Object entity) {
        BeanUtil.copyProperties(form, entity, CopyOptions.create().ignoreNullValue());
    }
}
