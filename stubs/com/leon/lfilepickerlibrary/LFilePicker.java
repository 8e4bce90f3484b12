// Stand-in for the LFilePicker library (com.leon.lfilepickerlibrary.LFilePicker): builds the
// picker screen's intent from the chosen options and starts it for a result. The picked files come
// back as absolute paths in the "paths" string-list extra.
package com.leon.lfilepickerlibrary;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

public class LFilePicker {
    private Fragment supportFragment;
    private String buttonText;
    private String titleColor;
    private int requestCode;

    public LFilePicker withSupportFragment(Fragment fragment) {
        this.supportFragment = fragment;
        return this;
    }

    public LFilePicker withButtonText(String text) {
        this.buttonText = text;
        return this;
    }

    public LFilePicker withTitleColor(String color) {
        this.titleColor = color;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public void start() {
        Intent intent = new Intent(supportFragment.getActivity(), LFilePickerActivity.class);
        intent.putExtra("buttonText", buttonText);
        intent.putExtra("titleColor", titleColor);
        supportFragment.startActivityForResult(intent, requestCode);
    }
}
