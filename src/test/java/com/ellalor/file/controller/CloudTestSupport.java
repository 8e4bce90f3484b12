package com.ellalor.file.controller;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.ellalor.file.activities.cloud.DetailsCloudActivity;
import com.ellalor.file.activities.cloud.box.CloudBrowserFragment;
import com.ellalor.file.v2.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper and the services the app starts until a condition holds. */
class CloudTestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app()).getNextStartedService()) != null) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                Robolectric.buildService(cls, next).create().startCommand(0, 1);
            }
            if (done.call()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    /** The details screen the account list opens for an account of this type. */
    static CloudBrowserFragment openDetails(String type, String name) throws Exception {
        Intent intent = new Intent(app(), DetailsCloudActivity.class)
                .putExtra("KEY_TITLE_CLOUD", type).putExtra("KEY_NAME_CLOUD", name);
        final DetailsCloudActivity details = Robolectric.buildActivity(DetailsCloudActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (CloudBrowserFragment) details.getSupportFragmentManager().findFragmentById(R.id.fr_container_details);
    }
}
