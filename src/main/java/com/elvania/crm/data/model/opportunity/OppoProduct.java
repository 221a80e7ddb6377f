/*
 * Carries one product line of an opportunity. The count is stored as text, and getDoubleCount
 * turns it into a number for arithmetic. Blank or malformed text gives zero rather than an
 * exception.
 */
package com.elvania.crm.data.model.opportunity;

import java.io.Serializable;

/**
 * A product on an opportunity: the catalogue product (productId), its price and the count sold.
 */
public class OppoProduct implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long productId;
    private String name;
    private double price;
    /**
     * Kept as the text received; use getDoubleCount when a number is needed.
     */
    private String count;
    private String unit;
    private String fdescribe;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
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

    /**
     * The count as a number; an empty or missing count is 0.
     */
    public double getDoubleCount() {
        // Null, empty and all-whitespace counts all give 0; for example "  " trims to length 0.
        if (count == null || count.trim().length() == 0) {
            return 0;
        }
        try {
            // The text is trimmed first, so " 2.5 " parses as 2.5.
            return Double.parseDouble(count.trim());
        } catch (NumberFormatException e) {
            // Unparseable text such as "abc" also gives 0, so a bad count cannot be told apart
            // from a missing one.
            return 0;
        }
    }
}
