/*
 * Queues requests to install or uninstall diagnostic packages and runs them one at a time on a
 * worker thread, then reports each result to the registered listeners. install and uninstall only
 * post a Message. handleMessage runs on the ScheduleMachine handler, turns that Message into an
 * InstallerOperation and enqueues it under queueSyncroot. startOperationThreadIfNecessary then
 * submits a single OperationRunner, which drains the queue and posts MSG_IDLE when it is done. An
 * install either walks a copied folder tree or unzips an archive. It then generates licenses,
 * parses the package and records it in packageCache, which is rebuilt whenever the culture
 * changes. logBuilder is shared by all steps and gathers text for the log collector.
 */
package com.draronex.diagnostic.dpack;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.dpack.cache.IPackageCache;
import com.draronex.diagnostic.dpack.v1.DiagnosticPackageParserV1;
import com.draronex.diagnostic.dpack.v1.PackageTool;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.AdvanceQueue;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.ICultureObject;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils2;
import com.draronex.diagnostic.fwcom.log.LogCollectionUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.InstallUserData;
import com.draronex.settings.ApplicationSettings;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

@SuppressWarnings("Convert2Diamond")
public class DiagnosticPackageInstaller extends ScheduleMachine implements ICultureObject {

    private static final String TAG = "PackageInstaller";
    /**
     * Message codes handled by handleMessage. MSG_IDLE is posted only by OperationRunner after it
     * finds the queue empty.
     */
    private static final int MSG_INSTALL = 0;
    private static final int MSG_UNINSTALL = 1;
    private static final int MSG_IDLE = 2;

    /**
     * The upper-case ".ZIP" constant is matched with its exact case. The ".DPP" check upper-cases
     * the path first, so any mix of cases matches.
     */
    private static final String ARCHIVE_EXTENSION_V1 = ".zip";
    private static final String ARCHIVE_EXTENSION_V1_UP = ".ZIP";
    private static final String ARCHIVE_EXTENSION_V2 = ".dpp";
    private static final String ARCHIVE_EXTENSION_V2_UP = ".DPP";
    private static final String INSTALL_CATEGORY_COPY = "copyInstall";
    private static final String INSTALL_CATEGORY_INSTALL = "install";

    /**
     * Picks which packageCache is used, and is the default culture when an installed package has
     * no cfg file of its own.
     */
    private String culture;
    /**
     * Guarded by this object's monitor. triggerEvent copies the list under the same lock.
     */
    private ArrayList<IDiagnosticPackageInstallerListener> listeners;
    private Context context;
    /**
     * Filled by handleMessage and drained by OperationRunner. Both sides hold queueSyncroot while
     * they touch it.
     */
    private AdvanceQueue<InstallerOperation> operations;
    private Object queueSyncroot;
    /**
     * True from the moment a runner is submitted until it finds the queue empty, so at most one
     * runner processes operations at a time.
     */
    private AtomicBoolean isBusy;
    /**
     * Created on first use with five threads and a bounded queue of 100. With CallerRunsPolicy, a
     * rejected runner runs on the submitting thread, which here is the handler thread.
     */
    private ThreadPoolExecutor eventExecutors;
    private static DiagnosticPackageInstaller instance;
    private IPackageCache packageCache;

    /**
     * Reset on every install() call rather than when an operation starts. It is flushed to
     * LogCollectionUtils only on error paths or when no license is needed.
     */
    private StringBuffer logBuilder = new StringBuffer();

    /**
     * Read once from the application settings of the global context, then passed to every
     * DiagnosticPackageParserV1 this class creates.
     */
    private Integer prodMacro = ApplicationSettings.getInstance(ContextHolder.getContext()).getModelProfile().getProdMacro();

    /**
     * Only the first call creates and starts the machine. Later calls ignore context and only
     * switch culture, which can replace packageCache.
     */
    public static synchronized DiagnosticPackageInstaller getInstance(Context context,String culture){
        if(instance == null){
            instance = new DiagnosticPackageInstaller(context,culture);
        }else{
            instance.setCulture(culture);
        }
        return instance;
    }
    /**
     * start() is called last, so every field handleMessage and the runner read is assigned before
     * the machine starts.
     */
    DiagnosticPackageInstaller(Context context,String culture) {
        super("PackIns$1");
        this.context = context;
        this.operations = new AdvanceQueue<InstallerOperation>();
        this.queueSyncroot = new Object();
        this.isBusy = new AtomicBoolean(false);
        this.listeners = new ArrayList<IDiagnosticPackageInstallerListener>();
        setCulture(culture);
        this.start();
    }

    public IPackageCache getPackageCache(){
        return packageCache;
    }

    public Context getContext(){
        return context;
    }

    @Override
    public String getCulture() {
        return culture;
    }

    @Override
    public void setCulture(String value) {
        // The cache is rebuilt only when no culture is set yet or the value differs. For example,
        // with culture "en", setCulture("en") keeps the current cache and setCulture("de") builds
        // a new one.
        if(TextUtils.isEmpty(culture) || !value.equals(culture)){
            culture = value;
            packageCache = PackageCacheFactory.buildFilePackageCacheEx(value,context);
        }
    }

