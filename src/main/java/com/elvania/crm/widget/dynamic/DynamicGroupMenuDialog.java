/*
 * Full-screen menu for picking a dynamic feed group: fixed "home page" and "public" entries plus a
 * department list and a group list. newInstance copies the two source lists into full lists and
 * shown lists; typing in the keyword box rebuilds the shown lists by substring match on item names
 * and pushes them to the two adapters. Voice input fills the same box through the speech helper.
 * List item taps go to listeners that must be set before the view is created. Other clicks dismiss
 * the dialog and are forwarded to the caller's click listener.
 */
package com.elvania.crm.widget.dynamic;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.elvania.crm.adapter.dynamic.DynamicGroupMenuAdapter;
import com.elvania.crm.data.model.PopChild;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.FlyTekSpeechUtil;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.NoScrollListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class DynamicGroupMenuDialog extends DialogFragment implements View.OnClickListener {
    public View.OnClickListener onClickListener;

    private ImageView closeBtn, searchBtn, speechBtn, clearBtn;

    private FlyTekSpeechUtil speechUtil;

    private EditText inputKeywordsEdit;

    private String keywords;

    private LinearLayout homePageLayout;

    private TextView homePageTv;

    private LinearLayout publicLayout;

    private TextView publicTv;

    private TextView departTitleTv;

    private NoScrollListView departmentListView;

    private TextView groupTitleTv;

    private NoScrollListView groupListView;

    private DynamicGroupMenuAdapter departmentAdapter;

    private DynamicGroupMenuAdapter childAdapter;

    /**
     * Full lists stay unchanged after newInstance; the selected lists below hold what is currently
     * shown and are rebuilt on each text change.
     */
    private List<PopChild> deptChilds = new ArrayList<>();

    private List<PopChild> childs = new ArrayList<>();

    private List<PopChild> selectedDeptChilds = new ArrayList<>();

    private List<PopChild> selectedChilds = new ArrayList<>();

    private AdapterView.OnItemClickListener departmentOnItemClickListener;

    private AdapterView.OnItemClickListener groupOnItemClickListener;

    public DynamicGroupMenuAdapter getDepartmentAdapter() {
        return departmentAdapter;
    }

    public DynamicGroupMenuAdapter getChildAdapter() {
        return childAdapter;
    }

    public void setDepartmentOnItemClickListener(
            AdapterView.OnItemClickListener departmentOnItemClickListener) {
        this.departmentOnItemClickListener = departmentOnItemClickListener;
    }

    public void setGroupOnItemClickListener(AdapterView.OnItemClickListener groupOnItemClickListener) {
        this.groupOnItemClickListener = groupOnItemClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

    /**
     * The lists are copied, so later changes to the caller's lists are not seen; a null list
     * leaves that section empty.
     */
    public static DynamicGroupMenuDialog newInstance(List<PopChild> deptChilds, List<PopChild> childs) {
        DynamicGroupMenuDialog centerDialog = new DynamicGroupMenuDialog();
        if (deptChilds != null) {
            centerDialog.deptChilds.clear();
            centerDialog.deptChilds.addAll(deptChilds);
            centerDialog.selectedDeptChilds.clear();
            centerDialog.selectedDeptChilds.addAll(deptChilds);
        }
        if (childs != null) {
            centerDialog.childs.clear();
            centerDialog.childs.addAll(childs);
            centerDialog.selectedChilds.clear();
            centerDialog.selectedChilds.addAll(childs);
        }
        return centerDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No custom layout is set here; the content comes from onCreateView.
        Dialog dialog = new Dialog(getActivity(), R.style.full_screnn_dialog_title);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_group_menu, container, false);
        closeBtn = (ImageView) layout.findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(this);
        searchBtn = (ImageView) layout.findViewById(R.id.btn_search);
        searchBtn.setOnClickListener(this);
        inputKeywordsEdit = (EditText) layout.findViewById(R.id.et_keywords);
        inputKeywordsEdit.addTextChangedListener(keywordTextWatcher);
        speechBtn = (ImageView) layout.findViewById(R.id.btn_microphone);
        speechBtn.setOnClickListener(this);
        clearBtn = (ImageView) layout.findViewById(R.id.btn_clear);
        clearBtn.setOnClickListener(this);
        homePageLayout = (LinearLayout) layout.findViewById(R.id.ll_dynamic_my_home_page);
        homePageTv = (TextView) homePageLayout.findViewById(R.id.tv_menu_name);
        homePageLayout.setOnClickListener(this);
        publicLayout = (LinearLayout) layout.findViewById(R.id.ll_dynamic_public);
        publicTv = (TextView) publicLayout.findViewById(R.id.tv_menu_name);
        publicTv.setText(R.string.dynamic_public);
        publicLayout.setOnClickListener(this);
        departTitleTv = (TextView) layout.findViewById(R.id.tv_title_department);
        departmentListView = (NoScrollListView) layout.findViewById(R.id.lv_department_menu);
        // Read at view creation, so the listeners must be set before the dialog is shown.
        departmentListView.setOnItemClickListener(departmentOnItemClickListener);
        setDepartData(selectedDeptChilds);
        // The list views are sized to fit all their children, so the outer layout scrolls rather
        // than each list.
        ListUtil.setListViewHeightBasedOnChildren(departmentListView);
        groupTitleTv = (TextView) layout.findViewById(R.id.tv_title_group);
        groupListView = (NoScrollListView) layout.findViewById(R.id.lv_group_menu);
        groupListView.setOnItemClickListener(groupOnItemClickListener);
        setGroupData(selectedChilds);
        ListUtil.setListViewHeightBasedOnChildren(groupListView);
        TextView commonStatus = (TextView) layout.findViewById(R.id.status);
        DisplayUtil.translucentStatus(getActivity(), commonStatus);
        return layout;
    }

    private void setDepartData(List<PopChild> departRespLists) {
        if (departmentAdapter == null) {
            departmentAdapter = new DynamicGroupMenuAdapter(departRespLists);
            departmentListView.setAdapter(departmentAdapter);
        } else {
            departmentAdapter.setItems(departRespLists);
            departmentAdapter.notifyDataSetChanged();
        }
    }

    private void setGroupData(List<PopChild> groupRespLists) {
        if (childAdapter == null) {
            childAdapter = new DynamicGroupMenuAdapter(groupRespLists);
            groupListView.setAdapter(childAdapter);
        } else {
            childAdapter.setItems(groupRespLists);
            childAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_microphone: {
                // The speech helper is created on first use and reused; the engine is initialised
                // again on every tap.
                if (speechUtil == null) {
                    speechUtil = new FlyTekSpeechUtil(getActivity());
                }
                speechUtil.initFlyTechEngin();
                // 设置说话超时时间
                speechUtil.setParameter("vad_eos", "3000");
                speechUtil.setParameter("asr_ptt", "0");
                speechUtil.startSpeech(flyTekRecordListener);
                break;
            }
            case R.id.btn_clear:
                inputKeywordsEdit.setText("");
            default:
                this.dismiss();
                if(onClickListener != null) {
                    onClickListener.onClick(v);
                }
                break;

        }

    }

    private FlyTekSpeechUtil.FlyTekRecordListener flyTekRecordListener = new FlyTekSpeechUtil.FlyTekRecordListener() {
        @Override
        public void onResult(String result, RecognizerResult results, boolean isLast) {
            // 设置新文本到输入栏
            // 插入到光标后面
            int index = inputKeywordsEdit.getSelectionStart();
            Editable edit = inputKeywordsEdit.getEditableText();
            // A cursor at the end (index equal to the length) or no selection (negative) takes the
            // append path.
            if (index < 0 || index >= edit.length()) {
                edit.append(result);
            } else {
                edit.insert(index, result);
            }
        }

        @Override
        public void onInitError(int code) {
        }

        @Override
        public void onError(SpeechError error) {
        }
    };

    private TextWatcher keywordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change rebuilds both shown lists from scratch, so a deleted character widens
            // the match again.
            keywords = s.toString();
            selectedDeptChilds.clear();
            selectedChilds.clear();
            // With text present, the mic button is swapped for the clear button and titles are
            // hidden, so only matching entries show.
            if (s.length() > 0) {
                speechBtn.setVisibility(View.GONE);
                clearBtn.setVisibility(View.VISIBLE);
                if (StringUtils.hasLength(keywords)) {
                    // The fixed entries are matched on their displayed text. Example: keyword
                    // "pub" keeps an entry whose label contains "pub" and hides the other.
                    homePageLayout.setVisibility(homePageTv.getText().toString().contains(keywords) ? View.VISIBLE : View.GONE);
                    publicLayout.setVisibility(publicTv.getText().toString().contains(keywords) ? View.VISIBLE : View.GONE);
                    departTitleTv.setVisibility(View.GONE);
                    for (PopChild department : deptChilds) {
                        // Matching is a case-sensitive substring test on the name; null items are
                        // skipped.
                        if (department != null && department.getName().contains(keywords)) {
                            selectedDeptChilds.add(department);
                        }
                    }
                    groupTitleTv.setVisibility(View.GONE);
                    for (PopChild group : childs) {
                        if (group != null && group.getName().contains(keywords)) {
                            selectedChilds.add(group);
                        }
                    }
                }
            } else {
                // An empty box restores every entry, both titles and the full lists, and shows the
                // mic button again.
                homePageLayout.setVisibility(View.VISIBLE);
                publicLayout.setVisibility(View.VISIBLE);
                departTitleTv.setVisibility(View.VISIBLE);
                selectedDeptChilds.addAll(deptChilds);
                groupTitleTv.setVisibility(View.VISIBLE);
                selectedChilds.addAll(childs);
                speechBtn.setVisibility(View.VISIBLE);
                clearBtn.setVisibility(View.GONE);
            }
            // Both adapters get the new lists on every change, including when nothing matches,
            // which leaves the lists empty.
            setDepartData(selectedDeptChilds);
            setGroupData(selectedChilds);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
