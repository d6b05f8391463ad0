package com.taobao.update.bundle.verify;

import com.taobao.update.bundle.BundleUpdateContext;

import java.io.File;

/**
 * A check of a downloaded patch; a failed check sets ctx's error and returns false.
 */
public interface FileChecker {
    boolean checkFile(File file, BundleUpdateContext ctx);
}
