/*
 * Gives the activation framework a JavaMail handler for text/plain, text/html or multipart/mixed
 * content, matched ignoring case, so the parts built by SendMail can be written out.
 */
package com.jaldezo.medcert.sendmail;

import com.sun.mail.handlers.multipart_mixed;
import com.sun.mail.handlers.text_html;
import com.sun.mail.handlers.text_plain;

import javax.activation.DataContentHandler;
import javax.activation.DataContentHandlerFactory;

public class UtlMailContentFactory
        implements DataContentHandlerFactory {

    public DataContentHandler createDataContentHandler(String mimeType) {
        DataContentHandler dataContentHandler = null;
        if (mimeType.equalsIgnoreCase("text/plain"))
            dataContentHandler = new text_plain();
        else if (mimeType.equalsIgnoreCase("text/html"))
            dataContentHandler = new text_html();
        else if (mimeType.equalsIgnoreCase("multipart/mixed"))
            dataContentHandler = new multipart_mixed();

        // For any other type, null lets the activation framework look for a handler elsewhere; a
        // null mimeType throws NullPointerException.
        return dataContentHandler;
    }
}
