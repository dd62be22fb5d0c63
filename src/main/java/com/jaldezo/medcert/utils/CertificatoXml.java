package com.jaldezo.medcert.utils;

import com.jaldezo.medcert.CypherData;
import com.jaldezo.medcert.db.AslData;
import com.jaldezo.medcert.db.CertificatoData;
import com.jaldezo.medcert.db.ProvinciaData;
import com.jaldezo.medcert.db.RegioniData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Builds the SOAP request bodies for the certificate service by filling placeholders in fixed
 * templates. Replies are read with plain string searches rather than an XML parser. Every builder
 * returns null when any step fails.
 */
public class CertificatoXml 
{
	/**
	 * Generazione del XML di invio di un certificato
	 *  
	 * @param certificatoData i dati relativi al certificato da inviare
	 * @param keyStorePath the keystore pathname
	 * @param config la configurazione
	 * @return la stringa XML
	 */
	public static String send( CertificatoData certificatoData, String keyStorePath, Configuration config )
	{
		// Partenza da uno scheletro XML
		String template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:cert=\"http://cert.sanita.finanze.it/\">" +
                " <soapenv:Header/> <soapenv:Body>" + 
                "  <cert:invioMalattiaRequest>" +
                "\t\t<medico>" +
                "\t\t\t<pincode>#PINCODE</pincode>" +
                "\t\t\t<codiceFiscale>#CFCODE</codiceFiscale>" +
                "\t\t\t<codiceRegione>#CODREG</codiceRegione>" +
                "\t\t\t<codiceAsl>#CODASL</codiceAsl>" +
                "\t\t</medico>" +
                "\t\t<lavoratore>" +
                "\t\t\t<codiceFiscale>#CODFIS</codiceFiscale>" +
                "\t\t</lavoratore>" +
                "\t\t<residenza>" +
                "\t\t\t<via>#RESVIA</via>" +
                "\t\t\t<civico>#RESCIV</civico>" +
                "\t\t\t<cap>#RESCAP</cap>" +
                "\t\t\t<comune>#RESCOMUNE</comune>" +
                "\t\t\t<provincia>#RESPROV</provincia>" +
                "\t\t</residenza>" +
                "\t\t<reperibilita>" +
                "\t\t\t<cognome>#REPCOGNOME</cognome>" +
                "\t\t\t<indirizzo>" +
                "\t\t\t\t<via>#REPVIA</via>" +
                "\t\t\t    <civico>#REPCIV</civico>" +
                "\t\t\t\t<cap>#REPCAP</cap>" +
                "\t\t\t\t<comune>#REPCOMUNE</comune>" +
                "\t\t\t\t<provincia>#REPPROV</provincia>" +
                "\t\t\t</indirizzo>" +
                "\t\t</reperibilita>" +
                "\t\t<malattia>" +
                "         <ruoloMedico>#RUOLO</ruoloMedico>" +
                "\t\t\t<dataRilascio>#DATRIL</dataRilascio>" +
                "\t\t\t<dataInizio>#DATINI</dataInizio>" +
                "\t\t\t<dataFine>#DATFIN</dataFine>" +
                "\t\t\t<visita>#VISITA</visita>" +
                "\t\t\t<tipoCertificato>#TIPCER</tipoCertificato>" +
                "         <diagnosi>" +
                "               <codiceDiagnosi>#CODDIA</codiceDiagnosi>" +
                "               <noteDiagnosi>#NOTDIA</noteDiagnosi>" +
                "         </diagnosi>" + 
                "\t\t\t<giornataLavorata>#LAVORATA</giornataLavorata>" +
                "\t\t\t<trauma>#TRAUMA</trauma>" +
                "\t\t\t<agevolazioni>#AGEVOLAZIONI</agevolazioni>" +
                "\t\t</malattia>" +
                "\t </cert:invioMalattiaRequest>" +
                " </soapenv:Body></soapenv:Envelope>";
		
		// Built outside the try, so an exception from the constructor reaches the caller instead
		// of producing a null result.
		CypherData crypto = new CypherData(certificatoData.pinCode, certificatoData.codiceFiscale);
		
		try
		{
			crypto.submit(keyStorePath);
			
			// Pin/Codice fiscale Medico
			if( certificatoData.pinCode.length() == 10 )
			{
				// With exactly 10 characters, the encoded pin goes into pincode and the doctor's
				// codiceFiscale element is dropped. Any other length sends pinCode unencoded as
				// the doctor's codiceFiscale and drops pincode. The lavoratore codiceFiscale uses
				// #CODFIS, so neither removal touches it.
				template = template.replaceFirst("#PINCODE", escapeXml(crypto.getEncodedPin()));
				template = template.replaceFirst("<codiceFiscale>#CFCODE</codiceFiscale>", " ");
			}
			else
			{
				template = template.replaceFirst("#CFCODE", escapeXml(certificatoData.pinCode));		
				template = template.replaceFirst("<pincode>#PINCODE</pincode>", " ");
			}
			
			// Codice regione/ASL
			template = template.replaceFirst("#CODREG", escapeXml(certificatoData.codeRegione) );
			template = template.replaceFirst("#CODASL", escapeXml(certificatoData.codeAsl));
	
			// Codice fiscale lavoratore codificato
			template = template.replaceFirst("#CODFIS", escapeXml(crypto.getEncodedCf()));
			
			// Residenza
			template = template.replaceFirst("#RESVIA", escapeXml(certificatoData.residenzaVia) );
			template = template.replaceFirst("#RESCIV", escapeXml(certificatoData.residenzaCivico));
			template = template.replaceFirst("#RESCAP", escapeXml(certificatoData.residenzaCap));
			template = template.replaceFirst("#RESCOMUNE", escapeXml(certificatoData.residenzaComune));
			// The cast turns a non-String province code into ClassCastException, which ends in a
			// null result.
			template = template.replaceFirst("#RESPROV", escapeXml((String) ProvinciaData.getCodeFromItem(certificatoData.residenzaProv)) );
			
			// Reperibilita
			if( StringUtils.isNotBlank(certificatoData.reperibilitaCognome))
			{
				template = template.replaceFirst("#REPCOGNOME", escapeXml(certificatoData.reperibilitaCognome));
				template = template.replaceFirst("#REPVIA", escapeXml(certificatoData.reperibilitaVia) );
				template = template.replaceFirst("#REPCIV", escapeXml(certificatoData.reperibilitaCivico));
				template = template.replaceFirst("#REPCAP", escapeXml(certificatoData.reperibilitaCap));
				template = template.replaceFirst("#REPCOMUNE", escapeXml(certificatoData.reperibilitaComune));
				template = template.replaceFirst("#REPPROV", escapeXml((String) ProvinciaData.getCodeFromItem(certificatoData.reperibilitaProv)) );
			}
			else
			{
				// Elementi REP non valorizzati: tranciare tutto
				template = template.replaceFirst("<reperibilita>", " ");
				// Each removal pattern includes its placeholder so it matches only inside
				// reperibilita. Residenza uses the same tag names, but its placeholders are
				// already filled, so "<via>#REPVIA</via>" cannot match it. The bare
				// "<reperibilita>", "<indirizzo>" and closing tags occur once in the template.
				template = template.replaceFirst("<cognome>#REPCOGNOME</cognome>", " ");
				template = template.replaceFirst("<indirizzo>", " ");
				template = template.replaceFirst("<via>#REPVIA</via>", " ");
				template = template.replaceFirst("<civico>#REPCIV</civico>", " ");
				template = template.replaceFirst("<cap>#REPCAP</cap>", " ");
				template = template.replaceFirst("<comune>#REPCOMUNE</comune>", " ");
				template = template.replaceFirst("<provincia>#REPPROV</provincia>", " ");
				template = template.replaceFirst("</indirizzo>", " ");
				template = template.replaceFirst("</reperibilita>", " ");
			}

			// Ruolo del medico
			template = template.replaceFirst("#RUOLO", escapeXml(certificatoData.ruoloMedico.substring(0, 1)) );
			
			// Date
			template = template.replaceFirst("#DATRIL", escapeXml(DateUtils.formatAsDate(DateUtils.getDateFromInputField(certificatoData.dataRilascio))) );
			template = template.replaceFirst("#DATINI", escapeXml(DateUtils.formatAsDate(DateUtils.getDateFromInputField(certificatoData.dataInizio))) );
			template = template.replaceFirst("#DATFIN", escapeXml(DateUtils.formatAsDate(DateUtils.getDateFromInputField(certificatoData.dataFine))) );
	
			// Tipo di visita (primo carattere)
			template = template.replaceFirst("#VISITA", escapeXml(certificatoData.visita.substring(0,1)) );
			
			// Tipo di certificato (primo carattere)
			template = template.replaceFirst("#TIPCER", escapeXml(certificatoData.tipo.substring(0, 1)) );
			
			// Codice e note di diagnosi
			if( !StringUtils.isEmpty(certificatoData.codiceDiagnosi))
			{
				template = template.replaceFirst("#CODDIA", escapeXml(certificatoData.codiceDiagnosi) );
			}
			else
			{
				// Replacing the whole element with a space drops it from the message and leaves
				// only whitespace between elements. Every optional field below follows the same
				// rule.
				template = template.replaceFirst("<codiceDiagnosi>#CODDIA</codiceDiagnosi>", " " );
			}
			
			if( !StringUtils.isEmpty(certificatoData.noteDiagnosi))
			{
				template = template.replaceFirst("#NOTDIA", escapeXml(certificatoData.noteDiagnosi) );
			}
			else
			{
				template = template.replaceFirst("<noteDiagnosi>#NOTDIA</noteDiagnosi>", " " );
			}
						
			// Campi opzionali
			if( !StringUtils.isEmpty(certificatoData.giornataLavorata))
			{
				template = template.replaceFirst("#LAVORATA", escapeXml(certificatoData.giornataLavorata) );
			}
			else
			{
				template = template.replaceFirst("<giornataLavorata>#LAVORATA</giornataLavorata>", " " );
			}
	
			if( !StringUtils.isEmpty(certificatoData.trauma))
			{
				template = template.replaceFirst("#TRAUMA", escapeXml(certificatoData.trauma) );			
			}
			else
			{
				template = template.replaceFirst("<trauma>#TRAUMA</trauma>", " " );
			}
			
			if( !StringUtils.isEmpty(certificatoData.agevolazioni))
			{
				// Only the first character of agevolazioni is sent. The isEmpty check keeps
				// substring from failing on an empty value.
				template = template.replaceFirst("#AGEVOLAZIONI", escapeXml(certificatoData.agevolazioni.substring(0, 1)) );
			}
			else
			{
				template = template.replaceFirst("<agevolazioni>#AGEVOLAZIONI</agevolazioni>", " " );
			}
		}
		catch(Exception e)
		{	
			// Any failure in the try yields null and stores the exception message in
			// certificatoData. This covers an empty field passed to substring and a non-String
			// province code in the cast.
			template = null;
			if( certificatoData != null )
			{
				certificatoData.setErrori(e.getMessage());
			}
		}		
		
		return template;
	}
	
