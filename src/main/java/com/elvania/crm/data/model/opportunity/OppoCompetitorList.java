/*
 * Carries a list of competitors, each a map from String to String, together with a list of
 * CustomItem objects, in one Serializable object. Both lists are null until set.
 */
package com.elvania.crm.data.model.opportunity;

import com.elvania.crm.data.model.customer.saas.CustomItem;
import java.util.List;
import java.util.Map;

import java.io.Serializable;

public class OppoCompetitorList implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No type fixes the keys of each map, so a caller must know which keys to read.
     */
    private List<Map<String, String>> competitors;
    private List<CustomItem> items;

    public List<Map<String, String>> getCompetitors() {
        return competitors;
    }

    public void setCompetitors(List<Map<String, String>> competitors) {
        this.competitors = competitors;
    }

    public List<CustomItem> getItems() {
        return items;
    }

    public void setItems(List<CustomItem> items) {
        this.items = items;
    }
}
