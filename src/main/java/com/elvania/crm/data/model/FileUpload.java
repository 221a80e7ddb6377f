/*
 * Describes one file to upload: the File, its MIME type, an image flag with width and height, an
 * access type, an item type, extra request parts as retrofit TypedOutput values, extra log
 * parameters and an optional progress listener. It performs no I/O itself and only holds these
 * values. Width and height start at 0, and the maps and listener stay null unless set.
 */
package com.elvania.crm.data.model;

import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.util.StringUtils;

import java.io.File;
import java.util.Map;

import retrofit.mime.TypedOutput;

/**
 * 上传附件bean
 */
public class FileUpload {
	/**
	 * 文件类型
	 */
	private String mime = "application/octet-stream";
	

	private File file;
	private boolean isImageType;
	private int width;
	private int height;

	/**
	 * Starts as "open"; unlike mime, its setter stores null or empty values as given.
	 */
	private String fileAccessType = "open";

	private String itemType;
	/**
	 * Extra request parts keyed by name; null until set.
	 */
	private Map<String, TypedOutput> extraParams;
	private Map<String, String> extraLogParam;

	private ProgressListener progressListener;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Both getMime and setMime fall back to application/octet-stream, so setMime(null) or
	 * setMime("") stores the default and the getter applies the same check when reading.
	 */
	public String getMime() {
		return StringUtils.hasLength(mime) ? mime : "application/octet-stream";
	}

	public void setMime(String mime) {
		if (StringUtils.hasLength(mime)) {
			this.mime = mime;
		} else {
			this.mime = "application/octet-stream";
		}
	}

	public boolean isImageType() {
		return isImageType;
	}

	public void setIsImageType(boolean isImageType) {
		this.isImageType = isImageType;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getFileAccessType() {
		return fileAccessType;
	}

	public void setFileAccessType(String fileAccessType) {
		this.fileAccessType = fileAccessType;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public Map<String, TypedOutput> getExtraParams() {
		return extraParams;
	}

	public void setExtraParams(Map<String, TypedOutput> extraParams) {
		this.extraParams = extraParams;
	}

	public Map<String, String> getExtraLogParam() {
		return extraLogParam;
	}

	public void setExtraLogParam(Map<String, String> extraLogParam) {
		this.extraLogParam = extraLogParam;
	}
	
	public ProgressListener getProgressListener() {
		return progressListener;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}
}
