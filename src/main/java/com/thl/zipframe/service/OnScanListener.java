/*
 * Receives scan progress: each visited path, each match, then all matches.
 */
package com.thl.zipframe.service;

import java.util.List;

public interface OnScanListener {
    void onScanOne(String filePath);
    void onScanning(String filePath);
    void onScanOver(List<String> filePath);
}
