/*
 * Converts custom message attachments between JSON and FileUploaded objects with Gson: parse reads
 * an attachment in, paserData writes one back out.
 */
package com.netease.attachment;

import com.google.gson.Gson;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.notification.FileUploaded;

public class FileAttachmentParser implements MsgAttachmentParser {

	@Override
	public MsgAttachment parse(String json) {
		return new Gson().fromJson(json, FileUploaded.class);
	}

	public static String paserData(FileUploaded file) {
		return new Gson().toJson(file);
	}
}
