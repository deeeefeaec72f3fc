// The host: runs the app's launcher (ChevronApplication + Home) in Robolectric and prints the
// texts and buttons of the screen it shows.
package host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetra.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeHost {
    @Test
    public void showHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Home shows:");
        print(home.findViewById(com.quanetra.R.id.home_content_frame));
    }

    public static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
