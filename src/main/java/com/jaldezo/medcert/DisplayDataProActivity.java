/*
 * Handles the action buttons of the certificate display screen by overriding onClick, and works on
 * the certificatoData that DisplayDataActivity holds. Correct and cancel reopen InputDataActivity
 * for the same certificate with a mode flag. E-mail goes either to the phone's mail client or
 * straight through SendMail, depending on the configuration. SMS sends the mail subject as its
 * text, print writes a short summary to a Bluetooth printer, and delete asks before removing the
 * row. Each outcome is reported with a long toast.
 */
package com.jaldezo.medcert;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import com.jaldezo.bluetooth.ETGPrinterDriver;
import com.jaldezo.medcert.db.DatabaseHelper;
import com.jaldezo.medcert.sendmail.SendMail;
import com.jaldezo.medcert.utils.Configuration;
import com.jaldezo.medcert.utils.DisplayUtils;
import com.jaldezo.medcert.utils.StringUtils;

/**
 * The pro edition's display screen: the same screen as DisplayDataActivity, whose action buttons
 * correct, cancel, mail, text, print or delete the certificate instead of showing the buy message.
 */
public class DisplayDataProActivity extends DisplayDataActivity {

    /**
     * Dispatches on the view id; an id that matches none of the branches does nothing.
     */
    @Override
    public void onClick(View v) {

        // Both buttons build the same bundle; they differ only in which flag key gets
        // EXCHANGE_TRUE.
        if (v.getId() == R.id.rettifica || v.getId() == R.id.annulla) {
            // The form opens in modification or cancellation mode for this certificate.
            Bundle b = new Bundle();
            // The keys are InputDataActivity's own constants, so the form finds the code, PIN,
            // region and ASL under the names it defines.
            b.putString(InputDataActivity.EXCHANGE_CERTNUMBER, certificatoData.codice);
            b.putString(InputDataActivity.EXCHANGE_PINCODE, certificatoData.pinCode);
            b.putString(InputDataActivity.EXCHANGE_REGIONCODE, certificatoData.codeRegione);
            b.putString(InputDataActivity.EXCHANGE_ASLCODE, certificatoData.codeAsl);
            // Only one of the two flags is put, so the form is opened for modification or for
            // deletion, never for both.
            b.putString(v.getId() == R.id.rettifica ? InputDataActivity.EXCHANGE_ISMODIFICATION
                    : InputDataActivity.EXCHANGE_ISDELETION, InputDataActivity.EXCHANGE_TRUE);
            // Plain startActivity without a request code: this screen gets no result back from the
            // form.
            Intent newIntent = new Intent(getApplicationContext(), InputDataActivity.class);
            newIntent.putExtras(b);
            startActivity(newIntent);
        } else if (v.getId() == R.id.inviaEmail) {
            sendEmail();
        } else if (v.getId() == R.id.inviaSms) {
            sendSms();
        } else if (v.getId() == R.id.print) {
            print();
        } else if (v.getId() == R.id.delete) {
            delete();
        }
    }

