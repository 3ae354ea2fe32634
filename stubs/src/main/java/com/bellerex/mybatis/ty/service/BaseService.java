// Stand-in for the maker's framework class of the same name: entity and SQL helpers for a service.
package com.bellerex.mybatis.ty.service;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.bellerex.util.utils.MapToEntity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ResolvableType;

/**
 * The entity class is the second type argument given by the subclass; a subclass extending this raw uses
 * only baseDao.
 */
public class BaseService<M extends BaseMapper<T>, T> {
    @Autowired
    protected BaseDao baseDao;

    @SuppressWarnings("unchecked")
    private Class<T> entityClass() {
        return (Class<T>) ResolvableType.forClass(getClass()).as(BaseService.class).resolveGeneric(1);
    }

    /**
     * @return the entity of that id, null for a null id or no row
     */
    public T getById(Serializable id) {
        return baseDao.get(entityClass(), id);
    }

    /**
     * Inserts the entity and sets its new id on it.
     */
    public boolean save(T entity) {
        baseDao.insert(entity);
        return true;
    }

    public boolean updateById(T entity) {
        return baseDao.update(entity) > 0;
    }

    public boolean removeById(Serializable id) {
        T entity = getById(id);
        return entity != null && baseDao.delete(entity) > 0;
    }

    /**
     * @return the rows mapped to the entity class
     */
    public List<T> findBySql2Entity(String sql, Object... params) {
        return baseDao.findBySql2Entity(entityClass(), sql, params);
    }

    /**
     * @return the first row mapped to the entity class, null when there is no row
     */
    public T getUniqueResultBySql(String sql, Object... params) {
        return MapToEntity.mapToEntity(baseDao.getUniqueResultBySql(false, sql, params), entityClass());
    }

    public Map<String, Object> getUniqueResultBySql(boolean lower, String sql, Object... params) {
        return baseDao.getUniqueResultBySql(lower, sql, params);
    }

    public List findBySql2Map(String sql, Object... params) {
        return baseDao.findBySql2Map(sql, params);
    }

    public List findBySql2Map(boolean lower, String sql, Object... params) {
        return baseDao.findBySql2Map(lower, sql, params);
    }

    public List findBySql(String sql, Object... params) {
        return baseDao.findBySql(sql, params);
    }

    public int getCountBySql(String sql, Object... params) {
        return baseDao.getCountBySql(sql, params);
    }

    public int execNoResultSql(String sql, Object... params) {
        return baseDao.execNoResultSql(sql, params);
    }

    public List pageBySql2Map(String sql, int page, int pageSize, Object... params) {
        return baseDao.pageBySql2Map(sql, page, pageSize, params);
    }
}