	/**
	 * Generazione modifica di un certificato
	 * @param certificatoData i dati del certificato da modificare
	 * @return la stringa XML, null in caso di errore
	 */
	public static String modify( CertificatoData certificatoData, String keyStorePath, Configuration config )
	{
		String template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:cert=\"http://cert.sanita.finanze.it/\">" +
			   "   <soapenv:Header/>" + 
			   "   <soapenv:Body>" + 
			   "      <cert:rettificaMalattiaRequest>" + 
			   "         <medico>" + 
			   "            <pincode>#PINCODE</pincode>" + 
			   "            <codiceRegione>#CODREG</codiceRegione>" + 
			   "            <codiceAsl>#CODASL</codiceAsl>" + 
			   "         </medico>" + 
			   "         <lavoratore>" + 
			   "            <codiceFiscale>#CODFIS</codiceFiscale>" +
			   "         </lavoratore>" + 
			   "         <idCertificato>#IDCERT</idCertificato>" + 
			   "         <dataFine>#DATFIN</dataFine>" +
			   "      </cert:rettificaMalattiaRequest>" + 
			   "   </soapenv:Body>" +
			   "</soapenv:Envelope>";

		CypherData crypto = new CypherData(certificatoData.pinCode, certificatoData.codiceFiscale);
		
		try
		{
			crypto.submit(keyStorePath);
			
			// Pin codificato
			template = template.replaceFirst("#PINCODE", escapeXml(crypto.getEncodedPin()) );

			// Codice fiscale codificato
			template = template.replaceFirst("#CODFIS", escapeXml(crypto.getEncodedCf()) );
			
			// Codice regiona e ASL
			template = template.replaceFirst("#CODREG", escapeXml(RegioniData.getCodeFromItem(config.getRegione()).toString()) );
			// Unlike send, region and ASL codes come from the configuration lookups. A null lookup
			// result makes toString throw, and the method returns null.
			template = template.replaceFirst("#CODASL", escapeXml(AslData.getCodeFromItem(config.getAsl()).toString()) );
	
			// Codice del certificato
			template = template.replaceFirst("#IDCERT", escapeXml(certificatoData.codice) );
	
			template = template.replaceFirst("#DATFIN", escapeXml(DateUtils.formatAsDate(DateUtils.getDateFromInputField(certificatoData.dataFine))) );
		}
		catch(Exception e)
		{	
			// A failure returns null without recording any error, unlike send. remove and list do
			// the same.
			template = null;
		}		

		return template;

	}
	
