/*
 * Stand-in for the national certificate web service (CertServiceWeb/CertificatiMedici), which
 * can't be had here. An HTTPS server on 127.0.0.1 (port 443 by default) whose TLS key, tls.p12,
 * names both service hosts; the hosts file beside it points those names at this machine through
 * -Djdk.net.hosts.file. It requires Basic auth, decrypts <pincode> and the worker's
 * <codiceFiscale> with the private key of res/raw/sanitelcf.cer (sanitelcf.p12), checks what it
 * can, keeps the certificates it issues in memory and answers in the shapes that
 * utils/CertificatoXml and utils/InterrogazioneLavoratoreXml read. Workers come from
 * lavoratori.txt. Run it beside the app with: java -cp target/classes certservice.CertService
 */
package certservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class CertService {

	public static final String DIR = "stubs/certservice";
	private static final char[] PASSWORD = "medcert".toCharArray();
	private static final String FISCAL_CODE = "[A-Z]{6}[0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{3}[A-Z]";
	private static CertService shared;

	/** An issued certificate. */
	private static class Issued {
		String codiceFiscale, dataRilascio, dataInizio, dataFine, visita, tipoCertificato, idAnnullamento;
	}

	private final HttpsServer server;
	private final PrivateKey sanitelKey;
	private final Map<String, String[]> workers = new HashMap<String, String[]>();
	private final Map<String, Issued> issued = new LinkedHashMap<String, Issued>();
	private long lastId = 20260000L;

	private List<String[]> errors;

	public CertService(File dir, int port) throws Exception {
		KeyStore sanitel = load(new File(dir, "sanitelcf.p12"));
		sanitelKey = (PrivateKey) sanitel.getKey(sanitel.aliases().nextElement(), PASSWORD);
		for (String line : Files.readAllLines(new File(dir, "lavoratori.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.split(";");
			if (!line.startsWith("#") && fields.length == 3) {
				workers.put(fields[0], new String[] { fields[1], fields[2] });
			}
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(load(new File(dir, "tls.p12")), PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/CertServiceWeb/CertificatiMedici", this::handle);
		server.start();
	}

	/** One server for the whole JVM, started on first use (tests share it). */
	public static synchronized CertService shared() throws Exception {
		if (shared == null) {
			shared = new CertService(new File(DIR), 443);
		}
		return shared;
	}

	public static void main(String[] args) throws Exception {
		new CertService(new File(args.length > 0 ? args[0] : DIR), args.length > 1 ? Integer.parseInt(args[1]) : 443);
		System.out.println("Certificate service stand-in listening on https://127.0.0.1");
	}

	private static KeyStore load(File file) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, PASSWORD);
		}
		return store;
	}

	private synchronized void handle(HttpExchange exchange) {
		int status = 200;
		String body;
		try {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String credentials = auth != null && auth.startsWith("Basic ")
					? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8) : "";
			String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
			action = action.substring(action.lastIndexOf('/') + 1);
			Element request = null;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
				request = firstElement(child(doc.getDocumentElement(), "Body"));
			} catch (Exception e) {
				request = null;
			}
			if (credentials.indexOf(':') < 1 || credentials.endsWith(":")) {
				status = 401;
				body = fault("Autenticazione richiesta");
			} else if (request == null) {
				status = 500;
				body = fault("Richiesta non leggibile");
			} else {
				errors = new ArrayList<String[]>();
				String answer = answer(action, request);
				if (answer == null) {
					status = 500;
					body = fault("Operazione sconosciuta: " + action);
				} else {
					body = envelope(errors.isEmpty() ? "<ricevutaOk>" + answer + "</ricevutaOk>" : notOk());
				}
			}
		} catch (Exception e) {
			status = 500;
			body = fault("Errore del servizio: " + e);
		}
		try {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			exchange.close();
		}
	}

	/** The content of ricevutaOk for the action, with errors collected; null for an unknown action. */
	private String answer(String action, Element request) {
		String cf = worker(request);
		Issued known = null;
		if (action.equals("RettificaMalattia") || action.equals("AnnullaMalattia")) {
			known = issued.get(text(request, "idCertificato"));
			if (known == null || !known.codiceFiscale.equals(cf)) {
				error("104", "idCertificato", "Certificato non trovato per il lavoratore");
			} else if (known.idAnnullamento != null) {
				error("105", "idCertificato", "Certificato gia' annullato");
			}
		}
		switch (action) {
		case "InviaMalattia":
			return invio(request, cf);
		case "InterrogazioneLavoratore":
			String[] worker = workers.get(cf);
			if (worker == null && cf != null) {
				error("106", "lavoratore", "Lavoratore non presente in anagrafe");
			}
			return worker == null ? "" : "<lavoratore><cognome>" + worker[0] + "</cognome><nome>" + worker[1] + "</nome></lavoratore>";
		case "RettificaMalattia":
			String dataFine = date(request, "dataFine", "dataFine");
			if (errors.isEmpty() && dataFine != null && dataFine.compareTo(known.dataInizio) < 0) {
				error("103", "dataFine", "Data fine precedente alla data inizio");
			}
			if (errors.isEmpty()) {
				known.dataFine = dataFine;
			}
			return received() + "<idCertificato>" + text(request, "idCertificato") + "</idCertificato>";
		case "AnnullaMalattia":
			if (errors.isEmpty()) {
				known.idAnnullamento = String.valueOf(++lastId);
			}
			return received() + "<idAnnullamento>" + (known != null ? known.idAnnullamento : "") + "</idAnnullamento>";
		case "RicercaMalattia":
			StringBuilder found = new StringBuilder();
			for (Map.Entry<String, Issued> entry : issued.entrySet()) {
				Issued i = entry.getValue();
				if (i.codiceFiscale.equals(cf)) {
					found.append("<datiCertificato><idCertificato>").append(entry.getKey()).append("</idCertificato>")
							.append("<dataRicezione>").append(i.dataRilascio).append("T00:00:00</dataRicezione>")
							.append("<dataRilascio>").append(i.dataRilascio).append("T00:00:00</dataRilascio>")
							.append("<dataInizio>").append(i.dataInizio).append("T00:00:00</dataInizio>")
							.append("<dataFine>").append(i.dataFine).append("T00:00:00</dataFine>")
							.append("<visita>").append(i.visita).append("</visita><tipoCertificato>").append(i.tipoCertificato)
							.append("</tipoCertificato>").append(i.idAnnullamento != null ? "<annullato>" + i.idAnnullamento + "</annullato>" : "")
							.append("</datiCertificato>");
				}
			}
			return found.toString();
		default:
			return null;
		}
	}

	private String invio(Element request, String cf) {
		address(child(request, "residenza"), "residenza");
		Element reperibilita = child(request, "reperibilita");
		if (reperibilita != null) {
			required(reperibilita, "cognome", "reperibilita");
			address(child(reperibilita, "indirizzo"), "reperibilita");
		}
		Element malattia = child(request, "malattia");
		matches(malattia, "ruoloMedico", "[SL]", "malattia");
		matches(malattia, "visita", "[ADP]", "malattia");
		matches(malattia, "tipoCertificato", "[ICR]", "malattia");
		if (text(malattia, "agevolazioni") != null) {
			matches(malattia, "agevolazioni", "[CIT]", "malattia");
		}
		String rilascio = date(malattia, "dataRilascio", "malattia");
		String inizio = date(malattia, "dataInizio", "malattia");
		String fine = date(malattia, "dataFine", "malattia");
		if (inizio != null && fine != null && fine.compareTo(inizio) < 0) {
			error("103", "malattia", "Data fine precedente alla data inizio");
		}
		Element diagnosi = child(malattia, "diagnosi");
		if (text(diagnosi, "codiceDiagnosi") == null && text(diagnosi, "noteDiagnosi") == null) {
			error("102", "diagnosi", "Codice o note di diagnosi obbligatori");
		}
		if (!errors.isEmpty()) {
			return "";
		}
		Issued certificate = new Issued();
		certificate.codiceFiscale = cf;
		certificate.dataRilascio = rilascio;
		certificate.dataInizio = inizio;
		certificate.dataFine = fine;
		certificate.visita = text(malattia, "visita");
		certificate.tipoCertificato = text(malattia, "tipoCertificato");
		String id = String.valueOf(++lastId);
		issued.put(id, certificate);
		return received() + "<idCertificato>" + id + "</idCertificato>";
	}

	private void address(Element address, String section) {
		for (String field : new String[] { "via", "civico", "comune" }) {
			required(address, field, section);
		}
		matches(address, "cap", "[0-9]{5}", section);
		matches(address, "provincia", "[A-Z]{2}", section);
	}

	/** Checks the doctor and returns the worker's decrypted fiscal code (null when it is not there). */
	private String worker(Element request) {
		Element medico = child(request, "medico");
		if (text(medico, "pincode") != null) {
			String pin = decrypt(text(medico, "pincode"), "medico");
			if (pin != null && !pin.matches("[0-9]{10}")) {
				error("101", "medico", "Pincode non valido");
			}
		} else {
			matches(medico, "codiceFiscale", FISCAL_CODE, "medico");
		}
		matches(medico, "codiceRegione", "[0-9]{3}", "medico");
		matches(medico, "codiceAsl", "[0-9]{3}", "medico");
		String cf = decrypt(text(child(request, "lavoratore"), "codiceFiscale"), "lavoratore");
		if (cf != null && !cf.matches(FISCAL_CODE)) {
			error("101", "lavoratore", "Codice fiscale non valido");
		}
		return cf;
	}

	private String decrypt(String base64, String section) {
		if (base64 == null) {
			error("102", section, "Dato cifrato mancante");
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, sanitelKey);
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			error("101", section, "Dato cifrato non decifrabile");
			return null;
		}
	}

	private String date(Element parent, String name, String section) {
		String value = matches(parent, name, "[0-9]{4}-[0-9]{2}-[0-9]{2}", section);
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.setLenient(false);
			format.parse(value);
			return value;
		} catch (Exception e) {
			if (value != null) {
				error("107", section, "Data non valida: " + value);
			}
			return null;
		}
	}

	private String required(Element parent, String name, String section) {
		String value = text(parent, name);
		if (value == null) {
			error("102", section, "Campo obbligatorio mancante: " + name);
		}
		return value;
	}

	private String matches(Element parent, String name, String pattern, String section) {
		String value = required(parent, name, section);
		if (value != null && !value.matches(pattern)) {
			error("107", section, "Valore non ammesso per " + name + ": " + value);
			return null;
		}
		return value;
	}

	private void error(String type, String section, String description) {
		errors.add(new String[] { type, section, description });
	}

	private static String received() {
		return "<dataRicezione>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "</dataRicezione>";
	}

	private String notOk() {
		StringBuilder sb = new StringBuilder("<ricevutaNonOk>");
		for (String[] e : errors) {
			sb.append("<errore><tipoErrore>").append(e[0]).append("</tipoErrore><sezioneErrata>").append(e[1])
					.append("</sezioneErrata><descrizione>").append(escape(e[2])).append("</descrizione></errore>");
		}
		return sb.append("</ricevutaNonOk>").toString();
	}

	private static String envelope(String content) {
		return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<ns2:esito xmlns:ns2=\"http://cert.sanita.finanze.it/\">" + content + "</ns2:esito></soap:Body></soap:Envelope>";
	}

	private static String fault(String message) {
		return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
				+ "<faultcode>soap:Client</faultcode><faultstring>" + escape(message) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The first child element with that local name, or null. */
	private static Element child(Node parent, String name) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The trimmed text of a child element, or null when it is missing or blank. */
	private static String text(Node parent, String name) {
		Element e = child(parent, name);
		String value = e == null ? null : e.getTextContent().trim();
		return value == null || value.isEmpty() ? null : value;
	}
}
