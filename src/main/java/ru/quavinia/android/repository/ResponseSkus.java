/*
 * Gson-mapped product list with a market name; skus starts as an empty list.
 */
package ru.quavinia.android.repository;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("CanBeFinal")
public class ResponseSkus {
    @SerializedName("skus")
    public List<Object> skus = new ArrayList<>();

    @SerializedName("market")
    public String market;
}
