/*
 * A dialog fragment with wheels for province, city and an optional area, filled from Territories
 * rows read through TerritoriesDaoImpl. Provinces are rows of level "3", while cities and areas
 * are the children of the selected parent id. Turning the province wheel rebuilds the city wheel
 * and, when areas are shown, resets the area wheel; turning the city wheel rebuilds the area
 * wheel. The name lists provinces, cities and areas are refilled in place and share indexes with
 * their wheels, and confirming reads them by wheel position. setNeedArea, the listener and
 * show(...) must come before the dialog is created, because setWheelView reads isNeedArea and the
 * preselected names at that point.
 */
package com.elvania.crm.widget.approval;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.elvania.crm.data.model.approval.Territories;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.approval.TerritoriesDaoImpl;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.wheelview.ArrayWheelAdapter;
import com.elvania.crm.widget.wheelview.OnWheelChangedListener;
import com.elvania.crm.widget.wheelview.WheelAdapter;
import com.elvania.crm.widget.wheelview.WheelView;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 省、市、区
 *
 */
public class CityDialog extends DialogFragment implements View.OnClickListener {

    private OnCitySelected         citySelectListener;
    /**
     * These hold the display names in wheel order. territories holds the province rows, and
     * territoriesCity holds the city rows of the current province, in the same order as cities
     * when that province has children.
     */
    private ArrayList<String>      provinces;
    private ArrayList<String>      cities;
    /**
     * areas is created here up front, so changeArea can clear it even before getAreaSet has run.
     */
    private ArrayList<String>      areas        = new ArrayList<String>();

    private String                 province;
    private String                 city;
    private String                 area;
    private ArrayList<Territories> territories;
    private ArrayList<Territories> territoriesCity;
    private TerritoriesDaoImpl     tDao;
    private WheelView              pWheel;
    private WheelView              cWheel;
    private WheelView              areaWheel;
    private FragmentActivity       activity;

    private Logger                 mLogger      = LoggerFactory.getLogger(CityDialog.class);

    private WheelAdapter           cAdapter;
    private WheelAdapter           pAdapter;
    private WheelAdapter           areaAdapter;
    private boolean                isNeedArea;

    public static final CityDialog newInstance() {
        return new CityDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog uses the customDialog style and closes on an outside touch. Its position,
        // confirm listener and wheels are set up before it is returned.
        Dialog dialog = new Dialog(getActivity(), R.style.customDialog);
        dialog.setContentView(R.layout.city_choose);
        dialog.setCanceledOnTouchOutside(true);
        setDialogLocation(dialog);
        setDialogClickListner(dialog);
        setWheelView(dialog);
        return dialog;
    }

