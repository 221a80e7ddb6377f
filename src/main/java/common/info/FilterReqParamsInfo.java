/*
 * Adds only a toString that renders the condition, including the fields it inherits from Filters,
 * as JSON through Gson.
 */
package common.info;

import com.elvania.crm.data.model.Filters;
import com.google.gson.Gson;

/**
 * One filter condition a web page hands to a native list: the field, its type and its values. Its
 * text form is the JSON the list posts, so a list of them reads as a JSON array.
 */
public class FilterReqParamsInfo extends Filters {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        // A new Gson with default settings on each call.
        return new Gson().toJson(this);
    }
}