	/**
	 * Generazione annullamento di un certificato
	 * @param certificatoData i dati del certificato da annullare
	 * @return la stringa XML, null in caso di errore
	 */
	public static String remove( CertificatoData certificatoData, String keyStorePath, Configuration config  )
	{
		String template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:cert=\"http://cert.sanita.finanze.it/\">" +
			   "   <soapenv:Header/>" + 
			   "   <soapenv:Body>" + 
			   "      <cert:annullamentoMalattiaRequest>" + 
			   "         <medico>" + 
			   "            <pincode>#PINCODE</pincode>" + 
			   "            <codiceRegione>#CODREG</codiceRegione>" + 
			   "            <codiceAsl>#CODASL</codiceAsl>" + 
			   "         </medico>" + 
			   "         <lavoratore>" + 
			   "            <codiceFiscale>#CODFIS</codiceFiscale>" +
			   "         </lavoratore>" + 
			   "         <idCertificato>#IDCERT</idCertificato>" + 
			   "      </cert:annullamentoMalattiaRequest>" + 
			   "   </soapenv:Body>" +
			   "</soapenv:Envelope>";

		CypherData crypto = new CypherData(certificatoData.pinCode, certificatoData.codiceFiscale);

		try
		{
			crypto.submit(keyStorePath);
			
			// Pin codificato
			template = template.replaceFirst("#PINCODE", escapeXml(crypto.getEncodedPin()) );

			// Codice regiona e ASL
			template = template.replaceFirst("#CODREG", escapeXml(RegioniData.getCodeFromItem(config.getRegione()).toString()) );
			template = template.replaceFirst("#CODASL", escapeXml(AslData.getCodeFromItem(config.getAsl()).toString()) );

			
			// Codice fiscale codificato
			template = template.replaceFirst("#CODFIS", escapeXml(crypto.getEncodedCf()) );
	
			// Codice del certificato
			template = template.replaceFirst("#IDCERT", escapeXml(certificatoData.codice) );
		}
		catch(Exception e)
		{	
			template = null;
		}		
	
		return template;  
	}
	