    /**
     * The checks run in order: the patient's address, then the mail configuration, then the choice
     * of sender. For example, an empty address shows emailEmpty even when mail is not configured
     * either.
     */
    private void sendEmail() {
        Configuration config = new Configuration(this);
        if (StringUtils.isEmpty(certificatoData.email)) {
            showToast(DisplayUtils.getMessage(this, R.string.emailEmpty));
        } else if (!config.isValidConfigForEMail()) {
            showToast(DisplayUtils.getMessage(this, R.string.emailNotConfigured));
        } else if (config.isMailClientEnabled()) {
            // Hands the copy to the phone's mail client.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // Html.fromHtml turns the HTML body into styled text, so the mail client receives
            // formatted text rather than raw tags.
            emailIntent.setType("text/html");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { certificatoData.email });
            // The same subject, built from the certificate and the doctor's name, is also the text
            // that sendSms sends.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, SendMail.createSubject(certificatoData, config.getDoctorName()));
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    Html.fromHtml(SendMail.createBody(certificatoData, config.getDoctorName(), config.getEmailText())));
            startActivity(emailIntent);
        } else {
            // The direct path shows the sending toast first, then waits for sendCertificate's
            // status string on this thread.
            showToast(DisplayUtils.getMessage(this, R.string.sendingMail));
            String result = new SendMail(config).sendCertificate(certificatoData.email, certificatoData);
            // The constant is on the left, so a null result counts as a failure instead of
            // throwing; any other string is appended to the failure toast.
            if (SendMail.OPERATION_SUCCESSFUL.equals(result)) {
                showToast(DisplayUtils.getMessage(this, R.string.mailSent));
            } else {
                showToast(DisplayUtils.getMessage(this, R.string.mailNotSent) + " " + result);
            }
        }
    }

    /**
     * Needs only the patient's mobile number; unlike e-mail, it checks no configuration.
     */
    private void sendSms() {
        if (StringUtils.isEmpty(certificatoData.mobile)) {
            showToast(DisplayUtils.getMessage(this, R.string.mobileEmpty));
        } else {
            Configuration config = new Configuration(this);
            // Both PendingIntent arguments are null, so no sent or delivery callback comes back;
            // the smsSent toast follows the call directly.
            SmsManager.getDefault().sendTextMessage(certificatoData.mobile, null,
                    SendMail.createSubject(certificatoData, config.getDoctorName()), null, null);
            showToast(DisplayUtils.getMessage(this, R.string.smsSent));
        }
    }

    private void print() {
        // A null default adapter means the device has no Bluetooth, and the method stops before
        // creating any driver.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            showToast(DisplayUtils.getMessage(this, R.string.btNotAvailable));
            return;
        }
        showToast(DisplayUtils.getMessage(this, R.string.connectingToPrinter));
        // Once the driver exists, the finally block closes it on every path: the early return for
        // an inactive printer, a thrown error and normal completion.
        ETGPrinterDriver printer = new ETGPrinterDriver();
        try {
            printer.initialize(true);
            if (!printer.isActive()) {
                showToast(DisplayUtils.getMessage(this, R.string.noPrinter));
                return;
            }
            showToast(DisplayUtils.getMessage(this, R.string.printStarted));
            // Layout: a centred heading, a separator, then protocol, issue date, surname and name,
            // fiscal code, start and end dates, a closing separator and a blank row.
            printer.writeCenteredLine(DisplayUtils.getMessage(this, R.string.printMessage));
            printer.writeLineSeparator();
            printer.writeLine(DisplayUtils.getMessage(this, R.string.protocollo) + " " + certificatoData.codice);
            printer.writeLine(DisplayUtils.getMessage(this, R.string.dataRilascio) + " " + certificatoData.dataRilascio);
            printer.writeLine(certificatoData.cognome + " " + certificatoData.nome);
            printer.writeLine(certificatoData.codiceFiscale);
            printer.writeLine(DisplayUtils.getMessage(this, R.string.dataInizio) + " " + certificatoData.dataInizio);
            printer.writeLine(DisplayUtils.getMessage(this, R.string.dataFine) + " " + certificatoData.dataFine);
            printer.writeLineSeparator();
            printer.writeEmptyRow();
            showToast(DisplayUtils.getMessage(this, R.string.printEnd));
        } catch (Exception e) {
            // Any exception raised while the driver connects or writes ends up here as an
            // errorPrinting toast with the exception's message.
            showToast(DisplayUtils.getMessage(this, R.string.errorPrinting) + " " + e.getMessage());
        } finally {
            printer.close();
        }
    }

    private void delete() {
        // The dialog cannot be cancelled with Back or an outside tap, so only Yes or No closes it.
        new AlertDialog.Builder(this)
                .setMessage(DisplayUtils.getMessage(this, R.string.delSent))
                .setCancelable(false)
                .setPositiveButton(DisplayUtils.getMessage(this, R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Inside the anonymous listener, this would be the listener, so the
                        // activity is named explicitly. The delOk toast appears only when
                        // deleteCertificato reports true, but the screen goes back in either case.
                        if (new DatabaseHelper(DisplayDataProActivity.this).deleteCertificato(certificatoData.codice)) {
                            showToast(DisplayUtils.getMessage(DisplayDataProActivity.this, R.string.delOk));
                        }
                        // Back to the list, as the Back key does.
                        onBackPressed();
                    }
                })
                .setNegativeButton(DisplayUtils.getMessage(this, R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No only closes the dialog and leaves the certificate and the screen as
                        // they were.
                        dialog.cancel();
                    }
                })
                .show();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
