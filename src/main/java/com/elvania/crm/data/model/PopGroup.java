/*
 * Names a group and holds its PopChild entries. The one-argument constructor leaves the list null
 * until setPopChilds supplies one, so callers of getPopChilds must handle null.
 */
package com.elvania.crm.data.model;

import java.util.List;

public class PopGroup {
    private String      name;

    private List<PopChild> popChilds;

    public PopGroup(String name) {
        super();
        this.name = name;
    }

    public PopGroup(String name, List<PopChild> popChilds) {
        super();
        this.name = name;
        this.popChilds = popChilds;
    }

    public List<PopChild> getPopChilds() {
        return popChilds;
    }

    public void setPopChilds(List<PopChild> popChilds) {
        this.popChilds = popChilds;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
