/*
 * Gson model for one URL rule, whose four fields are filled from JSON keys of the same names.
 */
package ru.quavinia.android.vo;

import com.google.gson.annotations.SerializedName;

/**
 * A URL rule sent by the page in init.
 */
public class UrlPattern {

    /**
     * Rules are stored highest priority first; BridgeTest checks this by sending priorities 1, 5,
     * 3 and expecting the order 5, 3, 1.
     */
    @SerializedName("priority")
    private int priority;

    @SerializedName("target")
    private String target;

    @SerializedName("type")
    private String type;

    @SerializedName("pattern")
    private String pattern;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
