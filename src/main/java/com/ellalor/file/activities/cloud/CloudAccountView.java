/*
 * Joins the base view contract with the account callbacks, so one screen receives the results of
 * account loading.
 */
package com.ellalor.file.activities.cloud;

import com.ellalor.file.activities.base.BaseView;

public interface CloudAccountView extends BaseView, CloudAccountCallback {

}
