/*
 * Holds one extra menu entry with title, url, place and icon, readable through getters and mapped
 * to JSON keys by Gson; the constructor fills it by copying the matching fields of a Contest.
 */
package ru.quavinia.android.model.configuration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ru.quavinia.android.object.Contest;

public class AdditionalMenu {
    @Expose
    @SerializedName("bundle")
    private Object bundle;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("place")
    private String place;
    /**
     * Without Expose, a Gson instance set to require that annotation neither reads nor writes the
     * icon.
     */
    @SerializedName("icon")
    private String icon;

    /**
     * The bundle is not copied, so it stays null for entries built here.
     */
    public AdditionalMenu(Contest contest) {
        this.title = contest.getTitle();
        this.url = contest.getUrl();
        this.place = contest.getPlace();
        this.icon = contest.getIcon();
    }

    public String getIcon() {
        return icon;
    }

    public String getPlace() {
        return place;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