	/**
	 * Prepara un valore testuale per l'inserimento nello scheletro XML
	 * @param value il valore
	 * @return il valore con i caratteri speciali XML codificati, utilizzabile come sostituzione
	 */
	private static String escapeXml( String value )
	{
		// Ampersand must be escaped first, or the "&" in the entities added by the later
		// replacements would be escaped again, turning "<" into "&amp;lt;" instead of "&lt;". A
		// null value throws NullPointerException, which the builders catch and turn into a null
		// result.
		String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
		// Each escaped value is used as a replaceFirst replacement, where "$" and "\" are special:
		// unquoted, "50$" would throw IllegalArgumentException and "$1" would be read as a group
		// reference.
		return Matcher.quoteReplacement(escaped);
	}
	
	/**
	 * Recupero di un substring
	 * @param message il messaggio
	 * @param start il pattern di inizio
	 * @param end il pattern di fine
	 * @return la stringa
	 */
	private static String getValue( String message, String start, String end )
	{
		String ret = null;
		
		// Only the first occurrence of each marker counts, so callers split the message to reach
		// later ones. Example: message "<a>x</a>" with start "<a>" and end "</a>" gives startIndex
		// 0, endIndex 4 and substring(3, 4) = "x". Returns null when either marker is missing. If end comes
		// before start, substring throws StringIndexOutOfBoundsException.
		int startIndex = message.indexOf(start);
		int endIndex = message.indexOf(end);
		if( startIndex >= 0 && endIndex >= 0 )
		{
			ret = message.substring(startIndex + start.length(), endIndex);
		}
		
		return ret;
	}
	
