/*
 * Empty marker type that bounds the view parameter of BasePresenter.
 */
package com.ellalor.file.activities.base;

public interface BaseView {

}
