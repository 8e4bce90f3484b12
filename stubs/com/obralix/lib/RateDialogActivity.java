// Stand-in for the maker's rate dialog (com.obralix.lib.RateDialogActivity): asks the user to rate
// the app; "rate" opens the app's store page, "feedback" writes to the "fbMailto" address.
package com.obralix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class RateDialogActivity extends Activity {
    public static final String EXTRA_KEY = "rate_dialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String mail = getIntent().getStringExtra("fbMailto");
        new AlertDialog.Builder(this)
                .setTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setMessage("Enjoying the app? Please rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri market = Uri.parse("market://details?id=" + getPackageName());
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, market));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }
                })
                .setNeutralButton("Feedback", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mail != null) {
                            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail)));
                        }
                    }
                })
                .setNegativeButton("Later", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