	/**
	 * Search dates are inserted as given, without DateUtils conversion, and each blank one drops
	 * its element.
	 */
	public static String list( CriteriaData criteriaData, String keyStorePath, Configuration config )
	{
		String template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:cert=\"http://cert.sanita.finanze.it/\">" +
			   "   <soapenv:Header/>" + 
			   "   \t<soapenv:Body>" + 
			   "      <cert:ricercaMalattiaRequest>" + 
			   "         <medico>" + 
			   "            <pincode>#PINCODE</pincode>" + 
			   "            <codiceRegione>#CODREG</codiceRegione>" + 
			   "            <codiceAsl>#CODASL</codiceAsl>" +
			   "         </medico>" + 
			   "         <lavoratore>" + 
			   "            <codiceFiscale>#CODFIS</codiceFiscale>" + 
			   "         </lavoratore>" + 
			   "         <dataInizioRicerca>#DATINIZIO</dataInizioRicerca>" + 
			   "         <dataFineRicerca>#DATFINE</dataFineRicerca>" + 
			   "      </cert:ricercaMalattiaRequest>" + 
			   "   \t</soapenv:Body>" +
			   "   </soapenv:Envelope>";

		CypherData crypto = new CypherData(criteriaData.pinCode, criteriaData.codiceFiscale);
		
		try
		{
			crypto.submit(keyStorePath);
			
			// Pin codificato
			template = template.replaceFirst("#PINCODE", escapeXml(crypto.getEncodedPin()) );

			// Codice fiscale codificato
			template = template.replaceFirst("#CODFIS", escapeXml(crypto.getEncodedCf()) );
			
			// Codice regiona e ASL
			template = template.replaceFirst("#CODREG", escapeXml(RegioniData.getCodeFromItem(config.getRegione()).toString()) );
			template = template.replaceFirst("#CODASL", escapeXml(AslData.getCodeFromItem(config.getAsl()).toString()) );

			// Date di ricerca
			if( StringUtils.isNotBlank(criteriaData.dataInizio) )
			{
				// Date di ricerca valorizzate
				template = template.replaceFirst("#DATINIZIO", escapeXml(criteriaData.dataInizio));
			}
			else
			{
			   // Non vi sono a date: tronco tutto
				template = template.replaceFirst("<dataInizioRicerca>#DATINIZIO</dataInizioRicerca>", " ");
			}
			
			if( StringUtils.isNotBlank(criteriaData.dataFine) )
			{
				// Date di ricerca valorizzate
				template = template.replaceFirst("#DATFINE", escapeXml(criteriaData.dataFine) );

			}
			else
			{
			   // Non vi sono a date: tronco tutto
				template = template.replaceFirst("<dataFineRicerca>#DATFINE</dataFineRicerca>", " ");
			}
		}
		catch(Exception e)
		{	
			template = null;
		}		

		return template;

	}
	
