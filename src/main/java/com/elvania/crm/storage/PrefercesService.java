/*
 * Stores app settings in Android SharedPreferences and keeps runtime caches of session objects.
 * General keys go to a private preferences file named by the app name. Per-module user ids and
 * names go to a separate "modelUser" file, and clear() empties both files. The init config, login,
 * tenant, user detail and call-sync switch are read lazily: each getter parses its stored JSON
 * with Gson once, then returns the cached object. Their setters change only that cache, except the
 * sync switch setter, which also writes to disk. The remaining fields hold UI and session state in
 * memory only.
 */
package com.elvania.crm.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.netease.notification.Emotion;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.Common.ModuleName;
import com.elvania.crm.data.model.InitConfigInfo;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.data.model.call.telephony.SyncDataSwitch;
import com.elvania.crm.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基本数据存取的封装，配置文件与Preferces实例的一一对应的。<br>
 * 此类只提供本地存的相关设置，进行数据存取；<br>
 * 提供运行时的只读缓存数据<br>
 */
public class PrefercesService {
    private final Logger logger = LoggerFactory.getLogger(PrefercesService.class);
    
    /**
     * Taken from the application at construction; every read and write below opens its preferences
     * file through it.
     */
    private  Context context;
	/**
	 * Name of the general preferences file, read once here; clearBaseDateFlag reads
	 * Common.getAppName() again instead of using this field.
	 */
	private String appNameEn = Common.getAppName();
	/**
	 * The fragment fields are held in memory only and never written to preferences.
	 */
	private String currentFragment;
    private String currentFragmentTemporary;
    int currentMailFragment;
    /**
     * Lazy caches: null until a getter finds stored JSON or a setter fills them.
     */
    private InitConfigInfo initConfigInfo;
	private Login login;
	private Tenant tenant;
	private UserDetail userDetail;
	private SyncDataSwitch syncDataSwitch;
	Long groupId;
	Long empId;
	
	/**
	 * The emotion collections start empty rather than null, while offlineInvitedInfo and
	 * imFileTasks stay null until a setter runs.
	 */
	private Map<String, Integer> emotionsMap=new HashMap<String, Integer>();
	private List<Emotion> emotionsList=new ArrayList<Emotion>();
	private boolean newVerson;
	private Map<String, Long> offlineInvitedInfo;
	private Map<Long, AsyncTask<String, Integer, Integer>> imFileTasks;
	private long refreshLastestTime;
	
	public PrefercesService() {
		this.context = MainApplication.getInstance().getContext();
	}
	
