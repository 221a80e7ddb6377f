/*
 * Models a company contact that OrmLite stores in comm_employee and that Android passes between
 * components as a Parcelable. Identity is kept twice, as the string id column and the in-memory
 * Long userId. The Long constructors and setters write both, and getId, getUserId, equals and
 * hashCode each fall back from one form to the other. Fields without @DatabaseField, such as
 * checked, online and firstname, live only in memory but still travel through the parcel.
 * writeToParcel and the Parcel constructor must use the same field order, ending with the two
 * DbEntity ids.
 */
package com.elvania.crm.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.data.model.approval.CcUsersBean;
import com.elvania.crm.listener.DislayNameAccessible;
import com.elvania.crm.listener.UserIdAccessible;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 企业联系人类
 */
@DatabaseTable(daoClass = EmployeeDaoImpl.class, tableName = "comm_employee")
public class Employee extends DbEntity implements Serializable, Cloneable, DislayNameAccessible, UserIdAccessible, Parcelable {

	private static final long serialVersionUID = 5138197758040710089L;

	/**
	 * Android uses this static CREATOR to rebuild single instances and arrays from a Parcel; it
	 * hands off to the protected Parcel constructor.
	 */
	public static final Creator<Employee> CREATOR = new Creator<Employee>() {
		@Override
		public Employee createFromParcel(Parcel source) {
			return new Employee(source);
		}

		@Override
		public Employee[] newArray(int size) {
			return new Employee[size];
		}
	};
	/**
	 * Stored text form of the user id. Readers accept non-numeric content here and then fall back
	 * to userId.
	 */
	@DatabaseField
	private String id;
	@DatabaseField
	private String userName;
	private String firstname;
	@DatabaseField
	private String displayName;
	private String isRead;
	@DatabaseField
	private String realName;
	@DatabaseField
	private Long deptId;
	@DatabaseField
	private String deptName;
	@DatabaseField
	private String photoUrl;
	@DatabaseField
	private String posName;
	@DatabaseField
	private String mobile;
	@DatabaseField
	private String phone;
	@DatabaseField
	private String staffNo;
	@DatabaseField
	private String deleted;
	private boolean checked;
	private boolean online;
	/**
	 * This is not a database column, so a row loaded by OrmLite has only id until a setter fills
	 * userId; getUserId covers that case by parsing id.
	 */
	private Long userId;
	@DatabaseField
	private String imAccountId;
	private boolean isOwner;
	private boolean isMiddle;
	private String username;
	private Long departmentId;
	private ArrayList<Long> userIds;

	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	public Employee() {
		super();
	}

	/**
	 * Calling toString on a null Long throws NullPointerException, so these constructors need a
	 * non-null id.
	 */
	public Employee(Long id) {
		super();
		this.id = id.toString();
		this.userId = id;
	}

	public Employee(Long id, String displayName, String photoUrl) {
		super();
		this.id = id.toString();
		this.userId = id;
		this.displayName = displayName;
		this.photoUrl = photoUrl;
	}

	public Employee(Long id, String displayName, Long deptId, String photoUrl,
			String posName, String mobile) {
		super();
		this.id = id.toString();
		this.userId = id;
		this.displayName = displayName;
		this.deptId = deptId;
		this.photoUrl = photoUrl;
		this.posName = posName;
		this.mobile = mobile;
	}

	public Long getId() {

		// Prefers the numeric value of id and falls back to userId when id is null or not a
		// number. For example, id "42" gives 42, id "abc" with userId 7 gives 7, and both null
		// give null.
		Long retId = null;
		if (id == null) {
			retId = userId;
		} else {
			try {
				retId = Long.valueOf(id);
			} catch (NumberFormatException e) {
				retId = userId;
			}
		}
		return retId;
	}

	/**
	 * Keeps both id forms in step; a null argument throws NullPointerException on toString.
	 */
	public void setId(Long id) {
		this.id = id.toString();
		this.userId = id;
	}