	/**
	 * Parsing della risposta da certificato inviato. Se risposta OK, ricavare dati
	 * @param xml la stringa XML da parsare.
	 * @param certificatoData Il WS "restituisce" qui il riferimento al certificato inviato.
	 * @return true se l'invio e' andato a buon fine, false altrimenti
	 */
	public static boolean parseSendResponse( String xml, CertificatoData certificatoData )
	{
		boolean ret = false;
		
		if( StringUtils.isNotBlank(xml) )
		{
			// This is a substring test over the whole reply, so "ricevutaOk" anywhere in it counts
			// as success. "ricevutaNonOk" does not contain "ricevutaOk", so the order of the
			// branches does not matter.
			if( xml.contains("ricevutaOk") )
			{
				// Recuperare data ricezione e codice (id) certificato
				certificatoData.dataRicezione = getValue(xml, "<dataRicezione>", "</dataRicezione>");
				
				// Serve solo il giorno, non l'ora T..Z
				if( certificatoData.dataRicezione.contains("T") )
				{
					// Keeps the text before the first "T", which is the date part of a date-time
					// value, and passes it to DateUtils.reverseDate. A value without "T" is kept
					// as received. An OK reply is expected to carry <dataRicezione>; a null from
					// getValue would make the contains call throw.
					certificatoData.dataRicezione = certificatoData.dataRicezione.substring(0, certificatoData.dataRicezione.indexOf("T"));				
					certificatoData.dataRicezione = DateUtils.reverseDate(certificatoData.dataRicezione);
				}
				
				certificatoData.codice = getValue(xml, "<idCertificato>", "</idCertificato>" );
				ret = true;
			}
			else if( xml.contains("ricevutaNonOk"))
			{
				String dettaglio = getValue(xml, "<ricevutaNonOk>", "</ricevutaNonOk>");
				if( dettaglio != null )
				{
					// Scodare tutti gli errori
					certificatoData.resetErrori();
					// Splitting on "<errore>" puts each error's fields in a piece of its own,
					// because getValue sees only the first occurrence. The first piece holds the
					// text before the first error. If it has none of the three fields, the null
					// check skips it. A missing field still prints as "null", as in "105 - null -
					// text".
					String errori[] = dettaglio.split("<errore>");
					for (String e : errori) 
					{
							String tipo = getValue(e, "<tipoErrore>", "</tipoErrore>");
							String sezione = getValue(e, "<sezioneErrata>", "</sezioneErrata>");
							String descr = getValue(e, "<descrizione>", "</descrizione>");
							
							if( tipo != null || sezione != null || descr != null)
							{
								certificatoData.addErrore(tipo + " - " + sezione + " - " + descr );
							}
					}
				}
			}
			else
			{
				// Errori inaspettati
				certificatoData.resetErrori();
				// Falls back to the whole reply when there is no SOAP faultstring, so the error
				// always carries some text.
				String errore = getValue(xml, "<faultstring>", "</faultstring>");
				if( errore == null )
				{
					errore = xml;
				}
				certificatoData.addErrore("Errore inaspettato: " + errore );
			}
		}
		return ret;
	}
	
	/**
	 * Parsing della risposta da certificato modificato. Se risposta OK, ricavare dati
	 * @param xml la stringa XML da parsare.
	 * @param certificatoData Il WS "restituisce" qui il riferimento al certificato inviato.
	 * @return true se l'invio e' andato a buon fine, false altrimenti
	 */
	public static boolean parseModifyResponse( String xml, CertificatoData certificatoData )
	{
		boolean ret = false;
		
		if( StringUtils.isNotBlank(xml) )
		{
			if( xml.contains("ricevutaOk") )
			{
				// Recuperare data ricezione e codice (id) certificato
				certificatoData.dataRicezione = getValue(xml, "<dataRicezione>", "</dataRicezione>");
				
				// Data della modifica del certificato, dd-MM-yyyy come le altre date
				certificatoData.dataRettifica = DateUtils.reverseDate(DateUtils.getDate());
				
				// Serve solo il giorno, non l'ora T..Z
				if( certificatoData.dataRicezione.contains("T") )
				{
					// Same date trimming as in parseSendResponse.
					certificatoData.dataRicezione = certificatoData.dataRicezione.substring(0, certificatoData.dataRicezione.indexOf("T"));				
					certificatoData.dataRicezione = DateUtils.reverseDate(certificatoData.dataRicezione);
				}
				
				// Overwritten with the reply's id, and becomes null if the reply has no
				// <idCertificato>.
				certificatoData.codice = getValue(xml, "<idCertificato>", "</idCertificato>" );
				
				ret = true;
			}
			else if( xml.contains("ricevutaNonOk"))
			{
				String dettaglio = getValue(xml, "<ricevutaNonOk>", "</ricevutaNonOk>");
				if( dettaglio != null )
				{
					// Scodare tutti gli errori
					certificatoData.resetErrori();
					// Same per-error splitting as in parseSendResponse.
					String errori[] = dettaglio.split("<errore>");
					for (String e : errori) 
					{
							String tipo = getValue(e, "<tipoErrore>", "</tipoErrore>");
							String sezione = getValue(e, "<sezioneErrata>", "</sezioneErrata>");
							String descr = getValue(e, "<descrizione>", "</descrizione>");
							
							if( tipo != null || sezione != null || descr != null)
							{
								certificatoData.addErrore(tipo + " - " + sezione + " - " + descr );
							}
					}
				}
			}
			else
			{
				// Errori inaspettati
				certificatoData.resetErrori();
				String errore = getValue(xml, "<faultstring>", "</faultstring>");
				if( errore == null )
				{
					errore = xml;
				}
				certificatoData.addErrore("Errore inaspettato: " + errore );
			}
		}
		return ret;
	}
	
