/*
 * Holder for a package-visible list of EPGDay entries, with no methods.
 */
package com.dalravan.paramount.model;

import java.util.ArrayList;

public class EPG {
    ArrayList<EPGDay> epg;

}
