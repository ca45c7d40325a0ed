package com.lormevio.funds;

import com.lormevio.busevents.HomeTabEvent;
import com.lormevio.data.UpgradInfo;
import com.lormevio.nets.AppStartConfig;
import com.lormevio.util.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AppStartConfigTest extends AppTestBase {

    @Test
    public void startConfigStoresUpgradeQqAndTabAndNotifiesListeners() throws Exception {
        // Before any config is loaded, the tab title holds its local default.
        assertEquals("百科", AppUtils.getLocalValue("LOAN_PAGE_INFO_TITLE"));
        final AtomicReference<UpgradInfo> info = new AtomicReference<>();
        final AtomicReference<HomeTabEvent> tab = new AtomicReference<>();
        AppStartConfig.addListener(new AppStartConfig.AppStartListener() {
            @Override
            public void onUpgradeInfo(UpgradInfo i) {
                info.set(i);
            }

            @Override
            public void onTabConfig(HomeTabEvent e) {
                tab.set(e);
            }
        });
        AppStartConfig.loadStartupConfig(RuntimeEnvironment.getApplication());
        waitFor(() -> info.get() != null);

        // The first request sends tab version 1. The answer carries version 2, which is stored, so
        // the second load sends 2.
        assertEquals("1", server.lastRequest("/app/appstart.go").get("tabVersion"));
        assertEquals("1.1.0", AppUtils.getLocalValue("UPGRADE_VERSION"));
        assertEquals("800012345,800054321,", AppUtils.getLocalValue("SP_CONTACT_QQ"));
        assertEquals(13, info.get().getmEntryVersion());
        assertEquals(2, tab.get().getVersion());
        assertEquals("2", AppUtils.getLocalValue("LOAN_PAGE_INFO_VERSION"));

        // The stored tab version is now current: no tab config comes back.
        info.set(null);
        AppStartConfig.loadStartupConfig(RuntimeEnvironment.getApplication());
        waitFor(() -> info.get() != null);
        assertNull(tab.get());
    }
}
