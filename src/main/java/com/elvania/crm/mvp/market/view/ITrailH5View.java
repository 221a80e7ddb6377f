/*
 * Does not extend CommView, so it declares its own loading, completed, error and empty states,
 * plus a TrailInfo list tagged with an int type.
 */
package com.elvania.crm.mvp.market.view;

import com.elvania.crm.data.model.trail.TrailInfo;

import java.util.List;

public interface ITrailH5View {

    void loading();

    void loadCompleted();

    void loadError();

    void loadEmpty();

    void setListData(List<TrailInfo> infoList, int type);
}
