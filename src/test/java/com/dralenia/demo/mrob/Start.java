/*
 * Shared launch and wait helpers for the Robolectric tests, plus one test that prints the app's
 * screen after a launch with PEIG present. launch starts the Servers class and, on request, sets
 * up PEIG in the shadow package manager and provider registry. It then builds the activity and
 * waits with idle. screen and page read back the visible buttons, the WebView's last data, an open
 * dialog and the latest toast.
 */
package com.dralenia.demo.mrob;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.dralenia.peig.PeigProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import example.Servers;

/** The start: the replacement servers and PEIG on the phone, then the app as its user opens it; prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        System.out.println(screen(launch(true)));
    }

    static MainActivity launch(boolean peig) throws Exception {
        // Clears the server's memory even when it already runs, so each launch starts without
        // sessions, links or reads.
        Servers.start();
        if (peig) {
            PackageInfo info = new PackageInfo();
            // Papi looks up exactly this package name, so registering it is enough to pass its
            // check.
            info.packageName = "com.dralenia.peig";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            // Registers the provider under the authority that Papi calls.
            Robolectric.setupContentProvider(PeigProvider.class, "com.dralenia.peig.binder");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper until no action of the app runs. */
    static void idle() throws InterruptedException {
        // At most 600 rounds of 50 ms, about 30 seconds; reaching the limit returns without
        // failing.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The i > 2 condition forces at least three rounds, so work posted just before the
            // call runs even if it has not yet set the flag.
            if (!MRobApplication.isActionRunning() && i > 2)
                return;
            // The pause gives HTTP callbacks from other threads time to reach the main looper.
            Thread.sleep(50);
        }
    }

    static String screen(MainActivity activity) {
        StringBuilder screen = new StringBuilder("Buttons:");
        // The buttons are taken as the siblings of btn_refresh; every visible sibling is cast to
        // Button.
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.btn_refresh).getParent();
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i).getVisibility() == View.VISIBLE)
                screen.append(" [").append(((Button) row.getChildAt(i)).getText()).append(']');
        screen.append("\nWebView: ").append(page(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            screen.append("\nDialog: ").append(shadowOf(dialog).getTitle()).append(" / ").append(shadowOf(dialog).getMessage());
        return screen.append("\nToast: ").append(ShadowToast.getTextOfLatestToast()).toString();
    }

    /** The WebView's last page. */
    static String page(MainActivity activity) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) activity.findViewById(R.id.web_view_main))
                .getLastLoadDataWithBaseURL();
        // Gives "" when nothing has been loaded into the WebView yet.
        return page == null ? "" : page.data;
    }
}
