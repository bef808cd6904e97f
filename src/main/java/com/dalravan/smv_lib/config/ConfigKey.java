/*
 * Every library setting SmvManager reads; ConfigLoader.loadConfig looks each constant up by its
 * exact name(), so renaming a constant changes the key expected in the file.
 */
package com.dalravan.smv_lib.config;

/**
 * Keys of the library settings handed to SmvManager.initialize. In the settings file each key is
 * written under its own name (see ConfigLoader).
 */
public enum ConfigKey {
    SMV_AppKey,
    SMV_AppID,
    SMV_VersionApp,
    SMV_Salt,
    SMV_BaseUrlProxy,
    SMV_BaseUrlProxyStream,
    SMV_Crashlytics,
    SMV_Analytics_Dalravan,
    SMV_Analytics_Google,
    SMV_Analytics_Matomo,
    SMV_Analytics_Firebase,
    SMV_AnalyticsID,
    SMV_MatomoApiUrl,
    SMV_MatomoSiteID
}
