/*
 * Callback that receives a map of strings once a DNS refresh has finished.
 */
package com.landaza.generic.interfaces;

import java.util.Map;

public interface RefreshDnsCallback {
    void onRefreshFinished(Map<String, String> urls);
}
