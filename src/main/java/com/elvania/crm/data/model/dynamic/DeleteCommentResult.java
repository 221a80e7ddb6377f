/*
 * Inherits every DeleteDynamicResult member; its getClass-based equals never matches a
 * DeleteDynamicResult.
 */
package com.elvania.crm.data.model.dynamic;

public class DeleteCommentResult extends DeleteDynamicResult {

}
