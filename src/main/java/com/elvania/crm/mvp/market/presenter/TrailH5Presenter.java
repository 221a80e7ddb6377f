/*
 * Loads the clue tab of a market activity. It builds a parameter map, asks the ITrailH5Model for a
 * page of TrailInfo, and shows the items with the page count, or an empty state. The loading,
 * error and completed methods forward those states to the view unchanged for whoever holds this
 * presenter.
 */
package com.elvania.crm.mvp.market.presenter;

import android.text.TextUtils;

import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.model.ITrailH5Model;
import com.elvania.crm.mvp.market.model.impl.TrailH5ModelImpl;
import com.elvania.crm.mvp.market.view.ITrailH5View;

import java.util.HashMap;
import java.util.Map;

/**
 * 市场活动线索tab页数据处理
 */
public class TrailH5Presenter {

    private ITrailH5View mView;

    private ITrailH5Model mModel;

    private MarketActListInfo.DataBean listData;

    /**
     * The model is built here with this presenter, so the two are paired for the presenter's
     * lifetime.
     */
    public TrailH5Presenter(ITrailH5View view) {
        this.mView = view;
        this.mModel = new TrailH5ModelImpl(this);
    }

    /**
     * 加载线索列表数据
     *
     * @param filters       高级筛选
     * @param activityId    市场活动id
     * @param currentPage   当前页
     * @param queryOwnerIds 负责人
     */
    public void loadListData(String filters,
                             String activityId,
                             int currentPage,
                             String queryOwnerIds) {
        // Unlike the sign-in presenter, this does not call loading() before the request.
        Map<String, String> mParamsMap = createParamsMap(filters, activityId, currentPage, queryOwnerIds);
        mModel.loadListData(mParamsMap, new onLoadCompleteListener<PageList<TrailInfo>>() {
            @Override
            public void loadComplete(PageList<TrailInfo> data) {
                // loadCompleted is called before setListData, and only for a non-empty page; null
                // data, null items or zero items go to loadEmpty.
                if (data != null) {
                    if (data.getItems() != null
                            && data.getItems().size() != 0) {
                        mView.loadCompleted();
                        mView.setListData(data.getItems(), data.getTotalPages());
                        return;
                    }
                }
                mView.loadEmpty();

            }
        });
    }

    /**
     * 请求参数
     */
    private Map<String, String> createParamsMap(String filters,
                                                String activityId,
                                                int currentPage,
                                                String queryOwnerIds) {
        Map<String, String> mParamsMap = new HashMap<>();
        // activityId and curpage are always sent; filters and owner ids only when non-empty.
        if (!TextUtils.isEmpty(filters))
            mParamsMap.put("filters", filters);
        mParamsMap.put("activityId", activityId);
        mParamsMap.put("curpage", currentPage + "");
        if (!TextUtils.isEmpty(queryOwnerIds)) {
            mParamsMap.put("queryOwnerIds", queryOwnerIds);
        }
        return mParamsMap;
    }

    /**
     * 数据正在获取
     */
    public void loading() {
        mView.loading();
    }

    /**
     * 数据获取异常
     */
    public void loadError() {
        mView.loadError();
    }

    /**
     * 数据加载完成
     */
    public void loadCompleted() {
        mView.loadCompleted();
    }

}