    private void setWheelView(Dialog dialog) {
        pWheel = (WheelView) dialog.findViewById(R.id.city_province);
        cWheel = (WheelView) dialog.findViewById(R.id.city_city);
        areaWheel = (WheelView) dialog.findViewById(R.id.city_area);
        if (!isNeedArea) {
            areaWheel.setVisibility(View.GONE);
        }

        // The text size comes from a dimension resource, or from dip2px(17) when there is no
        // activity.
        int textSize = (int) (getActivity() != null ? getActivity().getResources().getDimension(R.dimen.text_size_fifteen) : DisplayUtil.dip2px(17));

        pWheel.setVisibleItems(5);
        pWheel.setItemsTextSize(textSize);
        cWheel.setVisibleItems(5);
        cWheel.setItemsTextSize(textSize);
        areaWheel.setVisibleItems(5);
        areaWheel.setItemsTextSize(textSize);
        // getProSet also fills territories, which the city wheel setup below depends on. Each
        // wheel adapter gets half the window width.
        pAdapter = new ArrayWheelAdapter<String>(getProSet().toArray(new String[0]),
                DisplayUtil.getWindowWidth() / 2);
        pWheel.setAdapter(pAdapter);
        // The first city wheel shows the children of the first province, so at least one level "3"
        // row must exist for get(0) to succeed.
        cAdapter = new ArrayWheelAdapter<String>(getCitSet(territories.get(0).getId(), 0).toArray(
                new String[0]), DisplayUtil.getWindowWidth() / 2);
        cWheel.setAdapter(cAdapter);
        if(isNeedArea) {
	        // territoriesCity was just filled by getCitSet. When the first province has no child
	        // cities, the area wheel starts empty.
	        if (territoriesCity != null && territoriesCity.size() != 0) {
	            areaAdapter = new ArrayWheelAdapter<String>(getAreaSet(
	                    territoriesCity.get(0).getId(), 0).toArray(new String[0]),
	                    DisplayUtil.getWindowWidth() / 2);
	        } else {
	            areaAdapter = new ArrayWheelAdapter<String>(new String[0], DisplayUtil.getWindowWidth() / 2);
	        }
	        areaWheel.setAdapter(areaAdapter);
	        // The city listener is registered only when areas are shown, because its only job is
	        // to rebuild the area wheel.
	        cWheel.addChangingListener(new OnWheelChangedListener() {
	            @Override
	            public void onChanged(WheelView wheel, int oldValue, int newValue) {
	                changeArea(newValue);
	            }
	        });
        }
        pWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // newValue is passed as the fallback index, so a province without cities shows its
                // own name in the city wheel. The city wheel then resets to 0, and the areas are
                // rebuilt for that first city.
                cAdapter = new ArrayWheelAdapter<String>(getCitSet(
                        territories.get(newValue).getId(), newValue).toArray(new String[0]),
                        DisplayUtil.getWindowWidth() / 2);
                cWheel.setAdapter(cAdapter);
                cWheel.setCurrentItem(0, true);
                if (isNeedArea) {
                    changeArea(0);
                }
            }
        });
        // replace removes every "省" or "市" character, so a passed name with that suffix can match
        // a wheel entry without it. A name that is not found leaves the wheel where it is.
        if (province != null && provinces != null) {
            province = province.replace("省", "");
            int index = provinces.indexOf(province);
            if (index != -1) {
                pWheel.setCurrentItem(index);
            }
        }
        if (city != null && cities != null) {
            city = city.replace("市", "");
            int index = cities.indexOf(city);
            if (index != -1) {
                cWheel.setCurrentItem(index);
            }
        }
        if (isNeedArea) {
            // Area names are matched exactly, with no suffix stripping.
            if (area != null && areas != null) {
                int index = areas.indexOf(area);
                if (index != -1) {
                    areaWheel.setCurrentItem(index);
                }
            }
        }
    }

    /**
     * position indexes territoriesCity. When it is out of range, for example when a province has
     * no child cities and cities holds only the province's name, areas is cleared and the wheel
     * gets an empty adapter. The selection is reset only when a city row was found.
     */
    private void changeArea(int position) {
        Long id = null;
        List<String> areaStrList = null;
        if (territoriesCity != null && territoriesCity.size() > position) {
            id = territoriesCity.get(position).getId();
            areaStrList = getAreaSet(id, position);
        } else {
            areas.clear();
        }

        String[] items = new String[0];
        if (areaStrList != null && areaStrList.size() > 0) {
            items = areaStrList.toArray(new String[0]);
        }

        areaAdapter = new ArrayWheelAdapter<String>(items, DisplayUtil.getWindowWidth() / 2);
        areaWheel.setAdapter(areaAdapter);
        if (id != null) {
            areaWheel.setCurrentItem(0, true);
        }
    }

    private List<String> getProSet() {
        if (provinces == null) {
            provinces = new ArrayList<String>();
        } else {
            provinces.clear();
        }
        // The DAO is fetched on first use and shared by getProSet, getCitSet and getAreaSet. A
        // SQLException is logged.
        if (tDao == null) {
            try {
                tDao = (TerritoriesDaoImpl) DBHelper.getInstance().getDao(Territories.class);
            } catch (SQLException e) {
                mLogger.error("SQLException: " + Utils.getStackTrace(e));
            }
        }
        // The rows of level "3" become the provinces, in the order the DAO returns them.
        territories = (ArrayList<Territories>) tDao.getTerritoriesByLevel("3");
        if (territories != null) {
            for (int i = 0; i < territories.size(); i++) {
                provinces.add(territories.get(i).getName());
            }
        }
        return provinces;
    }

    private List<String> getCitSet(long pro_id, int index) {
        if (cities == null) {
            cities = new ArrayList<String>();
        } else {
            cities.clear();
        }
        if (tDao == null) {
            try {
                tDao = (TerritoriesDaoImpl) DBHelper.getInstance().getDao(Territories.class);
            } catch (SQLException e) {
                mLogger.error("SQLException: " + Utils.getStackTrace(e));
            }
        }
        ArrayList<Territories> datas = (ArrayList<Territories>) tDao.getTerritoriesByParentId(pro_id);
        if (territoriesCity == null) {
            territoriesCity = new ArrayList<Territories>();
        }
        // territoriesCity is refilled for every province change, so its indexes always match the
        // current city wheel.
        territoriesCity.clear();
        if (datas != null && datas.size() > 0) {
            for (int i = 0; i < datas.size(); i++) {
                cities.add(datas.get(i).getName());
                territoriesCity.add(datas.get(i));
            }

        } else {
            // With no child rows, the city list holds just the province's name at index. For
            // example, provinces ["A", "B"] with index 1 gives cities ["B"], so the city wheel is
            // never empty.
            cities.add(provinces.get(index));
        }
        return cities;
    }

    private List<String> getAreaSet(long pro_id, int index) {
        if (areas == null) {
            areas = new ArrayList<String>();
        } else {
            areas.clear();
        }
        if (tDao == null) {
            try {
                tDao = (TerritoriesDaoImpl) DBHelper.getInstance().getDao(Territories.class);
            } catch (SQLException e) {
                mLogger.error("SQLException: " + Utils.getStackTrace(e));
            }
        }
        // Areas have no fallback, so a city without child rows gives an empty list.
        ArrayList<Territories> datas = (ArrayList<Territories>) tDao.getTerritoriesByParentId(pro_id);
        if (datas != null) {
            for (int i = 0; i < datas.size(); i++) {
                areas.add(datas.get(i).getName());
            }
        }
        return areas;
    }

    private void setDialogClickListner(Dialog dialog) {
        Button sure = (Button) dialog.findViewById(R.id.dialog_confirm);
        sure.setOnClickListener(this);
    }

    private void setDialogLocation(Dialog dialog) {
        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        // The window is pushed down by half the display height and spans the full width.
        lp.x = 0;
        @SuppressWarnings("deprecation")
        int y = getActivity().getWindowManager().getDefaultDisplay().getHeight() / 2;
        lp.y = y;
        @SuppressWarnings("deprecation")
        int width = ViewGroup.LayoutParams.FILL_PARENT;
        lp.width = width;
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.dialog_confirm:
            if (citySelectListener != null) {
                // pannelType receives the province wheel index. The names are read from the lists
                // at the current wheel positions.
                citySelectListener.onCitySelected(provinces.get(pWheel.getCurrentItem()),
                        cities.get(cWheel.getCurrentItem()), pWheel.getCurrentItem());
            }
            if (isNeedArea) {
                if (citySelectListener != null) {
                    String areaStr = "";
                    // When areas is empty or shorter than the selected index, an empty string is
                    // reported as the area. With areas shown, both callbacks fire, city first.
                    if (areas != null && areas.size() > areaWheel.getCurrentItem()) {
                        areaStr = areas.get(areaWheel.getCurrentItem());
                    }

                    citySelectListener.onAreaSelected(provinces.get(pWheel.getCurrentItem()),
                            cities.get(cWheel.getCurrentItem()), areaStr);
                }
            }
            // Dismissing while allowing state loss avoids an exception if the confirm tap lands
            // after the host saved its state.
            dismissAllowingStateLoss();
            break;

        default:
            break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void show(FragmentActivity activity, String province, String city) {
        this.province = province;
        this.city = city;
        this.activity = activity;
        show();
    }

    /**
     * This overload also stores an area name to preselect. The one-argument overload keeps any
     * names stored by an earlier call.
     */
    public void show(FragmentActivity activity, String province, String city, String area) {
        this.province = province;
        this.city = city;
        this.activity = activity;
        this.area = area;
        show();
    }

    public void show(FragmentActivity activity) {
        this.activity = activity;
        show();
    }

    @SuppressWarnings("deprecation")
    private void show() {
        try {
            // The transaction is committed while allowing state loss, so showing after the host
            // saved its state does not throw. Any other exception is logged, and the dialog is not
            // shown.
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            Fragment prev = manager.findFragmentByTag("CityDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.add(this, "ListDialog");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            mLogger.error("Exception: " + Utils.getStackTrace(e));
        }
    }

    public interface OnCitySelected {
        void onCitySelected(String province, String city, int pannelType);

        /**
         * 选择区域回调函数
         *
         * @param province 省份名字
         * @param city     城市名字
         * @param area     区域名字
         */
        void onAreaSelected(String province, String city, String area);
    }

    public void setOnCitySelectListener(OnCitySelected listener) {
        this.citySelectListener = listener;
    }

    /**
     * This must be set before the dialog is created, because setWheelView reads it only once.
     */
    public void setNeedArea(boolean needArea) {
        this.isNeedArea = needArea;
    }
}
