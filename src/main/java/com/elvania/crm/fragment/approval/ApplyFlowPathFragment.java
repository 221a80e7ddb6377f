/*
 * Drives the step that picks an approval flow path and its copy (CC) recipients, either for a
 * general approval hosted by ApprovalCreateActivity or for a contract action hosted by
 * ContractApprovalActivity. onCreate reads the arguments, or the host's form data, then starts an
 * Rx load. When editing, that load fetches the document's own template flow; otherwise it fetches
 * the candidate flows filtered by form values. Each loaded or chosen Flow goes through
 * onChangeFlow, which merges the source document's CCs into the flow and fills the shared lists
 * filterEmps and selectedEmps. The contacts picker and the flow chooser hand their results back
 * through onActivityResult. Submit either returns extras to the contract activity or calls the
 * approval host's save method.
 */
package com.elvania.crm.fragment.approval;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.approval.ApprovalCreateActivity;
import com.elvania.crm.activity.approval.ChooseFlowPathActivity;
import com.elvania.crm.activity.contract.ContractApprovalActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.approval.CcUsersBean;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.approval.Flow;
import com.elvania.crm.data.model.form.FormTemplate;
import com.elvania.crm.data.model.form.FormTemplateItem;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.fragment.contract.AbolishOrTerminalFragment;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit2.apiwrapper.ApprovalApiWrapper;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.approval.ApprovalUtils;
import com.elvania.crm.widget.ShSwitchView;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;

/**
 * 发起申请选择经过路径Fragment
 */
public class ApplyFlowPathFragment extends CommonFragment implements View.OnClickListener {
    /**
     * Request code for ChooseFlowPathActivity; it and the two codes below are handed to
     * startActivityForResult and matched again in onActivityResult.
     */
    public static final int CHOOSE_FLOWPATH = 0;

    public static final int ADD_FLOWPATH = 1;

    public static final int ADD_CC = 2;


    /**
     * Argument key under which a contract caller passes the serialized DocumentDetail being
     * re-edited.
     */
    public static final String INTENT_APPROVAL_DOCUMENT_DETAIL = "intent_approval_document_detail";

    /**
     * Host activity captured in onCreate; its role is decided by instanceof checks, as
     * ApprovalCreateActivity or SearchDataSetAccessible, before each cast.
     */
    private FragmentActivity createActivity;

    /**
     * Form items whose default values become flow-filter parameters in loadFlows; in contract mode
     * they stay null.
     */
    private List<FormTemplateItem> formTemplateItems;

    /**
     * Last flow list from loadFlows; it is handed to ChooseFlowPathActivity so the chooser can
     * reuse it.
     */
    private List<Flow> flows;

    /**
     * Currently chosen flow; null means none, and check() also rejects an id of zero or less.
     */
    private Flow flowPath;

    /**
     * 源审批数据，重新编辑时记录。
     */
    private DocumentDetail sourceDocumentDetail;

    private TextView tvName;

    private View chooseFlowPath;

    private View itemAttnNamesView;

    private TextView itemAttnNames;

    private View itemReminderLayout;

    private ShSwitchView handleReminder;

    private View itemCcNamesView;

    private TextView itemCcNames;

    /**
     * CC employees handed to the contacts picker as its filter set; onChangeFlow and the ADD_CC
     * result both rebuild it.
     */
    private ArrayList<Employee> filterEmps = new ArrayList<Employee>();

    /**
     * CC employees preselected in the picker; the final CC list is the union of this list and
     * filterEmps.
     */
    private ArrayList<Employee> selectedEmps = new ArrayList<Employee>();

    /** 表单模板ID */
    private long formID;

    /**
     * Edit mode reported by ApprovalCreateActivity; it decides whether submit calls
     * onEditSaveClick or onSaveApply.
     */
    private boolean isEdit;

    /** 记录流程更改数据前原有抄送人 */
    private List<Employee> sourceCcs = new ArrayList<Employee>();

    /**
     * Kept so that a new single-flow load cancels a pending one before subscribing again.
     */
    private Subscription subscriptionTheFlow;

