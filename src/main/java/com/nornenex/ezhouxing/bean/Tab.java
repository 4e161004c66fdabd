/*
 * Android Parcelable pair of name and value strings that can be passed between components.
 * writeToParcel writes name then value, and the CREATOR reads them back in that same order, so the
 * two sides must stay in step when fields are added. The fields are private and have no setters,
 * so they are filled only by the CREATOR when reading from a parcel.
 */
package com.nornenex.ezhouxing.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 标签类Bean
 */
public class Tab implements Parcelable {
	
	private String name;
	private String value;

	@Override
	public int describeContents() {
		// No file descriptors or other special objects are written, so no content flags are
		// reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(name);
		dest.writeString(value);
	}

	public static final Parcelable.Creator<Tab> CREATOR = new Parcelable.Creator<Tab>() {

		// Reads name before value, matching the write order in writeToParcel.
		public Tab createTab(Parcel in) {
			Tab tab = new Tab();
			tab.name = in.readString();
			tab.value = in.readString();
			return tab;
		}

		public Tab[] newTabArray(int size) {
			return new Tab[size];
		}

		@Override
		public Tab createFromParcel(Parcel source) {
			return createTab(source);
		}

		@Override
		public Tab[] newArray(int size) {
			return newTabArray(size);
		}

	};

}
