/*
 * Robolectric test of PrivilegeManager's VIP state. Without a VIP, restoreReadSettings resets the
 * reader's screen direction and page-turn mode. Once a logged-in account's asset has been fetched
 * from a local AppServer, the privilege is available, its expiry is stored as something other than
 * plain digits, and the landscape direction is kept. tearDown stops the server and resets the
 * manager, the account and Account's prefs field, because all of them are process-wide singletons.
 */
package privilege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.read.Config.ConfigMgr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.AppServer;

/** The VIP state: fetched from the server, kept encrypted, and gating the reader's VIP-only settings. */
@RunWith(RobolectricTestRunner.class)
public class PrivilegeTest {

    private AppServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        PrivilegeManager.getInstance().reset();
        Account.getInstance().logout();
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
    }

    @Test
    public void aVipFetchedFromTheServerKeepsLandscapeAndANonVipLosesIt() throws Exception {
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        PrivilegeManager manager = PrivilegeManager.getInstance();
        manager.reset();
        ConfigMgr.ReadConfig read = ConfigMgr.getInstance().getReadConfig();

        // not a VIP: landscape and scroll page-turn go back to portrait and page
        read.changeScreenDirctionTo(1);
        read.changeTurnBookEffectTo(3);
        manager.restoreReadSettings();
        assertEquals(0, read.mScreenDirection);
        assertEquals(1, read.mBookEffectMode);

        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        // The VIP expiry is in seconds and set one hour after now, so the asset is still valid
        // when it is checked.
        server.setMineAsset("vip1", 0, 0, System.currentTimeMillis() / 1000 + 3600);
        Account.getInstance().saveAccount("vip1", "t1", null, "vip1", "phone", "s1", "", "");

        manager.fetchFromServer();
        // fetchFromServer finishes off the main thread, so the test polls for up to 500 rounds of
        // 10 ms sleep plus a main looper idle.
        for (int i = 0; i < 500 && !manager.isPrivilegeAvailable(false); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(manager.isPrivilegeAvailable(false));
        // the expiry is stored encrypted, not as the plain number
        String stored = PrivilegeStorage.getExpireTimeStamp();
        assertFalse(stored, stored.matches("\\d+"));

        read.changeScreenDirctionTo(1);
        manager.restoreReadSettings();
        assertEquals(1, read.mScreenDirection);
    }
}
