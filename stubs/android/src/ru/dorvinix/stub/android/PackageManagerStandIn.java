// Stand-in for the signing data that Android's package manager reads (not the real one):
// Robolectric's answers no archive asked for GET_SIGNING_CERTIFICATES and gives the installed app no
// signer. Here an archive gets the certificates its JAR signature carries, checked as java.util.jar
// reads every entry to its end (an unsigned or altered archive has none), and the installed app the
// certificate of the release key it counts as signed with, read from the file that the setting
// stubs.release.certificate names (pom.xml's app.jvm).
package ru.dorvinix.stub.android;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageManagerStandIn extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        if (info != null && (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) info.signingInfo = signed(signers(path));
        return info;
    }

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String name, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(name, flags);
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0 && name.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            List<Certificate> release = new ArrayList<>();
            String file = System.getProperty("stubs.release.certificate");
            if (file != null) {
                try (InputStream input = new FileInputStream(file)) {
                    release.add(CertificateFactory.getInstance("X.509").generateCertificate(input));
                } catch (Exception unreadable) {
                    // No certificate: the app counts as signed by no one.
                }
            }
            info.signingInfo = signed(release);
        }
        return info;
    }

    /** The certificates that sign every entry of the archive; none if one entry is unsigned or altered. */
    private static List<Certificate> signers(String path) {
        Set<Certificate> common = null;
        try (JarFile jar = new JarFile(path, true)) {
            byte[] buffer = new byte[16384];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream input = jar.getInputStream(entry)) {
                    while (input.read(buffer) != -1) { /* a signed entry is checked as it is read to its end */ }
                }
                Set<Certificate> certificates = new LinkedHashSet<>();
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers != null) for (CodeSigner signer : signers) certificates.add(signer.getSignerCertPath().getCertificates().get(0));
                if (common == null) common = certificates; else common.retainAll(certificates);
            }
        } catch (Exception unreadable) {
            // java.util.jar throws for an entry that does not match its signature.
            return new ArrayList<>();
        }
        return common == null ? new ArrayList<>() : new ArrayList<>(common);
    }

    private static SigningInfo signed(List<Certificate> certificates) {
        List<Signature> signatures = new ArrayList<>();
        try {
            for (Certificate certificate : certificates) signatures.add(new Signature(certificate.getEncoded()));
        } catch (Exception unreadable) {
            signatures.clear();
        }
        // Robolectric's SigningInfo answers the signers set on its shadow.
        SigningInfo info = new SigningInfo();
        Shadow.<ShadowSigningInfo>extract(info).setSignatures(signatures.toArray(new Signature[0]));
        return info;
    }
}