	/**
	 * Parsing della risposta dall'annullamento. Se risposta OK, ricavare dati
	 * @param xml la stringa da parsare
	 * @param certificatoData il riferimento al certificato cancellato
	 * @return true se annullamento andato a buon fine, false altrimenti
	 */
	public static boolean parseRemoveResponse( String xml, CertificatoData certificatoData )
	{
		boolean ret = false;
		
		if( StringUtils.isNotBlank(xml) )
		{
			if( xml.contains("ricevutaOk") )
			{				
				// Recuperare data ricezione e id di annullamento
				certificatoData.dataRicezione = getValue(xml, "<dataRicezione>", "</dataRicezione>");
				if( certificatoData.dataRicezione.contains("T") )
				{
					certificatoData.dataRicezione = certificatoData.dataRicezione.substring(0, certificatoData.dataRicezione.indexOf("T"));				
					certificatoData.dataRicezione = DateUtils.reverseDate(certificatoData.dataRicezione);
				}
				certificatoData.codiceAnnullamento = getValue(xml, "<idAnnullamento>", "</idAnnullamento>" );
								
				ret = true;
			}
			else if( xml.contains("ricevutaNonOk"))
			{
				String dettaglio = getValue(xml, "<ricevutaNonOk>", "</ricevutaNonOk>");
				if( dettaglio != null )
				{
					// Scodare tutti gli errori
					certificatoData.resetErrori();
					String errori[] = dettaglio.split("<errore>");
					for (String e : errori) 
					{
							String tipo = getValue(e, "<tipoErrore>", "</tipoErrore>");
							String sezione = getValue(e, "<sezioneErrata>", "</sezioneErrata>");
							String descr = getValue(e, "<descrizione>", "</descrizione>");
							
							if( tipo != null || sezione != null || descr != null)
							{
								certificatoData.addErrore(tipo + " - " + sezione + " - " + descr );
							}
							
							// Errore di tipo 105: l'annullamento e' considerato riuscito
							if( StringUtils.equalsIgnoreCase(tipo, "105"))
							{
								// A piece with type 105 makes the result true, but the loop still
								// runs to the end. All errors, including the 105 one, stay
								// recorded.
								ret = true;
							}
					}
				}
			}
			else
			{
				// Errori inaspettati
				certificatoData.resetErrori();
				// Unlike the other parsers, this records the whole reply without looking for a
				// faultstring.
				certificatoData.addErrore("Errore inaspettato: " + xml );
			}
		}
		
		return ret;
	}
	
	/**
	 * Routine con funzione codificatrice di date con parametri i token di inizio e fine
	 * @param x la parte xml da rielaborare
	 * @param start il token di inizio
	 * @param end il token di fine
	 * @return la data codificata
	 */
	private static String manageData( String x, String start, String end )
	{
		// start and end must both be present, since a null from getValue makes contains throw.
		String valore = getValue(x, start, end );
		
		//Serve solo il giorno, non l'ora T..Z
		if( valore.contains("T") )
		{
			valore = valore.substring(0, valore.indexOf("T"));				
			valore = DateUtils.reverseDate(valore);
		}
		
		return valore;
	}
	