    /**
     * Kept so that a new flow-list load cancels a pending one before subscribing again.
     */
    private Subscription subscriptionFlows;

    /**
     * Module type from the arguments; isContractType compares it with the Contract enum value to
     * switch between the two hosts' behaviour.
     */
    private int module;

    /**
     * In contract mode, true makes the back button finish the activity; false makes it return to
     * the abolish/terminate fragment.
     */
    private boolean mFlag;

    private String mReason;

    /**
     * In contract mode this is built locally from the form id, with forced flow turned off when
     * the caller has the right.
     */
    private FormTemplate formTemplate;

    private String name;

    /**
     * When set, a contract-modify toast is shown on submit.
     */
    private boolean contractModify;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (null != bundle) {
            // 判断模块类型
            module = bundle.getInt("type");
            formID = bundle.getLong("id");
            mReason = bundle.getString("reason");
            name = bundle.getString("name");
            mFlag = bundle.getBoolean("flag");

            contractModify = bundle.getBoolean("ContractModify");
            // Contract mode takes everything from the arguments instead of the host activity, so
            // refreshData is skipped below.
            if (module == Common.ItemTypeEnum.Contract.getValue()) {

                // 有权限时不强制使用审批流程.
                boolean hasRight = bundle.getBoolean("hasRight");
                sourceDocumentDetail = (DocumentDetail) bundle.getSerializable(INTENT_APPROVAL_DOCUMENT_DETAIL);

                formTemplate = new FormTemplate();
                formTemplate.setId(formID);

                if (hasRight) {
                    formTemplate.setIsForceFlow(0);
                }

                // Seeds the original CC recipients so that onChangeFlow can merge them with
                // whatever flow is loaded later.
                if (null != sourceDocumentDetail) {
                    sourceCcs.clear();
                    sourceCcs.addAll(getEmployees(ApprovalUtils.contactUserId(sourceDocumentDetail.getAprvCcs(), ',')));
                }
            }
        }
        createActivity = getActivity();
        // Non-contract hosts supply form items, template and edit state through refreshData; in
        // contract mode formTemplateItems stays null, so loadFlows asks for the flows without
        // filters.
        if (module != Common.ItemTypeEnum.Contract.getValue())
            refreshData();
        initFlowData(sourceDocumentDetail, formID, formTemplateItems);
    }

    /**
     * 预加载所需数据
     */
    public void refreshData() {
        // Copies the form and edit state from ApprovalCreateActivity; with any other host only the
        // sourceCcs reload below runs.
        if (createActivity != null && createActivity instanceof ApprovalCreateActivity) {
            formTemplateItems = ((ApprovalCreateActivity) createActivity).getFormItems();
            formTemplate = ((ApprovalCreateActivity) createActivity).getFormTemplate();
            isEdit = ((ApprovalCreateActivity) createActivity).isEdit();
            sourceDocumentDetail = ((ApprovalCreateActivity) createActivity).getSourceDocumentDetail();
            // A new application uses the host's template id; an edit uses the template id recorded
            // on the source document.
            formID = !isEdit ? ((ApprovalCreateActivity) createActivity).getTheId()
                    : (sourceDocumentDetail != null ? sourceDocumentDetail.getTemplateId() : (Long) null);
        }
        if (sourceDocumentDetail != null) {
            sourceCcs.clear();
            sourceCcs.addAll(getEmployees(ApprovalUtils.contactUserId(sourceDocumentDetail.getAprvCcs(), ',')));
        }
    }

    /**
     * A positive template flow id on the source document means the original flow is fetched
     * directly; otherwise, or with no source document, the candidate list is loaded.
     */
    private void initFlowData(DocumentDetail sourceDocumentDetail, Long formID, List<FormTemplateItem> formTemplateItems) {
        if (sourceDocumentDetail != null) {
            long flowId = sourceDocumentDetail.getTemplateFlowId();
            if (flowId > 0) {
                loadTheFlow(flowId);
            } else {
                loadFlows(formID, formTemplateItems);
            }
        } else {
            loadFlows(formID, formTemplateItems);
        }
    }

    /**
     * Fetches a single flow by id, with a progress dialog that is shown on start and dismissed on
     * completion or error; the result becomes flowPath and is then passed through onChangeFlow.
     */
    public void loadTheFlow(Long flowId) {
        if (null != subscriptionTheFlow && !subscriptionTheFlow.isUnsubscribed()) {
            subscriptionTheFlow.unsubscribe();
        }
        subscriptionTheFlow = ApprovalApiWrapper.getInstance().getTheFlow(flowId, null)
                .subscribe(new Subscriber<Flow>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        Utils.showDialog(createActivity);
                    }

                    @Override
                    public void onCompleted() {
                        Utils.dismissDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ApprovalUtils.showExceptionToast(e);
                        Utils.dismissDialog();
                    }

                    @Override
                    public void onNext(Flow flow) {
                        flowPath = flow;
                        onChangeFlow(flowPath);
                    }
                });
        mCompositeSubscription.add(subscriptionTheFlow);
    }

    /**
     * Loads candidate flows for a template. When form items exist, flatMap builds the request when
     * the subscription starts: isFilter=true plus each field name mapped to its default value, or
     * "" if empty. For example, items A="5" and B=null send {isFilter:true, A:"5", B:""}.
     */
    public void loadFlows(final long theId, List<FormTemplateItem> formTemplateItems) {
        Observable<List<Flow>> observable = null;
        if (null != formTemplateItems && formTemplateItems.size() > 0) {
            observable = Observable.just(formTemplateItems)
                    .flatMap(new Func1<List<FormTemplateItem>, Observable<List<Flow>>>() {
                        @Override
                        public Observable<List<Flow>> call(List<FormTemplateItem> formTemplateItems) {
                            Map<String, Object> paramsMap = new HashMap<>();
                            paramsMap.put("isFilter", true);
                            for (FormTemplateItem formTemplateItem : formTemplateItems) {
                                paramsMap.put(formTemplateItem.getFieldName(),
                                        TextUtils.isEmpty(formTemplateItem.getDefaultValue()) ? ""
                                                : formTemplateItem.getDefaultValue());
                            }
                            return ApprovalApiWrapper.getInstance().getFlows(theId, paramsMap);
                        }
                    });
        } else {
            observable = ApprovalApiWrapper.getInstance().getFlows(theId, null);
        }
        if (observable != null) {
            // Cancels any earlier list request so that an older response cannot overwrite flows
            // and flowPath.
            if (null != subscriptionFlows && !subscriptionFlows.isUnsubscribed()) {
                subscriptionFlows.unsubscribe();
            }
            subscriptionFlows = observable
                    .subscribe(new Subscriber<List<Flow>>() {

                        @Override
                        public void onStart() {
                            super.onStart();
                            Utils.showDialog(createActivity);
                        }

                        @Override
                        public void onCompleted() {
                            Utils.dismissDialog();
                        }

                        @Override
                        public void onError(Throwable e) {
                            ApprovalUtils.showExceptionToast(e, false);
                            Utils.dismissDialog();
                        }

                        @Override
                        public void onNext(List<Flow> flows) {
                            // Stores the list for the chooser, picks a default flow matching the
                            // source document's template flow id (or -1 if there is none), then
                            // merges CCs and refreshes the views.
                            ApplyFlowPathFragment.this.flows = flows;
                            refreshFlowsData(flows,
                                    sourceDocumentDetail != null ? sourceDocumentDetail.getTemplateFlowId() : -1);
                            onChangeFlow(flowPath);
                        }
                    });
            if (mCompositeSubscription != null)
                mCompositeSubscription.add(subscriptionFlows);
        }
    }

    /**
     * 流程改变处理
     */
    private void onChangeFlow(Flow flowPath) {
        updateCcViewVisible();
        if (flowPath != null) {
            List<Employee> flowCcs = getEmployees(flowPath.getCc());
            if (flowCcs != null) {
                // 加上原有抄送人
                List<Employee> unionEmployees = ApprovalUtils.unionList(sourceCcs, flowCcs);

                filterEmps.clear();
                // 抄送是否可选（0可选，1不可选）
                filterEmps.addAll(flowPath.getIsRemoveCc() == 1 ? unionEmployees : sourceCcs);

                selectedEmps.clear();
                if (flowPath.getIsRemoveCc() == 0) {
                    if (null != sourceCcs) {
                        // Leaves only the flow's own CCs as preselected picks; the original ones
                        // are already carried in filterEmps.
                        flowCcs.removeAll(sourceCcs);
                    }
                    selectedEmps.addAll(flowCcs);
                }
                flowPath.setCc(ApprovalUtils.contactUserId(unionEmployees, ','));
                flowPath.setCcUsers(transformCcUsersBeanToEmployee(unionEmployees));
            }
        }
        showData(flowPath);
    }

    /**
     * Chooses the default flow. A null list leaves flowPath untouched, an empty list clears it,
     * and a single flow is taken. With several flows, the one matching flowId is taken, and with
     * no match the previous value remains. With several flows and no positive flowId, flowPath is
     * cleared so the user must choose.
     */
    private void refreshFlowsData(List<Flow> flows, long flowId) {
        if (null != flows) {
            if (flows.size() == 0) {
                this.flowPath = null;
            } else if (flows.size() == 1) {
                this.flowPath = flows.get(0);
            } else if (flowId > 0) {
                for (Flow flow : flows) {
                    if (flowId == flow.getId()) {
                        this.flowPath = flow;
                    }
                }
            } else {
                this.flowPath = null;
            }
        }
    }

    /**
     * A contract host shows a back icon; an approval host shows a "previous" label that goes back
     * to the form step.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isContractType()) {
            setTvLeft(0, R.mipmap.common_back);
        } else {
            setTvLeft(R.string.approval_previous, 0);
        }
        setTvRightNextText(R.string.submit);
        getTopbarTitle().setText(R.string.approval_choose_flowpath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results change nothing. A flow picked in the chooser goes through the full CC
        // merge, while an ADD_FLOWPATH result is only displayed.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case CHOOSE_FLOWPATH:
                flowPath = (Flow) data.getSerializableExtra("intent_param_flow_path");
                onChangeFlow(flowPath);
                break;
            case ADD_FLOWPATH:
                flowPath = (Flow) data.getSerializableExtra("intent_param_flow_path");
                if (flowPath != null) {
                    showData(flowPath);
                }
                break;
            case ADD_CC:
                // The contacts picker leaves its filter and selected sets on the host activity
                // through SearchDataSetAccessible, so they are read back from there rather than
                // from the Intent.
                if (createActivity != null) {
                    filterEmps.clear();
                    filterEmps.addAll(((SearchDataSetAccessible) createActivity).getFilterDataSet());
                    selectedEmps.clear();
                    selectedEmps.addAll(((SearchDataSetAccessible) createActivity).getSelectedDataSet());
                }
                // With no flow there is nothing to store CCs on, so the lists are updated but the
                // views and flow are not.
                if (flowPath == null)
                    break;
                updateCcViewVisible();
                // 所有已选择人员
                if (null != selectedEmps) {
                    // The final CC list is the union of the filter and selected sets; it is
                    // written to the label and to the flow's cc and ccUsers.
                    List<Employee> selectedEps = ApprovalUtils.unionList(filterEmps, selectedEmps);

                    itemCcNames.setText(ApprovalUtils.contactNames(selectedEps, ','));
                    flowPath.setCc(ApprovalUtils.contactUserId(selectedEps, ','));
                    flowPath.setCcUsers(transformCcUsersBeanToEmployee(selectedEps));
                }

                break;
            default:
                break;
            }
        }
    }

    /**
     * Converts each Employee to the CcUsersBean form that Flow stores as ccUsers, keeping the
     * input order.
     */
    private List<CcUsersBean> transformCcUsersBeanToEmployee(List<Employee> employees) {
        List<CcUsersBean> ccUsersBeenList = new ArrayList<>();
        for (Employee employee : employees) {
            ccUsersBeenList.add(employee.transformToCcUsersBean());
        }
        return ccUsersBeenList;
    }

    /**
     * Parses a comma-separated id string into employees using DataUtils.getEmployee. Null or empty
     * input gives an empty list. A non-numeric id throws and is logged, and only the employees
     * parsed before it are returned.
     */
    private List<Employee> getEmployees(String ccs) {
        List<Employee> employees = new ArrayList<>();
        if (StringUtils.hasLength(ccs)) {
            String[] ccsArray = ccs.split(",");
            try {
                for (String cc : ccsArray) {
                    Employee employee = DataUtils.getEmployee(Long.valueOf(cc));
                    employees.add(employee);
                }
            } catch (Exception ex) {
                logger.warn(Utils.getStackTrace(ex));
            }
        }
        return employees;
    }

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        tvName = (TextView) contentView.findViewById(R.id.approval_name);
        chooseFlowPath = contentView.findViewById(R.id.approval_name_layout);

        itemAttnNamesView = contentView.findViewById(R.id.approval_apply_flowpath_attn_name);
        itemAttnNames = (TextView) contentView.findViewById(R.id.approval_attn_name);
        itemReminderLayout = contentView.findViewById(R.id.approval_apply_flowpath_reminder_rl);
        handleReminder = (ShSwitchView) contentView.findViewById(R.id.approval_apply_flowpath_reminder);

        itemCcNamesView = contentView.findViewById(R.id.approval_apply_flowpath_cc_name);
        // Must come after itemCcNamesView is found, since it sets that view's visibility from
        // flowPath.
        updateCcViewVisible();
        itemCcNames = (TextView) contentView.findViewById(R.id.approval_cc_name);
    }

    /**
     * 如果选择了流程，显示抄送人布局
     */
    private void updateCcViewVisible() {
        // The CC row is only offered once a flow is chosen, because CC changes are stored on
        // flowPath.
        itemCcNamesView.setVisibility(flowPath != null ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setListener() {
        super.setListener();
        chooseFlowPath.setOnClickListener(this);
        itemCcNamesView.setOnClickListener(this);
    }

    @Override
    protected void onTvLeftClick() {
        // The contract back button either returns to the abolish/terminate fragment (mFlag false)
        // or closes the activity (mFlag true).
        if (isContractType()) {
            if (!mFlag) {
                ContractApprovalActivity contractActivity = (ContractApprovalActivity) getActivity();
                AbolishOrTerminalFragment abolishFragment = (AbolishOrTerminalFragment) contractActivity.toAbolishOrTerminalFragment();
                contractActivity.addFragment(abolishFragment);
            } else {
                getActivity().finish();
            }
        } else if (createActivity != null && createActivity instanceof ApprovalCreateActivity) {
            ((ApprovalCreateActivity) createActivity).onPreviousClick();
        }
    }

    /**
     * Submits only after check() passes. For contracts the result Intent carries processId,
     * notifyExecuted ("1" when the reminder switch is on, otherwise "0"), reason and name from the
     * host, and the flow's cc, then closes with RESULT_OK. Approval hosts save through an edit or
     * a new-apply path.
     */
    @Override
    protected void onTvRightNextClick() {
        if (check()) {
            if (isContractType()) {
                Intent intent = new Intent();
                if (flowPath != null) {
                    intent.putExtra("processId", flowPath.getId());
                }
                String notifyExecuted = "0";
                if (isHandlerReminde()) {
                    notifyExecuted = "1";
                }
                intent.putExtra("notifyExecuted", notifyExecuted);
                ContractApprovalActivity activity = (ContractApprovalActivity) getActivity();
                intent.putExtra("reason", activity.getReason());
                intent.putExtra("name", activity.mName);
                if (flowPath != null) {
                    intent.putExtra("cc", flowPath.getCc());
                }

                if ("abolish".equals(activity.mName))
                    showToast(R.string.contract_abolish_submit);
                if ("terminal".equals(activity.mName))
                    showToast(R.string.contract_terminal_submit);

                if (contractModify)
                    showToast(R.string.contract_modify_submit);

                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else {
                if (isEdit) {
                    if (createActivity != null && createActivity instanceof ApprovalCreateActivity) {
                        ((ApprovalCreateActivity) createActivity).onEditSaveClick();
                    }
                } else {
                    if (createActivity != null && createActivity instanceof ApprovalCreateActivity) {
                        ((ApprovalCreateActivity) createActivity).onSaveApply();
                    }
                }
            }
        }
    }

    /**
     * Needs a chosen flow with a positive id; otherwise it shows a toast and blocks submit.
     */
    private boolean check() {
        if (flowPath == null || flowPath.getId() <= 0) {
            showToast("请选择一个流程");
            return false;
        }
        return true;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.approval_apply_flowpath;
    }

    @Override
    public void onClick(View v) {
        // The flow row opens the chooser with the form id, items and cached flows; the CC row
        // opens the multi-select contacts picker.
        switch (v.getId()) {
        case R.id.approval_name_layout:
            Intent choosePath = new Intent(getActivity(), ChooseFlowPathActivity.class);
            choosePath.putExtra("intent_param_form_id", formID);
            if (formTemplateItems != null) {
                choosePath.putExtra("intent_param_form_items",
                        (Serializable) formTemplateItems);
            }
            if (flows != null) {
                choosePath.putExtra("intent_param_flows", (Serializable) flows);
            }
            startActivityForResult(choosePath, CHOOSE_FLOWPATH);
            break;
        case R.id.approval_apply_flowpath_cc_name:
            if (null != createActivity && createActivity instanceof SearchDataSetAccessible) {

                ((SearchDataSetAccessible) createActivity).clear();
                // 从选择数据集合中去掉过滤数据, 然后重载选择数据集合, 最后重载过滤.
                selectedEmps.removeAll(filterEmps);
                ((SearchDataSetAccessible) createActivity).setSelectedDataSet(selectedEmps);
                ((SearchDataSetAccessible) createActivity).setFilterDataSet(filterEmps);
            }

            Intent addContacts = new Intent(getActivity(), ContactsActivity.class);
            addContacts.putExtra("module", Common.Module.APPROVAL.getValue());
            addContacts.putExtra("radio", false);
            // The fragment's hash code and class name let the picker identify which caller to
            // answer.
            addContacts.putExtra("hash_code", hashCode());
            addContacts.putExtra("callingActivity", ApplyFlowPathFragment.this.getClass().getName());
            startActivityForResult(addContacts, ADD_CC);

            break;

        default:
            break;
        }
    }

    /**
     * Renders the flow. Name, CC row and CC names need a flow, while the agent row and reminder
     * row need an agent. When there is no agent, the reminder switch is forced off and disabled,
     * so isHandlerReminde then returns false.
     */
    private void showData(Flow flowPath) {
        tvName.setText((null != flowPath && !TextUtils.isEmpty(flowPath.getName())) ? flowPath.getName() : "");
        itemAttnNamesView
                .setVisibility((null != flowPath && (flowPath.getAgenter() != null)) ? View.VISIBLE : View.GONE);
        itemAttnNames.setText((null != flowPath && (flowPath.getAgenter() != null)) ? flowPath.getAgenter()
                .getDisplayName() : "");
        itemReminderLayout.setVisibility((null != flowPath && (flowPath.getAgenter() != null)) ? View.VISIBLE
                : View.GONE);
        itemCcNamesView.setVisibility(flowPath != null ? View.VISIBLE : View.GONE);
        itemCcNames.setText(null != flowPath ? ApprovalUtils.contactNames(flowPath.getCcUsers(), ',') : "");

        if (null != flowPath && flowPath.getAgenter() != null) {
            handleReminder.setEnabled(true);
        } else {
            handleReminder.setOn(false);
            handleReminder.setEnabled(false);
        }
    }

    public Flow getFlowPath() {
        return flowPath;
    }

    /**
     * Reads the reminder switch state; contract submit sends it as notifyExecuted.
     */
    public boolean isHandlerReminde() {
        return handleReminder.isOn();
    }

    /**
     * 判断是否为合同类型
     */
    private boolean isContractType() {
        boolean flag = false;
        if (this.module == Common.ItemTypeEnum.Contract.getValue()) {
            flag = true;
        }
        return flag;
    }
}
