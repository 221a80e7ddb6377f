/*
 * An empty class with no fields or methods.
 */
package com.elvania.crm.data.model.customer.saas;

public class NearCustromBase {

}
