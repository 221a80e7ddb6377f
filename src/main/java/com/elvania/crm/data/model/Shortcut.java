/*
 * Maps a quick-entry shortcut to the ORMLite table shortcut. The row holds a module, an object
 * with its objectdesc, a des text and an image URL. Unlike UserDetail it does not extend DbEntity,
 * and the class adds no logic beyond getters and setters.
 */
package com.elvania.crm.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;

/**
 * A shortcut of the speech and quick-entry screen: the module and operation it opens.
 */
@DatabaseTable(tableName = "shortcut")
public class Shortcut implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * generatedId lets the database assign locId on insert; being a Long, it stays null on a new
     * instance until ORMLite creates the row.
     */
    @DatabaseField(generatedId = true)
    private Long locId;
    @DatabaseField
    private String module;
    /**
     * object and objectdesc are separate columns, and nothing here keeps the description in step
     * with the object value.
     */
    @DatabaseField
    private String object;
    @DatabaseField
    private String objectdesc;
    @DatabaseField
    private String des;
    @DatabaseField
    private String imageurl;

    public Long getLocId() {
        return locId;
    }

    public void setLocId(Long locId) {
        this.locId = locId;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public String getObjectdesc() {
        return objectdesc;
    }

    public void setObjectdesc(String objectdesc) {
        this.objectdesc = objectdesc;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }
}
