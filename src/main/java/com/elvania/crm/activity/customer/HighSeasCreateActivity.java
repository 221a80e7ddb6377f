/*
 * Drives a form that creates a new high-seas pool or edits an existing one, chosen by the "isEdit"
 * and "highSea" extras read in onCreate. setData pre-fills the fields and the participant grid,
 * using the passed HighSea's visible users when editing or the current employee as manager when
 * creating. Manager and participant pickers open ContactsActivity and read the chosen employees
 * back from the shared SearchDataSetHolder in onActivityResult. Save runs getParamsField, which
 * validates the inputs and copies them onto mHighSea, and then sends either the modify or the save
 * request. The request handles are cancelled before a resend and again in onDestroy.
 */
package com.elvania.crm.activity.customer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.adapter.task.ParticpantAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.customer.saas.HighSea;
import com.elvania.crm.data.model.customer.saas.HighSeasUsers;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.NumberUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.NoScrollGridView;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * 客户 -- 新增/修改公海
 */
public class HighSeasCreateActivity extends CommonActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, SearchDataSetAccessible<Employee> {

    Logger logger = LoggerFactory.getLogger(HighSeasCreateActivity.class);

    /**
     * Request code for the manager picker; onActivityResult sends results with this code to
     * dealtManager.
     */
    private final int CHOOSE_MANAGER = 0;
    /**
     * Request code for the participant picker; onActivityResult sends results with this code to
     * dealtParticipant.
     */
    private final int CHOOSE_PARTICIPANT = 1;

    /**
     * Set only when the "isEdit" extra is true; onTvRightNextClick then calls update instead of
     * create.
     */
    boolean mIsEdit;
    /**
     * Pool being edited, null in create mode; getParamsField writes the validated values onto it,
     * and update sends its id and returns it as the "customer" extra.
     */
    HighSea mHighSea;

    EditText mNameEt;
    EditText mReceiveMaxNumEt;
    EditText mReceiveDateEt;

    TextView mManagerTv;
    ImageButton mManagerBtn;
    private NoScrollGridView gvParticipant;

    ListDialog mDialog;
    // 公海负责人id
    private Long managerId;

    private ParticpantAdapter particpantAdapter;
    /**
     * Participants shown in the grid; getUserIds replaces this reference with the adapter's item
     * list.
     */
    private ArrayList<Employee> mParticipant = new ArrayList<Employee>();

    private List<HighSeasUsers> mHighSeasUser;

    private RequestResult<HighSea> newHighseaRequestResult;
    private RequestResult<HighSea> updateHighRequestResult;

