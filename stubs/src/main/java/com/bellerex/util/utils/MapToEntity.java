// Stand-in for the maker's framework class of the same name: row maps to entities, through hutool's BeanUtil.
package com.bellerex.util.utils;

import cn.hutool.core.bean.BeanUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapToEntity {

    /**
     * Keys match the entity's properties whatever their case; values are converted to the property types.
     *
     * @return the entity, null for a null or empty map
     */
    public static <T> T mapToEntity(Map map, Class<T> entityClass) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        return BeanUtil.toBeanIgnoreCase(map, entityClass, false);
    }

    /**
     * @return one entity per map, as mapToEntity makes it
     */
    public static List listMapToEntity(List maps, Class entityClass) {
        List entities = new ArrayList();
        for (Object map : maps) {
            entities.add(mapToEntity((Map) map, entityClass));
        }
        return entities;
    }
}
