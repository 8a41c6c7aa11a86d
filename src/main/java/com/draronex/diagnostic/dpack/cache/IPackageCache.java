/*
 * Contract for a store of installed packages, keyed by applicationId, with lookups limited to one
 * selected culture.
 */
package com.draronex.diagnostic.dpack.cache;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

public interface IPackageCache {
    DiagnosticPackageInfo get(String applicationId);

    /**
     * @return the removed info, or null when it wasn't there.
     */
    DiagnosticPackageInfo remove(String applicationId);

    void add(DiagnosticPackageInfo info);

    /**
     * Adds or replaces info; writes the cache when save is true.
     */
    void update(DiagnosticPackageInfo info, boolean save);

    /**
     * All packages whose selected culture is culture; the array is empty, not null, when none
     * match.
     */
    DiagnosticPackageInfo[] filterByCulture(String culture);

    /**
     * @return the package applicationId when its selected culture is culture, else null.
     */
    DiagnosticPackageInfo filterByCulture(String culture, String applicationId);
}
