package com.velnelor.winworksshared.custom_shared;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class VelnelorHostnameVerifier implements HostnameVerifier {

	//This function accepts every host name
	@Override
	public boolean verify(String hostname, SSLSession session) {
		//NEED TO DO VERIFICATION
		return true;
	}
}
