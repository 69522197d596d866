/*
 * Boots the app the way the system does, through the manifest's application class and the launcher
 * activity that the package manager resolves. It then waits for the firmware check against the
 * local servers and prints the visible view tree of the first screen. A second case checks the
 * global RxJava error handler that is in place once the application exists.
 */
package com.melribex.bringota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melribex.bringota.app.BOTAApplication;
import com.polidea.rxandroidble2.exceptions.BleException;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, from the manifest's application and launcher activity, with the
 * local servers, and prints what the first screen shows. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsVersionThenTheButton() throws Exception {
        BOTAApplication app = (BOTAApplication) RuntimeEnvironment.getApplication();
        // The cast and the non-null client show that the manifest's application class was created
        // before any activity.
        assertTrue(BOTAApplication.getRxBleClient(app) != null);
        LocalServers.start(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the launch intent rather than named, so the test follows
        // whichever activity the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertEquals("ver 2.2", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());

        View button = activity.findViewById(R.id.linearUpdateDigitalKey);
        // Printing waits until the update button is visible, which the test takes to mean the
        // firmware has been downloaded.
        LocalServers.idleUntil(() -> button.getVisibility() == View.VISIBLE);
        System.out.println("== first screen, firmware " + Constants.APP_CURRENT_VERSION_FILE_NAME + " downloaded:");
        print(activity.getWindow().getDecorView(), "");
    }

    @Test
    public void rxJavaErrorHandlerDropsOnlyUndeliverableBleErrors() throws Exception {
        // An UndeliverableException wrapping a BleException must be swallowed; any other cause
        // must come back as a RuntimeException whose cause is the UndeliverableException. fail
        // throws an AssertionError, which is not a RuntimeException, so the catch cannot hide it.
        RxJavaPlugins.getErrorHandler().accept(new UndeliverableException(new BleException("disconnected")));
        try {
            RxJavaPlugins.getErrorHandler().accept(new UndeliverableException(new IllegalStateException()));
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof UndeliverableException);
        }
    }

    /**
     * Walks the tree depth first, adding two spaces of indent per level; a view that is not
     * VISIBLE hides its whole subtree. TextView is checked before clickability, so a Button, being
     * a TextView, prints its text in brackets rather than button:.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + "[" + ((TextView) view).getText() + "]");
        } else if (view instanceof ProgressBar) {
            System.out.println(indent + "(spinner)");
        } else if (view.isClickable()) {
            System.out.println(indent + "button:");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
