// Stand-in for the maker's framework class of the same name: entity and SQL access over Spring's JdbcTemplate.
package com.bellerex.mybatis.ty.service;

import cn.hutool.core.util.IdUtil;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.utils.MapToEntity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Component;

/**
 * Table, key and columns of an entity come from the MyBatis-Plus annotations: @TableName, @TableId,
 * @TableField(value, exist); an unannotated field is the column of its own name, static fields are skipped
 * and superclass fields are included.
 */
@Component
public class BaseDao {
    private final JdbcTemplate jdbcTemplate;

    public BaseDao(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * @return the entity of that id, null for a null id or no row
     */
    public <T> T get(Class<T> entityClass, Serializable id) {
        if (id == null) {
            return null;
        }
        Map<String, Object> row = getUniqueResultBySql(false, "select * from `" + table(entityClass) + "` where `"
                + column(idField(entityClass)) + "`=?", id);
        return MapToEntity.mapToEntity(row, entityClass);
    }

    /**
     * Writes the entity's non-null columns, after filling an empty ASSIGN_UUID key with a new UUID.
     *
     * @return the entity's id
     */
    public String insert(Object entity) {
        Field idField = idField(entity.getClass());
        Object id = read(idField, entity);
        TableId tableId = idField.getAnnotation(TableId.class);
        if (StringUtil.isEmpty(id == null ? null : id.toString()) && tableId != null && tableId.type() == IdType.ASSIGN_UUID) {
            id = IdUtil.simpleUUID();
            write(idField, entity, id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Field field : columns(entity.getClass())) {
            Object value = read(field, entity);
            if (value != null) {
                columns.add("`" + column(field) + "`");
                values.add(value);
            }
        }
        execNoResultSql("insert into `" + table(entity.getClass()) + "` (" + String.join(",", columns) + ") values ("
                + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        return id == null ? null : id.toString();
    }

    /**
     * Writes every non-key column, nulls too, by id; no statement when there is no such column.
     *
     * @return rows changed
     */
    public int update(Object entity) {
        Field idField = idField(entity.getClass());
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Field field : columns(entity.getClass())) {
            if (!field.equals(idField)) {
                sets.add("`" + column(field) + "`=?");
                values.add(read(field, entity));
            }
        }
        if (sets.isEmpty()) {
            return 0;
        }
        values.add(read(idField, entity));
        return execNoResultSql("update `" + table(entity.getClass()) + "` set " + String.join(",", sets) + " where `"
                + column(idField) + "`=?", values.toArray());
    }

    /**
     * @return rows deleted: the row of the entity's id
     */
    public int delete(Object entity) {
        Field idField = idField(entity.getClass());
        return execNoResultSql("delete from `" + table(entity.getClass()) + "` where `" + column(idField) + "`=?",
                read(idField, entity));
    }

    /**
     * @return row maps keyed by column label
     */
    public List findBySql2Map(String sql, Object... params) {
        return jdbcTemplate.queryForList(sql, params);
    }

    /**
     * @return row maps keyed by column label, lower-cased when lower is true
     */
    public List findBySql2Map(boolean lower, String sql, Object... params) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql, params);
        if (!lower) {
            return rows;
        }
        return rows.stream().map(row -> {
            Map<String, Object> map = new LinkedHashMap<>();
            row.forEach((key, value) -> map.put(key.toLowerCase(), value));
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * @return the first column of each row
     */
    public List findBySql(String sql, Object... params) {
        return jdbcTemplate.query(sql, new SingleColumnRowMapper<>(), params);
    }

    public <T> List<T> findBySql2Entity(Class<T> entityClass, String sql, Object... params) {
        return MapToEntity.listMapToEntity(findBySql2Map(sql, params), entityClass);
    }

    public int getCountBySql(String sql, Object... params) {
        Integer count = jdbcTemplate.queryForObject(sql, Integer.class, params);
        return count == null ? 0 : count;
    }

    /**
     * @return rows changed
     */
    public int execNoResultSql(String sql, Object... params) {
        return jdbcTemplate.update(sql, params);
    }

    /**
     * @param page 1-based page number
     * @return row maps keyed by column label
     */
    public List pageBySql2Map(String sql, int page, int pageSize, Object... params) {
        List<Object> values = new ArrayList<>(Arrays.asList(params));
        values.add(Math.max(page - 1, 0) * pageSize);
        values.add(pageSize);
        return findBySql2Map(sql + " limit ?,?", values.toArray());
    }

    /**
     * @return the first row's map, keys lower-cased when lower is true; an empty map when there is no row
     */
    public Map<String, Object> getUniqueResultBySql(boolean lower, String sql, Object... params) {
        List<Map<String, Object>> rows = findBySql2Map(lower, sql, params);
        return rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
    }

    private static String table(Class<?> type) {
        TableName tableName = type.getAnnotation(TableName.class);
        return tableName == null ? type.getSimpleName() : tableName.value();
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                TableField tableField = field.getAnnotation(TableField.class);
                if (!Modifier.isStatic(field.getModifiers()) && (tableField == null || tableField.exist())) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * @return the @TableId field, else the field named id
     */
    private static Field idField(Class<?> type) {
        List<Field> fields = columns(type);
        return fields.stream().filter(field -> field.isAnnotationPresent(TableId.class)).findFirst()
                .orElseGet(() -> fields.stream().filter(field -> "id".equals(field.getName())).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("No key in " + type)));
    }

    private static String column(Field field) {
        TableId tableId = field.getAnnotation(TableId.class);
        TableField tableField = field.getAnnotation(TableField.class);
        String name = tableId != null ? tableId.value() : tableField != null ? tableField.value() : "";
        return name.isEmpty() ? field.getName() : name;
    }

    private static Object read(Field field, Object entity) {
        try {
            field.setAccessible(true);
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object entity, Object value) {
        try {
            field.setAccessible(true);
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
