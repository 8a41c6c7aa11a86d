/*
 * Applies a server-side client configuration that marks diagnostic packages, per culture, with an
 * operation type, and stores a culture-id-to-language-code table. syncClientConfig fetches the
 * configuration and saveClientConfig persists it: the culture table goes to the "CCCulture"
 * preferences, and the package map is written as encrypted JSON to the client config file. An MD5
 * tag of the whole configuration in "CCVersion" skips saves when nothing changed.
 * getDiagPkgConfigs lazily loads that file into a static culture-keyed cache. The rebuild methods
 * then use the cache to prune the local vehicle menu tree and the remote download list.
 */
package com.draronex.settings;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.DiagConfigService;
import com.draronex.dcloud.RemoteServiceProxy;
import com.draronex.dcloud.models.ClientConfig;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.SPUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClientConfigStorage {
    public static final String TAG = "-CC-";

    /**
     * Delete and expire remove a package from both the menu tree and the remote list; hide removes
     * it from the menu tree only.
     */
    private static final String OPER_TYPE_DELETE = "delete";
    private static final String OPER_TYPE_HIDE = "hide";
    private static final String OPER_TYPE_EXPIRE = "expire";

    public static boolean isPkgNeedToDelete(String operType) {
        return TextUtils.equals(operType, OPER_TYPE_DELETE);
    }

    public static boolean isPkgNeedToHide(String operType) {
        return TextUtils.equals(operType, OPER_TYPE_HIDE);
    }

    public static boolean isPkgExpire(String operType) {
        return TextUtils.equals(operType, OPER_TYPE_EXPIRE);
    }

    /**
     * For a config {A:delete, B:hide, C:expire, D:other} this returns [A, B, C]. It returns null
     * rather than an empty list when there is no config for the culture.
     */
    private static List<String> getRequiredPkgIds4RebuildVehicleNode(String culture) {
        Map<String, String> localPkgConfigs = getDiagPkgConfigs(culture);
        List<String> requiredPkgIds = new ArrayList<String>();
        if (ArrayUtil.isMapNullOrEmpty(localPkgConfigs)) {
            return null;
        }

        for (Map.Entry<String, String> entry : localPkgConfigs.entrySet()) {
            if (isPkgNeedToDelete(entry.getValue()) ||
                    isPkgNeedToHide(entry.getValue()) ||
                    isPkgExpire(entry.getValue())) {
                requiredPkgIds.add(entry.getKey());
            }
        }

        Log.i(TAG, "-----rebuild vehicle node required pkgIds: " + requiredPkgIds.size());

        return requiredPkgIds;
    }

    /**
     * Each marked package is found under node and detached from its parent brand node. A brand
     * left with no children is detached from its own parent too, so no empty brand remains in the
     * menu.
     */
    public static void rebuildVehicleNodeByClientConfig(DiagnosticPackageMenuNode node, String culture) {
        if (node == null) {
            return;
        }

        List<String> requiredPkgIds = getRequiredPkgIds4RebuildVehicleNode(culture);
        if (ArrayUtil.isArrayNullOrEmpty(requiredPkgIds)) {
            return;
        }

        for (String pkgId : requiredPkgIds) {
            DiagnosticPackageMenuNode pkgNode = DiagnosticPackageManager.getPackageNodeFromNode(node, pkgId);
            if (pkgNode == null) {
                continue;
            }

            DiagnosticPackageMenuNode brandNode = pkgNode.getParent();
            if (brandNode == null) {
                continue;
            }

            brandNode.getChildren().remove(pkgNode);
            if (brandNode.getChildren().size() == 0) {
                // A failure removing the emptied brand is printed and the loop moves on to the
                // next package.
                try {
                    brandNode.getParent().getChildren().remove(brandNode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Filters packages.Result in place through the iterator. With {A:delete, B:hide}, package A is
     * removed and B is kept, because hidden packages stay downloadable.
     */
    public static void rebuildRemoteDiagnosticPackages(OperatingResult<List<UpdateSoftWithSecurity>> packages, String culture) {
        if (packages == null || !packages.isSuccess() || ArrayUtil.isArrayNullOrEmpty(packages.Result)) {
            return;
        }

        Map<String, String> localPkgConfigs = getDiagPkgConfigs(culture);
        if (ArrayUtil.isMapNullOrEmpty(localPkgConfigs)) {
            return;
        }

        Iterator<UpdateSoftWithSecurity> it = packages.Result.iterator();
        while (it.hasNext()) {
            UpdateSoftWithSecurity info = it.next();
            if (info == null) {
                continue;
            }

            // Packages are matched on CodeNo against the config's package-id keys. Packages with
            // no entry are left untouched.
            String configType = localPkgConfigs.get(info.CodeNo);
            if (TextUtils.isEmpty(configType)) {
                continue;
            }

            if (isPkgNeedToDelete(configType) || isPkgExpire(configType)) {
                it.remove();
            }
        }
    }

    // culture -> (pkg id -> oper type)
    private static Map<String, Map<String, String>> mDiagPkgConfigCache;
    /**
     * Synchronized so only one thread loads and reads the static cache. While the file is absent
     * or empty, the cache stays null, so each call tries the file again.
     */
    public static synchronized Map<String, String> getDiagPkgConfigs(String culture) {
        try {
            if (mDiagPkgConfigCache == null) {
                String file = ProfileFileManager.getClientConfigFile(ContextHolder.getContext());
                File cfgFile = new File(file);
                if (cfgFile.exists() && cfgFile.isFile()) {
                    String cfgText = FileUtils.readAllText(cfgFile, "UTF-8");
                    if (!TextUtils.isEmpty(cfgText)) {
                        // The stored text is encrypted by saveDiagPkgConfigs with desEncrypt and
                        // must be decrypted before JSON parsing.
                        cfgText = RemoteServiceProxy.desDecrypt(cfgText);
                        mDiagPkgConfigCache = JSON.parseObject(cfgText, new TypeReference<Map<String, Map<String, String>>>() {});
                    }
                }

                Log.i(TAG, "-----local pkg config load completed.");
            }

            // A null or empty culture still triggers the load above but always yields null. Keys
            // were normalized with MiscUtils.fixCulture when saved, so callers must pass culture
            // in that form.
            if (mDiagPkgConfigCache == null || TextUtils.isEmpty(culture)) {
                return null;
            }

            Map<String, String> specDiagPkgConfigs = mDiagPkgConfigCache.get(culture);
            if (ArrayUtil.isMapNullOrEmpty(specDiagPkgConfigs)) {
                Log.i(TAG, "-----local pkg config for " + culture + " is null.");
            } else {
                Log.i(TAG, "-----local pkg config for " + culture + " size " + specDiagPkgConfigs.size());
            }

            return specDiagPkgConfigs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true when the config has no package section, after deleting the file and dropping
     * the cache. Returns false when every entry was skipped, so saveClientConfig does not record
     * the version tag.
     */
    public static boolean saveDiagPkgConfigs(ClientConfig clientConfig) {
        if (clientConfig == null || ArrayUtil.isArrayNullOrEmpty(clientConfig.diagPkgConfigs)) {
            FileUtils.deleteFile(ProfileFileManager.getClientConfigFile(ContextHolder.getContext()));
            mDiagPkgConfigCache = null;
            Log.i(TAG, "-----client config empty, clear local pkg config.");
            return true;
        }

        try {
            Map<String, Map<String, String>> pkgConfigs = new HashMap<String, Map<String, String>>();
            for (ClientConfig.DiagPkgConfig config : clientConfig.diagPkgConfigs) {
                // Entries without a culture or without operations are skipped. If two entries
                // share a culture, the later one replaces the earlier.
                if (config == null ||
                        TextUtils.isEmpty(config.supportCulture) ||
                        ArrayUtil.isArrayNullOrEmpty(config.diagPkgOpers)) {
                    continue;
                }

                Map<String, String> cultureConfig = new HashMap<String, String>();
                for (ClientConfig.DiagPkgConfig.DiagPkgOper oper : config.diagPkgOpers) {
                    if (oper == null || TextUtils.isEmpty(oper.pkgId) || TextUtils.isEmpty(oper.operType)) {
                        continue;
                    }

                    // A package id repeated within one culture keeps the last operation type.
                    cultureConfig.put(oper.pkgId, oper.operType);
                }

                if (cultureConfig.size() == 0) {
                    continue;
                }

                pkgConfigs.put(MiscUtils.fixCulture(config.supportCulture), cultureConfig);
            }

            if (pkgConfigs.size() <= 0) {
                FileUtils.deleteFile(ProfileFileManager.getClientConfigFile(ContextHolder.getContext()));
                mDiagPkgConfigCache = null;
                Log.i(TAG, "-----client config invalid, clear local pkg config.");
                return false;
            }

            String configText = JSON.toJSONString(pkgConfigs);
            if (!TextUtils.isEmpty(configText)) {
                configText = RemoteServiceProxy.desEncrypt(configText);
                if (FileUtils.writeFile(ProfileFileManager.getClientConfigFile(ContextHolder.getContext()),
                        configText, false, "UTF-8")) {
                    Log.i(TAG, "-----client config success, update local pkg config.");
                    // The cache is replaced only after the file write succeeds, so memory and disk
                    // stay in step.
                    mDiagPkgConfigCache = pkgConfigs;
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns null when the cloud culture id has no stored language code.
     */
    public static String getSuptLanguageCode(String cloudCulture) {
        return iCCCultureSP().getString(cloudCulture, null);
    }

    /**
     * Old entries are always cleared first, so ids dropped from the server do not linger. This
     * method always returns true.
     */
    private static boolean saveSuptCultures(ClientConfig clientConfig) {
        if (clientConfig == null || ArrayUtil.isArrayNullOrEmpty(clientConfig.suptCultures)) {
            Log.i(TAG, "-----client config empty, clear local culture config.");
            iCCCultureSP().clear();
            return true;
        }

        iCCCultureSP().clear();
        for (ClientConfig.SuptCulture culture : clientConfig.suptCultures) {
            iCCCultureSP().put(culture.id, culture.code);
        }

        Log.i(TAG, "-----client config success, update local culture config.");
        return true;
    }

    private static SPUtils iCCCultureSP() {
        return SPUtils.getInstance("CCCulture");
    }

    /**
     * The MD5 of the serialized config acts as a version. An unchanged config returns early
     * without touching preferences or the file.
     */
    private static void saveClientConfig(ClientConfig clientConfig) {
        if (clientConfig == null) {
            return;
        }

        String tag = FileUtils.getMD5FromString(JSON.toJSONString(clientConfig));
        if (TextUtils.equals(tag, SPUtils.getInstance().getString("CCVersion", ""))) {
            return;
        }

        // Cultures are saved before package configs; the && skips the package save if the first
        // step returns false. The tag is stored only when both report success, so a failed package
        // save is retried on the next sync.
        if (saveSuptCultures(clientConfig) && saveDiagPkgConfigs(clientConfig)) {
            SPUtils.getInstance().put("CCVersion", tag);
        }
    }

    /**
     * Returns true whenever the fetch succeeds, even if saving was skipped as unchanged or failed.
     */
    public static boolean syncClientConfig(ApplicationEnvironment env) {
        if (env == null || !env.isNetworkAvailable()) {
            return false;
        }

        DiagConfigService service = new DiagConfigService(env.getSettings().getModelProfile().getCloudPadServiceUri());
        OperatingResult<ClientConfig> result = service.getClientConfig();
        if (result == null || !result.isSuccess() || result.Result == null) {
            Log.i(TAG, "-----sync client config error, " + (result == null ? "N/A" : result.ErrorCode));
            return false;
        }

        Log.i(TAG, "-----sync client config success.");
        saveClientConfig(result.Result);
        return true;
    }

    /**
     * Forces the next getDiagPkgConfigs call to reload from the file.
     */
    public static synchronized void clearClientConfigCache() {
        if (mDiagPkgConfigCache != null) {
            mDiagPkgConfigCache.clear();
            mDiagPkgConfigCache = null;
        }
    }
}
