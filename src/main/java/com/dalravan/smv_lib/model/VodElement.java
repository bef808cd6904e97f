/*
 * Carries one on-demand video's display fields, inherited from MediaElement, plus its id, key,
 * enabled flag, URL and video title. It flattens all of them into a Parcel and back. writeToParcel
 * and the Parcel constructor must handle the same fields in the same order, because a Parcel
 * stores no field names. CREATOR is the entry point the platform calls to rebuild instances and
 * arrays.
 */
package com.dalravan.smv_lib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video-on-demand element of a page. Parcelable, so a playlist of them travels in an Intent.
 */
public class VodElement extends MediaElement implements Parcelable {
    private String id;
    private String skey;
    private boolean enabled;
    private String url;
    private String videoTitle;

    public VodElement() {
    }

    protected VodElement(Parcel in) {
        setTitle(in.readString());
        setSubtitle(in.readString());
        setThumbnailUrl(in.readString());
        setDescription(in.readString());
        // The enum travels as its name, and a null type round-trips as null. valueOf throws
        // IllegalArgumentException if the name no longer matches an ItemType constant.
        String type = in.readString();
        setType(type == null ? null : ItemType.valueOf(type));
        id = in.readString();
        skey = in.readString();
        // The flag is written as 1 or 0, and any non-zero int reads back as true.
        enabled = in.readInt() != 0;
        url = in.readString();
        videoTitle = in.readString();
    }

    /**
     * Both directions go through the Parcel constructor, so adding a field means changing the
     * constructor and writeToParcel together.
     */
    public static final Creator<VodElement> CREATOR = new Creator<VodElement>() {
        @Override
        public VodElement createFromParcel(Parcel in) {
            return new VodElement(in);
        }

        @Override
        public VodElement[] newArray(int size) {
            return new VodElement[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getTitle());
        dest.writeString(getSubtitle());
        dest.writeString(getThumbnailUrl());
        dest.writeString(getDescription());
        dest.writeString(getType() == null ? null : getType().name());
        dest.writeString(id);
        dest.writeString(skey);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(url);
        dest.writeString(videoTitle);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSkey() {
        return skey;
    }

    public void setSkey(String skey) {
        this.skey = skey;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The playable URL (the page's url, already carrying the access token); null when the page gave none. */
    public String getStreamUrl() {
        return url;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }
}