    /**
     * Null and duplicate listeners are ignored, so a listener gets each event once.
     */
    public synchronized void addEventListener(IDiagnosticPackageInstallerListener listener) {
        if (listener != null
                && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeEventListener(IDiagnosticPackageInstallerListener listener) {
        if (listener != null
                && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Copies the listeners under the lock, so a callback may add or remove listeners without
     * disturbing the loop. The "Install" action goes to onPackageInstallCompleted; "Uninstall" and
     * "UninstallBatch" both go to the uninstall callback. An exception thrown by one listener is
     * printed and the rest still get the event. Events fire on the runner thread.
     */
    private void triggerEvent(DiagnosticPackageInstallerEventArguments e) {
        ArrayList<IDiagnosticPackageInstallerListener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<IDiagnosticPackageInstallerListener>(listeners);
        }
        for (IDiagnosticPackageInstallerListener listener : snapshot) {
            try {
                if (e.getAction().equals("Install")) {
                    listener.onPackageInstallCompleted(e);
                }else{
                    listener.onPackageUninstallCompleted(e);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean install(String archive,String installRoot,String userData,boolean forced) {
        if (TextUtils.isEmpty(archive)) {
            return false;
        }
        Log.d(TAG,"install request for "+archive);

        // Starts a fresh log for this request. Log text from operations still waiting in the queue
        // is discarded.
        logBuilder.setLength(0);
        logBuilder.append(">>>>>>>>>>>>>>install zip=").append(archive).append("\n");
        String schema = "SchemaV1";
        String category = INSTALL_CATEGORY_COPY;

        // The scheme prefixes are tested before the file extensions, so a prefixed path ending in
        // ".zip" is still a copy install.
        if (archive.startsWith("SchemaV1")) {
            archive = archive.replace("SchemaV1://", "");
            schema = "SchemaV1";
        } else if (archive.startsWith("SchemaV2")) {
            archive = archive.replace("SchemaV2://","");
            schema = "SchemaV2";
        } else if (archive.toLowerCase().endsWith(ARCHIVE_EXTENSION_V1)
                || archive.endsWith(ARCHIVE_EXTENSION_V1_UP)) {
            category = INSTALL_CATEGORY_INSTALL;
        } else if (archive.toLowerCase().endsWith(ARCHIVE_EXTENSION_V2)
                || archive.toUpperCase().endsWith(ARCHIVE_EXTENSION_V2_UP)) {
            schema = "SchemaV2";
            category = INSTALL_CATEGORY_INSTALL;
        } else {
            Log.d(TAG,"install request :return false-> "+archive);
            return false;
        }

        Log.d(TAG,"install request :result -> "+archive+",schema="+schema);

        // The request travels in a Bundle because handleMessage runs later on the schedule
        // handler's thread.
        Message message = Message.obtain();
        message.what = MSG_INSTALL;
        Bundle data = new Bundle();
        data.putString("archiveFile",archive);
        data.putString("schema",schema);
        data.putString("userData",userData);
        data.putBoolean("forced",forced);
        data.putString("installRoot",installRoot);
        data.putString("category",category);
        message.setData(data);

        // If the handler can't take the message, the request is dropped and the caller gets false.
        try {
            getScheduleHandler().sendMessage(message);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * applicationId may hold several ids separated by commas; doUninstall turns that into a batch.
     */
    public boolean uninstall(String applicationId,String userData){
        if(TextUtils.isEmpty(applicationId)){
            return false;
        }
        Message msg = Message.obtain();
        msg.what = MSG_UNINSTALL;
        Bundle data = new Bundle();
        data.putString("appId",applicationId);
        data.putString("userData",userData);
        msg.setData(data);
        try {
            getScheduleHandler().sendMessage(msg);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void handleMessage(Message message) {
        try {
            Bundle data = message.getData();
            switch (message.what) {
                case MSG_INSTALL:
                    InstallerOperation operation = new InstallerOperation();
                    operation.isInstallOperation = true;
                    operation.archiveFile = data.getString("archiveFile");
                    operation.installRoot = data.getString("installRoot");
                    operation.schema = data.getString("schema");
                    operation.userData = data.getString("userData");
                    operation.forced = data.getBoolean("forced");
                    operation.isCopyInstall = data.getString("category").equals(INSTALL_CATEGORY_COPY);
                    operation.category = data.getString("category");
                    synchronized (queueSyncroot) {
                        operations.enqueue(operation);
                    }
                    startOperationThreadIfNecessary();
                    break;
                case MSG_UNINSTALL:
                    operation = new InstallerOperation();
                    operation.isInstallOperation = false;
                    operation.userData = data.getString("userData");
                    operation.appId = data.getString("appId");
                    synchronized (queueSyncroot) {
                        operations.enqueue(operation);
                    }
                    startOperationThreadIfNecessary();
                    break;
                case MSG_IDLE:
                    if (operations.size() > 0) {
                        startOperationThreadIfNecessary();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If a runner is already active, the new operation just waits in the queue, because that
     * runner keeps dequeuing until the queue is empty. isBusy is set before submit;
     * OperationRunner clears it when it finishes.
     */
    private void startOperationThreadIfNecessary(){
        if(isBusy.get()){
            Log.d(TAG,"busy,current operations has enqueued.");
            return;
        }
        isBusy.set(true);
        OperationRunner runner = new OperationRunner(this);
        if(eventExecutors == null){
            eventExecutors = new ThreadPoolExecutor(5, 5, 5000L, TimeUnit.MICROSECONDS, new LinkedBlockingDeque<Runnable>(100), new ThreadPoolExecutor.CallerRunsPolicy());
        }
        eventExecutors.submit(runner);
    }

    /**
     * Dispatches on isInstallOperation. An install uses the archive fields; an uninstall uses
     * appId and userData.
     */
    private void doOperation(InstallerOperation operation){
        if(operation == null){
            return;
        }
        if(operation.isInstallOperation){
            doInstall(operation.archiveFile, operation.installRoot, operation.schema, operation.userData, operation.forced, operation.isCopyInstall);
        }else{
            doUninstall(operation.appId,operation.userData);
        }
    }

    private void doInstall(String archive,String installRoot,String schema,String userData,boolean forced,boolean isCopyInstall){
        Log.d(TAG,"doInstall :isCopyInstall -> "+isCopyInstall);
        if(isCopyInstall){
            doCopyInstall(archive, installRoot, schema, userData, forced);
        }else{
            doPackageInstall(archive,installRoot,schema,userData,forced);
        }
    }

    /**
     * A comma after the first character selects batch mode. "a,b" is a batch. ",a" has its comma
     * at index 0, so it goes to doSingleUninstall as the single id ",a".
     */
    public void doUninstall(String applicationIds,String userData){
        boolean isBatch = applicationIds.indexOf(',') > 0;
        if(isBatch){
            doBatchUninstall(applicationIds,userData);
        }else{
            doSingleUninstall(applicationIds,userData);
        }
    }

    /**
     * A package with no culture list, or with exactly one culture, loses its whole install
     * directory and its cache entry. A package with more cultures loses only the selected
     * culture's files and keeps its entry. The event fires even when the id is unknown; info is
     * then null and the text falls back to the id.
     */
    public void doSingleUninstall(String applicationId,String userData){
        DiagnosticPackageInfo info = packageCache.get(applicationId);
        if(info != null){
            if (info.getCultures() == null || info.getCultures().length == 1) {
                FileUtils.deleteDirectory(info.getInstallPath());
                packageCache.remove(applicationId);
            } else {
                deleteCulturePackage(info);
            }
        }
        DiagnosticPackageInstallerEventArguments ev = new DiagnosticPackageInstallerEventArguments("Uninstall","uninstall", info == null ? null : info.getInstallPath(), applicationId, info, 0, null, userData, 1, info == null ? applicationId : info.getText(), "COMPLETED", 1, 0);
        triggerEvent(ev);
    }

    /**
     * Strips one culture from a multi-culture package. It gathers every file under the install
     * path's version folder, plus the culture's cfg file in the install path, whose name is
     * lower-cased. File names are upper-cased, then compared against a prefix and a cfg name built
     * from MiscUtils.reverseCulture of the selected culture. Files that match are deleted, and the
     * cache record is rewritten without that culture.
     */
    private void deleteCulturePackage(DiagnosticPackageInfo info) {
        String deletedCulture = info.getSelectedCulture();
        String deleteFolder = info.getInstallPath() + File.separator + info.getVersionName();
        ArrayList<File> files = new ArrayList<File>();
        FileUtils.getListFiles(deleteFolder,files);
        String culturePrefix = MiscUtils.reverseCulture(deletedCulture)+"_";
        String cultureCfg = MiscUtils.reverseCulture(deletedCulture)+".";
        String cultureCfgPath = info.getInstallPath() + File.separator + cultureCfg.toLowerCase(Locale.ENGLISH) + "cfg";
        files.add(new File(cultureCfgPath));
        // The count includes the culture's own database file. If the folder held at most one
        // "_DATA.MDB" and no link.json or link.txt, nothing else depends on it, so the whole
        // version folder is removed.
        int mdbCount = 0;
        boolean shouldDeleteFolder = true;
        for(int i=0;i<files.size();i++){
            String name = files.get(i).getName().toUpperCase(Locale.ENGLISH);
            if(name.endsWith("_DATA.MDB")){
                mdbCount++;
            }
            if(name.equalsIgnoreCase("link.json") || name.equalsIgnoreCase("link.txt") ){
                shouldDeleteFolder = false;
            }
            if(name.startsWith(culturePrefix) || name.startsWith(cultureCfg)){
                try{
                    files.get(i).delete();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        if(mdbCount <= 1 && shouldDeleteFolder){
            FileUtils.deleteDirectory(deleteFolder);
        }
        String[] cultures = info.getCultures();
        // The new array is one shorter than the old, so the deleted culture must appear exactly
        // once in cultures. Callers reach this method only when there are at least two cultures.
        // Example: ["en","de","fr"] with "de" selected becomes ["en","fr"].
        String[] updatedCultures = new String[cultures.length - 1];
        int index = 0;
        for (String c : cultures) {
            if (!c.equals(deletedCulture)) {
                updatedCultures[index] = c;
                index++;
            }
        }
        info.setCultures(updatedCultures);
        DiagnosticPackageCultureInfo[] cultureInfoList = info.getCultureInformationList();
        // Same one-shorter rebuild for the per-culture info, matched by each entry's culture
        // string.
        DiagnosticPackageCultureInfo[] newCultureInfoList = new DiagnosticPackageCultureInfo[cultureInfoList.length - 1];
        index = 0;
        for (DiagnosticPackageCultureInfo ci : cultureInfoList) {
            if (!ci.getCulture().equals(deletedCulture)) {
                newCultureInfoList[index] = ci;
                index++;
            }
        }
        info.setCultureInformationList(newCultureInfoList);
        // The first remaining culture becomes the selected one. Its text, icon, menu, keywords,
        // description and PDF path are copied to the top level, so the cache entry reads as that
        // culture.
        info.setSelectedCulture(updatedCultures[0]);
        info.setText(newCultureInfoList[0].getText());
        info.setIconPath(newCultureInfoList[0].getIconPath());
        info.setTopMenuPath(newCultureInfoList[0].getTopMenuPath());
        info.setKeywords(newCultureInfoList[0].getKeywords());
        info.setDescription(newCultureInfoList[0].getDescription());
        info.setFuncPdfPath(newCultureInfoList[0].getFuncPdfPath());
        packageCache.update(info, true);
    }

    /**
     * Each id is first removed from the cache; only ids that were found have their files deleted
     * and are counted. The lists are joined with commas and the trailing comma is trimmed.
     * Example: "a,b,x" where x is unknown gives packageIds "a,b" and successNum 2. When nothing
     * matches, the joined fields are null.
     */
    public void doBatchUninstall(String applicationIds,String userData){
        if(TextUtils.isEmpty(applicationIds)){
            return;
        }
        String[] arr = applicationIds.split(",");
        String installPaths = "";
        String packageIds = "";
        String texts = "";
        int successNum = 0;
        DiagnosticPackageInfo info;
        for(String applicationId : arr){
            if ((info = packageCache.remove(applicationId)) != null){
                installPaths += info.getInstallPath() + ",";
                packageIds += applicationId + ",";
                texts += info.getText() + ",";
                successNum++;
                if (info.getCultures() == null || info.getCultures().length == 1) {
                    FileUtils.deleteDirectory(info.getInstallPath());
                } else {
                    deleteCulturePackage(info);
                }
            }
        }
        DiagnosticPackageInstallerEventArguments ev = new DiagnosticPackageInstallerEventArguments("UninstallBatch","uninstall", TextUtils.isEmpty(installPaths) ? null : installPaths.substring(0, installPaths.length() - 1), TextUtils.isEmpty(packageIds) ? null : packageIds.substring(0, packageIds.length() - 1), null, 0, null, userData, successNum, TextUtils.isEmpty(texts) ? null : texts.substring(0,texts.length()-1),"COMPLETED",  successNum, 0);
        triggerEvent(ev);
    }

    /**
     * A legacy install is one where the source folder already is the target folder, compared
     * case-insensitively after "/Vehicles" is dropped, so nothing is copied. Only SchemaV1 is
     * processed; for any other schema the final event reports zero totals. A
     * DependencyNotReadyException maps to 10156 and any other exception to 10155. The counts in
     * the final event come from the BatchOperationNumbers that doCopyInstallV1 filled.
     */
    private void doCopyInstall(final String archive,String copyTargetPath,String schema,String userData,boolean forced){
        boolean isLegacyInstall = isLegacyInstallCategory(archive,copyTargetPath);
        if (isLegacyInstall){
            Log.d(TAG,"Reusing legacy packages installation from "+archive+" to "+copyTargetPath);
        }else{
            Log.d(TAG,"Copying external packages installation from "+archive+" to "+copyTargetPath);
        }
        BatchOperationNumbers numbers = new BatchOperationNumbers();
        int errorCode =0;
        String errorMessage = "";
        try {
            if(schema.equals("SchemaV1")){
                doCopyInstallV1(archive,copyTargetPath,userData,forced,numbers);
            }
        }catch (DependencyNotReadyException ex) {
            errorCode = 10156;
            errorMessage = ex.getMessage();
        } catch (Exception ex) {
            errorCode = 10155;
            errorMessage = ex.getMessage();
        }
        DiagnosticPackageInstallerEventArguments ev = new DiagnosticPackageInstallerEventArguments("Install",isLegacyInstall ? "INSTALL_COMPATIBLE" : "INSTALL_UDISK", archive, null, null, errorCode, errorMessage, userData, numbers.total, "", "COMPLETED", numbers.successNum, numbers.failedNum);
        triggerEvent(ev);
    }

    /**
     * When installRoot is empty, it falls back to the external package root. userData, when
     * present, is parsed into an InstallerUserState that carries the remote package description.
     * Only SchemaV1 is installed; for other schemas info stays null and the event reports one
     * failure with errorCode 0.
     */
    private void doPackageInstall(String archive,String installRoot,String schema,String userData,boolean forced){

        if(TextUtils.isEmpty(installRoot)){
            installRoot = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context);
        }
        InstallerUserState state = null;
        if(!TextUtils.isEmpty(userData)){
            state =  InstallerUserState.fromString(userData);
        }

        Log.d(TAG,"doPackageInstall:"+archive);

        int errorCode = 0;
        String errorMessage = "";
        DiagnosticPackageInfo info = null;
        //只支持V1
        try {
            if (schema.equals("SchemaV1")) {
                //安装一个包及包下的子包
                info = doPackageInstallV1(archive,installRoot,forced, state);
            }
        } catch (DependencyNotReadyException ex) {
            // Error code 1: dependencies are missing. The message is the JSON list of the missing
            // ids, and info is the parsed package the exception carried, so listeners still learn
            // which package it was.
            logBuilder.append(">>>>>>>>>>>>>>install error=").append(ex.getMessage()).append("\n");
            errorCode = 1;
            info = ex.getPackageInfo();
            errorMessage = JSON.toJSONString(ex.getNotReadyDependencies());
            //处理磁盘空间不足时情况
        }catch (IOException e){
            // An IOException gives error code 2, or 3 when its message contains "ENOSPC".
            errorCode = 2;
            if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().indexOf("ENOSPC") > -1) {
                errorCode = 3;
            }
            errorMessage = e.getMessage();
            logBuilder.append(">>>>>>>>>>>>>>install,errorCode = 3, error info=").append(errorMessage).append("\n");
        }catch (Exception ex) {
            errorCode = 2;
            errorMessage = ex.getMessage();
            logBuilder.append(">>>>>>>>>>>>>>install,errorCode = 2, error info=").append(errorMessage).append("\n");
        }
        //写到日志
        if(errorCode != 0){
            logBuilder.append(">>>>>>>>>>>>>>install,errorCode!=0").append(errorMessage).append("\n");
            LogCollectionUtils.getInstance().addLog(logBuilder.toString());
        }
        // INSTALL_LOCAL means the archive sits directly in the install root (the external root
        // without "/Vehicles"). The success and failure counts follow whether info is non-null,
        // not errorCode, so a dependency error still counts as one success.
        String category = isLocalInstallCategory(archive) ? "INSTALL_LOCAL" : "INSTALL_NORMAL";
        DiagnosticPackageInstallerEventArguments ev = new DiagnosticPackageInstallerEventArguments("Install",category, archive, info == null ? null : info.getApplicationId(), info, errorCode, errorMessage, userData, 1, info == null ? null : info.getText(), "COMPLETED", info == null ? 0 : 1, info == null ? 1 : 0);
        // Copies the partialUpdate flag from the remote package info, so listeners can tell a
        // partial upgrade apart; it is false without user state.
        ev.setPartialUpdate(state != null && state.getRemotePackageInfo() != null && state.getRemotePackageInfo().partialUpdate);
        triggerEvent(ev);
    }

    /**
     * 剔除dirs路径是没有cfg文件的路径
     */
    private List<File> filterCfg(List<File> dirs) {
        // Mutates and returns the same list. An entry is kept when its parent directory can't be
        // listed, because the removal happens only inside the non-null branch. The scan over files
        // continues after a cfg file is found; only the final flag matters.
        Iterator<File> iter = dirs.iterator();
        while(iter.hasNext()) {
        	String parentStr = iter.next().getParent();
        	boolean hasNoCfgFile = true;
            File[] files = new File(parentStr).listFiles();
            if(files != null) {
            	for (int i = 0;i < files.length;++i) {
            		if (FileUtils.isCfgFile(files[i])) {
            			hasNoCfgFile = false;
            		}
            	}
            	if(hasNoCfgFile) {
            		iter.remove();
            	}
            }
        }
        return dirs;
    }

    /**
     * The PREPARING event goes out before any copying. The package scan walks the source folder,
     * archive, not the copy, and maps each hit onto installDir. Each package produces a PROGRESS
     * event with the running counts. Packages that failed get one silent retry at the end; its
     * outcome only reaches the log, and the counts and events are not changed.
     */
    private void doCopyInstallV1(String archive,String copyTargetPath,String userData,boolean forced,BatchOperationNumbers numbers) throws Exception {
        DiagnosticPackageInfo info;
        // The copy target is the given path with "/Vehicles" removed; that is the install root the
        // package paths are mapped into.
        String installDir = copyTargetPath.replace("/Vehicles", "");
        boolean isLegacyInstall = archive.toLowerCase().equals(installDir.toLowerCase());
        DiagnosticPackageInstallerEventArguments ev = new DiagnosticPackageInstallerEventArguments("Install",isLegacyInstall ? "INSTALL_COMPATIBLE" : "INSTALL_UDISK", archive, null, null, 0, "preparing...", userData, 0, "", "PREPARING", 0, 0);
        triggerEvent(ev);
        if(isLegacyInstall){
            Log.d(TAG,"reuse legacy app diagnosis packages.");
        }else{
            Log.d(TAG,"start copying diagnosis packages from "+archive+" to "+installDir);
            FileUtils.copyFolder(archive, installDir);
            Log.d(TAG,"copying diagnosis packages from "+archive+" to "+installDir+" completed.");
        }
        List<File> diagnosisPackages = FileUtils.getDirs(archive,null);
        if(diagnosisPackages == null || diagnosisPackages.size() == 0){
            Log.d(TAG,"copying install find 0 dirs.");
            numbers.total = 0;
            numbers.failedNum = 0;
            numbers.successNum = 0;
        }else{
            Log.d(TAG,"copying install find "+diagnosisPackages.size()+" dirs.");
            List<File> cfgDirs = filterCfg(diagnosisPackages);
            diagnosisPackages = new ArrayList<>();
            for (File f : cfgDirs){
                // Only version directories such as "V10.25" are kept. "Vehicles" is excluded by
                // name, and "Vabc" is skipped because "abc" does not parse as a float.
                if(f.getName().toLowerCase().startsWith("v")
                        && (!f.getName().toLowerCase().equals("vehicles"))){
                    try{
                        Float.parseFloat(f.getName().substring(1));
                    }catch (Exception ex){
                        continue;
                    }
                    diagnosisPackages.add(f);
                }
            }
            numbers.total = diagnosisPackages.size();

            Log.d(TAG,"copying install find "+diagnosisPackages.size()+" packages.");
            List<File> failedPackages = new ArrayList<File>();
            for (File dir : diagnosisPackages){
                // Maps the source path onto the target, then drops the version segment. Example:
                // archive "/usb", installDir "/data", dir "/usb/Vehicles/X/V1.0" gives path
                // "/data/Vehicles/X" and version "V1.0".
                String path = dir.getPath().replace(archive,installDir);
                path = path.substring(0,path.lastIndexOf(File.separator));
                String version = dir.getName();
                Log.d(TAG,"copying install v1 package "+path);
                info = null;
                Exception err = null;
                try {
                    // Copied packages are always installed forced, in the installer's current
                    // culture, so missing dependencies never stop them.
                    info = doInstallSchemaV1(path,version,true,culture);
                    numbers.successNum++;
                } catch (Exception e) {
                    err = e;
                    numbers.failedNum++;
                    failedPackages.add(dir);
                }
                ev = new DiagnosticPackageInstallerEventArguments("Install",isLegacyInstall ? "INSTALL_COMPATIBLE" : "INSTALL_UDISK", path, info == null ? null : info.getApplicationId(), info, err == null ? 0 : 2, err == null ? "" : err.getMessage(), userData, numbers.total, info == null ? null : info.getText(), "PROGRESS", numbers.successNum, numbers.failedNum);
                triggerEvent(ev);
            }

            // The existence check looks at the source package folder. The retry installs from the
            // copied location computed the same way as in the first pass.
            for (File dir : failedPackages){
                String path = dir.getParent();
                File f = new File(path);
                if (!f.exists()) {
                    Log.e(TAG,">>>>>>>>>>>>>>>>>file does not exist");
                    continue;
                }else {
                    Log.e(TAG,">>>>>>>>>>>>>>>>>Retry the installation :"+f.getName());
                    String version = dir.getName();
                    try {
                        path = dir.getPath().replace(archive,installDir);
                        path = path.substring(0,path.lastIndexOf(File.separator));
                        doInstallSchemaV1(path,version,true,culture);
                    }catch (Exception ex){
                        /**
                         * 尝试再次安装,只打印日志
                         */
                        Log.e(TAG,">>>>>>>>>>>>>>>>>Retry the installation failed:"+ex.getMessage());
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Has three outcomes. If the same or a newer version is already installed in the current
     * culture, the existing record is returned. If remote info asks for a partial update, a
     * partial upgrade runs. Otherwise the archive is fully unzipped and installed as a diagnostic
     * or non-diagnostic package.
     */
    private DiagnosticPackageInfo doPackageInstallV1(String archive,String copyInstallPath,boolean forced, InstallerUserState state) throws Exception {
        List<File> list = null;
        List<File> vehicleVersions = null;
        InstallUserData remoteInfo = null;

        if (state != null && state.getRemotePackageInfo() != null) {
            remoteInfo = state.getRemotePackageInfo();
            DiagnosticPackageInfo existPackage = packageCache.get(state.getRemotePackageInfo().CodeNo);
            String existVersion = null,installVersion = null;
            // Normalises the optional "v" prefix so both versions are compared in the same form.
            // Existing "v2.1" against "2.3" becomes "2.1" against "2.3". Existing "2.1" against
            // "v2.3" becomes "2.1" against "2.3". When both carry the prefix, both keep it.
            if (existPackage != null && existPackage.isValid()) {
                existVersion = existPackage.getVersionName().toLowerCase();
                installVersion = state.getRemotePackageInfo().Version.toLowerCase();
                if (existVersion.startsWith("v")) {
                    if (!installVersion.startsWith("v")) {
                        existVersion = existVersion.substring(1);
                    }
                } else {
                    if (installVersion.startsWith("v")) {
                        installVersion = installVersion.substring(1);
                    }
                }
            }
            //判断是否忽略重复安装：
            // ①包文件在本地是否还在，
            // ②已安装版本号大于等于待安装版本号
            // ③语言版本一致
            if (existPackage != null && existPackage.isValid() &&
                    FileUtils.fileExists(existPackage.getInstallPath()) &&
                    MiscUtils.numericVersionCompare(existVersion, installVersion) >= 0 &&
                    existPackage.getSelectedCulture().equals(culture)) {
                Log.d(TAG, "ignore repeat install package " + existPackage.getApplicationId() + ":" + existPackage.getVersionName());
                return existPackage;
            }
        }

        String originPath = "";
        String installRoot = copyInstallPath.replace("/Vehicles","");
        Log.d(TAG, "doPackageInstallV1:" + archive+",\ninstallPath:"+installRoot);
        // A ".ZIP" archive is renamed on disk to ".zip", and the path is changed to match. The
        // rename result is only logged, so unzipping proceeds with the lower-case name either way.
        if(archive.endsWith(ARCHIVE_EXTENSION_V1_UP)){
            File f  = new File(archive);
            File newFile = new File(archive.replaceFirst(Pattern.quote(ARCHIVE_EXTENSION_V1_UP) + "$",ARCHIVE_EXTENSION_V1));
            archive=archive.replaceFirst(Pattern.quote(ARCHIVE_EXTENSION_V1_UP) + "$",ARCHIVE_EXTENSION_V1);
            Log.d(TAG, "doPackageInstallV1:文件重命名 succ ->"+f.renameTo(newFile));
        }
        try {
            logBuilder.append(">>>>>>>>>>>>>>install,start unzipFile=").append(archive).append("\n");
            Log.d(TAG, "doPackageInstallV1:开始解压->"+archive);
            File archiveFile = new File(archive);
            File installRootFile = new File(installRoot);

            // The partial branch needs the existing package to be in the cache; it re-reads it by
            // CodeNo. The new version folder is "V" plus DestVersion. Example: old "V1.0" and
            // DestVersion "1.1" give ".../V1.1". Old files are copied across with their paths
            // rewritten from V1.0 to V1.1, unless the diff archive already supplied them.
            if (remoteInfo != null && remoteInfo.partialUpdate) {
                // 增量升级：解压差异文件到新版本目录，其余文件从旧版本目录复制过去
                DiagnosticPackageInfo existPackage = packageCache.get(state.getRemotePackageInfo().CodeNo);
                String oldVersion = existPackage.getVersionName();
                String newVersion = "V" + remoteInfo.DestVersion;
                String oldVersionPath = existPackage.getInstallPath() + File.separator + oldVersion;
                String newVersionPath = existPackage.getInstallPath() + File.separator + newVersion;
                File oldVersionDir = new File(oldVersionPath);
                String serialNo = DeviceCompat.getSerialNo(context);
                // Holds the reversed form of every non-selected culture. Files with those prefixes
                // stay only in the old folder and are not carried into the new version.
                List<String> otherCultures = new ArrayList<String>();
                for (String c : existPackage.getCultures()) {
                    if (!existPackage.getSelectedCulture().equals(c)) {
                        otherCultures.add(MiscUtils.reverseCulture(c));
                    }
                }
                // 标记文件记录增量升级的目标目录，升级成功后删除
                String partialFlagPath = existPackage.getInstallPath() + File.separator + "Draronex.partial";
                FileUtils.writeFile(partialFlagPath, newVersionPath, false, "");
                // The list of extracted paths is what the copy step checks, so files in the diff
                // archive are never overwritten by their old versions.
                List<String> unzippedPaths = ZipUtils2.unzipFile(archiveFile, installRootFile);
                ArrayList<File> oldFileList = new ArrayList<File>();
                ArrayList<File> oldFiles = FileUtils.getListFiles(oldVersionDir.getPath(), oldFileList);
                ArrayList<File> filesToCopy = new ArrayList<File>();
                for (int i = 0; i < oldFiles.size(); i++) {
                    File oldFile = oldFiles.get(i);
                    // license.dat is not copied because a new license is generated for the new
                    // version folder below.
                    if (oldFile.isFile() && !oldFile.getName().equals("license.dat")) {
                        // 跳过其他语言的文件
                        boolean isOtherCulture = false;
                        for (int j = 0; j < otherCultures.size(); j++) {
                            String prefix = otherCultures.get(j).toLowerCase(Locale.ENGLISH) + "_";
                            if (oldFile.getName().toLowerCase(Locale.ENGLISH).startsWith(prefix)) {
                                isOtherCulture = true;
                                break;
                            }
                        }
                        if (!isOtherCulture && !unzippedPaths.contains(oldFile.getPath().replace(oldVersion, newVersion))) {
                            filesToCopy.add(oldFile);
                        }
                    }
                }
                for (int i = 0; i < filesToCopy.size(); i++) {
                    String targetPath = filesToCopy.get(i).getPath().replace(oldVersion, newVersion);
                    FileUtils.copyFile(filesToCopy.get(i).getPath(), targetPath);
                }
                // If license generation fails, the cache and the old files are left alone and the
                // flag file stays. In both cases the method returns existPackage rather than the
                // re-parsed record.
                if (PackageTool.GenerateLicense(newVersionPath, serialNo)) {
                    existPackage.setEntryAssembly(existPackage.getEntryAssembly().replace(oldVersion, newVersion));
                    String funcPdfPath = existPackage.getFuncPdfPath();
                    if (!TextUtils.isEmpty(funcPdfPath)) {
                        existPackage.setFuncPdfPath(funcPdfPath.replace(oldVersion, newVersion));
                    }
                    for (DiagnosticPackageCultureInfo ci : existPackage.getCultureInformationList()) {
                        String cultureFuncPdfPath = ci.getFuncPdfPath();
                        if (!TextUtils.isEmpty(cultureFuncPdfPath)) {
                            ci.setFuncPdfPath(cultureFuncPdfPath.replace(oldVersion, newVersion));
                        }
                    }
                    // Re-parses the package from the new version folder in the selected culture;
                    // that fresh record replaces the cache entry.
                    DiagnosticPackageInfo updatedPackage = new DiagnosticPackageParserV1(existPackage.getInstallPath(), DeviceCompat.getModel(context), existPackage.getSelectedCulture(), newVersion, prodMacro).getPackageInfo();
                    packageCache.update(updatedPackage, true);
                    // existPackage now points its entry assembly at the new version, so packages
                    // that depend on it are moved to the new path.
                    updateDependentPackages(existPackage);
                    // 删除旧版本目录中当前语言的文件
                    final String culturePrefix = MiscUtils.reverseCulture(existPackage.getSelectedCulture()) + "_";
                    File[] cultureFiles = oldVersionDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().toLowerCase(Locale.ENGLISH).startsWith(culturePrefix.toLowerCase(Locale.ENGLISH));
                        }
                    });
                    if (cultureFiles != null) {
                        for (File cultureFile : cultureFiles) {
                            FileUtils.deleteFile(cultureFile.getPath());
                        }
                    }
                    FileUtils.deleteFile(partialFlagPath);
                }
                return existPackage;
            }

            // Full install: every extracted file and directory is returned and then scanned for
            // "V<number>" version directories.
            list = ZipUtils.unzipFile(archiveFile, installRootFile);
            Log.d(TAG,"doPackageInstallV1:解压完成,文件数量:->"+(list != null ? list.size() : 0));

            vehicleVersions = new ArrayList<File>();
            for (File f : list) {
                String vehicleName = f.getName().toLowerCase(Locale.ENGLISH);
                // The same float test as the copy install picks out version directories. Their
                // .mdb files, and any loose .mdb entry, get an upper-case extension, matching what
                // fixMdbFileName does later.
                if (vehicleName.startsWith("v") && (!vehicleName.equals("vehicles"))) {
                    try {
                        Float.parseFloat(f.getName().substring(1));
                    } catch (Exception ex) {
                        continue;
                    }
                    vehicleVersions.add(f);

                    // 将车型目录下所有MDB文件后缀名改成大写。
                    File[] files = f.listFiles();
                    if(files != null) {
	                    for(File file : files) {
	                    	if(file.getName().endsWith(".mdb")) {
	                    		String newName = file.getPath().replace(".mdb", ".MDB");
	                    		FileUtils.renameFile(file.getPath(), newName);
	                    	}
	                    }
                    }
                } else {
                    // 将车型目录下所有MDB文件后缀名改成大写。
            	    if(vehicleName.endsWith(".mdb")) {
            		    String newName = f.getPath().replace(".mdb", ".MDB");
            		    FileUtils.renameFile(f.getPath(), newName);
            	    }
                }
            }
            vehicleVersions = filterCfg(vehicleVersions);

            // Only the first version directory that survived filterCfg is installed. Its culture
            // comes from a cfg file extracted into the same parent folder: a file "Abc.cfg" gives
            // culture "abc". With no cfg file, the installer's own culture is used.
            if (vehicleVersions != null && vehicleVersions.size() != 0) {
                File targetVehicle = vehicleVersions.get(0);
                String culture = this.culture;
                for (int i = 0; i < list.size(); i++) {
            	    File cfgfile = list.get(i);
            	    if (cfgfile.getParent().equals(targetVehicle.getParent()) && FileUtils.isCfgFile(list.get(i))) {
            		    culture = cfgfile.getName().substring(0, cfgfile.getName().lastIndexOf(".")).toLowerCase();
            		    break;
            	    }
                }
                String installVersion = targetVehicle.getName();
        	    return doInstallSchemaV1(targetVehicle.getParent(),installVersion,forced,culture);
            }

            // No version directory means a non-diagnostic package. The first extracted directory
            // directly under installRoot, with any trailing separator trimmed, becomes originPath;
            // it stays empty if there is none.
            for (File f : list){
                if(f.getPath().equals(installRoot)){
                    continue;
                }
            	if(installRoot.endsWith(File.separator)) {
            		installRoot = installRoot.substring(0, installRoot.length()-1);
            	}
            	if (f.isDirectory()) {
                    if(f.getParent().equals(installRoot)){
                        originPath = f.getPath();
                        break;
                    }
                }
            }
            return doInstallSchemaV1NonDiagnosis(originPath,installRoot,state);
        } catch (IOException ex) {

            Log.e("install",">>>>>>>>>>>>unzip file failed:"+archive);
            Log.e("install",">>>>>>>>>>>>unzip file failed:"+ex.getMessage());
            LogCollectionUtils.getInstance().addLog(logBuilder.toString());
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Builds the package record from the remote package info, using a parser created with an empty
     * version. Without user state, nothing is cached and null is returned, which doPackageInstall
     * reports as one failure. If the parsed install path is empty or missing on disk, it becomes
     * installPath plus the name of the extracted top directory.
     */
    private DiagnosticPackageInfo doInstallSchemaV1NonDiagnosis(String path, String installPath, InstallerUserState state){
        if(installPath.endsWith("/")){
            installPath = installPath.substring(0, installPath.length() - 1);
        }
        DiagnosticPackageParserV1 parser = new DiagnosticPackageParserV1(installPath, DeviceCompat.getModel(context), culture,"",prodMacro);
        DiagnosticPackageInfo info = null;
        if(state != null){
            info = parser.getNonDiagnosticPackageInfo(state.getRemotePackageInfo());
            if(TextUtils.isEmpty(info.getInstallPath()) || !new File(info.getInstallPath()).exists()){
                info.setInstallPath((installPath.endsWith(File.separator) ? installPath : installPath + File.separator) + new File(path).getName());
            }
            Log.d("install","packageCache add(non-diagnosis) :"+info.getText()+","+info.getApplicationId());
            packageCache.add(info);
        }
        return info;
    }



    private String[] getPermissions(){
        return new String[]{"diagnostic.permission.WRITE_STORAGE","diagnostic.permission.ACCESS_NETWORK"};
    }

    /**
     * The steps run in order: normalise .mdb names, create the license if required (its failure
     * aborts), parse the package, reject a package with empty text, then resolve dependencies.
     * Without forced, missing dependencies leave the record in the cache through update(info,
     * false) and raise DependencyNotReadyException carrying the list and info. With forced, the
     * package is cached anyway and may borrow an entry assembly from one of its dependencies.
     */
    private DiagnosticPackageInfo doInstallSchemaV1(String path,String installVersion,boolean forced,String installCulture) throws Exception{
        try {
            // Renaming is best effort; a failure here is printed and the install continues.
            fixMdbFileName(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "doInstallSchemaV1:path:->"+path);
        if(isNeedGenerateLicenseFile()){
            boolean generateResult = generateLicenseFileForV1(path,installVersion);
            if(!generateResult){
                Log.d(TAG, "generate license file failed:"+path);
                logBuilder.append("generate license file failed:" + path).append("\n");
                throw new Exception("generate license file failed.");
            }
        }else{
            Log.d(TAG,"isNeedGenerateLicenseFile==false");
            // When no license is needed, the log gathered so far is flushed at once.
            LogCollectionUtils.getInstance().addLog(logBuilder.toString());
        }
        DiagnosticPackageInfo info = new DiagnosticPackageParserV1(path,DeviceCompat.getModel(context),installCulture,installVersion,prodMacro).getPackageInfo();
        if (info != null && TextUtils.isEmpty(info.getText())) {
            Log.e(TAG,"package "+info.getApplicationId()+" has no text.");
            logBuilder.append("package " + info.getApplicationId() + " has no text.").append("\n");
            throw new Exception("package invalid, text is empty.");
        }
        //先更新再修复依赖项
        Log.d(TAG,">>>>>>>>>>开始同步诊断包信息");
        if(!forced){
            List<String> notReadyDependencies = checkDependencies(info);
            if(notReadyDependencies == null || notReadyDependencies.size() == 0) {
                updateDependentPackages(info);
                packageCache.add(info);
            }else{
                //中断安装
                packageCache.update(info, false);
                throw new DependencyNotReadyException("dependencies not ready",notReadyDependencies,info);
            }
            Log.d(TAG,"安装完成!!!");
        }else{
            updateDependentPackages(info);
            fixDependencyIfNecessary(info);
            packageCache.add(info);
            Log.d(TAG,">>>>>>>>>>安装完成!!!:forceInstall"+forced);
        }
        return info;
    }

    /**
     * Uses the first dependency found in the cache with a non-empty entry assembly. It fills the
     * package's own entry assembly only when that is empty.
     */
    private void fixDependencyIfNecessary(DiagnosticPackageInfo info){
        if(info == null){
            return;
        }
        String[] deps = info.getDependencies();
        if(deps == null || deps.length == 0){
            return;
        }
        DiagnosticPackageInfo parent = null;
        for(String pkg : deps){
            DiagnosticPackageInfo dependency = packageCache.get(pkg);
            if(dependency != null && !TextUtils.isEmpty(dependency.getEntryAssembly())){
                parent = dependency;
                break;
            }
        }
        if(parent == null){
            return;
        }
        if(TextUtils.isEmpty(info.getEntryAssembly())){
            info.setEntryAssembly(parent.getEntryAssembly());
        }
    }

    /**
     * Returns the ids of dependencies not installed for the package's selected culture; an empty
     * list means ready. A package without link info, or with a JSON link, is treated as having no
     * dependencies to check. When all are present and the package has no entry assembly, it takes
     * the one from deps[0].
     */
    private List<String> checkDependencies(DiagnosticPackageInfo info) {
        List<String> notReadyPackages = new ArrayList<String>();
        if(info == null){
            return notReadyPackages;
        }
        String[] deps = info.getDependencies();
        if(deps == null || deps.length == 0){
            return notReadyPackages;
        }
        DiagnosticPackageManager.DiagnosticPackageLinkInfo linkInfo = DiagnosticPackageManager.getLinkInfo(info);
        if(linkInfo == null || linkInfo.linkType == DiagnosticPackageManager.LinkTypes.JSON)
        {
            return notReadyPackages;
        }
        boolean allReady = true;
        for(String pkg : deps){
            if(packageCache.filterByCulture(info.getSelectedCulture(),pkg) == null){
                notReadyPackages.add(pkg);
                allReady = false;
            }
        }
        if(allReady){
            if(TextUtils.isEmpty(info.getEntryAssembly())){
                info.setEntryAssembly(packageCache.get(deps[0]).getEntryAssembly());
            }
        }

        return notReadyPackages;
    }

    /**
     * Walks the packages of the current culture that list info's id as a dependency. Such a
     * dependent gets info's entry assembly when its own is empty, or when its own contains info's
     * id past index 0. Example: entry "/x/PKGA/V1/libscan.so" with id "PKGA" is replaced by info's
     * new path. Every matching dependent is written back through update(..., false), even if its
     * entry assembly did not change.
     */
    private void updateDependentPackages(DiagnosticPackageInfo info){
        Log.d(TAG, "updateDependentPackages (" + (info == null ? null : info.getApplicationId()) + ")");
        if(info == null || TextUtils.isEmpty(info.getEntryAssembly())){
            return;

        }
        DiagnosticPackageInfo[] packages = packageCache.filterByCulture(culture);
        if(packages == null || packages.length == 0){
            return;
        }
        for(int i=0;i<packages.length;i++){
            if(packages[i] == null){
                continue;
            }
            String[] deps = packages[i].getDependencies();
            if(deps == null || deps.length == 0){
                continue;
            }

            for(String dep : deps){
                if(dep.equals(info.getApplicationId())){
                    if (!TextUtils.isEmpty(packages[i].getEntryAssembly()) && packages[i].getEntryAssembly().indexOf(info.getApplicationId()) > 0) {
                        //新增加了包，包的入口发送变化。
                        Log.d(TAG, "upgrade " + packages[i].getApplicationId() + " so path.");
                        packages[i].setEntryAssembly(info.getEntryAssembly());
                    } else if (TextUtils.isEmpty(packages[i].getEntryAssembly())){
                        Log.d(TAG,"set "+packages[i].getApplicationId()+" so path.");
                        packages[i].setEntryAssembly(info.getEntryAssembly());
                    }
                    packageCache.update(packages[i], false);
                    break;
                }
            }
        }
    }

    /**
     * An empty version selects the highest "V<number>" subdirectory by float value: V9 against V10
     * picks V10. The method returns true, and skips generation, when no serial number is available
     * from either context or the folder has no scan library or link file.
     */
    private boolean generateLicenseFileForV1(String path,String vserion){
        File[] files = new File(path).listFiles();
        String packagePath = path + File.separator + vserion;
        if(TextUtils.isEmpty(vserion) && files != null){
            for(File f : files){
                if(!f.isFile() && f.getName().toLowerCase().startsWith("v")){
                    if(TextUtils.isEmpty(vserion)){
                        packagePath = f.getAbsolutePath();
                        vserion = f.getName();
                    }else{
                        if(Float.parseFloat(vserion.substring(1)) < Float.parseFloat(f.getName().substring(1))){
                            packagePath = f.getAbsolutePath();
                            vserion = f.getName();
                        }
                    }
                }
            }
        }

        if(packagePath != null) {
            String serialNo = DeviceCompat.getSerialNo(context);
            if (TextUtils.isEmpty(serialNo)) {
                logBuilder.append(">>>>>>>>>>>>>this context Can't get SerialNo").append("\n");
                serialNo = DeviceCompat.getSerialNo(ContextHolder.getContext());
            }
            if (TextUtils.isEmpty(serialNo))
                return true;

            if (!isExecutablePackage(packagePath))
                return true;

            // Any existing license.dat is always deleted and then regenerated. A failed generation
            // is retried once; a successful one is validated and regenerated if validation fails.
            // Whether a license.dat file exists afterwards decides the result.
            File f = new File(packagePath + "/license.dat");
            if (f.exists()) {
                try {
                    f.delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (!f.exists()) {
                logBuilder.append(">>>>>>>>>>>>>this Generate License SerialNo").append(serialNo).append("\n");
                if (!PackageTool.GenerateLicense(packagePath, serialNo)) {
                    boolean license = PackageTool.GenerateLicense(packagePath, serialNo);
                    logBuilder.append(">>>>>>>>>>>>>  Generate License result=").append(license).append("\n");
                    LogCollectionUtils.getInstance().addLog(logBuilder.toString());
                }else{
                    if(!PackageTool.ValidateLicense(packagePath, serialNo)) {
                        PackageTool.GenerateLicense(packagePath, serialNo);
                        logBuilder.append(">>>>>>>>>>>>>The authorization file authentication failed. Procedure").append(serialNo).append("\n");
                        LogCollectionUtils.getInstance().addLog(logBuilder.toString());
                    }
                }
            }
            if (!f.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The global context is used when this context yields no device ID. An activated device always
     * needs a license. A device whose type is not Normal never does. Otherwise a license is needed
     * only if the last-sync setting exists and is under seven days old: 1000*60*60*24*7 =
     * 604,800,000 ms, which fits in an int.
     */
    private boolean isNeedGenerateLicenseFile() {
        logBuilder.append(">>>>>>>>>>>>isNeedGenerateLicenseFile").append("\n");
        Context context = this.context;
        if (TextUtils.isEmpty(DeviceCompat.getDeviceID(context))) {
            context = ContextHolder.getContext();
        }
        boolean isActivated = DeviceCompat.isActivated(context);
        logBuilder.append(">>>>>>>>>>>>isNeedGenerateLicenseFile").append("\n");
        logBuilder.append(">>>>>>>>>>>>getSerialNo").append(DeviceCompat.getSerialNo(context)).append("\n");
        logBuilder.append(">>>>>>>>>>>>getDeviceID").append(DeviceCompat.getDeviceID(context)).append("\n");
        logBuilder.append(">>>>>>>>>>>>isActivated").append(isActivated).append("\n");
        if (isActivated)
            return true;

        if (DeviceCompat.getDeviceType(context) != DeviceCompat.DeviceType.Normal)
            return false;

        Long lastTime = null;
        try {
            lastTime = Settings.System.getLong(context.getContentResolver(), "draronex_lastsynctime");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        // 距上次同步不足7天
        return Long.valueOf(new Date().getTime() - lastTime) < 1000 * 60 * 60 * 24 * 7;
    }

    /**
     * A folder is executable when it holds a scan library or a link file; names are compared
     * case-insensitively.
     */
    private boolean isExecutablePackage(String packagePath){
        File package_file = new File(packagePath);
        String[] files = package_file.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                filename = filename.toLowerCase();
                if (filename.equals("libscan.so")) return true;
                if (filename.equals("link.txt")) return true;
                if (filename.equals("link.json")) return true;
                if (filename.equals("libscan_x64.so")) return true;
                return false;
            }
        });

        return files != null && files.length > 0;
    }

    /**
     * Looks one level down only: the immediate subdirectories of path. Any .mdb file whose name is
     * not fully upper-case is renamed to the upper-cased name, for example "en_data.mdb" to
     * "EN_DATA.MDB". Files sitting directly in path are left alone.
     */
    private void fixMdbFileName(String path){
        if(TextUtils.isEmpty(path)){
            return;
        }
        File f = new File(path);
        File[] files = f.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        if(files == null || files.length == 0){
            return;
        }
        for(int i=0;i<files.length;i++){
            File[] mdbFiles = files[i].listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".mdb");
                }
            });
            if(mdbFiles == null || mdbFiles.length == 0){
                continue;
            }
            for(File mdbFile : mdbFiles){
                if(!mdbFile.getName().equals(mdbFile.getName().toUpperCase())){
                    FileUtils.renameFile(mdbFile.getPath(),mdbFile.getParent() + "/" + mdbFile.getName().toUpperCase());
                }
            }
        }
    }

    /**
     * True when the archive sits directly in the external root with "/Vehicles" removed. Example:
     * root "/data/Vehicles" and zip "/data/a.zip" give true. A path with no parent causes an
     * exception, which is caught, and the method returns false.
     */
    private boolean isLocalInstallCategory(String zip){
        String installRoot = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context).replace("/Vehicles","");
        File file = new File(zip);
        try{
            return file.getParent().equals(installRoot);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    private boolean isLegacyInstallCategory(String archive, String copyInstallPath) {
        String installDir = copyInstallPath.replace("/Vehicles","");
        return archive.toLowerCase().equals(installDir.toLowerCase());
    }

    /**
     * One queued request. Install requests fill the archive, schema and category fields; uninstall
     * requests fill only appId and userData.
     */
    private static class InstallerOperation implements Serializable{
        public boolean isInstallOperation;
        public String archiveFile;
        public String installRoot;
        public String userData;
        public String schema;
        public Boolean forced;
        public Boolean isCopyInstall;
        public String category;
        public String appId;
    }

    /**
     * Filled by doCopyInstallV1 and read by doCopyInstall for the final COMPLETED event.
     */
    private static class BatchOperationNumbers  {
        public int successNum = 0;
        public int failedNum = 0;
        public int total = 0;
    }

    /**
     * Dequeues under queueSyncroot until dequeue returns null or the machine stops. Each
     * operation's exceptions are printed, so one failing operation doesn't stop the rest. isBusy
     * is cleared before MSG_IDLE is posted, so the idle handler can start a new runner for
     * anything enqueued in the gap.
     */
    private static class OperationRunner implements Runnable {
        private DiagnosticPackageInstaller installer;

        public OperationRunner(DiagnosticPackageInstaller installer){
            this.installer = installer;
        }

        @Override
        public void run() {
            while(installer.isRunning()){
                InstallerOperation item;
                synchronized (installer.queueSyncroot){
                    item = installer.operations.dequeue();
                }
                if(item == null){
                    break;
                }
                try {
                    installer.doOperation(item);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            installer.isBusy.set(false);
            if(installer.isRunning()){
                Message message = Message.obtain();
                message.what = MSG_IDLE;
                try{
                    installer.getScheduleHandler().sendMessage(message);
                }catch (Exception ex){

                }
            }
        }
    }
}
