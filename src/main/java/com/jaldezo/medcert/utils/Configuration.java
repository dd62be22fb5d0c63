/*
 * Holds the app's settings in memory and persists them as a java.util.Properties file in the
 * app-private files directory. The constructor loads the file once; every setter changes memory
 * only, so nothing reaches disk until save() rewrites all keys. If the file is missing or
 * unreadable, the fields keep their defaults: certNumber is "0" and the rest are null. Boolean
 * options are stored as marker strings, such as "ON"/"OFF" for starttls, and read back by
 * comparing ignoring case. isValidConfigForTS and isValidConfigForEMail only check that the needed
 * values are non-blank.
 */
package com.jaldezo.medcert.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Configuration
{
	/**
	 * The name is resolved through Context.getFileStreamPath, so it cannot contain a path
	 * separator and lives inside the app's private files directory.
	 */
	private final static String	CONFIG_FILENAME	= "medcert.cfg";
	private final static String	PIN				= "pin";
	/**
	 * The doctorCF value is stored under the key "username", so renaming this key would lose
	 * values already saved.
	 */
	private final static String	DOCTORCF			= "username";
	private final static String	DOCTOR_NAME			= "deviceName";
	private final static String	FROM				= "from";
	private static final String	MAIL_CLIENT_OFF	= "MAIL_CLIENT_OFF";
	private static final String	MAIL_CLIENT_ON	= "MAIL_CLIENT_ON";
	private final static String	EMAIL_BOX			= "emailBox";
	private final static String	TS_PASSWORD		= "password";
	private final static String	WSTYPE			= "wstype";
	private final static String	REGIONE			= "regione";
	private final static String	ASL			= "asl";
	private final static String	CERT_NUMBER	= "certNumber";
	/**
	 * getWsType and setWsType fall back to WSTYPE_PROD when the value is null.
	 */
	public final static String		WSTYPE_TEST		= "1";
	public final static String		WSTYPE_PROD		= "0";
	private final static String	OUT_HOST			= "out_host";
	private final static String	OUT_PORT			= "out_port";
	private final static String	USER				= "user";
	private final static String	PASSWORD			= "mailpassword";
	private final static String	OUT_AUTH			= "outAuth";
	private final static String	STARTTLS			= "starttls";
	private final static String	NICKNAME			= "nickname";
	/**
	 * Markers written by the boolean setters; the is... getters compare against the *_ON marker
	 * ignoring case, so any other value reads as false.
	 */
	private final static String	STARTTLS_ON		= "ON";
	private final static String	STARTTLS_OFF	= "OFF";
	private final static String	OUT_AUTH_ON		= "AUTH_ON";
	private final static String	OUT_AUTH_OFF	= "AUTH_OFF";
	private final static String	GOOGLE_ACCOUNT	= "googleAccount";
	private final static String	MAIL_CLIENT		= "mailClient";
	private final static String	GOOGLE_ON		= "GOOGLE_ON";
	private final static String	GOOGLE_OFF		= "GOOGLE_OFF";
	private String		pin;
	private String			user;
	private String			nickname;
	private Context		context;
	private String			keyFileName;
	private String			doctorCF;
	private String			doctorName;
	private String			from;
	private String			emailText;
	private String			tsPassword;
	private String			wsType;
	private String			regione;
	private String			asl;
	private String			certNumber;
	private String			outHost;
	private String			password;
	private String			outPort;
	private String			outAuthentication;
	private String			starttls;
	private String			googleAccount;
	private String			useMailClient;

	/**
	 * certNumber is set to "0" before init so the counter stays numeric when no file exists yet.
	 */
	public Configuration(Context context)
	{
		keyFileName = SDLocationUtil.getDownloadDirectory() + File.separator
		              + ".mc";
		certNumber = "0";
		init(context);
	}

	private void init(Context context) 
	{
		InputStream reader;
		this.context = context;
		try
		{
			// A missing file raises FileNotFoundException, which is caught below, so a fresh
			// install starts with default fields.
			reader = new FileInputStream(getFileDir());
			Properties props = new Properties();
			try
			{
				props.load(reader);
			}
			finally
			{
				// The stream is closed in finally, so it is released even when load fails.
				reader.close();
			}
			pin = props.getProperty(PIN);
			doctorCF = props.getProperty(DOCTORCF);
			nickname = props.getProperty(NICKNAME);
			tsPassword = props.getProperty(TS_PASSWORD);
			wsType = props.getProperty(WSTYPE);
			regione = props.getProperty(REGIONE);
			asl = props.getProperty(ASL);
			certNumber = props.getProperty(CERT_NUMBER);
			// A missing or blank count becomes "0", so getCertNumber and addCert can parse it.
			certNumber = StringUtils.isNotBlank(certNumber) ? certNumber: "0";
			emailText = props.getProperty(EMAIL_BOX);
			doctorName = props.getProperty(DOCTOR_NAME);
			from = props.getProperty(FROM);
			outHost = props.getProperty(OUT_HOST);
			outPort = props.getProperty(OUT_PORT);
			user = props.getProperty(USER);
			password = props.getProperty(PASSWORD);
			outAuthentication = props.getProperty(OUT_AUTH);
			starttls = props.getProperty(STARTTLS);
			googleAccount = props.getProperty(GOOGLE_ACCOUNT);
			useMailClient = props.getProperty(MAIL_CLIENT);
		}
		catch (FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
	}

	public boolean isValidConfigForTS()
	{
		boolean ret = false;

		// Either identifier is enough, but the password is always required; for example, a blank
		// pin, doctorCF "X" and tsPassword "p" give true.
		if ((StringUtils.isNotBlank(pin) || StringUtils.isNotBlank(doctorCF)) && StringUtils.isNotBlank(tsPassword))
		{
			ret = true;
		}
		return ret;
	}

	public boolean isValidConfigForEMail() 
	{
		boolean ret = false;

		// Valid when host, port and password are all set, or when the mail client option is on;
		// user is not checked.
		if ((StringUtils.isNotBlank(outHost) && StringUtils.isNotBlank(outPort) && StringUtils.isNotBlank(password)) || isMailClientEnabled()) 
		{
			ret = true;
		}
		return ret;
	}

	/**
	 * Writes every key, storing blanks as "", which isNotBlank treats as unset on the next load.
	 * Returns false when the file cannot be opened or written.
	 */
	public boolean save()
	{
		boolean ret = true;

		Properties props = new Properties();
		props.setProperty(PIN, StringUtils.isNotBlank(pin) ? pin: "");
		props.setProperty(DOCTORCF, StringUtils.isNotBlank(doctorCF) ? doctorCF
		                                                            : "");
		props.setProperty(NICKNAME, StringUtils.isNotBlank(nickname) ? nickname
                                                                : "");
		
		props.setProperty(TS_PASSWORD,
		                  StringUtils.isNotBlank(tsPassword) ? tsPassword: "");
		props.setProperty(WSTYPE, StringUtils.isNotBlank(wsType) ? wsType: "");
		// certNumber defaults to "0" rather than "", so the counter reloads as a number.
		props.setProperty(CERT_NUMBER,
		                  StringUtils.isNotBlank(certNumber) ? certNumber: "0");
		props.setProperty(EMAIL_BOX,
		                  StringUtils.isNotBlank(emailText) ? emailText: "");
		props.setProperty(DOCTOR_NAME,
		                  StringUtils.isNotBlank(doctorName) ? doctorName: "");
		props.setProperty(FROM, StringUtils.isNotBlank(from) ? from: "");
		props.setProperty(OUT_HOST,
		                  StringUtils.isNotBlank(outHost) ? outHost: "");
		props.setProperty(GOOGLE_ACCOUNT, StringUtils.isNotBlank(googleAccount)
		                                                          ? googleAccount
		                                                          : "");
		props.setProperty(OUT_PORT,
		                  StringUtils.isNotBlank(outPort) ? outPort: "");
		props.setProperty(USER, StringUtils.isNotBlank(user) ? user: "");
		props.setProperty(PASSWORD,
		                  StringUtils.isNotBlank(password) ? password: "");
		props.setProperty(OUT_AUTH, StringUtils.isNotBlank(outAuthentication)
		                                                        ? outAuthentication
		                                                        : "");
		props.setProperty(STARTTLS, StringUtils.isNotBlank(starttls) ? starttls
		                                                            : "");
		props.setProperty(REGIONE, StringUtils.isNotBlank(regione) ? regione
		                                                          : "");
		props.setProperty(ASL, StringUtils.isNotBlank(asl) ? asl: "");
		props.setProperty(MAIL_CLIENT, StringUtils.isNotBlank(useMailClient)
		                                                      ? useMailClient
		                                                      : "");

		try
		{
			// FileOutputStream truncates the file, so each save replaces every key at once.
			OutputStream writer = new FileOutputStream(getFileDir());
			try
			{
				// Properties.store writes "Props" as a header comment, followed by a timestamp
				// comment line.
				props.store(writer, "Props");
			}
			finally
			{
				writer.close();
			}
		}
		catch (FileNotFoundException e)
		{
			ret = false;
		}
		catch (IOException e)
		{
			ret = false;
		}
		return ret;
	}

	private File getFileDir()
	{
		// With a null context this returns null instead of a file.
		return context != null ? context.getFileStreamPath(CONFIG_FILENAME)
		                       : null;
	}

	public String getPin()
	{
		return pin;
	}

	public int getCertNumber()
	{
		// Throws NumberFormatException if the stored value is not an integer.
		return Integer.parseInt(certNumber);
	}

	public void addCert()
	{
		// Increments in memory only, for example "41" becomes "42"; call save() to keep it.
		certNumber = String.valueOf(Integer.parseInt(certNumber) + 1);
	}

	public void setPin(String pin)
	{
		this.pin = pin;
	}

	public String getDoctorCF()
	{
		return doctorCF;
	}
	
	public void setDoctorCF(String cf)
	{
		this.doctorCF = cf;
	}

	public String getTSPassword()
	{
		return tsPassword;
	}

	public void setTSPassword(String password)
	{
		this.tsPassword = password;
	}
	
	public String getWsType()
	{
		// Only null falls back to WSTYPE_PROD; any other stored string is returned as it is.
		return wsType != null ? wsType : WSTYPE_PROD;
	}
	
	public void setWsType(String wsType)
	{
		// A null argument stores WSTYPE_PROD, so the field never becomes null through this setter.
		if(wsType != null)
			this.wsType = wsType;
		else
			this.wsType = WSTYPE_PROD;
	}
	
	public String getRegione()
	{
		return regione;
	}

	public void setRegione(String regione)
	{
		this.regione = regione;
	}
	
	public String getAsl()
	{
		return asl;
	}

	public void setAsl(String asl)
	{
		this.asl = asl;
	}

	public String getEmailText()
	{
		return emailText;
	}

	public void setEmailText(String emailText)
	{
		this.emailText = emailText;
	}

	public String getDoctorName()
	{
		return doctorName;
	}

	public void setDoctorName(String doctorName)
	{
		this.doctorName = doctorName;
	}

	public String getFrom()
	{
		return from;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}
	
	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String host)
	{
		this.outHost = host;
	}

	public String getOutPort()
	{
		return outPort;
	}

	public void setOutPort(String port)
	{
		this.outPort = port;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public boolean isStarttls()
	{
		// True only when the stored marker equals "ON" ignoring case, so an unset value reads as
		// false.
		return StringUtils.equalsIgnoreCase(starttls, STARTTLS_ON);
	}

	public void setStarttls(boolean starttls)
	{
		// Writes OFF first and switches to ON only for true, so the field always holds one of the
		// two markers.
		this.starttls = STARTTLS_OFF;
		if (starttls)
		{
			this.starttls = STARTTLS_ON;
		}
	}

	public Context getContext()
	{
		return context;
	}

	public boolean isOutAuthentication()
	{
		return StringUtils.equalsIgnoreCase(outAuthentication, OUT_AUTH_ON);
	}

	public void setOutAuthentication(boolean useOutAuthentication)
	{
		// Same pattern as setStarttls, using the AUTH_ON and AUTH_OFF markers.
		this.outAuthentication = OUT_AUTH_OFF;
		if (useOutAuthentication)
		{
			this.outAuthentication = OUT_AUTH_ON;
		}
	}

	public void setGoogleAccountEnabled(boolean useGoogleAccount)
	{
		// Same pattern, using the GOOGLE_ON and GOOGLE_OFF markers.
		googleAccount = GOOGLE_OFF;
		if (useGoogleAccount)
		{
			googleAccount = GOOGLE_ON;
		}
	}
	
	public boolean isGoogleAccountEnabled()
	{
		return StringUtils.equalsIgnoreCase(googleAccount, GOOGLE_ON);
	}

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public void setMailClientEnabled(boolean useMailClient)
	{
		// This marker makes isValidConfigForEMail pass even without SMTP host, port or password.
		this.useMailClient = MAIL_CLIENT_OFF;
		if (useMailClient)
		{
			this.useMailClient = MAIL_CLIENT_ON;
		}
	}

	public boolean isMailClientEnabled()
	{
		return StringUtils.equalsIgnoreCase(useMailClient, MAIL_CLIENT_ON);
	}
}
