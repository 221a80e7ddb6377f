/*
 * Serializable, cloneable holder for one schedule entry. It carries the owner and manager,
 * participant and open-range lists, attachments, tags, start and end times, and reminder, polling
 * and visibility fields. Every accessor reads or writes its field directly, with no checks or
 * conversion.
 */
package com.elvania.crm.activity.calendar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Schedlues implements Serializable,Cloneable {

	List<FileUploadEntity> files;
	
	/**
	 * Ids and times are boxed Longs that stay null until set, so unboxing one without a check
	 * throws NullPointerException.
	 */
	Long ownerId;
	
	Long id;
	
	String module;
	
	ArrayList<SchedluesInfo> participant;

	Long endTime;
	/**
	 * allDay and alert are Strings, not booleans. isAllDay and getAllDay both return allDay, and
	 * isAlert and getAlert both return alert.
	 */
	String allDay;
	String alert;
	/**
	 * timeType is the only private field. The rest are package-private, so classes in this package
	 * can read them without accessors.
	 */
	private int timeType;

	Long created_date;
	Long dbid;
	Long itemId;
	String itemName;
	boolean repeatAble;
	Long startTime;
	String title;
	boolean valid;

	Long alertDelay;
	String remark;// 注释
	Long manager_id;
	/**
	 * is_open, is_polling and polling_type are ints that read 0 when never set.
	 */
	int is_open;
	String manager_name;
	Long polling_end_time;
	String polling_str;
	String ownerName;
	int is_polling;
	int polling_type;
    /**
     * Two accessor pairs reach this field, getOpenRange/setOpenRange and
     * getOpen_range/setOpen_range. Writing through either changes what both read.
     */
    List<SchedluesInfo> open_range;
    // 日程属性
    ArrayList<CalendarType> tag_list;
	
	
	 public List<FileUploadEntity> getFiles() {
		return files;
	}

	public void setFiles(List<FileUploadEntity> files) {
		this.files = files;
	}

	public List<SchedluesInfo> getOpenRange() {
		return open_range;
	}

	public void setOpenRange(List<SchedluesInfo> openRange) {
		open_range = openRange;
	}

	public Long getAlertDelay() {
		 
		return alertDelay;
	}

	public void setAlertDelay(Long alertDelay) {
		this.alertDelay = alertDelay;
	}

	 
	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public boolean isRepeatAble() {
		return repeatAble;
	}

	public void setRepeatAble(boolean repeatAble) {
		this.repeatAble = repeatAble;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String isAllDay() {
		return allDay;
	}

	public void setAllDay(String allDay) {
		this.allDay = allDay;
	}

 

	public String isAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public Long getDbid() {
		return dbid;
	}

	public void setDbid(Long dbid) {
		this.dbid = dbid;
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCreated_date() {
		return created_date;
	}

	public void setCreated_date(Long created_date) {
		this.created_date = created_date;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public ArrayList<SchedluesInfo> getParticipant() {
		return participant;
	}

	public void setParticipant(ArrayList<SchedluesInfo> participant) {
		this.participant = participant;
	}

	public Long getManager_id() {
		return manager_id;
	}

	public void setManager_id(Long manager_id) {
		this.manager_id = manager_id;
	}

	public String getAllDay() {
		return allDay;
	}

	public String getAlert() {
		return alert;
	}

	public int getIs_open() {
		return is_open;
	}

	public void setIs_open(int is_open) {
		this.is_open = is_open;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getManager_name() {
		return manager_name;
	}

	public void setManager_name(String manager_name) {
		this.manager_name = manager_name;
	}

	public Long getPolling_end_time() {
		return polling_end_time;
	}

	public void setPolling_end_time(Long polling_end_time) {
		this.polling_end_time = polling_end_time;
	}

	public String getPolling_str() {

		return polling_str;

	}

	public void setPolling_str(String polling_str) {

		this.polling_str = polling_str;
	}

	public ArrayList<CalendarType> getTag_list() {

		return tag_list;

	}

	public void setTag_list(ArrayList<CalendarType> tag_list) {

		this.tag_list = tag_list;
	}

	public int getIs_polling() {

		return is_polling;
	}

	public void setIs_polling(int is_polling) {

		this.is_polling = is_polling;
	}

	public int getPolling_type() {

		return polling_type;
	}

	public void setPolling_type(int polling_type) {

		this.polling_type = polling_type;
	}

	public List<SchedluesInfo> getOpen_range() {

		return open_range;
	}

	public void setOpen_range(List<SchedluesInfo> open_range) {

		this.open_range = open_range;
	}

	public int getTimeType() {
		return timeType;
	}

	public void setTimeType(int timeType) {
		this.timeType = timeType;
	}

	/**
	 * Returns Object.clone's shallow copy, so the lists and boxed values are shared with the
	 * original. Implementing Cloneable keeps it from throwing.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		
		return super.clone();
	}
}
