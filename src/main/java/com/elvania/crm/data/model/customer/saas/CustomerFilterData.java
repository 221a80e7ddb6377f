/*
 * Serializable bean pairing the CustomItem filter fields with the Tag list. Both lists are null
 * until set.
 */
package com.elvania.crm.data.model.customer.saas;

import com.elvania.crm.data.model.task.Tag;

import java.io.Serializable;
import java.util.List;

public class CustomerFilterData implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<CustomItem> items;
    private List<Tag> tags;

    public List<CustomItem> getItems() {
        return items;
    }

    public void setItems(List<CustomItem> items) {
        this.items = items;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }
}
