package com.elvania.crm.data.model.mail;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable so it can travel in Intents and Bundles.
 */
public class MailReadStatus implements Parcelable {
    private long id;
    private String is_read;

    public MailReadStatus() {
    }

    public MailReadStatus(long id, String is_read) {
        this.id = id;
        this.is_read = is_read;
    }

    /**
     * Returns the field id; the getter name differs from the field name.
     */
    public long getEmailId() {
        return id;
    }

    public void setEmailId(long email_id) {
        this.id = email_id;
    }

    public String getIsRead() {
        return is_read;
    }

    public void setIsRead(String is_read) {
        this.is_read = is_read;
    }

    @Override
    public String toString() {
        return "MailReadStatus{" + "email_id=" + id + ", is_read='" + is_read + '\'' + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor, or fields come
        // back shifted.
        dest.writeLong(this.id);
        dest.writeString(this.is_read);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    protected MailReadStatus(Parcel in) {
        this.id = in.readLong();
        this.is_read = in.readString();
    }

    /**
     * Android finds this field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<MailReadStatus> CREATOR = new Creator<MailReadStatus>() {
        @Override
        public MailReadStatus createFromParcel(Parcel source) {
            return new MailReadStatus(source);
        }

        @Override
        public MailReadStatus[] newArray(int size) {
            return new MailReadStatus[size];
        }
    };
}
