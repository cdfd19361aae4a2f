// The start of the app on this machine: starts the stand-in server, opens the TV home
// (TvMainActivity) under Robolectric, the host that runs the app here, and prints what the screen
// shows. Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package com.syleria.stub;

import android.content.Context;
import android.os.Looper;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.syleria.R;
import com.syleria.models.AppInfo;
import com.syleria.tv.model.TvManageAppsItem;
import com.syleria.tv.model.TvSeeMoreItem;
import com.syleria.tv.ui.activity.TvMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer().start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE).edit()
                .putString("api_url", server.getBaseUrl()).commit();
        TvMainActivity activity = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        BrowseSupportFragment home = (BrowseSupportFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.tv_main_fragment);
        // The rows are complete once the last one, manage apps, holds its items.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !(home.getAdapter() != null && home.getAdapter().size() > 0
                && ((ListRow) home.getAdapter().get(home.getAdapter().size() - 1)).getAdapter().size() > 0)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ObjectAdapter rows = home.getAdapter();
        System.out.println("TV home (" + server.getBaseUrl() + ")");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            StringBuilder line = new StringBuilder("  " + row.getHeaderItem().getName() + ":");
            for (int j = 0; j < row.getAdapter().size(); j++) {
                Object item = row.getAdapter().get(j);
                String card = item instanceof AppInfo ? ((AppInfo) item).getName()
                        : item instanceof TvManageAppsItem ? ((TvManageAppsItem) item).getName()
                        : item instanceof TvSeeMoreItem ? "(see more)" : String.valueOf(item);
                line.append(j == 0 ? " " : " | ").append(card);
            }
            System.out.println(line);
        }
        server.stop();
    }
}
