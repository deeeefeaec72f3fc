package com.obrito.plugin;

import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends PluginTestBase {

    @Test
    public void explore() throws Exception {
        loginRetail();
        for (int i = 0; i < 30; i++) { Thread.sleep(20); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); }
        RecyclerView list = root().findViewById(R.id.sypi_activity_list);
        System.out.println("LIST " + list.getAdapter() + " " + (list.getAdapter()==null?-1:list.getAdapter().getItemCount()) + " children=" + list.getChildCount() + " h=" + list.getHeight() + " vis=" + list.isShown() + " parentH=" + ((android.view.View)list.getParent()).getHeight()+ " " + AppSession.getInstance().getTransactions().size());
        System.out.println("SCREEN1:\n" + screen());
    }
}
