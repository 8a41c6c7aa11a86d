/*
 * JSON model of the client config reply; fastjson fills its public fields by name.
 */
package com.draronex.dcloud.models;

import java.util.List;

/**
 * The client config that the cloud pad service sends: package rules a culture and the supported cultures.
 */
public class ClientConfig {
    /**
     * One entry per culture, each listing operations on package ids for that culture.
     */
    public List<DiagPkgConfig> diagPkgConfigs;
    public List<SuptCulture> suptCultures;

    public static class DiagPkgConfig {
        public String supportCulture;
        public List<DiagPkgOper> diagPkgOpers;

        public static class DiagPkgOper {
            public String pkgId;
            /** delete, hide or expire */
            public String operType;
        }
    }

    public static class SuptCulture {
        public String id;
        public String code;
    }
}
