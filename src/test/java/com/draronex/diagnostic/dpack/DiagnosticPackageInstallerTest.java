/*
 * Drives DiagnosticPackageInstaller end to end under Robolectric. Each test builds zip archives or
 * folders in a temporary folder and calls install or uninstall. The test registers itself as a
 * listener, so every callback lands in a blocking queue. next() takes events in order with a time
 * limit. Most operations yield one event, while folder installs yield preparing, progress and
 * completed events. Assertions check event fields, files under the app's external files dir, and
 * the package cache.
 */
package com.draronex.diagnostic.dpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticPackageInstallerTest implements IDiagnosticPackageInstallerListener {
    /**
     * Name and content pairs for zip(): a cfg with Text and FuncPdfPath, plus a library and an
     * en_us data file under version folder V10.00. Several tests install this as package A or as a
     * dependency.
     */
    private static final String[] PACKAGE_A = {"Vehicles/A/en_us.cfg", "Text=Alpha\nFuncPdfPath=func.pdf",
            "Vehicles/A/V10.00/libscan.so", "so", "Vehicles/A/V10.00/en_us_data.mdb", "db"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A blocking queue lets the test thread wait for events even when the callbacks run on another
     * thread.
     */
    private final BlockingQueue<DiagnosticPackageInstallerEventArguments> events = new LinkedBlockingQueue<DiagnosticPackageInstallerEventArguments>();
    private Context context;
    private File root;
    private DiagnosticPackageInstaller installer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Packages end up under Vehicles/<id> inside this directory, and the assertions resolve
        // paths against it.
        root = context.getExternalFilesDir(null);
        // en_us is the installer's culture. Package F, which ships only fr_fr.cfg, still installs
        // with fr_fr selected.
        installer = new DiagnosticPackageInstaller(context, "en_us");
        // The listener is registered before any call, so no event can be missed.
        installer.addEventListener(this);
    }

    @Override
    public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments e) {
        events.add(e);
    }

    @Override
    public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments e) {
        events.add(e);
    }

    private DiagnosticPackageInstallerEventArguments next() throws InterruptedException {
        // poll gives null after 30 seconds, which becomes a failed assertion instead of a hung
        // test.
        DiagnosticPackageInstallerEventArguments e = events.poll(30, TimeUnit.SECONDS);
        assertNotNull("no event", e);
        return e;
    }

    /**
     * entries alternate entry name and content. An odd count throws ArrayIndexOutOfBoundsException
     * at entries[i + 1].
     */
    private String zip(File file, String... entries) throws Exception {
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream, which writes the zip's central directory before
        // the installer opens the file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        return file.getPath();
    }

    private DiagnosticPackageInstallerEventArguments install(String archive, String userData, boolean forced) throws Exception {
        // install returns true only when the request is accepted. The result comes later as an
        // event, so the helper waits for exactly one. The null argument means no target folder.
        assertTrue(installer.install(archive, null, userData, forced));
        return next();
    }

    private DiagnosticPackageInstallerEventArguments uninstall(String ids) throws Exception {
        assertTrue(installer.uninstall(ids, null));
        return next();
    }

    private static String remote(String codeNo, String version, boolean partialUpdate) {
        // Builds userData with a remotePackageInfo object whose DestVersion equals Version.
        return "{\"remotePackageInfo\":{\"CodeNo\":\"" + codeNo + "\",\"Version\":\"" + version
                + "\",\"DestVersion\":\"" + version + "\",\"partialUpdate\":" + partialUpdate + "}}";
    }

    @Test
    public void archiveInstallsIntoTheRootAndTheCache() throws Exception {
        // An upper-case .ZIP extension is accepted. An archive outside the external files dir is
        // reported as INSTALL_NORMAL.
        DiagnosticPackageInstallerEventArguments e = install(zip(folder.newFile("F.ZIP"), "Vehicles/F/fr_fr.cfg", "Text=Foxtrot",
                "Vehicles/F/V2.0/libscan.so", "so", "Vehicles/F/V2.0/fr_fr_data.mdb", "db"), null, false);
        assertEquals("Install", e.getAction());
        assertEquals(0, e.getErrorCode());
        assertEquals("INSTALL_NORMAL", e.getCategory());
        assertEquals("F", e.getApplicationId());
        assertEquals("Foxtrot", e.getText());
        assertEquals("fr_fr", e.getInfo().getSelectedCulture());
        // The data file lands with an upper-cased name although the archive spelled it
        // fr_fr_data.mdb.
        assertTrue(new File(root, "Vehicles/F/V2.0/FR_FR_DATA.MDB").isFile());

        // An archive placed inside the external files dir itself is reported as INSTALL_LOCAL.
        e = install(zip(new File(root, "A.zip"), PACKAGE_A), null, false);
        assertEquals("INSTALL_LOCAL", e.getCategory());
        // A fresh installer on the same context also finds A, so the cache outlives one installer
        // instance.
        DiagnosticPackageInfo info = new DiagnosticPackageInstaller(context, "en_us").getPackageCache().get("A");
        assertEquals("V10.00", info.getVersionName());
        // The entry assembly is the version folder's libscan.so, and FuncPdfPath is resolved
        // against that same folder.
        assertEquals(new File(root, "Vehicles/A/V10.00/libscan.so").getPath(), info.getEntryAssembly());
        assertEquals(new File(root, "Vehicles/A/V10.00/func.pdf").getPath(), info.getFuncPdfPath());
    }

    @Test
    public void linkedPackageWaitsForItsDependencyUnlessForced() throws Exception {
        // The content of link.txt names the package B depends on, here A.
        String b = zip(folder.newFile("B.zip"), "Vehicles/B/en_us.cfg", "Text=Beta", "Vehicles/B/V1.0/link.txt", "A");
        DiagnosticPackageInstallerEventArguments e = install(b, null, false);
        assertEquals(1, e.getErrorCode());
        assertEquals("[\"A\"]", e.getErrorMessage());

        install(zip(folder.newFile("A.zip"), PACKAGE_A), null, false);
        // Once A is installed, B succeeds, and B's entry assembly points at A's library rather
        // than one of its own.
        e = install(b, null, false);
        assertEquals(0, e.getErrorCode());
        assertEquals(new File(root, "Vehicles/A/V10.00/libscan.so").getPath(), e.getInfo().getEntryAssembly());

        // forced=true installs C even though its dependency Z does not exist.
        e = install(zip(folder.newFile("C.zip"), "Vehicles/C/en_us.cfg", "Text=Charlie", "Vehicles/C/V1.0/link.txt", "Z"), null, true);
        assertEquals(0, e.getErrorCode());
        assertNotNull(installer.getPackageCache().get("C"));
    }

    @Test
    public void archiveWithoutVersionFolderIsANonDiagnosticPackage() throws Exception {
        // The archive has no version folder, so the install path is the package folder itself and
        // the version comes from the remote info, here 1.0.
        DiagnosticPackageInstallerEventArguments e = install(zip(folder.newFile("N.zip"), "Vehicles/N/tool.bin", "bin"),
                remote("N", "1.0", false), false);
        assertEquals(0, e.getErrorCode());
        DiagnosticPackageInfo info = installer.getPackageCache().get("N");
        assertEquals(new File(root, "Vehicles/N").getPath(), info.getInstallPath());
        assertEquals("1.0", info.getVersionName());
    }

    @Test
    public void remotePackageNoNewerThanTheInstalledOneIsSkipped() throws Exception {
        install(zip(folder.newFile("A.zip"), PACKAGE_A), null, false);
        DiagnosticPackageInfo installed = installer.getPackageCache().get("A");
        // The archive path does not exist, so any skip must happen before the archive is opened.
        String missing = new File(folder.getRoot(), "missing.zip").getPath();
        // The same version 10.00 is skipped, and the event carries the very cached info object.
        // The lower v9.5 is skipped the same way, while the higher 10.01 goes ahead and fails with
        // 2 on the missing file.
        assertSame(installed, install(missing, remote("A", "10.00", false), false).getInfo());
        assertSame(installed, install(missing, remote("A", "v9.5", false), false).getInfo());
        assertEquals(2, install(missing, remote("A", "10.01", false), false).getErrorCode());
    }

    @Test
    public void partialUpdateBuildsTheNewVersionUpToTheLicence() throws Exception {
        install(zip(folder.newFile("A.zip"), "Vehicles/A/en_us.cfg", "Text=Alpha", "Vehicles/A/de_de.cfg", "Text=Anton",
                "Vehicles/A/V10.00/libscan.so", "so", "Vehicles/A/V10.00/EN_US_DATA.MDB", "old",
                "Vehicles/A/V10.00/DE_DE_DATA.MDB", "de"), null, false);
        // The diff archive holds only the changed file, placed under the new version folder
        // V10.01.
        DiagnosticPackageInstallerEventArguments e = install(zip(folder.newFile("diff.zip"),
                "Vehicles/A/V10.01/EN_US_DATA.MDB", "new"), remote("A", "10.01", true), false);
        assertTrue(e.isPartialUpdate());
        File newVersion = new File(root, "Vehicles/A/V10.01");
        // The new version folder takes the diff's file and copies the unchanged libscan.so from
        // V10.00. It leaves out DE_DE_DATA.MDB, the data of a culture other than the installer's.
        assertEquals("new", FileUtils.readAllText(new File(newVersion, "EN_US_DATA.MDB"), "UTF-8"));
        assertTrue(new File(newVersion, "libscan.so").isFile());
        assertFalse(new File(newVersion, "DE_DE_DATA.MDB").exists());
        // A .partial marker in the package folder records the new version folder's path. The cache
        // still reports V10.00, so this install does not switch the active version.
        assertEquals(newVersion.getPath(), FileUtils.readAllText(new File(root, "Vehicles/A/Draronex.partial"), "UTF-8"));
        assertEquals("V10.00", installer.getPackageCache().get("A").getVersionName());
    }

    @Test
    public void folderCopyInstallAndLegacyInPlaceInstall() throws Exception {
        File source = folder.newFolder("usb");
        FileUtils.writeFile(source + "/Vehicles/A/en_us.cfg", "Text=Alpha", false, "");
        FileUtils.writeFile(source + "/Vehicles/A/V10.00/libscan.so", "so", false, "");
        // E has Keywords but no Text, and it becomes the one failed package of this folder
        // install.
        FileUtils.writeFile(source + "/Vehicles/E/en_us.cfg", "Keywords=empty", false, "");
        FileUtils.writeFile(source + "/Vehicles/E/V1.0/libscan.so", "so", false, "");
        String vehicles = new File(root, "Vehicles").getPath();

        assertTrue(installer.install("SchemaV1://" + source, vehicles, null, false));
        // The expected order is PREPARING, then PROGRESS for A, then PROGRESS for E with failedNum
        // 1, then COMPLETED with totals 2, 1 and 1.
        assertEquals("PREPARING", next().getStatus());
        assertEquals("PROGRESS", next().getStatus());
        DiagnosticPackageInstallerEventArguments e = next();
        assertEquals("PROGRESS", e.getStatus());
        assertEquals(1, e.getFailedNum());
        e = next();
        // A folder source outside the external files dir is reported as INSTALL_UDISK.
        assertEquals("INSTALL_UDISK", e.getCategory());
        assertEquals("COMPLETED", e.getStatus());
        assertEquals(2, e.getTotal());
        assertEquals(1, e.getSuccessNum());
        assertEquals(1, e.getFailedNum());
        assertTrue(new File(root, "Vehicles/A/V10.00/libscan.so").isFile());
        assertNotNull(installer.getPackageCache().get("A"));

        // Empties Vehicles and puts L directly inside it, so the next install's source is the
        // external files dir itself.
        FileUtils.deleteDirectory(vehicles + "/E");
        FileUtils.deleteDirectory(vehicles + "/A");
        FileUtils.writeFile(vehicles + "/L/en_us.cfg", "Text=Legacy", false, "");
        FileUtils.writeFile(vehicles + "/L/V3.0/libscan.so", "so", false, "");
        assertTrue(installer.install("SchemaV1://" + root.getPath(), vehicles, null, false));
        // Installing from the external files dir is reported as INSTALL_COMPATIBLE, and L is
        // registered in place at Vehicles/L.
        assertEquals("INSTALL_COMPATIBLE", next().getCategory());
        assertEquals("L", next().getApplicationId());
        e = next();
        assertEquals(1, e.getSuccessNum());
        assertEquals(vehicles + "/L", installer.getPackageCache().get("L").getInstallPath());
    }

    @Test
    public void rejectsBadRequestsPackagesAndUnlicensedDevices() throws Exception {
        // An empty path and a .rar file are refused with false and no event. The install helper is
        // not used here because it would wait for an event.
        assertFalse(installer.install("", null, null, false));
        assertFalse(installer.install(folder.newFile("A.rar").getPath(), null, null, false));

        // A cfg without Text makes the install fail with 2, and nothing is cached.
        DiagnosticPackageInstallerEventArguments e = install(zip(folder.newFile("T.zip"), "Vehicles/T/en_us.cfg", "Keywords=t",
                "Vehicles/T/V1.0/libscan.so", "so"), null, false);
        assertEquals(2, e.getErrorCode());
        assertNull(installer.getPackageCache().get("T"));

        String a = zip(folder.newFile("A.zip"), PACKAGE_A);
        // userData that is not JSON is ignored, and the install still succeeds.
        assertEquals(0, install(a, "not json", false).getErrorCode());

        // Once this system setting holds a time, installs fail at licence generation with 2 and
        // leave no license.dat behind.
        Settings.System.putLong(context.getContentResolver(), "draronex_lastsynctime", System.currentTimeMillis());
        e = install(a, null, false);
        assertEquals(2, e.getErrorCode());
        assertEquals("generate license file failed.", e.getErrorMessage());
        assertFalse(new File(root, "Vehicles/A/V10.00/license.dat").exists());
    }

    @Test
    public void aListenerThatLeavesOrAnOperationThatThrowsStopsNoLaterEvent() throws Exception {
        // oneShot removes itself while its callback runs. It sits ahead of the test's own
        // listener, so the test listener is reached during the same dispatch.
        IDiagnosticPackageInstallerListener oneShot = new IDiagnosticPackageInstallerListener() {
            @Override
            public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments e) {
                installer.removeEventListener(this);
            }

            @Override
            public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments e) {
                installer.removeEventListener(this);
            }
        };
        // Removing and re-adding fixes the order: oneShot first, then the test.
        installer.removeEventListener(this);
        installer.addEventListener(oneShot);
        installer.addEventListener(this);
        // Uninstalling an unknown id still reports an event carrying that id.
        assertEquals("X", uninstall("X").getApplicationId());

        // The install is accepted, but no event from it reaches the queue. The assertion on Y
        // checks that the next operation still reports.
        assertTrue(installer.install("SchemaV1://" + folder.getRoot(), null, null, false));
        assertEquals("Y", uninstall("Y").getApplicationId());
    }

    @Test
    public void uninstallOnePackageAndAnUnknownId() throws Exception {
        install(zip(folder.newFile("A.zip"), PACKAGE_A), null, false);
        // A single uninstall reports action Uninstall, the cfg text, the package folder as path
        // and the removed package's info. Afterwards the folder and the cache entry are gone.
        DiagnosticPackageInstallerEventArguments e = uninstall("A");
        assertEquals("Uninstall", e.getAction());
        assertEquals("A", e.getApplicationId());
        assertEquals("Alpha", e.getText());
        assertEquals(new File(root, "Vehicles/A").getPath(), e.getPath());
        assertEquals("A", e.getInfo().getApplicationId());
        assertFalse(new File(root, "Vehicles/A").exists());
        assertNull(installer.getPackageCache().get("A"));

        // For an unknown id, the text falls back to the id itself and info is null.
        e = uninstall("X");
        assertEquals("X", e.getText());
        assertNull(e.getInfo());
    }

    @Test
    public void uninstallOneCultureOfAMultiCulturePackage() throws Exception {
        install(zip(folder.newFile("M.zip"), "Vehicles/M/en_us.cfg", "Text=Mike", "Vehicles/M/de_de.cfg", "Text=Martha",
                "Vehicles/M/V1.0/libscan.so", "so", "Vehicles/M/V1.0/EN_US_DATA.MDB", "en",
                "Vehicles/M/V1.0/DE_DE_DATA.MDB", "de"), null, false);
        // With installer culture en_us, only en_us.cfg and EN_US_DATA.MDB are removed. M stays
        // with de_de as its sole culture, so its text becomes Martha.
        uninstall("M");
        assertFalse(new File(root, "Vehicles/M/en_us.cfg").exists());
        assertFalse(new File(root, "Vehicles/M/V1.0/EN_US_DATA.MDB").exists());
        assertTrue(new File(root, "Vehicles/M/V1.0/DE_DE_DATA.MDB").exists());
        DiagnosticPackageInfo info = installer.getPackageCache().get("M");
        assertEquals("de_de", info.getSelectedCulture());
        assertEquals("Martha", info.getText());
        assertEquals(1, info.getCultures().length);
    }

    @Test
    public void batchUninstall() throws Exception {
        install(zip(folder.newFile("A.zip"), PACKAGE_A), null, false);
        install(zip(folder.newFile("M.zip"), "Vehicles/M/en_us.cfg", "Text=Mike", "Vehicles/M/de_de.cfg", "Text=Martha",
                "Vehicles/M/V1.0/libscan.so", "so", "Vehicles/M/V1.0/EN_US_DATA.MDB", "en"), null, false);
        // The batch reports action UninstallBatch. Ids, texts and paths are comma-joined for the
        // removed packages only, so the unknown X is dropped and successNum is 2.
        DiagnosticPackageInstallerEventArguments e = uninstall("A,M,X");
        assertEquals("UninstallBatch", e.getAction());
        assertEquals("A,M", e.getApplicationId());
        assertEquals("Alpha,Mike", e.getText());
        assertEquals(new File(root, "Vehicles/A") + "," + new File(root, "Vehicles/M"), e.getPath());
        assertEquals(2, e.getSuccessNum());
        assertFalse(new File(root, "Vehicles/A").exists());
        // M's version folder is removed, yet de_de.cfg stays and M is still cached with de_de
        // selected.
        assertFalse(new File(root, "Vehicles/M/V1.0").exists());
        assertTrue(new File(root, "Vehicles/M/de_de.cfg").exists());
        assertEquals("de_de", installer.getPackageCache().get("M").getSelectedCulture());
    }
}
