/*
 * Holds the presenter's view between attachView and detachView, so getView returns null before
 * attaching and after detaching.
 */
package com.ellalor.file.activities.base;

public abstract class BasePresenter<V extends BaseView> {

    private V view;
    String name;

    public BasePresenter(String name) {
        this.name = name;
    }

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public V getView() {
        return view;
    }
}
