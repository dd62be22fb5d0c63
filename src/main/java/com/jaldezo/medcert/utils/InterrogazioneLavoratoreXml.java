/*
 * Builds a SOAP request for a worker query by replacing #-prefixed tokens in a fixed template with
 * values encoded by CypherData and with region and ASL codes looked up from the Configuration. Any
 * failure while filling the template makes send return null instead of XML. parseSendResponse
 * reads the reply with plain substring searches, not an XML parser. On a "ricevutaOk" reply it
 * copies the name fields into the CertificatoData; otherwise it builds an error string.
 */
package com.jaldezo.medcert.utils;

import com.jaldezo.medcert.CypherData;
import com.jaldezo.medcert.db.AslData;
import com.jaldezo.medcert.db.CertificatoData;
import com.jaldezo.medcert.db.RegioniData;

public class InterrogazioneLavoratoreXml {

	public InterrogazioneLavoratoreXml()
	{
	}
	
	public static String send(String codiceFiscale, Configuration config, String keystorePath)
	{
		String sendCertXml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:cert=\"http://cert.sanita.finanze.it/\">" +
				"   <soapenv:Header/>" +
				"   <soapenv:Body>" +
				"      <cert:interrogazioneLavoratoreRequest>" +
				"         <medico>" +
				"            <pincode>#PINCODE</pincode>" +
				"            <codiceRegione>#CODREG</codiceRegione>" +
				"            <codiceAsl>#CODASL</codiceAsl>" +
				"         </medico>" +
				"         <lavoratore>" +
				"            <codiceFiscale>#CODFIS</codiceFiscale>" +
				"         </lavoratore>" +
				"      </cert:interrogazioneLavoratoreRequest>" +
				"   </soapenv:Body></soapenv:Envelope>";
		
	       // The encoded values are read only after submit(keystorePath) has run on this instance.
	       CypherData cd = new CypherData(config.getPin(), codiceFiscale);
	        
	        try 
	        {       
	                cd.submit(keystorePath);
	                
	                // A 10-character PIN is sent encoded; any other length drops the whole pincode
	                // element. A null PIN throws here and makes the method return null.
	                if(config.getPin().length() == 10)
	                {
		                sendCertXml = sendCertXml.replaceFirst("#PINCODE", cd.getEncodedPin());
	                }
	                else
	                {
	                	sendCertXml = sendCertXml.replaceFirst("<pincode>#PINCODE</pincode>", " ");
	                }
	                
	                sendCertXml = sendCertXml.replaceFirst("#CODFIS", cd.getEncodedCf());
	                // The stored region and ASL are mapped to codes; a failed lookup throws and
	                // makes the method return null.
	                sendCertXml = sendCertXml.replaceFirst("#CODREG", RegioniData.getCodeFromItem(config.getRegione()).toString());
	                sendCertXml = sendCertXml.replaceFirst("#CODASL", AslData.getCodeFromItem(config.getAsl()).toString());
	        } 
	        catch (Exception e1) 
	        {
	                sendCertXml = null;
	        }
		
		return sendCertXml;
	}


	private static String getValue(String input, String startToken, String endToken)
	{
		String ret = null;
		// Takes the text between the first startToken and the first endToken, so "<nome>X</nome>"
		// gives "X"; if either token is missing, it returns null.
		int start = input.indexOf(startToken);
		int end = input.indexOf(endToken);
		
		if(start >= 0 && end >= 0)
		{
			ret = input.substring(start + startToken.length(), end);
		}
		return ret;
	}
	public static String parseSendResponse(String xmlResponse, CertificatoData data)
	{
		String errore = null;
		
		if(StringUtils.isNotBlank(xmlResponse))
		{
			// A success reply fills data.nome and data.cognome and returns null as the error.
			if(xmlResponse.contains("ricevutaOk"))
			{         
				data.nome = getValue(xmlResponse, "<nome>", "</nome>");
				data.cognome = getValue(xmlResponse, "<cognome>", "</cognome>");
			}
			else if(xmlResponse.contains("ricevutaNonOk"))
			{
				String part = getValue(xmlResponse, "<ricevutaNonOk>", "</ricevutaNonOk>");
				
				if(part != null)
				{
					// Splitting on "<errore>" also yields the text before the first error; chunks
					// without any of the three fields are skipped by the null check below.
					String[] errors = part.split("<errore>");
					
					for(String errorLine:errors)
					{
						String tipo = getValue(errorLine, "<tipoErrore>", "</tipoErrore>");
						String sezione = getValue(errorLine, "<sezioneErrata>", "</sezioneErrata>");
						String descr = getValue(errorLine, "<descrizione>", "</descrizione>");
						if(tipo != null || sezione != null || descr != null)
							errore = (errore != null ? errore : "") + tipo + " - " + sezione + " - " + descr;
					}			        
				}
			}
			else
			{
				// Any other reply is reported with its faultstring text when present, or else with
				// the whole response.
				String descr = getValue(xmlResponse, "<faultstring>", "</faultstring>");						
				if(descr != null)
					xmlResponse = descr;
				errore = "Errore inaspettato: " + xmlResponse;	
			}
		}
		return errore;
	}


}
