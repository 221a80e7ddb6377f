/*
 * A serializable wrapper around a list of Territories. It is built empty and filled through the
 * setter, or built directly from a list.
 */
package com.elvania.crm.data.model.approval;

import java.io.Serializable;
import java.util.List;

/**
 * 行政区域列表
 */
public class TerritoriesList implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Territories> territories;

    public List<Territories> getTerritories() {
        return territories;
    }

    public void setTerritories(List<Territories> territories) {
        this.territories = territories;
    }

    public TerritoriesList() {
    }

    /**
     * It stores the given list reference itself without copying it, so later changes to that list
     * show through.
     */
    public TerritoriesList(List<Territories> territories) {
        this.territories = territories;
    }
}
