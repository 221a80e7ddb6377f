/*
 * Static helpers for approval screens that join approver names or user ids into delimited strings,
 * turn attachments into upload descriptors, report exceptions and merge employee lists. Each
 * helper that returns something gives an empty string or list, never null, for null or empty
 * input.
 */
package com.elvania.crm.util.approval;

import android.graphics.BitmapFactory;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.FileUpload;
import com.elvania.crm.data.model.approval.AprvTemplateFlowItemBean;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.listener.DislayNameAccessible;
import com.elvania.crm.listener.UserIdAccessible;
import com.elvania.crm.retrofit2.HttpRetrofitClient;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApprovalUtils {
    private static final Logger logger = LoggerFactory.getLogger(ApprovalUtils.class);
    public final static String INTENT_PARAM_STATUS = "intent_param_status";
    public final static String INTENT_PARAM_DOCUMENT_ID = "intent_param_document_id";
    public final static String INTENT_PARAM_ACTION = "intent_param_action";
    public final static String INTENT_PARAM_FLOW_NAME = "intent_param_flow_name";

    /**
     * Joins each flow item's approvers with commas, then joins the items with splitStr; items [A,
     * B] and [C] with ';' give "A,B;C". An item without named approvers adds no empty segment.
     */
    public static String getApproverNames(List<AprvTemplateFlowItemBean> aprvTemplateFlowItemsBeens, char splitStr) {
        StringBuffer stringBuffer = new StringBuffer();
        if(aprvTemplateFlowItemsBeens != null && aprvTemplateFlowItemsBeens.size() > 0) {
            for(AprvTemplateFlowItemBean itemsBean : aprvTemplateFlowItemsBeens) {
                String names = contactNames(itemsBean.getApprovers(), ',');
                if(StringUtils.hasLength(names)) {
                    stringBuffer.append(names).append(splitStr);
                }
            }
            if(stringBuffer.length() > 0) {
                // Every appended part ends in splitStr, so its last occurrence is the trailing
                // one, and removing it leaves no dangling separator.
                stringBuffer.deleteCharAt(stringBuffer.lastIndexOf("" + splitStr));
            }
        }
        return stringBuffer.toString();
    }

    public static String contactNames(List<? extends DislayNameAccessible> userInfoBeens, char splitStr) {
        StringBuffer stringBuffer = new StringBuffer();
        if(userInfoBeens != null && userInfoBeens.size() > 0) {
            for(DislayNameAccessible itemsBean : userInfoBeens) {
                // Null entries and empty display names are skipped.
                if(itemsBean != null && StringUtils.hasLength(itemsBean.getDisplayName())) {
                    stringBuffer.append(itemsBean.getDisplayName()).append(splitStr);
                }
            }
            if(stringBuffer.length() > 0) {
                stringBuffer.deleteCharAt(stringBuffer.lastIndexOf("" + splitStr));
            }
        }
        return stringBuffer.toString();
    }

    public static String contactUserId(List<? extends UserIdAccessible> userInfoBeens, char splitStr) {
        StringBuffer stringBuffer = new StringBuffer();
        if(userInfoBeens != null && userInfoBeens.size() > 0) {
            for(UserIdAccessible itemsBean : userInfoBeens) {
                // Entries with a null user id are skipped, so ids 5, null and 9 with ',' give
                // "5,9".
                if(itemsBean != null && itemsBean.getUserId() != null) {
                    stringBuffer.append(itemsBean.getUserId()).append(splitStr);
                }
            }
            if(stringBuffer.length() > 0) {
                stringBuffer.deleteCharAt(stringBuffer.lastIndexOf("" + splitStr));
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Builds one FileUpload for each attachment with a non-empty path and drops the others. Type 0
     * compresses the image and records its mime type, width and height from the decoded options;
     * any other type sends the file unchanged, with the mime type from FileUtils.getMimeType.
     */
    public static List<FileUpload> getFileUploadFiles(List<MailAttachment> attachments, int type,
            Common.ImageCompressibility compressibility) {
        List<FileUpload> fileUploadList = new ArrayList<FileUpload>();
        if(attachments != null && attachments.size() > 0) {
            for(MailAttachment attachment : attachments) {
                FileUpload fileUpload = new FileUpload();
                String path = attachment.getFilePath();
                if(StringUtils.hasLength(path)) {
                    File tmpFile;
                    // type 0: image attachment
                    if(type == 0) {
                        tmpFile = ImageUtil.compressImagePixels(path, compressibility);
                        fileUpload.setIsImageType(true);
                        BitmapFactory.Options opts = ImageUtil.getImageOptions(path, compressibility);
                        fileUpload.setMime(opts.outMimeType);
                        fileUpload.setWidth(opts.outWidth);
                        fileUpload.setHeight(opts.outHeight);
                    } else {
                        // A picture's path is its "file://" address, the file the rest.
                        tmpFile = new File(path.replace("file://", ""));
                        fileUpload.setIsImageType(false);
                        fileUpload.setMime(FileUtils.getMimeType(tmpFile));
                    }
                    // Every upload is marked with open access and the Approve item type.
                    fileUpload.setFileAccessType("open");
                    fileUpload.setItemType("Approve");
                    fileUpload.setFile(tmpFile);
                    fileUploadList.add(fileUpload);
                }
            }
        }
        return fileUploadList;
    }

    public static void showExceptionToast(Throwable excepton) {
        // Shows the toast by default.
        showExceptionToast(excepton, true);
    }

    /**
     * A null throwable is ignored; otherwise the stack trace is always logged at warn level, and a
     * toast with the message appears only for an APIException when isShowToast is true.
     */
    public static void showExceptionToast(Throwable excepton, boolean isShowToast) {
        if(null != excepton) {
            if(isShowToast && excepton instanceof HttpRetrofitClient.APIException) {
                HttpRetrofitClient.APIException hrcEx = (HttpRetrofitClient.APIException) excepton;
                Utils.showToast(hrcEx.getMessage());
            }
            logger.warn(Utils.getStackTrace(excepton));
        }
    }

    /**
     * Keeps A's employees that are not in B and then appends all of B, so for equal employees (by
     * Employee.equals) B's instance is kept and placed at the end; A [x, y] and B [y, z] give [x,
     * y, z] with B's y. If either list is null, the result is empty.
     */
    public static List<Employee> unionList(List<Employee> employeesA, List<Employee> employeesB) {
        List<Employee> employees = new ArrayList<Employee>();

        if(employeesA != null && employeesB != null) {
            employees.addAll(employeesA);
            employees.removeAll(employeesB);
            employees.addAll(employeesB);
        }
        return employees;
    }
}
