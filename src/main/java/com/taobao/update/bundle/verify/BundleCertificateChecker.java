/*
 * A link in a chain of patch checks: it passes the file on to the next checker only when the patch
 * carries the app's own certificate. The JarFile is opened with verification on and every
 * non-META-INF entry is read to the end. The entry's certificates are then compared byte for byte
 * with the app's signatures. A failure sets error -47 in the context and stops the chain.
 */
package com.taobao.update.bundle.verify;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.taobao.update.bundle.BundleUpdateContext;
import com.taobao.update.framework.Logger;

import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The patch must be signed, every entry of it, with the app's own signing certificate.
 */
public class BundleCertificateChecker implements FileChecker {

    /**
     * With no next checker, a passing file ends the chain with true.
     */
    private FileChecker next;

    public BundleCertificateChecker(FileChecker next) {
        this.next = next;
    }

    @Override
    public boolean checkFile(File file, BundleUpdateContext ctx) {
        if (!signedByApp(file, ctx)) {
            ctx.success = false;
            ctx.errorCode = -47;
            ctx.errorMsg = "tpatch certificate mismatch";
            return false;
        }
        return next == null || next.checkFile(file, ctx);
    }

    private boolean signedByApp(File file, BundleUpdateContext ctx) {
        // Opened with verification, so an entry whose content does not match the signed digests
        // throws while it is read. The catch below turns that into false.
        try (JarFile jar = new JarFile(file, true)) {
            Signature[] appSignatures = ctx.context.getPackageManager()
                    .getPackageInfo(ctx.context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // An app with no readable signatures fails every patch.
            if (appSignatures == null || appSignatures.length == 0) {
                return false;
            }
            byte[] buffer = new byte[8192];
            boolean anyEntry = false;
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Folders and the signature files themselves carry no certificates, so they are
                // skipped.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // an entry's certificates are known once it is read to the end
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // read through
                    }
                }
                // One unsigned or differently signed entry fails the whole patch.
                if (!hasAppCertificate(entry.getCertificates(), appSignatures)) {
                    return false;
                }
                anyEntry = true;
            }
            // A patch with no file entries outside META-INF fails as well.
            return anyEntry;
        } catch (Exception e) {
            Logger.log("tpatch certificate check failed", e);
            return false;
        }
    }

    private boolean hasAppCertificate(Certificate[] certificates, Signature[] appSignatures) throws Exception {
        if (certificates == null) {
            return false;
        }
        for (Certificate certificate : certificates) {
            for (Signature signature : appSignatures) {
                // Compares the entry certificate's encoded bytes with the app signature's bytes.
                // Any one match among all pairs is enough.
                if (Arrays.equals(certificate.getEncoded(), signature.toByteArray())) {
                    return true;
                }
            }
        }
        return false;
    }
}
