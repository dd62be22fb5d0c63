package iaik.pkcs;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.SignedData;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Implementation of a PKCS#7 degenerated <code>signedData</code> structure which is usually used to forward
 * certificates and CRLs.
 * <BR>
 * This class implements the <code>java.io.Serializable</code> interface.
 *
 */
public class PKCS7CertList implements Serializable {

  // private member variables ------------------------------------------------

  /**
   * PKCS#7 signed data.
   */
  private SignedData signedData;


  // constructor -------------------------------------------------------------

  /**
   * Default constructor.
   * Creates a new empty signedData object.
   */
  public PKCS7CertList() {
    signedData = new SignedData(ObjectID.pkcs7_data);
  }


  /**
   * Create a new PKCS7CertList object from a given <code>InputStream</code>.
   *
   * @param in The <code>InputStream</code> to read the PKCS#7 degenerated certificate structure from.
   * @exception PKCSParsingException If the given data cannot be parsed successfully.
   * @exception IOException If an I/O error occurrs.
   */
  public PKCS7CertList(InputStream in)
    throws PKCSParsingException, IOException {

    signedData = (SignedData)new ContentInfo(in).getContent();
  }


   /**
   * Method called by the Java framework in order to create an object of this type from a serialization
   * input stream.
   *
   * @param in The <code>ObjectInputStream</code> to be read from.
   */
  private void readObject(ObjectInputStream in)
    throws ClassNotFoundException, IOException {

    try {
      signedData = (SignedData)new ContentInfo(in).getContent();
    } catch(PKCSParsingException ex) {
      throw new IOException(ex.toString());
    }
  }


  /**
   * Method called by the Java framework in order to serialize this object to an output stream.
   *
   * @param out The <code>java.io.ObjectOutputStream</code>.
   */
  private void writeObject(ObjectOutputStream out)
    throws IOException {

    try {
      out.write(toByteArray());
    } catch(PKCSException ex) {
      throw new IOException(ex.toString());
    }
  }


  // public methods ----------------------------------------------------------

  /**
   * Gets all <code>X509CRL</code>s of this <code>signedData</code> structure.
   *
   * @return All CRLs of this <code>signedData</code> structure.
   */
  public X509CRL[] getCRLList() {
    return signedData.getCRLs();
  }


  /**
   * Gets all <code>X509Certificate</code>s of this <code>signedData</code> structure.
   *
   * @return All certificates of this <code>signedData</code> structure.
   */
  public X509Certificate[] getCertificateList() {
    return signedData.getCertificates();
  }


  /**
   * Sets the given CRLs to be contained in this <code>signedData</code> structure.
   *
   * @param crls The list of CRLs.
   */
  public void setCRLList(X509CRL[] crls) {
    signedData.setCRLs(crls);
  }


  /**
   * Sets the given certificates to be contained in this <code>signedData</code> structure.
   *
   * @param certificates The list of certificates.
   */
  public void setCertificateList(X509Certificate[] certificates) {
    signedData.setCertificates(certificates);
  }


  /**
   * Encode this signedData structure to a byte array.
   *
   * @return The ASN.1 DER encoding of this signedData structure.
   * @exception PKCSException If the data structure could not be encoded correctly.
   */
  public byte[] toByteArray()
    throws PKCSException {
      return new ContentInfo(signedData).toByteArray();
  }


  /**
   * Returns a String representation of this signedData structure.
   */
  public String toString() {
    return signedData.toString();
  }


  /**
   * Writes the ASN.1 DER encoding of this signedData structure to the given <code>OutputStream</code>.
   *
   * @param out The  <code>java.io.OutputStream</code>.
   * @exception IOException If the data structure could not be encoded correctly.
   */
  public void writeTo(OutputStream out)
    throws IOException {

    try {
      DerCoder.encodeTo(new ContentInfo(signedData).toASN1Object(), out);
    } catch(PKCSException ex) {
      throw new IOException(ex.toString());
    }
  }


}
