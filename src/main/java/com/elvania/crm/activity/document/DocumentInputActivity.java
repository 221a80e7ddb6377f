/*
 * Either renames a document or creates a new folder, depending on the "isRename" extra. onCreate
 * reads the extras for that mode and fills the input with the old name or clears it. The save
 * button checks the text and calls updateDoc or newFolder. Each request cancels its own pending
 * predecessor, shows a dialog, and on success returns RESULT_OK and closes the screen. onDestroy
 * cancels both requests.
 */
package com.elvania.crm.activity.document;

import android.os.Bundle;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.CustDocument;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.saas.crm.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class DocumentInputActivity extends CommonActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNext(R.string.save, 0);
        // The mode decides which extras are read. Renaming needs oldName and document, while a new
        // folder needs pid and itemid, which both default to 0.
        isRename = getIntent().getBooleanExtra("isRename", false);
        if (isRename) {
            oldName = getIntent().getStringExtra("oldName");
            document = (CustDocument) getIntent().getSerializableExtra("document");
            // editText is used here, so findView must already have set it.
            editText.setText(oldName);
        } else {
            pid = getIntent().getLongExtra("pid", 0L);
            itemId = getIntent().getLongExtra("itemid", 0L);
            editText.setText(null);
        }
        // module is read in both modes, but only newFolder sends it.
        module = getIntent().getStringExtra("module");
        setTitle(isRename ? R.string.doc_rename_title : R.string.doc_new_folder_title);
    }

    @Override
    protected void findView() {
        super.findView();
        editText = (XClearEditText) findViewById(R.id.et_input_info);
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        String newName = editText.getText().toString();
        // An empty name is rejected with a warning and no request is sent.
        if (!StringUtils.hasLength(newName)) {
            Utils.showToast(R.string.doc_toast_warn_0);
        } else {
            try {
                // The length is counted in GB2312 bytes, where a Chinese character takes two bytes
                // and an ASCII character one. The 40-byte limit therefore allows 20 Chinese
                // characters or 40 ASCII letters, and "文档abc" counts as 2×2+3 = 7 bytes.
                if (newName.getBytes("gb2312").length > 40) {
                    Utils.showToast(R.string.doc_toast_warn_2);
                    return;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (isRename) {
                // A rename is sent only when the name differs from oldName or no oldName is known.
                // The same name only shows a warning toast.
                if (!StringUtils.hasLength(oldName) || !newName.contentEquals(oldName)) {
                    // The new name is written into the document object before the request, so that
                    // object keeps it even if the server call fails.
                    document.setName(newName);
                    updateDoc(document);
                } else {
                    Utils.showToast(R.string.doc_toast_warn_1);
                }
            } else {
                newFolder(newName);
            }
        }
    }

    private RequestResult<CustDocument> addDcoRequestResult;

    /**
     * The blank check repeats the caller's, so this method sends nothing for an empty name.
     */
    private void newFolder(String newFolderName) {
        if (StringUtils.hasLength(newFolderName)) {
            if (addDcoRequestResult != null) {
                addDcoRequestResult.cancle();
                addDcoRequestResult = null;
            }
            Utils.showDialog(this);
            Map<String, String> params = new HashMap<String, String>();
            params.put("name", newFolderName);
            // pid and itemid are sent as decimal strings and are 0 when their extras were absent.
            params.put("pid", String.valueOf(pid));
            params.put("itemid", String.valueOf(itemId));
            params.put("module", module);
            addDcoRequestResult = HttpRequestProxy.getInstance().request(CustDocument.class, R.string.action_document_add,
                    params, new SubRequestCallback<CustDocument>() {

                        @Override
                        public void success(CustDocument document) {
                            Utils.dismissDialog();
                            Utils.showToast(R.string.doc_toast_new_folder_ok);
                            // RESULT_OK tells the calling screen that a folder was added.
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void responseError(int code, String msg) {
                            // On either failure the dialog closes but the screen stays open, so
                            // the user can edit the name and save again.
                            Utils.dismissDialog();
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            Utils.dismissDialog();
                        }
                    }, true);
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.doc_input_edit;
    }

    private RequestResult<Result> updateDcoRequestResult;

    private void updateDoc(CustDocument document) {
        if (document != null) {
            if (updateDcoRequestResult != null) {
                updateDcoRequestResult.cancle();
                updateDcoRequestResult = null;
            }
            Utils.showDialog(this);
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", String.valueOf(document.getId()));
            // Only the id and the new name are sent, and the name comes from the document object
            // that onTvRightNextClick updated.
            params.put("name", document.getName());
            updateDcoRequestResult = HttpRequestProxy.getInstance().request(Result.class, R.string.action_document_update,
                    params, new SubRequestCallback<Result>() {

                        @Override
                        public void success(Result t) {
                            Utils.dismissDialog();
                            Utils.showToast(R.string.doc_toast_rename_ok);
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void responseError(int code, String msg) {
                            Utils.dismissDialog();
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            Utils.dismissDialog();
                        }
                    }, true);
        }
    }

    /**
     * 重命名 or 新建文件夹
     */
    private boolean isRename;

    private CustDocument document;

    private long itemId;

    private long pid;
    
    private String oldName;
    
    private String module;

    @Override
    protected void onDestroy() {
        // Cancelling both pending requests here means neither one is left outstanding after the
        // screen is destroyed.
        if (updateDcoRequestResult != null) {
            updateDcoRequestResult.cancle();
            updateDcoRequestResult = null;
        }
        if (addDcoRequestResult != null) {
            addDcoRequestResult.cancle();
            addDcoRequestResult = null;
        }
        super.onDestroy();
    }

    private XClearEditText editText;
}
