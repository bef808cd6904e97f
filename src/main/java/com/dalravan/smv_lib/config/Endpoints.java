/*
 * Holds one process-wide, mutable proxy host string that other classes read and write directly.
 */
package com.dalravan.smv_lib.config;

/**
 * Host of the proxy that SmvManager.initialize takes from SMV_BaseUrlProxy; the URLs use it only
 * while SmvManager.useProxy is on.
 */
public class Endpoints {
    public static String proxyHost;
}
