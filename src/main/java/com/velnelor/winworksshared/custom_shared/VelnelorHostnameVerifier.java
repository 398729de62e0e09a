package com.velnelor.winworksshared.custom_shared;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class VelnelorHostnameVerifier implements HostnameVerifier {

	//The host name must match the server's certificate, as the platform's own check requires
	@Override
	public boolean verify(String hostname, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
