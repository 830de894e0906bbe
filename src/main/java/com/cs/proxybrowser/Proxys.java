/*
 * Holds a proxy's display name and URL, and lets Android carry it through Bundles by writing both
 * strings to a Parcel and rebuilding the entry from them.
 */
package com.cs.proxybrowser;

import android.os.Parcel;
import android.os.Parcelable;

/** One entry of the proxy list: a name to show and the URL to load. */
public class Proxys implements Parcelable {
	private String name;
	private String url;

	public Proxys(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(url);
	}

	public static final Parcelable.Creator<Proxys> CREATOR = new Parcelable.Creator<Proxys>() {
		public Proxys createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first readString becomes the name,
			// matching the order writeToParcel wrote them.
			return new Proxys(in.readString(), in.readString());
		}

		public Proxys[] newArray(int size) {
			return new Proxys[size];
		}
	};
}
