/*
 * Runtime field annotation giving a column's previous name, which lets an update pair the old
 * table column with the new one.
 */
package com.elvania.crm.util.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库字段改变注解
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DatabaseFieldChange {
    String oldColumnName() default "''";
}
