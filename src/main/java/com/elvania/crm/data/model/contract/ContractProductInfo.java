/*
 * Holds one product line of a contract: product id and name, quantity, unit, reference and sale
 * prices, a line total, and a second set of quantity, price and total. modifyType records how the
 * line changed, using the NOCHANGE, MODIFY, NEWADD and DELETED codes declared here. Totals are
 * stored as given; nothing here multiplies quantity by price.
 */
package com.elvania.crm.data.model.contract;

import java.io.Serializable;

public class ContractProductInfo implements Serializable {
    private long productId;
    private String productName;
    /**
     * Quantity is a double, so fractional amounts such as 2.5 are kept.
     */
    private double number;
    private String unit;
    private double referPrice;
    private double salePrice;
    /**
     * Set directly through setSumProduct, not derived from number and salePrice, so it can differ
     * from their product.
     */
    private double sumProduct;
    //协议继承后的新数量和单价
    private double numberNew;
    private double salePriceNew;
    private double sumProductNew;
    //商品修改类型
    private int modifyType;
    private String fdescribe;
    /**
     * Values for modifyType; a fresh instance reads 0, i.e. NOCHANGE, until set.
     */
    public final  static int NOCHANGE =0;
    public final  static int MODIFY =1;
    public final  static int NEWADD =2;
    public final  static int DELETED =3;

    public int getModifyType() {
        return modifyType;
    }

    public void setModifyType(int modifyType) {
        this.modifyType = modifyType;
    }

    public double getNumberNew() {
        return numberNew;
    }

    public void setNumberNew(double numberNew) {
        this.numberNew = numberNew;
    }

    public double getSalePriceNew() {
        return salePriceNew;
    }

    public void setSalePriceNew(double salePriceNew) {
        this.salePriceNew = salePriceNew;
    }

    public void setSumProduct(double sumProduct) {
        this.sumProduct = sumProduct;
    }

    public double getSumProductNew() {
        return sumProductNew;
    }

    public void setSumProductNew(double sumProductNew) {
        this.sumProductNew = sumProductNew;
    }

    public double getNumber() {
        return number;
    }

    public void setNumber(double number) {
        this.number = number;
    }


    public long getProductId() {
        return productId;
    }

    /**
     * Takes a boxed Long but stores a primitive long; a null argument throws NullPointerException
     * on unboxing.
     */
    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public double getReferPrice() {
        return referPrice;
    }

    public void setReferPrice(double referPrice) {
        this.referPrice = referPrice;
    }

    public double getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(double salePrice) {
        this.salePrice = salePrice;
    }

    public double getSumProduct() {

        return sumProduct;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getFdescribe() {
        return fdescribe;
    }

    public void setFdescribe(String fdescribe) {
        this.fdescribe = fdescribe;
    }
}
