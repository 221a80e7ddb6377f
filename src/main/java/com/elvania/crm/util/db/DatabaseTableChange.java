/*
 * Runtime class annotation giving a table's previous name, so getTableInfoFromClass recognises a
 * renamed table instead of dropping it.
 */
package com.elvania.crm.util.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库表改变注解
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DatabaseTableChange {
    String oldTableName() default "";
}
