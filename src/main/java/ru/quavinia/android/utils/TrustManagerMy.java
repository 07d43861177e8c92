/*
 * Builds a TrustManagerFactory backed by a key store that holds only the single X.509 certificate
 * read from a raw resource.
 */
package ru.quavinia.android.utils;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.TrustManagerFactory;

import ru.quavinia.dating.R;

public class TrustManagerMy {

    public static TrustManagerFactory createTrustManagerFactory(
            Activity activity) throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {

        TrustManagerFactory tmf;

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The certificate is parsed from the stream, then closed. An exception from
        // generateCertificate propagates to the caller.
        InputStream caInput = activity.getResources().openRawResource(R.raw.letsencryptr3);

        Certificate ca = cf.generateCertificate(caInput);
        caInput.close();

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // load(null, null) creates an empty key store. It must be loaded before
        // setCertificateEntry can be called.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("isrg_root", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        // Only the certificate in this key store is used as a trust anchor. The platform's default
        // anchors are not included.
        tmf.init(keyStore);

        return tmf;
    }
}
