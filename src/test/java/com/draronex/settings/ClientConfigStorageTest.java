/*
 * Tests ClientConfigStorage against a local HTTP server started from CloudPadServiceStub, with the
 * settings' service address pointed at it. A sync fetches the client config and stores the
 * supported cultures, the per-culture package rules and a version. The stored rules then prune the
 * vehicle menu tree and remote package lists. setUp waits for any sync thread started with the
 * application and clears the storage's memory cache, so each test reads from the file and
 * preferences.
 */
package com.draronex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.CloudPadServiceStub;
import com.draronex.dcloud.models.ClientConfig;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.SPUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ClientConfigStorageTest {
    /**
     * One en-US culture with a delete, hide, expire and show rule for four package ids, and
     * supported culture id 1 mapped to en-US.
     */
    private static final String CONFIG = "{\"diagPkgConfigs\":[{\"supportCulture\":\"en-US\",\"diagPkgOpers\":["
            + "{\"pkgId\":\"DEL\",\"operType\":\"delete\"},{\"pkgId\":\"HIDE\",\"operType\":\"hide\"},"
            + "{\"pkgId\":\"EXP\",\"operType\":\"expire\"},{\"pkgId\":\"OK\",\"operType\":\"show\"}]}],"
            + "\"suptCultures\":[{\"id\":\"1\",\"code\":\"en-US\"}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context context;
    private ApplicationEnvironment env;
    private File configFile;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        env = new ApplicationEnvironment(context);
        // the start's own sync runs against the default address; let it end first
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ClientConfigSync")) {
                thread.join();
            }
        }
        // Clearing the cache keeps values from earlier tests, or from the startup sync, out of
        // this one.
        ClientConfigStorage.clearClientConfigCache();
        configFile = new File(ProfileFileManager.getClientConfigFile(context));
    }

    private HttpServer startService(File clientConfig) throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back from getAddress.
        HttpServer server = CloudPadServiceStub.start(0, clientConfig);
        // commit writes synchronously to the same file and key that ApplicationSettings reads, so
        // the next sync uses this address.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("cloudPadServiceUri", "http://localhost:" + server.getAddress().getPort() + "/").commit();
        return server;
    }

    @Test
    public void syncSavesCulturesRulesAndVersionAndSkipsAnUnchangedConfig() throws Exception {
        File json = folder.newFile("config.json");
        FileUtils.writeFile(json.getPath(), CONFIG, false, "UTF-8");
        HttpServer server = startService(json);
        try {
            assertTrue(ClientConfigStorage.syncClientConfig(env));
            assertEquals("en-US", ClientConfigStorage.getSuptLanguageCode("1"));
            // The saved file does not hold the ids as plain text. Even so, after the cache is
            // cleared the rules read back intact.
            assertFalse(FileUtils.readAllText(configFile, "UTF-8").contains("DEL"));
            ClientConfigStorage.clearClientConfigCache();
            // The lookup uses en_us and finds rules that were saved under en-US.
            Map<String, String> rules = ClientConfigStorage.getDiagPkgConfigs("en_us");
            assertEquals("delete", rules.get("DEL"));
            assertEquals("expire", rules.get("EXP"));

            // After the file is deleted, a second sync of the same config still returns true but
            // does not write it again.
            assertTrue(configFile.delete());
            assertTrue(ClientConfigStorage.syncClientConfig(env));
            assertFalse(configFile.exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void errorReplyUnreachableServiceAndDownNetworkSaveNothing() throws Exception {
        // The file is not created yet, so the server sends an error reply and the sync fails.
        File json = new File(folder.getRoot(), "config.json");
        HttpServer server = startService(json);
        try {
            assertFalse(ClientConfigStorage.syncClientConfig(env));
            FileUtils.writeFile(json.getPath(), CONFIG, false, "UTF-8");
            // With the network shadowed as down, the sync fails even though the config now exists.
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            assertFalse(ClientConfigStorage.syncClientConfig(env));
        } finally {
            server.stop(0);
        }
        // The server is stopped, and the override claims the network is up, so the sync fails on
        // the unreachable address.
        assertFalse(ClientConfigStorage.syncClientConfig(new ApplicationEnvironment(context) {
            @Override
            public boolean isNetworkAvailable() {
                return true;
            }
        }));
        // None of the three failures left a file, a stored version or a culture.
        assertFalse(configFile.exists());
        assertNull(SPUtils.getInstance().getString("CCVersion", null));
        assertNull(ClientConfigStorage.getSuptLanguageCode("1"));
    }

    @Test
    public void configWithoutUsableRulesDeletesTheFile() {
        assertTrue(ClientConfigStorage.saveDiagPkgConfigs(JSON.parseObject(CONFIG, ClientConfig.class)));
        assertTrue(configFile.exists());
        // A rule without operType is unusable. Saving it returns false and deletes the file saved
        // before.
        ClientConfig unusable = JSON.parseObject("{\"diagPkgConfigs\":[{\"supportCulture\":\"en-US\",\"diagPkgOpers\":[{\"pkgId\":\"DEL\"}]}]}", ClientConfig.class);
        assertFalse(ClientConfigStorage.saveDiagPkgConfigs(unusable));
        assertFalse(configFile.exists());
    }

    @Test
    public void rebuildVehicleNodeDropsDeletedHiddenExpiredPackagesAndEmptyBrands() {
        ClientConfigStorage.saveDiagPkgConfigs(JSON.parseObject(CONFIG, ClientConfig.class));
        DiagnosticPackageMenuNode root = new DiagnosticPackageMenuNode(null, null);
        DiagnosticPackageMenuNode brandA = new DiagnosticPackageMenuNode(root, null);
        new DiagnosticPackageMenuNode(brandA, "DEL");
        DiagnosticPackageMenuNode kept = new DiagnosticPackageMenuNode(brandA, "OK");
        DiagnosticPackageMenuNode brandB = new DiagnosticPackageMenuNode(root, null);
        new DiagnosticPackageMenuNode(brandB, "HIDE");
        new DiagnosticPackageMenuNode(brandB, "EXP");

        // The DEL, HIDE and EXP nodes are dropped, and brandB, left empty, is dropped too. The
        // remaining nodes keep their order.
        ClientConfigStorage.rebuildVehicleNodeByClientConfig(root, "en_us");

        assertEquals(Arrays.asList(brandA), root.getChildren());
        assertEquals(Arrays.asList(kept), brandA.getChildren());
    }

    @Test
    public void rebuildRemotePackagesDropsDeletedAndExpiredKeepsHidden() {
        ClientConfigStorage.saveDiagPkgConfigs(JSON.parseObject(CONFIG, ClientConfig.class));
        OperatingResult<java.util.List<UpdateSoftWithSecurity>> result = new OperatingResult<java.util.List<UpdateSoftWithSecurity>>();
        result.Result = new ArrayList<UpdateSoftWithSecurity>();
        for (String id : new String[]{"DEL", "HIDE", "EXP", "OK"}) {
            UpdateSoftWithSecurity info = new UpdateSoftWithSecurity();
            info.CodeNo = id;
            result.Result.add(info);
        }

        // Delete and expire entries are removed from the list, while hide entries stay. The
        // remaining entries keep their order.
        ClientConfigStorage.rebuildRemoteDiagnosticPackages(result, "en_us");

        assertEquals(2, result.Result.size());
        assertEquals("HIDE", result.Result.get(0).CodeNo);
        assertEquals("OK", result.Result.get(1).CodeNo);
    }
}
