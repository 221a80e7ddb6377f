/*
 * Shows customers on an AMap 2D map, grouped at three levels chosen by camera zoom: districts at
 * zoom 10 or below, streets above 10 up to 13, and individual buildings above 13. Each time the
 * camera stops, onCameraChangeFinish picks the level, then either reuses a cached list or calls
 * loadCustomerGroup, whose callback fills the caches and redraws markers through setMarker.
 * Tapping a building marker slides up a pull-to-refresh list whose refresh loads that building's
 * customers by id. The host activity must implement INearCustomerOperate; it supplies the device
 * location and switches back to the list screen. Map lifecycle calls are forwarded to the MapView.
 */
package com.elvania.crm.fragment.customer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.SelectCityActivity;
import com.elvania.crm.activity.customer.CustomerHomePageActivity2;
import com.elvania.crm.activity.customer.INearCustomerOperate;
import com.elvania.crm.adapter.customer.CustomerListAdapter;
import com.elvania.crm.data.model.AdministrativeRegion;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.NearbyCustomerModel;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class NearbyMapFragment extends CommonFragment implements View.OnClickListener,
		AMap.OnCameraChangeListener, AMap.OnMapClickListener, AMap.OnMarkerClickListener,
		PullToRefreshBase.OnRefreshListener<ListView>, SwipeLayoutAdapter.ItemClickListener
{
	private Logger logger = LoggerFactory.getLogger(NearbyMapFragment.class);
	private MapView mapView;
	private AMap map;
	private TextView location;

	private View titleHeader;
	private View listLayout;
	private PullToRefreshListView listView;
	private CustomerListAdapter mAdapter;
	/**
	 * True while the bottom customer panel is open; it decides what back press and map taps do,
	 * and map gestures are off while it holds.
	 */
	private boolean isListShow;
	private View locationView;

	/**
	 * The host activity cast in onActivityCreated; every location lookup and switch to list mode
	 * goes through it.
	 */
	private INearCustomerOperate operator;
	private String currentCity;

	/**
	 * Camera target and zoom from the last onCameraChangeFinish, compared with the next one to
	 * decide whether to reload; curZoom starts at 0.
	 */
	private LatLng curCenterPoint;
	private float curZoom;
	/**
	 * Building whose customers the panel lists; its id may be several customer ids joined by
	 * commas.
	 */
	private NearbyCustomerModel currentBuilding;
	/**
	 * Per-level caches filled by loadCustomerGroup and reset to null on a city change; districts
	 * and townShips are appended to, buildings is rebuilt per response.
	 */
	private List<NearbyCustomerModel> districts;
	private List<NearbyCustomerModel> townShips;
	private List<NearbyCustomerModel> buildings;

	/**
	 * Handles to in-flight requests, kept so a new request or onDestroy can cancel the pending
	 * one.
	 */
	private RequestResult<PageList<Customer>> detailRequestResult;
	private RequestResult<List<NearbyCustomerModel>> nearbyCustomerModelsRequestResult;
	/**
	 * Forces the next onCameraChangeFinish to reload whatever its zoom band, then is cleared
	 * there.
	 */
	private boolean isCityChange;
	private AMapLocation curLocation;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setTvLeft(0, R.mipmap.common_back);
		setTvRightNextDraw(R.mipmap.nearby_list);
		// MapView needs onCreate with the saved state before getMap returns a usable map.
		mapView.onCreate(savedInstanceState);
		map = mapView.getMap();
		initMapStatus();
		operator = (INearCustomerOperate) getActivity();
		AMapLocation location = operator.onNeedLocation(1);
		if (location != null)
		{
			curLocation = location;
			currentCity = curLocation.getCity();
			initTopBar();

			// Zoom 15 is above 13, so when this animation ends, onCameraChangeFinish runs a
			// building-level radius query.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
		}
	}

	private void initTopBar()
	{
		getTopbarTitle().setText(currentCity);
		getBtnCenter().setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		mapView.onDestroy();
	}

	private void initMapStatus()
	{
		map.setOnMapClickListener(this);
		map.setOnCameraChangeListener(this);
		map.setOnMarkerClickListener(this);
		UiSettings mUiSettings = map.getUiSettings();
		mUiSettings.setCompassEnabled(true);
		mUiSettings.setZoomControlsEnabled(true);
		mUiSettings.setScaleControlsEnabled(true);
		setMapGestures(mUiSettings, true);
	}

	/**
	 * Turns off or on every gesture, including zoom and scroll, as one group; showListView and
	 * hideListView toggle it.
	 */
	private void setMapGestures(UiSettings mUiSettings, boolean enabled)
	{
		mUiSettings.setAllGesturesEnabled(enabled);

		mUiSettings.setZoomGesturesEnabled(enabled);

		mUiSettings.setScrollGesturesEnabled(enabled);
	}

	/**
	 * Marks a city change only when the new city is non-null and differs, then centres at zoom 13,
	 * inside the street band.
	 */
	public void setLocation(AMapLocation location)
	{
		curLocation = location;
		if (location.getCity() != null && !location.getCity().equals(currentCity))
			isCityChange = true;
		currentCity = curLocation.getCity();
		initTopBar();

		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13));
	}

	/**
	 * A first back press closes an open panel; otherwise the host switches to list mode.
	 */
	public void onBackPressed()
	{
		if (isListShow)
			hideListView();
		else
			operator.changeToList();
	}

	/**
	 * 更新地图标记
	 */
	private void setMarker(List<NearbyCustomerModel> markers)
	{
		// Clears all markers, so only one level is on the map at a time; a null list leaves the
		// map empty.
		map.clear();
		if (markers != null)
		{
			for (NearbyCustomerModel model : markers)
			{
				MarkerOptions option = new MarkerOptions().position(new LatLng(model.getLat(), model.getLng())).draggable(false);
				if (!TextUtils.isEmpty(model.getName()))
					option.title(model.getName());

				// Districts and streets share one icon and buildings use another; other levels
				// keep the default marker icon.
				if ("district".equals(model.getLevel()) || "street".equals(model.getLevel()))
				{
					option.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.districts_icon, model.getName(), model.getNum()
							+ "位客户")));

				}
				else if ("building".equals(model.getLevel()))
				{
					option.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.buildings_icon, model.getName(), model.getNum()
							+ "位客户")));
				}
				Marker marker = map.addMarker(option);
				// The model is attached so onMarkerClick can read its level and coordinates.
				marker.setObject(model);
			}
		}
	}

	/**
	 * Stretches a drawable to fit a one- or two-line white label and draws the text on it. The
	 * width is the wider of name and num plus 16dp; the height is two lines plus 24dp with a name,
	 * or one line plus 16dp without. The width of "家" serves as line height. Returns null on
	 * OutOfMemoryError.
	 */
	public Bitmap getBitMap(int drawableId, String name, String num)
	{
		// Decoded resources are immutable, so a mutable ARGB_8888 copy is taken for the Canvas.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);
		Bitmap scaledBitmap = null;
		try
		{

			TextPaint textPaint = new TextPaint();
			textPaint.setTextSize(DisplayUtil.dip2px(13));
			textPaint.setColor(Color.WHITE);

			float nameWidth = 0;
			float numWidth = 0;
			if (!TextUtils.isEmpty(name))
			{
				nameWidth = textPaint.measureText(name) + DisplayUtil.dip2px(16);
			}
			if (!TextUtils.isEmpty(num))
			{
				numWidth = textPaint.measureText(num) + DisplayUtil.dip2px(16);
			}
			float tWidth = nameWidth > numWidth ? nameWidth : numWidth;
			float tHeight;
			float oHeight = textPaint.measureText("家");
			if (!TextUtils.isEmpty(name))
			{
				tHeight = oHeight * 2 + DisplayUtil.dip2px(24);
			}
			else
			{
				tHeight = oHeight + DisplayUtil.dip2px(16);
			}

			Matrix matrix = new Matrix();

			int width = bitmap.getWidth();

			int height = bitmap.getHeight();

			// Scale factors that make the output about tWidth by tHeight; e.g. a 92px label over a
			// 46px image gives w = 2.0.
			float w = tWidth / bitmap.getWidth();

			float h = tHeight / bitmap.getHeight();

			// 设置缩放比例

			matrix.postScale(w, h);

			scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

			Canvas canvas = new Canvas(scaledBitmap);
			textPaint.setAntiAlias(true);
			if (!TextUtils.isEmpty(name))
			{
				// x centres each line within tWidth, offset 15px; the second baseline sits one
				// line and 8dp below the first.
				canvas.drawText(name, 15 + (tWidth - nameWidth) / 2, oHeight + DisplayUtil.dip2px(8), textPaint);
				canvas.drawText(num, 15 + (tWidth - numWidth) / 2, 2 * oHeight + DisplayUtil.dip2px(16), textPaint);
			}
			else
				canvas.drawText(num, 15 + (tWidth - numWidth) / 2, oHeight + DisplayUtil.dip2px(5), textPaint);

		}
		catch (OutOfMemoryError e)
		{
			logger.error(Utils.getStackTrace(e));
			scaledBitmap = null;
		}

		return scaledBitmap;
	}

	/**
	 * Does nothing if the same building is already shown. Otherwise it clears old rows, opens the
	 * panel if hidden, locks the map and starts a refresh after 400 ms; onRefresh then loads the
	 * building's customers.
	 */
	private void showListView(NearbyCustomerModel model)
	{
		if (!model.equals(currentBuilding) || !isListShow)//相同大楼并且已经显示则不显示
		{
			currentBuilding = model;
			if (mAdapter != null)
			{
				mAdapter.setItems(null);
				mAdapter.notifyDataSetChanged();
			}
			if (!isListShow)
			{
				listLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_bottom_in_emp));
				listLayout.setVisibility(View.VISIBLE);
				titleHeader.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_top_out));
				titleHeader.setVisibility(View.GONE);
			}
			isListShow = true;
			setMapGestures(map.getUiSettings(), false);
			listView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					listView.setRefreshing(true);
				}
			}, 400);

		}
	}

	/**
	 * Reverses showListView: hides the panel, restores the title bar and gestures, and stops any
	 * refresh indicator.
	 */
	private void hideListView()
	{
		listLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_bottom_out_emp));
		listLayout.setVisibility(View.GONE);
		titleHeader.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_top_in));
		titleHeader.setVisibility(View.VISIBLE);
		isListShow = false;
		setMapGestures(map.getUiSettings(), true);
		listView.onRefreshComplete();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 comes from the city picker started in onBtnCenterClick.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case 1:
					// 拿到选中的城市
					if (data != null)
					{
						AdministrativeRegion city = (AdministrativeRegion) data.getSerializableExtra("city");
						// With no current city, any chosen city counts as a change; a change drops
						// all caches and sets isCityChange so the next camera stop reloads.
						if (currentCity == null || !city.getName().equals(currentCity))
						{
							currentCity = city.getName();
							initTopBar();
							districts = null;
							townShips = null;
							buildings = null;
							isCityChange = true;
							AMapLocation location = operator.onNeedLocation(1);
							if (location != null)
							{
								curLocation = location;
								// If the device is in the chosen city, the camera goes to the
								// device at zoom 13; otherwise to the city's point at zoom 10, the
								// district band.
								if (city.getName().equals(location.getCity()))
									map.animateCamera(CameraUpdateFactory.newLatLngZoom(
											new LatLng(location.getLatitude(), location.getLongitude()), 13));
								else
									map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(city.getLat(), city.getLng()), 10));
							}
							else
								map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(city.getLat(), city.getLng()), 10));
						}
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected int getLayoutResID()
	{
		return R.layout.nearby_map;
	}

	@Override
	protected void findView(View contentView)
	{
		super.findView(contentView);
		mapView = (MapView) contentView.findViewById(R.id.map);
		location = (TextView) contentView.findViewById(R.id.map_location);
		locationView = contentView.findViewById(R.id.map_bottom);
		titleHeader = contentView.findViewById(R.id.common_header);
		listLayout = contentView.findViewById(R.id.map_listlayout);
		listView = (PullToRefreshListView) contentView.findViewById(R.id.map_listview);

		mAdapter = new CustomerListAdapter(getActivity(), null, this, employeeId);
		mAdapter.setListType(1);
		listView.setAdapter(mAdapter);
		ViewGroup.LayoutParams par = listLayout.getLayoutParams();
		// The panel height is three quarters of the window width, using integer division first:
		// 1080px gives 1080/4*3 = 810.
		par.height = DisplayUtil.getWindowWidth() / 4 * 3;
		par.width = ViewGroup.LayoutParams.MATCH_PARENT;
		listLayout.setLayoutParams(par);

	}

	@Override
	protected void setListener()
	{
		super.setListener();
		location.setOnClickListener(this);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(this);
	}

	@Override
	protected void onBtnCenterClick()
	{
		// Request code 1 is matched in onActivityResult.
		startActivityForResult(new Intent(getActivity(), SelectCityActivity.class), 1);
	}

	@Override
	protected void onTvLeftClick()
	{
		operator.changeToList();
	}

	@Override
	protected void onTvRightNextClick()
	{
		operator.changeToList();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.map_location:
				// Same steps as setLocation, but with the location asked from the host;
				// currentCity is set even when the location has no city.
				AMapLocation location = operator.onNeedLocation(1);
				if (location != null)
				{
					curLocation = location;
					if (location.getCity() != null && !location.getCity().equals(currentCity))
						isCityChange = true;
					currentCity = location.getCity();
					initTopBar();
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),
							13));
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onCameraChange(CameraPosition arg0)
	{

	}

	/**
	 * The band is picked by the new zoom. Above 13, a pure zoom-in from a zoom already above 13 at
	 * the same centre keeps the markers; any other move queries a radius around the new centre.
	 * The street and district bands reload only on entering the band or after a city change, and
	 * use the cache when it is filled.
	 */
	@Override
	public void onCameraChangeFinish(CameraPosition arg0)
	{
		float zoom = arg0.zoom;
		Log.i("map", "zoom:" + zoom);
		LatLng position = arg0.target;
		if (zoom > 13)
		{
			if (!(curZoom > 13) || !(curZoom < zoom) || !position.equals(curCenterPoint) || isCityChange)// 小区
			{
				showDialog();
				// Radius is ground distance per pixel times half the map height, truncated; 2.5
				// per px and 1200px give 1500.
				loadCustomerGroup(null, null, (int) (map.getScalePerPixel() * mapView.getHeight() / 2), position.latitude, position.longitude);
			}
		}
		else if (zoom > 10)
		{
			if (!(curZoom > 10) || !(curZoom <= 13) || isCityChange)// 街道
			{
				if (townShips != null)
				{
					setMarker(townShips);
				}
				else
				{
					showDialog();
					// Street and district bands send the same city-only request; the response
					// fills both caches by level.
					loadCustomerGroup(null, currentCity, 0, 0, 0);
				}
			}
		}
		else
		{
			if (!(curZoom <= 10) || isCityChange)// 区县
			{
				if (districts != null)
					setMarker(districts);
				else
				{
					showDialog();
					loadCustomerGroup(null, currentCity, 0, 0, 0);
				}
			}
		}
		// Saved after the decision so the next call compares against this stop.
		curCenterPoint = position;
		curZoom = zoom;
		if (isCityChange)
			isCityChange = false;
	}

	@Override
	public void onMapClick(LatLng arg0)
	{
		if (isListShow)
		{
			hideListView();
		}
	}

	/**
	 * 按等级、城市名或半径加载客户分组
	 */
	private void loadCustomerGroup(String level, String name, int radius, double lat, double lng)
	{
		// Cancels any pending group request first. Level and name are sent only when non-null, and
		// lat/lng only with a non-zero radius. Items with district or street level go into their
		// caches. Items with any other level and a non-empty id count as single customers and are
		// merged into buildings by equals: three equal entries with ids a, b and c become one
		// building with num 3 and id "a,b,c". Markers are drawn for the zoom the camera has when
		// the response arrives.
		if (nearbyCustomerModelsRequestResult != null)
		{
			nearbyCustomerModelsRequestResult.cancle();
			nearbyCustomerModelsRequestResult = null;
		}
		showDialog();
		Map<String, String> paramsMap = new HashMap<String, String>();
		if (level != null)
			paramsMap.put("level", level);
		if (name != null)
			paramsMap.put("name", name);
		if (radius != 0)
		{
			paramsMap.put("radius", "" + radius);
			paramsMap.put("lat", "" + lat);
			paramsMap.put("lng", "" + lng);
		}
		nearbyCustomerModelsRequestResult = HttpRequestProxy.getInstance().request(
				new TypeToken<Result<List<NearbyCustomerModel>>>()
				{
				}.getType(), R.string.action_customer_map_group, paramsMap, new SubRequestCallback<List<NearbyCustomerModel>>()
				{
					@Override
					public void success(List<NearbyCustomerModel> result)
					{
						dismissDialog();
						try
						{
							if (result != null && result.size() > 0)
							{
								for (int i = 0, len = result.size(); i < len; i++)
								{
									NearbyCustomerModel model = result.get(i);
									if ("district".equals(model.getLevel()))
									{
										if (districts == null)
											districts = new ArrayList<NearbyCustomerModel>();
										districts.add(model);
									}
									else if ("street".equals(model.getLevel()))
									{
										if (townShips == null)
											townShips = new ArrayList<NearbyCustomerModel>();
										townShips.add(model);
									}
									else if (!TextUtils.isEmpty(model.getId()))
									{
										// Marker positions come from lat/lng, so coordinates
										// inside loc are copied over them.
										if (model.getLoc() != null)
										{
											model.setLat(model.getLoc().getLat());
											model.setLng(model.getLoc().getLng());
										}
										// The buildings cache is rebuilt only when the first item
										// of the response is a customer entry.
										if (i == 0)
										{
											if (buildings == null)
												buildings = new ArrayList<NearbyCustomerModel>();
											else
												buildings.clear();
										}

										if (!buildings.contains(model))
										{
											model.setNum(1);
											model.setLevel("building");
											buildings.add(model);
										}
										else
										{
											NearbyCustomerModel m = buildings.get(buildings.indexOf(model));
											m.setNum(m.getNum() + 1);
											m.setId(m.getId() + "," + model.getId());
										}
									}
								}
								if (map != null && map.getCameraPosition() != null)
								{
									float zoom = map.getCameraPosition().zoom;
									if (zoom > 13)
										setMarker(buildings);
									else if (zoom > 10)
										setMarker(townShips);
									else
										setMarker(districts);
								}
							}
							else
							{
								// An empty or null response shows a notice and clears every
								// marker.
								showToast(R.string.nearby_map_nodata);
								setMarker(null);
							}
						}
						catch (Exception e)
						{
							logger.error(Utils.getStackTrace(e));
						}
					}

					@Override
					public void responseError(int resultCode, String errorMessage)
					{
						dismissDialog();
					}

					@Override
					public void serverFailure(RetrofitError error)
					{
						dismissDialog();
					}

				}, true);
	}

	/**
	 * @param id
	 * @todo 按id加载客户详情
	 */
	private void loadCustomerDetail(String id)
	{
		// Sends the building's comma-joined ids as "ids" and replaces the adapter rows on success;
		// every outcome stops the refresh indicator.
		if (detailRequestResult != null)
		{
			detailRequestResult.cancle();
			detailRequestResult = null;
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("ids", id);
		detailRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<PageList<Customer>>>()
		{
		}.getType(), R.string.action_getCustomers, paramsMap, new SubRequestCallback<PageList<Customer>>()
		{
			@Override
			public void success(PageList<Customer> customerPageList)
			{

				listView.onRefreshComplete();

				List<Customer> datas = customerPageList.getItems();
				if (mAdapter != null)
				{
					mAdapter.setItems(datas);
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void responseError(int resultCode, String errorMessage)
			{
				listView.onRefreshComplete();
			}

			@Override
			public void serverFailure(RetrofitError error)
			{
				listView.onRefreshComplete();
			}

		}, true);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView)
	{
		// With no building selected, the refresh just ends.
		if (currentBuilding != null)
			loadCustomerDetail(currentBuilding.getId());
		else
			listView.onRefreshComplete();
	}

	@Override
	public void onItemClick(View contentView, Object data, int position)
	{
		Customer customer = (Customer) data;
		Intent intent = new Intent(getActivity(), CustomerHomePageActivity2.class);
		// The customer id is passed as a string; request code 0 falls to the default branch of
		// onActivityResult.
		intent.putExtra("custId", "" + customer.getId());
		intent.putExtra("custName", customer.getName());
		startActivityForResult(intent, 0);
	}

	@Override
	public void onItemLongClick(View contentView, Object data, int position)
	{

	}

	@Override
	public boolean onMarkerClick(Marker arg0)
	{
		// Building markers open the panel. A district marker zooms to 13, the street band, and any
		// other cluster zooms to 14, the building band. Returning true consumes the tap; markers
		// without a model get the default handling.
		NearbyCustomerModel model = (NearbyCustomerModel) arg0.getObject();
		if (model != null)
		{
			if ("building".equals(model.getLevel()))
				showListView(model);
			else
				//点了聚合图标，放大地图
				if ("district".equals(model.getLevel()))
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(model.getLat(), model.getLng()), 13));
			else
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(model.getLat(), model.getLng()), 14));
			return true;
		}
		return false;
	}

	@Override
	public void onDestroy()
	{
		// Cancels both pending requests before the base class tears down.
		if (detailRequestResult != null)
		{
			detailRequestResult.cancle();
			detailRequestResult = null;
		}
		if (nearbyCustomerModelsRequestResult != null)
		{
			nearbyCustomerModelsRequestResult.cancle();
			nearbyCustomerModelsRequestResult = null;
		}
		super.onDestroy();
	}
}