	public String getDisplayName() {

		// Reading the name also overwrites the stored displayName. The username check runs last,
		// so when both pass hasLength, username wins over firstname, and either wins over the old
		// value. For example, firstname "Li" and username "lisa" leave "lisa".
		if (StringUtils.hasLength(getFirstname())) {
			displayName = getFirstname();
		}

		if (StringUtils.hasLength(getUsername())) {
			displayName = getUsername();
		}

		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Long getDeptId() {
		return deptId;
	}

	public void setDeptId(Long deptId) {
		this.deptId = deptId;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getPosName() {
		return posName;
	}

	public void setPosName(String posName) {
		this.posName = posName;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getStaffNo() {
		return staffNo;
	}

	public void setStaffNo(String staffNo) {
		this.staffNo = staffNo;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void toggle() {
		this.checked = !this.checked;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public Long getUserId() {
		// Works like getId with the opposite preference: it returns userId when set and otherwise
		// parses id. Any parse failure, including a null id, is swallowed and the null userId is
		// returned.
		if (userId == null) {
			try {
				return Long.valueOf(id);
			} catch (Exception e) {
			}
		}
		return userId;
	}

	/**
	 * Writes both id forms the same way setId does.
	 */
	public void setUserId(Long userId) {
		this.id = userId.toString();
		this.userId = userId;
	}

	public String getImAccountId() {
		return imAccountId;
	}

	public void setImAccountId(String imAccountId) {
		this.imAccountId = imAccountId;
	}
	@Override
	public boolean equals(Object obj) {

		// Two employees are equal when both resolve to the same non-zero id, each side using id if
		// it parses and userId otherwise. In every other case the result is super.equals; DbEntity
		// does not override equals, so this is Object identity. For example, one built with id
		// "42" equals one holding only userId 42.
		boolean retEquals = false;
		if (obj == null) {
			retEquals = false;
		} else if (obj instanceof Employee) {
			// 0 marks an id that could not be resolved, so an employee whose id is 0 is matched
			// only by identity.
			long id1 = 0;
			long id2 = 0;

			try {
				if (this.id != null) {
					id1 = Long.valueOf(this.id);
				} else if (this.userId != null) {
					id1 = this.userId;
				}
			} catch (NumberFormatException e) {
				if (this.userId != null) {
					id1 = this.userId;
				}
			}

			try {
				if (((Employee) obj).id != null) {
					id2 = Long.valueOf(((Employee) obj).id);
				} else if (((Employee) obj).userId != null) {
					id2 = ((Employee) obj).userId;
				}
			} catch (NumberFormatException e) {
				if (((Employee) obj).userId != null) {
					id2 = ((Employee) obj).userId;
				}
			}

			if (id1 != 0 && id2 != 0 && (id1 == id2)) {
				retEquals = true;
			} else {
				retEquals = super.equals(obj);
			}
		} else {
			retEquals = super.equals(obj);
		}
		return retEquals;
	}

	@Override
	public int hashCode() {
		// Hashes the text of id if present, else the text of userId, else the identity hash. An
		// object built with id "42" and one holding only userId 42 therefore both hash as
		// "42".hashCode().
		return id != null ? String.valueOf(id).hashCode() : (userId != null ? String.valueOf(userId).hashCode() : super.hashCode());
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public boolean isOwner() {
		return isOwner;
	}

	public void setOwner(boolean owner) {
		isOwner = owner;
	}

	public boolean isMiddle() {
		return isMiddle;
	}

	public void setMiddle(boolean middle) {
		isMiddle = middle;
	}

	public String getDeleted() {
		return deleted;
	}

	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Long getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(Long departmentId) {
		this.departmentId = departmentId;
	}

	@Override
	public Employee clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so the clone shares the userIds list with the
		// original.
		return (Employee) super.clone();
	}

	public ArrayList<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(ArrayList<Long> userIds) {
		this.userIds = userIds;
	}

	//将联系人转化成抄送人bean
	public CcUsersBean transformToCcUsersBean() {
		// Reads through the getters, so userId may come from parsing id, and the display-name
		// lookup also rewrites this object's displayName.
		CcUsersBean ccUsersBean = new CcUsersBean();
		ccUsersBean.setUserId(this.getUserId());
		ccUsersBean.setDisplayName(this.getDisplayName());
		ccUsersBean.setDepId(this.getDeptId());
		ccUsersBean.setDepName(this.getDeptName());
		return ccUsersBean;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the parcel format that the Parcel constructor reads back, so a new
		// field must go in the same position in both. Nullable Longs go through writeValue, which
		// keeps null; each boolean is written as one byte.
		dest.writeString(this.id);
		dest.writeString(this.userName);
		dest.writeString(this.firstname);
		dest.writeString(this.displayName);
		dest.writeString(this.isRead);
		dest.writeString(this.realName);
		dest.writeValue(this.deptId);
		dest.writeString(this.deptName);
		dest.writeString(this.photoUrl);
		dest.writeString(this.posName);
		dest.writeString(this.mobile);
		dest.writeString(this.phone);
		dest.writeString(this.staffNo);
		dest.writeString(this.deleted);
		dest.writeByte(this.checked ? (byte) 1 : (byte) 0);
		dest.writeByte(this.online ? (byte) 1 : (byte) 0);
		dest.writeValue(this.userId);
		dest.writeString(this.imAccountId);
		dest.writeByte(this.isOwner ? (byte) 1 : (byte) 0);
		dest.writeByte(this.isMiddle ? (byte) 1 : (byte) 0);
		dest.writeString(this.username);
		dest.writeValue(this.departmentId);
		dest.writeList(this.userIds);
		// The DbEntity ids are written last, and the constructor restores them through their
		// setters.
		dest.writeValue(getLocPkId());
		dest.writeValue(getDbId());
	}

	/**
	 * Rebuilds from a parcel made by writeToParcel. The Long constructors are not called, so id
	 * and userId are restored separately, as they were written.
	 */
	protected Employee(Parcel in) {
		this.id = in.readString();
		this.userName = in.readString();
		this.firstname = in.readString();
		this.displayName = in.readString();
		this.isRead = in.readString();
		this.realName = in.readString();
		this.deptId = (Long) in.readValue(Long.class.getClassLoader());
		this.deptName = in.readString();
		this.photoUrl = in.readString();
		this.posName = in.readString();
		this.mobile = in.readString();
		this.phone = in.readString();
		this.staffNo = in.readString();
		this.deleted = in.readString();
		this.checked = in.readByte() != 0;
		this.online = in.readByte() != 0;
		this.userId = (Long) in.readValue(Long.class.getClassLoader());
		this.imAccountId = in.readString();
		this.isOwner = in.readByte() != 0;
		this.isMiddle = in.readByte() != 0;
		this.username = in.readString();
		this.departmentId = (Long) in.readValue(Long.class.getClassLoader());
		// A list is always allocated here, so a null userIds is read back as an empty list.
		this.userIds = new ArrayList<Long>();
		in.readList(this.userIds, Long.class.getClassLoader());
		setLocPkId((Long) in.readValue(Long.class.getClassLoader()));
		setDbId((Long) in.readValue(Long.class.getClassLoader()));
	}
}
