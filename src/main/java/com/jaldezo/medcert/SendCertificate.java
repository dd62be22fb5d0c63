/*
 * Sends one SOAP XML request to the certificate web service over HTTPS and returns the response
 * body as a string. The constructor sets up the whole call: the XML payload, the Basic-auth user
 * and password from the Configuration, and the URL, Host header and SOAPAction picked from the
 * environment setting and the action code. submit then needs only the key stream for MyHTTPClient.
 * It posts once per call, reads the whole reply, and logs and rethrows any failure.
 */
package com.jaldezo.medcert;

import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.jaldezo.medcert.utils.Configuration;
import com.jaldezo.medcert.utils.ExceptionHelper;
import com.jaldezo.medcert.utils.MyHTTPClient;
import com.jaldezo.medcert.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class SendCertificate {
	
	/**
	 * The constructor fills username from the nickname, or else from the doctor CF. If both are
	 * blank it stays null, and submit treats the credentials as missing.
	 */
	private String username, password;
	
	private Configuration config;
	
	/* I parametri dell'http da utilizzare */
	public static final int TYPE_CERTIFICATO = 1;
	public static final int TYPE_INTERROGAZIONE_LAVORATORE = 2;
	public static final int TYPE_RETTIFICA = 3;
	public static final int TYPE_ANNULLAMENTO = 4;
	public static final int TYPE_LIST = 5;
	private static final String HTTPS_TEST_URL = "https://certservicetest.sanita.finanze.it/CertServiceWeb/CertificatiMedici";
	private static final String TEST_HOSTNAME = "certservicetest.sanita.finanze.it";
	private static final String HTTPS_PROD_URL = "https://certservice.sanita.finanze.it/CertServiceWeb/CertificatiMedici";
	private static final String PROD_HOSTNAME = "certservice.sanita.finanze.it";
	private static final String SOAPACTION_INTLAV="\"http://ws.cert.sanita.finanze.it/InterrogazioneLavoratore\"";
	private static final String SOAPACTION_INVIO="\"http://ws.cert.sanita.finanze.it/InviaMalattia\"";
	private static final String SOAPACTION_RETTIFICA="\"http://ws.cert.sanita.finanze.it/RettificaMalattia\"";
	private static final String SOAPACTION_ANNULLAMENTO="\"http://ws.cert.sanita.finanze.it/AnnullaMalattia\"";
	private static final String SOAPACTION_LIST="\"http://ws.cert.sanita.finanze.it/RicercaMalattia\"";
	
	private String xmlRequest;
	private String wsUrl;
	private String action;
	private String hostname;
	
	public SendCertificate(int wsaction, String xmlString, Configuration conf) {
		this.xmlRequest = xmlString;

		if (StringUtils.isNotBlank(conf.getNickname())){
			this.username = conf.getNickname();
		}else if (StringUtils.isNotBlank(conf.getDoctorCF())){
			this.username = conf.getDoctorCF();			
		}
		
		this.password = conf.getTSPassword();
		
		this.config = conf;
		
		// Only WSTYPE_PROD selects the production host and URL; any other value, null included,
		// goes to the test service. Both branches map action codes the same way.
		if (Configuration.WSTYPE_PROD.equals(this.config.getWsType())){
			this.hostname = PROD_HOSTNAME;
			this.wsUrl = HTTPS_PROD_URL;
			// Codes 1 to 5 pick the SOAPAction; for example TYPE_RETTIFICA (3) gives the
			// RettificaMalattia action. Any other code leaves action null.
			if (TYPE_CERTIFICATO == wsaction){
				this.action = SOAPACTION_INVIO;
			}else if (TYPE_INTERROGAZIONE_LAVORATORE == wsaction){
				this.action = SOAPACTION_INTLAV;
			}else if (TYPE_RETTIFICA == wsaction) {
				this.action = SOAPACTION_RETTIFICA;
			}else if (TYPE_ANNULLAMENTO == wsaction) {
				this.action = SOAPACTION_ANNULLAMENTO;
			}else if (TYPE_LIST == wsaction) {
				this.action = SOAPACTION_LIST;
			}
		}else{
			this.hostname = TEST_HOSTNAME;
			this.wsUrl = HTTPS_TEST_URL;
			if (TYPE_CERTIFICATO == wsaction){
				this.action = SOAPACTION_INVIO;
			}else if (TYPE_INTERROGAZIONE_LAVORATORE == wsaction){
				this.action = SOAPACTION_INTLAV;
			}else if (TYPE_RETTIFICA == wsaction) {
				this.action = SOAPACTION_RETTIFICA;
			}else if (TYPE_ANNULLAMENTO == wsaction) {
				this.action = SOAPACTION_ANNULLAMENTO;
			}else if (TYPE_LIST == wsaction) {
				this.action = SOAPACTION_LIST;
			}
		}
	}
	
	public String submit(InputStream iskey) throws Exception {
		String result = null;
		InputStream is = null;
		
		try {

			// If an Android context is available, missing credentials are only reported with a
			// short toast, and submit returns null without any network call. Without a context, an
			// exception is thrown.
			if (StringUtils.isEmpty(this.username)||StringUtils.isEmpty(this.password)){
				if (this.config != null && this.config.getContext() != null){
					Toast.makeText(this.config.getContext(), this.config.getContext().getResources().getString(R.string.emptyCredentials), Toast.LENGTH_SHORT).show();
				}else{
					// The handler below catches this exception, logs it and rethrows it to the
					// caller.
					throw new RuntimeException("Utente o password di comunicazione non configurati");
				}
			}else{
				
				//	Create an instance of HttpClient.
			    DefaultHttpClient client = new MyHTTPClient(iskey, 443);
			    
				// The request goes to the URL chosen in the constructor, through the client built
				// from the key stream on port 443.
				HttpPost httppost = new HttpPost(this.wsUrl);
				
		        // Request parameters and other properties. 		        
				httppost.setHeader("Accept-Encoding","gzip,deflate");
		        httppost.setHeader("Content-Type","text/xml;charset=UTF-8");
		        httppost.setHeader("SOAPAction", this.action);
		        httppost.setHeader("User-Agent", "Jakarta Commons-HttpClient/3.1");
		        // The Basic-auth value is the Base64 of user:password. NO_WRAP keeps line breaks
		        // out of the encoding, which would otherwise end up inside the header.
		        byte[] b64 = Base64.encode((this.username + ":" + this.password).getBytes(),Base64.NO_WRAP);
		        String enc = new String(b64);
		        httppost.setHeader("Authorization", "Basic " + enc);
		        httppost.setHeader("Host",this.hostname);		        
		        
		        //Execute and get the response.
				StringEntity tmp = new StringEntity(this.xmlRequest,"UTF-8");
				tmp.setContentType("text/xml");
				
				httppost.setEntity(tmp);
		        
				// This is a single blocking POST. The response stream is then read in full as
				// UTF-8.
				HttpResponse response = client.execute(httppost);
			    HttpEntity entity = response.getEntity();
			    is = entity.getContent();	// istanzio un input stream
			    BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),4800);
			    StringBuffer sb = new StringBuffer();
			    
			    String line;
			    // readLine drops line terminators, so a multi-line reply comes back joined into
			    // one line.
			    for (;;) {
			    	line = reader.readLine();
			    	if (line == null) break;
			    	sb.append(line);
			    }
			    reader.close();
			    result = sb.toString();
			    
			}
			return result;
			
		} catch(Exception e)  {	
			// Generazione eccezione
			Log.e("MedCert",ExceptionHelper.stackTraceToString(e));
			// Every failure, including the missing-credentials exception, is logged with its stack
			// trace and then passed on unchanged.
			throw e;
		} 
	
	}

}
