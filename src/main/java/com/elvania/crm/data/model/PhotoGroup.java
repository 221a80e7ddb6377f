/*
 * Serializable summary of one photo folder: its name, how many images it holds, and the path of
 * one image.
 */
package com.elvania.crm.data.model;

import java.io.Serializable;

/**
 * A folder of photos on the device: its name, count and last photo.
 */
public class PhotoGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String folderName;
    /**
     * Plain int, 0 until set; the class does not count any files itself.
     */
    private int imageCounts;
    /**
     * File path string, used exactly as given.
     */
    private String lastImagePath;

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getImageCounts() {
        return imageCounts;
    }

    public void setImageCounts(int imageCounts) {
        this.imageCounts = imageCounts;
    }

    public String getLastImagePath() {
        return lastImagePath;
    }

    public void setLastImagePath(String lastImagePath) {
        this.lastImagePath = lastImagePath;
    }
}
