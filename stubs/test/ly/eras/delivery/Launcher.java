// Stand-in for the phone's home screen, with Robolectric as the Android host: it starts the backend
// stand-in, launches the app as the launcher does, and prints the URL the shell opened.
// Run it with: mvn test -Dtest=Launcher
package ly.eras.delivery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void launch() throws Exception {
        Backend.start(Config.API_KEY);
        Context ctx = RuntimeEnvironment.getApplication();
        Intent home = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity shell = Robolectric.buildActivity(
            Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home).setup().get();
        WebView web = (WebView) ((ViewGroup) shell.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(shell.getClass().getSimpleName() + " opened " + shadowOf(web).getLastLoadedUrl());
    }
}
