/*
 * Hosts the filter screen for statistics: a summary page plus one picker page per criterion
 * (activity type, users, profession, time), swapped in the same container. The caller's current
 * selections arrive as intent extras, are held in the sel* fields, and each picker is handed its
 * slice when shown. Pickers report back through cancel or sure; a confirmed choice replaces the
 * matching field and is forwarded to the summary page. Confirming on the summary returns every
 * non-null selection to the caller under the same extra keys it was read from, with result code
 * 100.
 */
package com.elvania.crm.activity.Count;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.Count.ProfessionInfo;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.crm.data.model.customer.SortItem;
import com.elvania.crm.fragment.Count.ActiveTypeFragment;
import com.elvania.crm.fragment.Count.CountFilterFragment;
import com.elvania.crm.fragment.Count.CountSubordinateFragment;
import com.elvania.crm.fragment.Count.CountTimeFragment;
import com.elvania.crm.fragment.Count.ProfessionFragment;
import com.elvania.crm.listener.Count.ChangeFilterFragmentLister;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class CountFilterActivity extends CommonActivity implements ChangeFilterFragmentLister {

    private SharedPreferences sharedPreferences;

    /**
     * Flag values passed to changeFilterContentLister and sure: TYPE_FILTER means the summary
     * page, the others name a single criterion's picker.
     */
    public static final int TYPE_ACTIVE = 1000;
    public static final int TYPE_USER = 1001;
    public static final int TYPE_PROFESSION = 1002;
    public static final int TYPE_TIME = 1003;
    public static final int TYPE_FILTER = 1004;

    private CountFilterFragment filterFragment;
    private ActiveTypeFragment activeTypeFragment;
    private CountSubordinateFragment subordinateFragment;
    private ProfessionFragment professionFragment;
    private CountTimeFragment countTimeFragment;

    /**
     * Current selections, where null means no choice for that criterion; they start from the
     * launching intent, change when a picker confirms, and are returned on the final confirm.
     */
    private List<CboValue> selActiveTypeInfoList;
    private ArrayList<ManageUser> selUserList;
    private List<ProfessionInfo> selProfessionList;
    private SortItem selSortItem;
    /**
     * True while the summary page is showing; mBack uses it to decide between returning to the
     * summary and closing the screen.
     */
    private boolean isCountFilterFragment = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.filter);
        Intent intent = getIntent();
        // Each criterion is read only when the caller passed it, so a missing extra leaves its
        // field null.
        if (intent.getSerializableExtra("type_active_string") != null) {
            selActiveTypeInfoList = (List<CboValue>) intent
                    .getSerializableExtra("type_active_string");
        }

        if (intent.getSerializableExtra("type_user_string") != null) {
            selUserList = (ArrayList<ManageUser>) intent
                    .getSerializableExtra("type_user_string");
        }

        if (intent.getSerializableExtra("type_professio_string") != null) {
            selProfessionList = (List<ProfessionInfo>) intent
                    .getSerializableExtra("type_professio_string");
        }

        if (intent.getSerializableExtra("type_time_string") != null) {
            selSortItem = (SortItem) intent.getSerializableExtra("type_time_string");
        }

        // Starts on the summary page, since 1004 equals TYPE_FILTER.
        changeFilterContentLister(1004);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.count_filter_activity;
    }

    @Override
    protected void findView() {
        super.findView();
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        mBack();
    }

    @Override
    public void changeFilterContentLister(int flag) {
        // Cleared first and set again only in the TYPE_FILTER branch, so on any picker page back
        // navigation returns to the summary.
        isCountFilterFragment = false;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        switch (flag) {
            case TYPE_ACTIVE:
                getTopbarTitle().setText(R.string.count_active_record);
                // Fragments are created lazily and reused, but each picker gets the current
                // selection every time it is shown, so reopening it displays the last confirmed
                // choice.
                if (activeTypeFragment == null) {
                    activeTypeFragment = new ActiveTypeFragment();
                }
                activeTypeFragment.setChangeFilterFragmentLister(this);
                activeTypeFragment.setSelData(selActiveTypeInfoList);
                transaction.replace(R.id.count_active_record_filter_layout, activeTypeFragment);
                break;
            case TYPE_USER:
                getTopbarTitle().setText(R.string.count_commit_user);
                if (subordinateFragment == null) {
                    subordinateFragment = new CountSubordinateFragment();
                }
                subordinateFragment.setChangeFilterFragmentLister(this);
                subordinateFragment.setSelData(selUserList);
                transaction.replace(R.id.count_active_record_filter_layout, subordinateFragment);
                break;
            case TYPE_PROFESSION:
                getTopbarTitle().setText(R.string.count_profession);
                if (professionFragment == null) {
                    professionFragment = new ProfessionFragment();
                }
                professionFragment.setChangeFilterFragmentLister(this);
                professionFragment.setSelData(selProfessionList);
                transaction.replace(R.id.count_active_record_filter_layout, professionFragment);
                break;
            case TYPE_TIME:
                getTopbarTitle().setText(R.string.count_commit_time);
                if (countTimeFragment == null) {
                    countTimeFragment = new CountTimeFragment();
                }
                countTimeFragment.setChangeFilterFragmentLister(this);
                countTimeFragment.setSelData(selSortItem);
                transaction.replace(R.id.count_active_record_filter_layout, countTimeFragment);
                break;
            case TYPE_FILTER:
                getTopbarTitle().setText(R.string.filter);
                isCountFilterFragment = true;
                // Unlike the pickers, the summary receives the selections only when it is first
                // created; later changes reach it through setSortData in sure.
                if (filterFragment == null) {
                    filterFragment = new CountFilterFragment();
                    filterFragment.setSelData(selActiveTypeInfoList, selUserList, selProfessionList,
                            selSortItem);
                }
                filterFragment.setChangeFilterFragmentLister(this);
                transaction.replace(R.id.count_active_record_filter_layout, filterFragment);
                break;
            default:
                break;
        }
        transaction.commit();
    }

    @Override
    public void cancel() {
        // Drops the picker's choice: no selection field changes, and the summary page comes back.
        isCountFilterFragment = true;
        changeFilterContentLister(TYPE_FILTER);
    }

    @Override
    public void sure(int type, Bundle bundle) {
        isCountFilterFragment = true;
        // Final confirm from the summary page puts each non-null selection back under the key
        // onCreate reads it from, then closes the screen; a null selection adds no extra.
        if (type == TYPE_FILTER) {
            Intent intent = new Intent();

            if (selActiveTypeInfoList != null) {
                // These casts require the stored lists to be ArrayList instances, otherwise they
                // throw ClassCastException.
                intent.putExtra("type_active_string",
                        (ArrayList<CboValue>) selActiveTypeInfoList);
            }

            if (selUserList != null) {
                intent.putExtra("type_user_string", selUserList);
            }

            if (selProfessionList != null) {
                intent.putExtra("type_professio_string",
                        (ArrayList<ProfessionInfo>) selProfessionList);
            }

            if (selSortItem != null) {
                intent.putExtra("type_time_string", selSortItem);
            }

            setResult(100, intent);
            finish();
        } else {
            // Switching back before the bundle is read also makes sure filterFragment exists by
            // the time setSortData is called; a null bundle just returns to the summary with
            // nothing changed.
            changeFilterContentLister(TYPE_FILTER);
            if (bundle != null) {
            switch (type) {
                case TYPE_ACTIVE:
                    // Every picker sends its choice under the key data_list, and the type decides
                    // which field it replaces; for example, TYPE_USER (1001) overwrites only
                    // selUserList.
                    selActiveTypeInfoList = (List<CboValue>) bundle.getSerializable("data_list");
                    break;
                case TYPE_USER:
                    selUserList = (ArrayList<ManageUser>) bundle.getSerializable("data_list");
                    break;
                case TYPE_PROFESSION:
                    selProfessionList = (List<ProfessionInfo>) bundle.getSerializable("data_list");
                    break;
                case TYPE_TIME:
                    selSortItem = (SortItem) bundle.getSerializable("data_list");
                    break;
                default:
                    break;

            }

            // Forwards the same type and bundle so the summary page can show the new choice.
            filterFragment.setSortData(type, bundle);
        }
        }
    }

    @Override
    public void reset() {
        // Clears the selections held by this activity only; a confirm after this returns an intent
        // with none of the four extras.
        selActiveTypeInfoList = null;
        selUserList = null;
        selProfessionList = null;
        selSortItem = null;
    }

    private void initSelData() {
        sharedPreferences = getSharedPreferences("TaskListFilter",
                Context.MODE_PRIVATE);
        String typeJson = sharedPreferences.getString("typeJson", null);
        String userJson = sharedPreferences.getString("userJson", null);
        String professionJson = sharedPreferences.getString("professionJson", null);
        String sortJson = sharedPreferences.getString("sortJson", null);

        if (StringUtils.hasLength(typeJson)) {
            selActiveTypeInfoList=new Gson().fromJson(typeJson, new TypeToken<List<CboValue>>() {
            }.getType());
        }

        if (StringUtils.hasLength(userJson)) {
            selUserList=new Gson().fromJson(userJson, new TypeToken<List<ManageUser>>() {
            }.getType());
        }

        if (StringUtils.hasLength(professionJson)) {
            selProfessionList=new Gson().fromJson(professionJson, new TypeToken<List<ProfessionInfo>>() {
            }.getType());
        }

        if (StringUtils.hasLength(sortJson)) {
            selSortItem=new Gson().fromJson(sortJson, SortItem.class);
        }

        filterFragment.setSelData(selActiveTypeInfoList,selUserList,selProfessionList,selSortItem);

    }


    /**
     * Back on a picker behaves like cancel; on the summary page it closes the screen without
     * setting a result.
     */
    private void mBack() {
        if (!isCountFilterFragment) {
            cancel();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a held back key is handled, and returning true stops the
        // default finish so that mBack decides what happens.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            mBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
