package com.melribex.bringota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.melribex.bringota.app.BOTAApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsVersion() throws Exception {
        BOTAApplication app = (BOTAApplication) RuntimeEnvironment.getApplication();
        assertTrue(BOTAApplication.getRxBleClient(app) != null);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TextView version = activity.findViewById(R.id.txtVersion);
        assertEquals("ver 2.2", version.getText().toString());
    }
}