	/**
	 * commit() writes synchronously and blocks until the value is saved.
	 */
	public void put(String key, String value) {
		SharedPreferences perferences = context.getSharedPreferences(appNameEn, Context.MODE_PRIVATE);
		Editor editor = perferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void putInt(String key, int value) {
		SharedPreferences perferences = context.getSharedPreferences(appNameEn, Context.MODE_PRIVATE);
		Editor editor = perferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public void putBoolean(String key, boolean value) {
		SharedPreferences perferences = context.getSharedPreferences(appNameEn, Context.MODE_PRIVATE);
		Editor editor = perferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * The whole map is written with one commit. Each value's runtime type picks the typed setter,
	 * and any other type is stored as its string, so Double 1.5 becomes "1.5". A null value throws
	 * NullPointerException at toString().
	 */
	public void put(Map<String, ?> params) {
		SharedPreferences perferences = context.getSharedPreferences(appNameEn, Context.MODE_PRIVATE);
		Editor editor = perferences.edit();
		for(String key : params.keySet()) {
			if(params.get(key) instanceof Integer) {
				editor.putInt(key, Integer.valueOf(params.get(key).toString()));
			} else if(params.get(key) instanceof Boolean) {
				editor.putBoolean(key, (Boolean) params.get(key));
			} else if(params.get(key) instanceof Long) {
				editor.putLong(key, (Long) params.get(key));
			} else if(params.get(key) instanceof Float) {
				editor.putFloat(key, (Float) params.get(key));
			} else {
				editor.putString(key, params.get(key).toString());
			}
		}
		editor.commit();
	}
	
	public String get(String key) {
		SharedPreferences perferences = context.getSharedPreferences(appNameEn, Context.MODE_PRIVATE);
		// Returns null for a missing key.
		return perferences.getString(key, null);
	}

	public boolean getBoolean(String key) {
		SharedPreferences perferences = context.getSharedPreferences(appNameEn, Context.MODE_PRIVATE);
		// A missing key reads as false.
		return perferences.getBoolean(key, false);
	}

	public int getInt(String key){
		SharedPreferences perferences = context.getSharedPreferences(appNameEn, Context.MODE_PRIVATE);
		// A missing key reads as -1, the same as a stored -1.
		return perferences.getInt(key, -1);
	}
	/**
	 * Covers only the general file, not the "modelUser" file.
	 */
	public Map<String, ?> getAll() {
		SharedPreferences perferences = context.getSharedPreferences(appNameEn, Context.MODE_PRIVATE);
		return perferences.getAll();
	}

	/**
	 * The steps run in order. First the general file is wiped, then clearModelUser empties
	 * "modelUser" and writes is_getbasedate_info=false back into the general file. After clear()
	 * that key therefore exists with the value false.
	 */
	public void clear() {
		SharedPreferences perferences = context.getSharedPreferences(appNameEn, Context.MODE_PRIVATE);
		perferences.edit().clear().commit();
		clearModelUser();
	}
	
	/**
	 * 配置信息缓存（不做空处理）
	 */
	public InitConfigInfo getInitConfigInfo() {
		// The first call parses JSON stored under INIT_CONFIG_INFO, and later calls return the
		// cached object without reading preferences. If parsing fails, the error is logged and the
		// field stays null, so the next call tries again.
		try {
			// 注：get时添加判空处理，形成运行时缓存
			if(initConfigInfo == null) {
				String initConfigStr = get("INIT_CONFIG_INFO");
				if(initConfigStr != null) {
					initConfigInfo = new Gson().fromJson(initConfigStr, InitConfigInfo.class);
				}
			}
		} catch(Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return initConfigInfo;
	}
	
	/**
	 * Replaces only the in-memory copy; nothing is written to preferences.
	 */
	public void setInitConfigInfo(InitConfigInfo initConfigInfo) {
		this.initConfigInfo = initConfigInfo;
	}
	
	/**
	 * Same lazy pattern as getInitConfigInfo, reading the key LOGIN_INFO.
	 */
	public Login getLogin() {
		try {
			if(login == null) {
				String configInfoString = get("LOGIN_INFO");
				if(configInfoString != null) {
					login = new Gson().fromJson(configInfoString, Login.class);
				}
			}
		} catch(Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return login;
	}
	
	public void setLogin(Login login) {
		this.login = login;
	}

	/**
	 * Same lazy pattern, reading the key SERVICE_TENANT.
	 */
	public Tenant getTenant() {
		try {
			if(tenant == null) {
				String tenantInfoString = get("SERVICE_TENANT");
				if(tenantInfoString != null) {
					tenant = new Gson().fromJson(tenantInfoString, Tenant.class);
				}
			}
		} catch(Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return tenant;
	}
	
	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}
	
	/**
	 * Same lazy pattern, reading the key setting_call_sync_device_history.
	 */
	public SyncDataSwitch getSyncDataSwitch() {
		try {
			if(syncDataSwitch == null) {
				String SyncStr = get("setting_call_sync_device_history");
				if(SyncStr != null) {
					syncDataSwitch = new Gson().fromJson(SyncStr, SyncDataSwitch.class);
				}
			}
		} catch(Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return syncDataSwitch;
	}
	
	/**
	 * Persists before caching, so the value survives a restart. Gson turns null into the string
	 * "null", which the getter later parses back to null.
	 */
	public void setSyncDataSwitch(SyncDataSwitch syncDataSwitch) {
		String jsonString = new Gson().toJson(syncDataSwitch);
		put("setting_call_sync_device_history", jsonString);
		this.syncDataSwitch = syncDataSwitch;
	}

	/**
	 * Same lazy pattern, reading the key SERVICE_USER_DETAIL.
	 */
	public UserDetail getUserDetail() {
		try {
			if(userDetail == null) {
				String userDetailStr = get("SERVICE_USER_DETAIL");
				if(userDetailStr != null) {
					userDetail = new Gson().fromJson(userDetailStr, UserDetail.class);
				}
			}
		} catch(Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return userDetail;
	}
	
	public void setUserDetail(UserDetail userDetail) {
		this.userDetail = userDetail;
	}

	/**
	 * @param modelName 取登录用户时设置为null.
	 */
	public Long getModelUserId(ModuleName modelName){
	    // The result starts as the logged-in user's id. If a module is given and "modelUser" holds
	    // an id under the module's string form plus "Id", that stored id wins. A stored "42" gives
	    // 42; if nothing is stored, the login id is returned. A non-numeric stored string throws
	    // NumberFormatException.
	    Long modelUserId = null;
	    Login login = getLogin();
	    if(login != null) {
	        modelUserId = login.getUserId();
	    }
	    
	    if(modelName != null){
	        String userIdStr = getByModelUser(modelName + "Id");
	        if(userIdStr != null) {
	            modelUserId = Long.valueOf(userIdStr);
	        }
	    }
	    return modelUserId;
	}
	
	/**
	 * @param modelName 取登录用户时设置为null.
	 */
	public String getModelUserName(ModuleName modelName){
	    // Unlike getModelUserId, a given module never falls back to the login name; the result is
	    // null if nothing is stored for it.
	    String name = null;
	    if(modelName == null){
	        Login login = getLogin();
	        if(login != null) {
	            name = login.getUserName();
	        }
	    } else {
	        name = getByModelUser(modelName + "Name");
	    }
	    return name;
	}
	
	/**
	 * Reads from the separate "modelUser" file, not the general one.
	 */
	private String getByModelUser(String key) {
		SharedPreferences perferences = context.getSharedPreferences("modelUser", Context.MODE_PRIVATE);
		return perferences.getString(key, null);
	}
	
	private void setByModelUser(String key, String value) {
		SharedPreferences perferences = context.getSharedPreferences("modelUser", Context.MODE_PRIVATE);
		Editor editor = perferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * A null module or id is ignored without writing.
	 */
	public void setModelUserId(ModuleName modelName, Long userId){
	    if(modelName != null && userId != null) {
	        setByModelUser(modelName + "Id", String.valueOf(userId));
	    }
	}
	
    public void setModelDisplayName(ModuleName modelName, String userName) {
        if(modelName != null && userName != null) {
            setByModelUser(modelName + "Name", userName);
        }
    }

    /**
     * Empties the "modelUser" file, then resets the base-data flag in the general file.
     */
    public void clearModelUser() {
        SharedPreferences perferences = context.getSharedPreferences("modelUser", Context.MODE_PRIVATE);
        Editor editor = perferences.edit();
        editor.clear();
        editor.commit();
        clearBaseDateFlag();
    }
    
    public void clearBaseDateFlag() {
		SharedPreferences perferences = context.getSharedPreferences(Common.getAppName(), Context.MODE_PRIVATE);
		Editor editor = perferences.edit();
		// Stores false under is_getbasedate_info in the file named by the current app name.
		editor.putBoolean("is_getbasedate_info", false).commit();
	    editor.commit();
      }
    public String getCurrentFragment() {
		return this.currentFragment;
	}
	
	public void  setCurrentFragment(String currentFragment) {
		this.currentFragment=currentFragment;
	}
	
	public int getCurrentMailFragment() {
		return this.currentMailFragment;
	}
	
	public void setCurrentMailFragment(int currentMailFragment) {
		this.currentMailFragment=currentMailFragment;
	}
	
	public String getCurrentFragmentTemporary() {
		return this.currentFragmentTemporary;
	}
	
	public void  setCurrentFragmentTemporary(String currentFragment) {
		this.currentFragmentTemporary=currentFragment;
	}
     
     public void setGroupId(Long groupId){
  	  this.groupId=groupId;
  	  
    }
  
     public Long getGroupId(){
  	  return groupId ;
    }
  
     public Long getEmpId(){
  	  return empId ;
    }
  
     public void setEmpId(Long empId){
  	  this.empId=empId;
    }

	/**
	 * Returns the shared map instance itself, or null until set, so callers see one another's
	 * changes.
	 */
	public Map<Long, AsyncTask<String, Integer, Integer>> getImFileTasks() {
		return imFileTasks;
	}

	public void setImFileTasks(Map<Long, AsyncTask<String, Integer, Integer>> imFileTasks) {
		this.imFileTasks = imFileTasks;
	}
	
	public Map<String, Long> getOfflineInvitedInfo() {
		return offlineInvitedInfo;
	}
	
	public void setOfflineInvitedInfo(Map<String, Long> offlineInvitedInfo) {
		this.offlineInvitedInfo = offlineInvitedInfo;
	}

	public boolean isNewVerson() {
		return newVerson;
	}

	public void setNewVerson(boolean newVerson) {
		this.newVerson = newVerson;
	}
	
	/**
	 * Returns the live map; changes made by callers alter the shared state.
	 */
	public Map<String, Integer> getEmotionsMap() {
		return emotionsMap;
	}
 
	public void setEmotionsMap(Map<String, Integer> emotionsMap) {
		this.emotionsMap = emotionsMap;
	}
	
	public List<Emotion> getEmotionsList() {
		return emotionsList;
	}

	public void setEmotionsList(List<Emotion> emotionsList) {
		this.emotionsList = emotionsList;
	}

	/**
	 * Defaults to 0 until set.
	 */
	public long getRefreshLastestTime() {
		return refreshLastestTime;
	}

	public void setRefreshLastestTime(long refreshLastestTime) {
		this.refreshLastestTime = refreshLastestTime;
	}
  
  
}
