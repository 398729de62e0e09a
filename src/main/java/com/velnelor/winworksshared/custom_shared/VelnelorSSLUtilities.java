package com.velnelor.winworksshared.custom_shared;

import android.content.Context;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.system_settings.ServerSettings;

import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class VelnelorSSLUtilities {
	//NOTE: we should only have to call getSocketFactory() once
	//Otherwise the socket factory should be cached
	private static SSLSocketFactory internalSelfSignedSSLSocketFactory = null;
	private static VelnelorHostnameVerifier hostnameVerifier = null;
	private static SSLSocketFactory openSelfSignedSSLSocketFactory = null;
	
	public static VelnelorHostnameVerifier getHostnameVerifier() {
		if (hostnameVerifier == null) {
			hostnameVerifier = new VelnelorHostnameVerifier();
		}
		
		return hostnameVerifier;
	}
	
	//Getting the self signed certificate from the keystore is very expensive
	//But we can call this function every time.
	public static SSLSocketFactory getInternalSelfSignedSocketFactory() {
		if (internalSelfSignedSSLSocketFactory == null) {
			internalSelfSignedSSLSocketFactory = newSingleSelfSignedSocketFactory();
		}
		
		return internalSelfSignedSSLSocketFactory;
	}
	
	//This retrieves a socket factory which also connects to an SSL server with a self-signed certificate
	public static SSLSocketFactory getOpenSelfSignedSocketFactory() {
		if (openSelfSignedSSLSocketFactory == null) {
			openSelfSignedSSLSocketFactory = newOpenSelfSignedSocketFactory();
		}
		
		return openSelfSignedSSLSocketFactory;
	}
	
	//This is an expensive call!
	private static SSLSocketFactory newSingleSelfSignedSocketFactory() {
		try {
		    // Get an instance of the Bouncy Castle KeyStore format
		    KeyStore trusted = KeyStore.getInstance("BKS");
		    // Get the raw resource, which contains the keystore with
		    // your trusted certificates (root and any intermediate certs)
			InputStream in = ContextHolder.getVelnelorContext().getContext().getResources().openRawResource(R.raw.bksv1);
		    try {
		        // Initialize the keystore with the provided trusted certificates
		        // Also provide the password of the keystore
		        trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
		    } finally {
		        in.close();
		    }
		    // Pass the keystore to the SSLSocketFactory. The factory is responsible
		    // for the verification of the server certificate.
		    String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		    TrustManagerFactory tmf = TrustManagerFactory.getInstance(defaultAlgorithm);
		    tmf.init(trusted);
            
            X509TrustManager x509TrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");

            sslContext.init(null, new TrustManager[]{x509TrustManager}, null);

            return sslContext.getSocketFactory();
		} catch (Exception e) {
		    throw new AssertionError(e);
		}
	}
	
	//The cookie manager can only store cookies by host name
	//This means the same host name cannot store different 
	//cookies for different subdomains or TLD (top level domains)
	public static void setCookies(String sessionToken, String duid, String applicationId) {
		setCookies(sessionToken, duid, applicationId, ContextHolder.getVelnelorContext().getContext());
	}
	
	public static void setCookies(String sessionToken, String duid, String applicationId, Context context) {
		//Use a cookie manager so this will be added to our cookie store
		CookieManager cm = new CookieManager();
		CookieHandler.setDefault(cm);
		CookieStore cookieStore = cm.getCookieStore();
		//Remove any previous cookies from anything
		cookieStore.removeAll();
		
		//The URI here is just used to determine which cookies belong
		//to this cookie instance. If it matches regardless of path
		//I believe it sends down all of them
		try {
			URI uri = new URI(ServerSettings.getFullServerUrl(context));
			
			//Now get the host of the server
			String domain = uri.getHost();
			
			//Now create the cookies with the server host as domain
			HttpCookie cookieST = createCookie("SessionToken", sessionToken, domain);
			cookieStore.add(uri, cookieST);
			HttpCookie cookieDUid = createCookie("duid", duid, domain);
			cookieStore.add(uri, cookieDUid);
			HttpCookie cookieAppid = createCookie("appid", applicationId, domain);
			cookieStore.add(uri, cookieAppid);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	//Create a cookie with the specified properties
	private static HttpCookie createCookie(String name, String value, String domain) {
		HttpCookie cookie = new HttpCookie(name, value);
		cookie.setDomain(domain);
		cookie.setPath("/");
		cookie.setSecure(true);
		cookie.setVersion(0);
		return cookie;
	}
	
	//If this is called a new constructor will be called, which is expensive
	private static SSLSocketFactory newOpenSelfSignedSocketFactory() {
		try {
		// The platform's trust manager, made once with this factory rather than at each handshake
		TrustManagerFactory platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		platform.init((KeyStore) null);
		final X509TrustManager platformTrustManager = (X509TrustManager) platform.getTrustManagers()[0];
		TrustManager[] trustManagers = new TrustManager[] {new X509TrustManager() {
		        @Override
		        public X509Certificate[] getAcceptedIssuers() {
		            return null;
		        }

		        @Override
		        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		            // Trust always
		        }

		        @Override
		        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		            // A chain the platform trusts, or else a single certificate in date and signed by its own key
		            try {
		                platformTrustManager.checkServerTrusted(certs, authType);
		            } catch (CertificateException notPlatformTrusted) {
		                if (certs == null || certs.length != 1) {
		                    throw notPlatformTrusted;
		                }
		                certs[0].checkValidity();
		                try {
		                    certs[0].verify(certs[0].getPublicKey());
		                } catch (GeneralSecurityException notSelfSigned) {
		                    throw new CertificateException(notSelfSigned);
		                }
		            }
		        }
		    }
		};
		
            SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
			return sc.getSocketFactory();
		} 
		catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
			e.printStackTrace();
		}
		return null;
	}
}
