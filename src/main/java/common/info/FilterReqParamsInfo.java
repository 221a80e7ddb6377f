package common.info;

import java.io.Serializable;

/**
 * One filter condition a web page hands to a native list: the field, its type and its values.
 */
public class FilterReqParamsInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String filter;
    private String type;
    private String values;

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValues() {
        return values;
    }

    public void setValues(String values) {
        this.values = values;
    }
}