	/**
	 * Parsing della risposta della lista certificati
	 * @param xml la stringa XML da parsare
	 * @param list la lista in cui inserire i certificati, oppure un certificato
	 * contenente i messaggi di errore
	 * @return true se la risposta e' OK, false altrimenti
	 */
	public static boolean parseListResponse( String xml, List<CertificatoData> list )
	{
		boolean ret = false;
		
		if( list == null )
		{
			// A null list is replaced by a local one, so the entries added here never reach the
			// caller. Only the return value is meaningful then.
			list = new ArrayList<CertificatoData>();
		}
		
		if( StringUtils.isNotBlank(xml))
		{
			if( xml.contains("ricevutaOk") )
			{
				// Lista certificati: the first piece is the reply's header, before any certificate
				String certificati[] = xml.split("<datiCertificato");
				// An OK reply is true, with or without certificates in it.
				ret = true;
				for (int i = 1; i < certificati.length; i++)
				{
					String part = certificati[i];
					CertificatoData certificato = new CertificatoData();
					
					// Date a parte
					certificato.dataRicezione = manageData(part, "<dataRicezione>", "</dataRicezione>");
					certificato.dataRilascio = manageData(part, "<dataRilascio>", "</dataRilascio>");
					certificato.dataInizio = manageData(part, "<dataInizio>", "</dataInizio>");
					certificato.dataFine = manageData(part, "<dataFine>", "</dataFine>");

					// Dati di certificato
					certificato.codice = getValue(part, "<idCertificato>", "</idCertificato>" );
					certificato.visita = getValue(part, "<visita>", "</visita>" );
					certificato.trauma = getValue(part, "<trauma>", "</trauma>" );
					certificato.agevolazioni = getValue(part, "<agevolazioni>", "</agevolazioni>" );
					certificato.giornataLavorata = getValue(part, "<giornataLavorata>", "</giornataLavorata>" );
					certificato.tipo = getValue(part, "<tipoCertificato>", "</tipoCertificato>" );
					certificato.codiceAnnullamento = getValue(part, "<annullato>", "</annullato>" );

					// Inserimento in lista
					list.add(certificato);
				}
			}
			else if( xml.contains("ricevutaNonOk"))
			{
				String dettaglio = getValue(xml, "<ricevutaNonOk>", "</ricevutaNonOk>");
				if( dettaglio != null )
				{
					// On a rejected search the list gets one extra entry that holds only errors
					// and no certificate data, and the result stays false.
					CertificatoData certificato = new CertificatoData();
					
					// Create un certificato "finto" e attraverso vari split vedere di ricostruire il messaggio
					certificato.resetErrori();
					String errori[] = dettaglio.split("<errore>");
					for (String e : errori) 
					{
							String tipo = getValue(e, "<tipoErrore>", "</tipoErrore>");
							String sezione = getValue(e, "<sezioneErrata>", "</sezioneErrata>");
							String descr = getValue(e, "<descrizione>", "</descrizione>");
							
							if( tipo != null || sezione != null || descr != null)
							{
								certificato.addErrore(tipo + " - " + sezione + " - " + descr );
							}
					}
					
					list.add(certificato);
				}
			}
			else
			{
				// Errori inaspettati: da inserire come riga dentro la lista
				CertificatoData certificato = new CertificatoData();

				certificato.resetErrori();
				String errore = getValue(xml, "<faultstring>", "</faultstring>");
				if( errore == null )
				{
					errore = xml;
				}
				certificato.addErrore("Errore inaspettato: " + errore );
				
				list.add(certificato);
			}
		}
		
		return ret;
	}
	
	/**
	 * Parsing per recupero del messaggio informativo (ricevutaInfo)
	 * @param xml la stringa XML da parsare
	 * @return l'ultimo messaggio trovato, null se assente
	 */
    public static String getMessage( String xml )
    {
        String msg = null;
        
        // xml must not be null, because contains is called on it directly.
        if( xml.contains("ricevutaInfo"))
        {
            String dettaglio = getValue(xml, "<info>", "</info>");
            if( dettaglio != null )
            {
                // getValue already stops at the first "</info>", so tokens has more than one piece
                // only when "<info>" is nested. msg ends as the last piece.
                String tokens[] = dettaglio.split("<info>");
                for (String part : tokens) 
                {
                    msg = part;
                }
            }
        }
       
        return msg;
    }

}
