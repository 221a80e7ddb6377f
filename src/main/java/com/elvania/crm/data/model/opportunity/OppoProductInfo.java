/*
 * Groups an opportunity's product lines with two discount values. Discount is a boxed Integer, so
 * null means none was given, while productDiscount is a primitive double that defaults to 0.
 */
package com.elvania.crm.data.model.opportunity;

import com.elvania.crm.data.model.contract.ContractProductInfo;
import java.util.List;

import java.io.Serializable;

public class OppoProductInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer discount;
    private double productDiscount;
    private List<OppoProduct> products;
    /**
     * A second list, of contract product records, kept separate from products; nothing here keeps
     * the two in step.
     */
    private List<ContractProductInfo> product;

    public Integer getDiscount() {
        return discount;
    }

    public void setDiscount(Integer discount) {
        this.discount = discount;
    }

    public double getProductDiscount() {
        return productDiscount;
    }

    public void setProductDiscount(double productDiscount) {
        this.productDiscount = productDiscount;
    }

    public List<OppoProduct> getProducts() {
        return products;
    }

    public void setProducts(List<OppoProduct> products) {
        this.products = products;
    }

    public List<ContractProductInfo> getProduct() {
        return product;
    }

    public void setProduct(List<ContractProductInfo> product) {
        this.product = product;
    }
}
