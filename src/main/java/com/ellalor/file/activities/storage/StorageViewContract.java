/*
 * Adds nothing to BaseView; StoragePresenter uses it as its type parameter.
 */
package com.ellalor.file.activities.storage;

import com.ellalor.file.activities.base.BaseView;

public interface StorageViewContract extends BaseView{
}
