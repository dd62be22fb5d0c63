/*
 * Builds and sends SMTP mail through JavaMail: a certificate copy rendered into an HTML template,
 * or a backup mail with file attachments. The constructor copies server, account and sender
 * settings from Configuration into fields, and the setters can change them before a send. Each
 * send method checks recipient, sender and host, builds a new Session from the fields, assembles a
 * multipart MIME message and returns a status string instead of throwing. The static block
 * installs UtlMailContentFactory so the text/html and multipart/mixed parts can be written.
 */
package com.jaldezo.medcert.sendmail;

import com.jaldezo.medcert.db.CertificatoData;
import com.jaldezo.medcert.utils.Configuration;
import com.jaldezo.medcert.utils.DateUtils;
import com.jaldezo.medcert.utils.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class SendMail {

    public static final String NOTHING_TO_SEND = "Nothing to send";

    /**
     * Both send methods return OPERATION_SUCCESSFUL on success and OPERATION_UNSUCCESSFUL when
     * recipient, sender or host is empty; any other return value is the error text of a failed
     * send, so callers compare against these constants.
     */
    public static final String OPERATION_SUCCESSFUL = "Operazione completata";
    public static final String OPERATION_UNSUCCESSFUL = "Operazione non completata";

    // register the content handlers for the MIME types used in the messages
    static {
        // Runs once, when the class is initialized; the activation framework accepts the factory
        // only once per JVM, so if another factory was set first, the call throws an Error and the
        // class fails to initialize.
        DataHandler.setDataContentHandlerFactory(new UtlMailContentFactory());
    }

    /**
     * The port is put straight into the mail.smtp.port property, and Properties rejects a null
     * value, so port must not be null when a send runs.
     */
    private String host;
    private String port;
    private String from;
    private String user;
    private String password;
    /**
     * Intro text placed above the certificate table; when null, createBody puts in a default line
     * naming the doctor.
     */
    private String emailText;
    /**
     * Overwritten by each send before use, so after a send it holds that send's subject.
     */
    private String subject;
    /**
     * Used in the subject, in the body and as mail.smtp.localhost, the name JavaMail gives the
     * server in its greeting; a null value makes props.put throw NullPointerException.
     */
    private String doctorName;
    /**
     * starttls adds mail.smtp.starttls.enable; outAuthentication turns on mail.smtp.auth and
     * supplies user and password through SMTPAuthenticator.
     */
    private boolean starttls;
    private boolean outAuthentication = false;

    public static final String PREFIX_SEPARATOR = ":";

    /**
     * HTML template whose #NAME# markers createBody replaces with certificate fields; each marker
     * occurs once, and a marker that no replace call covers would show up literally in the mail.
     */
    private static String CERTIFICATO_BODY = "<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">"
    +"<tr><b>CERTIFICATO DI MALATTIA TELEMATICO </b>- Copia per il lavoratore<br></tr>"
    +"<tr><br></tr>"
    +"<tr>Protocollo (*) #PROTOCOLLO# Data rilascio #DATARILASCIO#<br></tr>"
    +"<tr>(*) Rettifica del certificato protocollo #PROTORIGINALE# <br></tr>"
    +"<tr><br></tr>"
    +"<tr><br></tr>"
    +"<tr><b>DATI DEL MEDICO</b><br></tr>"
    +"<tr>Cognome e nome #DOTTORE# Cod.Reg. #CODREG# ASL #CODASL#<br></tr>"
    +"<tr><br></tr>"
    +"<tr><br></tr>"
    +"<tr><b>DATI PROGNOSI - DATI DIAGNOSI</b><br></tr>"
    +"<tr>Il lavoratore dichiara di essere ammalato dal #DATAINIZIO# Trattasi di: #TIPOCERT#<br></tr>"
    +"<tr>Viene assegnata prognosi clinica a tutto il  #DATAFINE#<br></tr>"
    +"<tr>Cod. Nosologico #CODNOS# Descrizione #DESNOS#<br></tr>"
    +"<tr>Agevolazioni #AGEVOLAZIONI#<br></tr>"
    +"<tr>Trauma #TRAUMA#<br></tr>"
    +"<tr>Giornata Lavorata #GIORNATALAVORATA#<br></tr>"
    +"<tr><br></tr>"
    +"<tr><br></tr>"
    +"<tr><b>DATI DEL LAVORATORE</b><br></tr>"
    +"<tr><br></tr>"
    +"<tr><i>ANAGRAFICI</i><br></tr>"
    +"<tr>Cognome #COGNOME# Nome #NOME# C.F. #CODICEFISCALE#<br></tr>"
    +"<tr><br></tr>"
    +"<tr><i>RESIDENZA O DOMICILIO ABITUALE</i><br></tr>"
    +"<tr>In via/piazza #DOMICILIOVIA#<br></tr>"
    +"<tr>Comune #DOMICILIOCOMUNE# CAP #DOMICILIOCAP# Provincia #DOMICILIOPROV#<br></tr>"
    +"<tr><br></tr>"
    +"<tr><b>REPERIBILITA' DURANTE LA MALATTIA</b> (dati da indicare solo se diversi da quelli di residenza riportati sopra)<br></tr>"
    +"<tr>Nominativo indicato presso l'abitazione (se diverso dal proprio) #REPERIBILITACOGNOME#<br></tr>"
    +"<tr>In via/piazza  #REPERIBILITAVIA# n. #REPERIBILITACIVICO#<br></tr>"
    +"<tr>Comune  #REPERIBILITACOMUNE# CAP #REPERIBILITACAP# Provincia #REPERIBILITAPROV#<br></tr>"
    +"<tr><br></tr>"
    +"<tr><i>Rilasciato ai sensi del DPCM 26 marzo 2008 e del Dlgs n.150/2009</i><br></tr>"
    +"</table>";

    /**
     * All settings are read from config once here, so a later change in Configuration reaches this
     * object only through the setters or a new instance.
     */
    public SendMail(Configuration config) {
        this.emailText = config.getEmailText();
        this.from = config.getFrom();
        this.host = config.getOutHost();
        this.port = config.getOutPort();
        this.user = config.getUser();
        this.password = config.getPassword();
        this.subject = null;
        this.starttls = config.isStarttls();
        this.doctorName = config.getDoctorName();
        this.outAuthentication = config.isOutAuthentication();
    }

    /**
     * Sends the worker's copy of one certificate to the given address as a single HTML body part;
     * for example, doctor ABC and protocol 123 give the subject "ABC - Certificato medico
     * protocollo n. 123". A NullPointerException from a null port, a null doctor name or a null
     * certificate field read by createBody is not caught.
     */
    public String sendCertificate(String to, CertificatoData certificatoData) {
        String ret = OPERATION_SUCCESSFUL;
        // Checked before anything is built, so an empty recipient, sender or host returns
        // OPERATION_UNSUCCESSFUL without contacting a server.
        if (StringUtils.isEmpty(to) || StringUtils.isEmpty(this.from) ||
            StringUtils.isEmpty(this.host)) {
            ret = OPERATION_UNSUCCESSFUL;
        }
        else {
            // The body is this mail's own, so the configured text stays the intro of the next one.
            String body = createBody(certificatoData, this.doctorName, this.emailText);
            // Stored in the field, so a subject given earlier through setSubject is replaced here.
            this.subject = createSubject(certificatoData, this.doctorName);

            // A copy over the JVM-wide system properties, so entries put here stay with this send.
            Properties props = new Properties(System.getProperties());

            props.put("mail.smtp.host", host);
            props.put("mail.smtp.port", port);
            props.put("mail.smtp.localhost", doctorName);

            // When false, the key is not set here, and a lookup falls through to the system
            // properties that back props as defaults.
            if (this.starttls)
                props.put("mail.smtp.starttls.enable", "true");

            Session session;

            // The flag makes JavaMail log in, and the Authenticator answers with the user and
            // password when it asks; both are needed.
            if (this.outAuthentication) {
                props.put("mail.smtp.auth", "true");

                SMTPAuthenticator auth = new SMTPAuthenticator();

                auth.setCredentials(this.user, this.password);

                // getInstance builds a new Session on each call, unlike getDefaultInstance, so
                // settings changed through the setters apply on the next send.
                session = Session.getInstance(props, auth);
            }
            else
                session = Session.getInstance(props, null);

            try {
                // create a message
                MimeMessage msg = new MimeMessage(session);

                msg.setFrom(new InternetAddress(from));

                // InternetAddress parses the text; a malformed sender or recipient throws
                // AddressException, a MessagingException, whose text becomes the return value.
                InternetAddress[] address = {new InternetAddress(to)};

                msg.setRecipients(Message.RecipientType.TO, address);

                msg.setSubject(this.subject);
                MimeBodyPart messagePart = new MimeBodyPart();

                // ByteArrayDataSource encodes the body with the charset named in the type,
                // ISO-8859-1, which can hold the ì that createBody writes; it may throw
                // IOException.
                messagePart.setDataHandler(
                        new DataHandler(new ByteArrayDataSource(body, "text/html; charset=ISO-8859-1")));

                // A new MimeMultipart has subtype mixed, one of the types UtlMailContentFactory
                // handles.
                Multipart mp = new MimeMultipart();

                mp.addBodyPart(messagePart);

                msg.setContent(mp);
                msg.setSentDate(new Date());

                // Connects, logs in when configured and sends; a failure arrives as
                // MessagingException, often with the underlying server or socket error chained as
                // the next exception.
                Transport.send(msg);

            }
            catch (MessagingException mex){
                StringBuffer msg;
                // The error text is the exception message plus, when present, the chained
                // exception's message and a line separator; without a message, toString supplies
                // the class name instead.
                if (mex.getMessage() != null) {
                    msg = new StringBuffer (mex.getMessage());
                    Exception ex = mex.getNextException();
                    if (ex != null) {
                        msg.append(" " + ex.getMessage() + System.getProperty("line.separator"));
                    }
                }
                else
                    msg = new StringBuffer(mex.toString());

                ret = msg.toString();
            }
            catch (IOException e) {
                // Only ByteArrayDataSource throws this here; if its message is null, the method
                // returns null.
                ret = e.getMessage();
            }
        }

        return ret;
    }

    /**
     * Mails a backup: a short dated body plus one attachment per file path, with the same status
     * and error rules as sendCertificate. A null list sends the body alone.
     */
    public String sendBackup(String to, List<String> attachFile) {
        String ret = OPERATION_SUCCESSFUL;
        if (StringUtils.isEmpty(to) || StringUtils.isEmpty(this.from) ||
            StringUtils.isEmpty(this.host)) {
            ret = OPERATION_UNSUCCESSFUL;
        }
        else {
            // The body is plain text with the date from DateUtils.getDate, though it goes out
            // labelled text/html; the subject is fixed.
            String body =  "Backup del " + DateUtils.getDate();
            this.subject = "MedCert Backup";

            Properties props = new Properties(System.getProperties());

            props.put("mail.smtp.host", host);
            props.put("mail.smtp.port", port);
            props.put("mail.smtp.localhost", doctorName);

            if (this.starttls)
                props.put("mail.smtp.starttls.enable", "true");

            Session session;

            if (this.outAuthentication) {
                props.put("mail.smtp.auth", "true");

                SMTPAuthenticator auth = new SMTPAuthenticator();

                auth.setCredentials(this.user, this.password);

                session = Session.getInstance(props, auth);
            }
            else
                session = Session.getInstance(props, null);

            try {
                // create a message
                MimeMessage msg = new MimeMessage(session);

                msg.setFrom(new InternetAddress(this.from));

                InternetAddress[] address = {new InternetAddress(to)};

                msg.setRecipients(Message.RecipientType.TO, address);

                msg.setSubject(this.subject);
                MimeBodyPart messagePart = new MimeBodyPart();

                messagePart.setDataHandler(
                        new DataHandler(new ByteArrayDataSource(body, "text/html; charset=ISO-8859-1")));

                Multipart mp = new MimeMultipart();

                mp.addBodyPart(messagePart);

                if (attachFile != null)
                    for (String filename : attachFile) {
                        MimeBodyPart attachmentPart = new MimeBodyPart();
                        // FileDataSource only records the path here; the file is read while
                        // Transport.send prepares and writes the message, so a missing or
                        // unreadable file is noticed only then.
                        FileDataSource afds = new FileDataSource(filename);
                        attachmentPart.setDataHandler(new DataHandler(afds));
                        // The attachment name is the file name without its directories, so two
                        // paths ending in the same name give two attachments with that one name.
                        attachmentPart.setFileName(afds.getName());

                        mp.addBodyPart(attachmentPart);
                    }

                msg.setContent(mp);
                msg.setSentDate(new Date());

                Transport.send(msg);

            }
            catch (MessagingException mex){
                StringBuffer msg;
                if (mex.getMessage() != null) {
                    msg = new StringBuffer (mex.getMessage());
                    Exception ex = mex.getNextException();
                    if (ex != null) {
                        msg.append(" " + ex.getMessage() + System.getProperty("line.separator"));
                    }
                }
                else
                    msg = new StringBuffer(mex.toString());

                ret = msg.toString();
            }
            catch (IOException e) {
                ret = e.getMessage();
            }
        }

        return ret;
    }

    /**
     * Sender and host are read afresh by each send, so changes here apply to the next send; an
     * empty value makes it return OPERATION_UNSUCCESSFUL.
     */
    public void setFrom(String from) {
        this.from = from;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setEmailText(String emailText) {
        this.emailText = emailText;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * User and password go into a new SMTPAuthenticator on each send, and are used only when
     * outAuthentication is on.
     */
    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * String.valueOf turns a null doctor into the text null, while a null certificate throws
     * NullPointerException.
     */
    public static String createSubject(CertificatoData certificato, String doctor) {
        return new StringBuilder(String.valueOf(doctor)).append(" - Certificato medico protocollo n. ")
                                         .append(certificato.codice).toString();
    }

    /**
     * Fills the certificate template and wraps it in html and body tags after the intro msg.
     * String.replace throws NullPointerException on a null replacement, so codice, dataRilascio,
     * codeRegione, codeAsl, dataInizio, tipo, dataFine, codiceFiscale and the residenza fields
     * must be non-null. Blank codiceDiagnosi, noteDiagnosi, agevolazioni, cognome and nome print "
     * - " instead.
     */
    public static String createBody(CertificatoData certificato, String doctor, String msg) {
        String ret = CERTIFICATO_BODY;

        ret = ret.replace("#PROTOCOLLO#", certificato.codice);
        if (StringUtils.isNotBlank(certificato.dataRettifica))
            ret = ret.replace("#PROTORIGINALE#", certificato.codice);
        else
            ret = ret.replace("#PROTORIGINALE#", "_______________");

        ret = ret.replace("#DATARILASCIO#", certificato.dataRilascio).replace("#DOTTORE#", doctor);
        ret = ret.replace("#CODREG#", certificato.codeRegione);
        ret = ret.replace("#CODASL#", certificato.codeAsl);
        ret = ret.replace("#DATAINIZIO#", certificato.dataInizio);
        ret = ret.replace("#TIPOCERT#", certificato.tipo);
        ret = ret.replace("#DATAFINE#", certificato.dataFine);
        ret = ret.replace("#CODNOS#", StringUtils.ifBlank(certificato.codiceDiagnosi, " - "));
        ret = ret.replace("#DESNOS#", StringUtils.ifBlank(certificato.noteDiagnosi, " - "));
        ret = ret.replace("#AGEVOLAZIONI#", StringUtils.ifBlank(certificato.agevolazioni, " - "));
        // Only the exact text "true" prints Sì; any other value, null included, prints "- ".
        ret = ret.replace("#TRAUMA#", "true".equals(certificato.trauma) ? "S\u00ec" : "- ");
        ret = ret.replace("#GIORNATALAVORATA#", "true".equals(certificato.giornataLavorata) ? "S\u00ec" : "- ");
        ret = ret.replace("#COGNOME#", StringUtils.ifBlank(certificato.cognome, " - "));
        ret = ret.replace("#NOME#", StringUtils.ifBlank(certificato.nome, " - "));
        ret = ret.replace("#CODICEFISCALE#", certificato.codiceFiscale);
        ret = ret.replace("#DOMICILIOCOMUNE#", certificato.residenzaComune);
        ret = ret.replace("#DOMICILIOCAP#", certificato.residenzaCap);
        ret = ret.replace("#DOMICILIOPROV#", certificato.residenzaProv);
        ret = ret.replace("#DOMICILIOVIA#", certificato.residenzaVia);

        // The reperibilita markers take certificate values only when reperibilitaCognome is
        // non-blank, and then the other five reperibilita fields must be non-null; otherwise all
        // six become one space, even if an availability address was filled in.
        if (StringUtils.isNotBlank(certificato.reperibilitaCognome)) {
            ret = ret.replace("#REPERIBILITACOGNOME#", certificato.reperibilitaCognome);
            ret = ret.replace("#REPERIBILITAVIA#", certificato.reperibilitaVia);
            ret = ret.replace("#REPERIBILITACIVICO#", certificato.reperibilitaCivico);
            ret = ret.replace("#REPERIBILITACOMUNE#", certificato.reperibilitaComune);
            ret = ret.replace("#REPERIBILITACAP#", certificato.reperibilitaCap);
            ret = ret.replace("#REPERIBILITAPROV#", certificato.reperibilitaProv);
        }
        else
            ret = ret.replace("#REPERIBILITACOGNOME#", " ")
                    .replace("#REPERIBILITAVIA#", " ")
                    .replace("#REPERIBILITACIVICO#", " ")
                    .replace("#REPERIBILITACOMUNE#", " ")
                    .replace("#REPERIBILITACAP#", " ")
                    .replace("#REPERIBILITAPROV#", " ");

        // A null msg gives a default intro naming the doctor; an empty msg gives no intro, just
        // the two line breaks before the table.
        return "<html><body>"  + ( msg == null ? "Questa mail e' stata spedita per conto di " + doctor : msg) + "<br><br>"
                + ret
                + "</body></html>";
    }

    /**
     * Holds the credentials for one session; JavaMail calls getPasswordAuthentication when the
     * server asks for a login.
     */
    private class SMTPAuthenticator extends Authenticator
    {

        private String username;
        private String password;

        public void setCredentials(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password);
        }
    }
}