    /**
     * Holds the picker's filter and selection; the SearchDataSetAccessible methods below expose
     * it, and the dealt methods read the selection from it.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

    @Override
    protected int getLayoutResID() {
        return R.layout.highseas_creat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.common_save);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.getBoolean("isEdit")) {
            mIsEdit = true;
            mHighSea = (HighSea) bundle.getSerializable("highSea");
            getTopbarTitle().setText(R.string.highSeas_update);
        } else {
            getTopbarTitle().setText(R.string.highSeas_create);
        }
        setData();
    }

    @Override
    protected void findView() {
        super.findView();
        mNameEt = (EditText) findViewById(R.id.highSeas_name);
        mReceiveMaxNumEt = (EditText) findViewById(R.id.highSeas_receiveMaxNum);
        mReceiveDateEt = (EditText) findViewById(R.id.highSeas_receiveDate);
        mManagerTv = (TextView) findViewById(R.id.highSeas_manager);
        mManagerBtn = (ImageButton) findViewById(R.id.highSeas_manager_btn);
        gvParticipant = (NoScrollGridView) findViewById(R.id.gv_participant);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without RESULT_OK are ignored, so a cancelled picker leaves the manager and
        // participants unchanged.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
            case CHOOSE_MANAGER:
                dealtManager(data);
                break;
            case CHOOSE_PARTICIPANT:
                dealtParticipant(data);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public List<Employee> getFilterDataSet() {
        return searchDataSetHolder.getFilterDataSet();
    }

    @Override
    public void setFilterDataSet(List<Employee> filterDataSet) {
        searchDataSetHolder.setFilterDataSet(filterDataSet);
    }

    @Override
    public List<Employee> getSelectedDataSet() {
        return searchDataSetHolder.getSelectedDataSet();
    }

    @Override
    public void setSelectedDataSet(List<Employee> selectedDataSet) {
        searchDataSetHolder.setSelectedDataSet(selectedDataSet);
    }

    @Override
    public void clear() {
        searchDataSetHolder.clear();
    }

    private void dealtParticipant(Intent data) {
        if (data != null) {
            // The selection comes from the shared holder, not from the Intent, which is only
            // checked for null.
            ArrayList<Employee> list = (ArrayList<Employee>) searchDataSetHolder.getSelectedDataSet();
            if (list != null) {
                for (Employee e : list) {
                    // contains() relies on Employee.equals, so an employee picked twice is added
                    // once; new picks are merged with the existing list rather than replacing it.
                    if (!mParticipant.contains(e)) {
                        mParticipant.add(e);
                    }
                }
            }
            showParticipant(mParticipant);
        }
    }

    private void dealtManager(Intent data) {
        if (data != null) {
            ArrayList<Employee> list = (ArrayList<Employee>) searchDataSetHolder.getSelectedDataSet();
            // Only the first selected employee becomes manager; an empty selection leaves
            // managerId and the label unchanged.
            if (list != null && list.size() > 0) {
                Employee employee = list.get(0);
                if (employee != null) {
                    managerId = employee.getId();
                    mManagerTv.setText(employee.getDisplayName());
                }
            }
        }
    }

    /**
     * Dereferences the bound views, so findView must have run before this is called from onCreate.
     */
    private void setData() {
        if (mHighSea != null) {
            if (!TextUtils.isEmpty(mHighSea.getName())) {
                mNameEt.setText(mHighSea.getName());
                mNameEt.setSelection(mNameEt.getText().length());
            }
            mReceiveMaxNumEt.setText(mHighSea.getReceiveMaxNum());
            mReceiveDateEt.setText(mHighSea.getReceiveDate());
            // Visible users marked as manager set managerId and the label; each other user is
            // looked up by id through DataUtils and is dropped if the lookup returns null.
            mHighSeasUser = mHighSea.getVisibleUsers();
            if (mHighSeasUser != null && mHighSeasUser.size() > 0) {
                for (HighSeasUsers highSeasUser : mHighSeasUser) {
                    if (highSeasUser.ismanager()) {
                        managerId = highSeasUser.getUserId().longValue();
                        String name = DataUtils.getEmployeeName(managerId);
                        mManagerTv.setText(name);
                    } else {
                        Employee emp = DataUtils.getEmployee(highSeasUser.getUsers().getId());
                        if (emp != null) {
                            mParticipant.add(emp);
                        }
                    }
                }
                showParticipant(mParticipant);
            } else {
                // With no visible users the manager label is cleared and managerId stays null, so
                // getUserIds returns null and saving stops until a manager is chosen.
                mManagerTv.setText("");
                showParticipant(mParticipant);
            }
        } else {
            // In create mode the manager defaults to employeeId.
            managerId = employeeId.longValue();
            String name = DataUtils.getEmployeeName(managerId);
            mManagerTv.setText(name);
            showParticipant(mParticipant);
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps its items and refreshes, so the grid
     * keeps a single adapter.
     */
    private void showParticipant(ArrayList<Employee> mParticipant) {
        if (gvParticipant != null) {
            if (particpantAdapter == null) {
                particpantAdapter = new ParticpantAdapter(mParticipant, R.string.customer_add_particpant);
                gvParticipant.setAdapter(particpantAdapter);
            } else {
                particpantAdapter.setItems(mParticipant);
                particpantAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        mManagerBtn.setOnClickListener(this);
        gvParticipant.setOnItemClickListener(this);
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        // mIsEdit picks the request: update sends the pool id to the modify action, create uses
        // the save action.
        if (mIsEdit) {
            update();
        } else {
            create();
        }
    }

    private List<NameValuePair> getParams_2() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        String name = mNameEt.getText().toString().trim();
        if (!TextUtils.isEmpty(name)) {
            nameValuePairs.add(new BasicNameValuePair("name", name));
            if (mHighSea != null) {
                mHighSea.setName(name);
            }

            String recevieMaxNum = mReceiveMaxNumEt.getText().toString().trim();
            if (!TextUtils.isEmpty(recevieMaxNum)) {
                if (!NumberUtils.isNumeric(recevieMaxNum)) {
                    showToast(R.string.highSeas_add_receiveMaxNum2);
                    return null;
                } else {
                    if (Long.valueOf(recevieMaxNum) == 0) {
                        showToast(R.string.highSeas_add_receiveMaxNum3);
                        return null;
                    } else {
                        nameValuePairs.add(new BasicNameValuePair("receiveMaxNum", recevieMaxNum));
                        if (mHighSea != null) {
                            mHighSea.setReceiveMaxNum(recevieMaxNum);
                        }
                    }
                }
            } else {
                showToast(R.string.highSeas_add_receiveMaxNum);
                return null;
            }

            String recevieDate = mReceiveDateEt.getText().toString().trim();
            if (!TextUtils.isEmpty(recevieDate)) {
                if (!NumberUtils.isNumeric(recevieDate)) {
                    showToast(R.string.highSeas_add_receiveDate2);
                    return null;
                } else {
                    if (Long.valueOf(recevieDate) == 0) {
                        showToast(R.string.highSeas_add_receiveDate3);
                        return null;
                    } else {
                        nameValuePairs.add(new BasicNameValuePair("receiveDate", recevieDate));
                        if (mHighSea != null) {
                            mHighSea.setReceiveDate(recevieDate);
                        }
                    }
                }
            } else {
                showToast(R.string.highSeas_add_receiveDate);
                return null;
            }

            String uids = getUserIds();
            if (!TextUtils.isEmpty(uids)) {
                nameValuePairs.add(new BasicNameValuePair("uids", uids));
                nameValuePairs.add(new BasicNameValuePair("CONSTANT_OWNERID", employeeId + ""));
            } else {
                return null;
            }

        } else {
            showToast(R.string.highSeas_add_name);
            return null;
        }

        return nameValuePairs;
    }

    /**
     * Validates in a fixed order (name, receive max number, receive date, user ids) and returns
     * null at the first failure, showing that field's toast. For example, a receive max number of
     * "0" shows highSeas_add_receiveMaxNum3 and returns null. Values that pass are written onto
     * mHighSea as they are checked, so a later failure leaves the earlier ones already set.
     */
    private Map<String, String> getParamsField() {
        Map<String, String> fields = new HashMap<String, String>();
        String name = mNameEt.getText().toString().trim();
        if (!TextUtils.isEmpty(name)) {
            fields.put("name", name);
            if (mHighSea != null) {
                mHighSea.setName(name);
            }

            String recevieMaxNum = mReceiveMaxNumEt.getText().toString().trim();
            if (!TextUtils.isEmpty(recevieMaxNum)) {
                if (!NumberUtils.isNumeric(recevieMaxNum)) {
                    showToast(R.string.highSeas_add_receiveMaxNum2);
                    return null;
                } else {
                    // Long.valueOf runs only after isNumeric accepts the text; a value of zero
                    // gets its own message.
                    if (Long.valueOf(recevieMaxNum) == 0) {
                        showToast(R.string.highSeas_add_receiveMaxNum3);
                        return null;
                    } else {
                        fields.put("receiveMaxNum", recevieMaxNum);
                        if (mHighSea != null) {
                            mHighSea.setReceiveMaxNum(recevieMaxNum);
                        }
                    }
                }
            } else {
                showToast(R.string.highSeas_add_receiveMaxNum);
                return null;
            }

            String recevieDate = mReceiveDateEt.getText().toString().trim();
            if (!TextUtils.isEmpty(recevieDate)) {
                if (!NumberUtils.isNumeric(recevieDate)) {
                    showToast(R.string.highSeas_add_receiveDate2);
                    return null;
                } else {
                    if (Long.valueOf(recevieDate) == 0) {
                        showToast(R.string.highSeas_add_receiveDate3);
                        return null;
                    } else {
                        fields.put("receiveDate", recevieDate);
                        if (mHighSea != null) {
                            mHighSea.setReceiveDate(recevieDate);
                        }
                    }
                }
            } else {
                showToast(R.string.highSeas_add_receiveDate);
                return null;
            }

            // A null uids, which happens when there is no manager, returns null without a toast.
            String uids = getUserIds();
            if (!TextUtils.isEmpty(uids)) {
                fields.put("uids", uids);
                // CONSTANT_OWNERID is always employeeId, whoever is chosen as manager.
                fields.put("CONSTANT_OWNERID", employeeId + "");
            } else {
                return null;
            }

        } else {
            showToast(R.string.highSeas_add_name);
            return null;
        }

        return fields;
    }

    /**
     * Builds a comma list of "userId-flag" entries: the manager first with "-1", then each
     * participant with "-0", skipping any participant whose user id equals managerId. Example:
     * manager 7 and participants with user ids 7, 12 and 15 give "7-1,12-0,15-0".
     */
    private String getUserIds() {
        if (managerId == null) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(managerId);
            sb.append("-1");

            // Reads the participant list back from the adapter, so the ids sent are the ones the
            // grid currently shows.
            mParticipant = particpantAdapter.getItems();
            if (mParticipant != null && mParticipant.size() > 0) {
                for (Employee e : mParticipant) {
                    if (e.getUserId().longValue() != managerId.longValue()) {
                        sb.append(",");
                        sb.append(e.getUserId());
                        sb.append("-0");
                    }
                }
            }

            return sb.toString();
        }
    }

    private void update() {
        // Cancelling the previous handle keeps at most one update request in flight.
        if (updateHighRequestResult != null) {
            updateHighRequestResult.cancle();
            updateHighRequestResult = null;
        }

        Map<String, String> fields = getParamsField();
        if (fields != null) {
            // The id comes from mHighSea, so this path needs edit mode, where mHighSea was set
            // from the extras.
            fields.put("id", mHighSea.getId().toString());
            // The dialog shown here is dismissed in every callback: in the finally block of
            // success and in both error callbacks.
            showDialog();
            updateHighRequestResult = HttpRequestProxy.getInstance().request(HighSea.class,
                    R.string.action_highSeas_modifyPool, fields, new SubRequestCallback<HighSea>() {

                        @Override
                        public void success(HighSea result) {
                            try {
                                String id = result.getId();
                                // An empty id in the response counts as a failure: a toast is
                                // shown and the screen stays open.
                                if (!TextUtils.isEmpty(id)) {
                                    showToast(R.string.highSeas_update_success);
                                    if (mHighSea != null) {
                                        saveCustomer(mHighSea);
                                    } else {
                                        saveCustomer(result);
                                    }
                                    Intent intent = getIntent();
                                    // mHighSea already carries the edited name, max number and
                                    // date from getParamsField, so the caller receives the updated
                                    // pool.
                                    intent.putExtra("customer", mHighSea);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    showToast(R.string.highSeas_update_failed);
                                }
                            } catch (Exception e) {
                                showToast(R.string.service_data_error);
                            } finally {
                                dismissDialog();
                            }
                        }

                        @Override
                        public void responseError(int code, String msg) {
                            dismissDialog();
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            dismissDialog();
                        }
                    }, true);
        }
    }

    /**
     * Empty in this class; both request callbacks call it with the saved pool after a non-empty id
     * comes back.
     */
    protected void saveCustomer(HighSea hight) {
    }

    private void create() {
        if (newHighseaRequestResult != null) {
            newHighseaRequestResult.cancle();
            newHighseaRequestResult = null;
        }

        // Create mode uses the same validation as update but sends no id.
        Map<String, String> fields = getParamsField();
        if (fields != null) {
            showDialog();
            newHighseaRequestResult = HttpRequestProxy.getInstance().request(HighSea.class,
                    R.string.action_highSeas_savePool, fields, new SubRequestCallback<HighSea>() {

                        @Override
                        public void success(HighSea result) {
                            try {
                                String id = result.getId();
                                if (!TextUtils.isEmpty(id)) {
                                    showToast(R.string.highSeas_create_success);
                                    saveCustomer(result);
                                    // Returns RESULT_OK without an Intent, unlike update, which
                                    // attaches the pool.
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    showToast(R.string.highSeas_create_failed);
                                }
                            } catch (Exception e) {
                                // Exceptions while handling the response, such as a null result,
                                // are logged and reported with a generic toast; the dialog is
                                // still dismissed in finally.
                                logger.error("Exception: " + Utils.getStackTrace(e));
                                showToast(R.string.service_data_error);
                            } finally {
                                dismissDialog();
                            }
                        }

                        @Override
                        public void responseError(int code, String msg) {
                            dismissDialog();
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            dismissDialog();
                        }
                    }, true);

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.highSeas_manager_btn:
            // Clearing the holder first stops a previous picker selection from being read back as
            // this one's result.
            searchDataSetHolder.clear();
            Intent intent = new Intent(this, ContactsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("module", Common.Module.CUSTOMER.getValue());
            // The "radio" extra is set only for the manager picker; dealtManager uses just the
            // first selected employee.
            intent.putExtra("radio", true);
            intent.putExtra("exceptme", false);
            startActivityForResult(intent, CHOOSE_MANAGER);
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        ParticpantAdapter particpantAdapter = (ParticpantAdapter) adapter;
        if (particpantAdapter != null) {
            int count = particpantAdapter.getCount();
            // Only a tap on the last grid position opens the participant picker; taps on the other
            // cells do nothing here.
            if (position == (count - 1)) {
                searchDataSetHolder.clear();
                Intent intent = new Intent(this, ContactsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("module", Common.Module.CUSTOMER.getValue());
                intent.putExtra("exceptme", false);
                startActivityForResult(intent, CHOOSE_PARTICIPANT);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pending requests are cancelled when the screen is destroyed, so their callbacks cannot
        // finish an activity that is gone.
        if (newHighseaRequestResult != null) {
            newHighseaRequestResult.cancle();
            newHighseaRequestResult = null;
        }

        if (updateHighRequestResult != null) {
            updateHighRequestResult.cancle();
            updateHighRequestResult = null;
        }

        super.onDestroy();
    }
}
