/*
 * Holds one voicemail record and lets it pass between Android components as a Parcelable, while
 * also serving as a call-history log entry. As a log entry it always reports an incoming call with
 * no connect time, its own time as the call time, "voicemail" as the dialog app and itself as the
 * voice message.
 */
package com.dalnono.prontoapp.android.svc;

import android.os.Parcel;
import android.os.Parcelable;

public class VoiceMessage implements Parcelable, CallHistory.ILogEntry {
    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(uid);
		dest.writeString(peer);
		dest.writeInt(index);
		dest.writeLong(time);
		dest.writeString(partId);
		dest.writeByte((byte) (inRecentList ? 1 : 0));
	}

    private int uid;
    private String peer;
    private int index;
    private long time;
    private String partId;
    private boolean inRecentList;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    public String getPeer() {
        return peer;
    }

    public void setPeer(String peer) {
        this.peer = peer;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getPartId() {
        return partId;
    }

    public void setPartId(String partId) {
        this.partId = partId;
    }

    public boolean getInRecentList() {
        return inRecentList;
    }

    public void setInRecentList(boolean inRecentList) {
        this.inRecentList = inRecentList;
    }

    @Override
    public boolean isOutgoing() {
        return false;
    }

    @Override
    public long getCallTime() {
        return time;
    }

    @Override
    public long getConnectTime() {
        return 0;
    }

    @Override
    public String getDialogApp() { return "voicemail"; }

    @Override
    public VoiceMessage getVoiceMessage() {
        return this;
    }

    /**
     * Resets the four core fields in place. partId and inRecentList keep their current values.
     */
    public void update(int uid, String peer, int index, long time) {
        this.uid = uid;
        this.peer = peer;
        this.index = index;
        this.time = time;
    }

    public VoiceMessage(int uid, String peer, int index, long time) {
        this.uid = uid;
        this.peer = peer;
        this.index = index;
        this.time = time;
        this.inRecentList = false;
    }

    public VoiceMessage() {
        this.inRecentList = false;
    }

    /**
     * Reads fields in the same order writeToParcel wrote them. Any byte other than 1 becomes
     * false.
     */
    public VoiceMessage(Parcel in) {
        uid = in.readInt();
        peer = in.readString();
        index = in.readInt();
        time = in.readLong();
        partId = in.readString();
        inRecentList = in.readByte() == 1;
    }

    /**
     * Parcel uses this to rebuild instances through the Parcel constructor and to allocate arrays
     * of them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public VoiceMessage createFromParcel(Parcel source) {
            return new VoiceMessage(source);
        }

        @Override
        public VoiceMessage[] newArray(int size) {
            return new VoiceMessage[size];
        }

    };
}
