/*
 * Callback that delivers the clicked item of a list adapter.
 */
package ru.quavinia.android.utils.interfaces;

public interface OnArrayAdapterItemClick<T> {

    void onItemClick(T item);

}
