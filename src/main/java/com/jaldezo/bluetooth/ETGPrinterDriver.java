/*
 * Drives a Bluetooth receipt printer. initialize looks through the bonded devices for a name in
 * PRINTER_NAME and opens an RFCOMM socket to it. It then sends a wake byte, a reset and tab stops.
 * The write methods push text bytes and line feeds onto the socket's output stream, and the
 * enlarge methods and readMagCard send raw command arrays. The instance holds the socket, the
 * stream and the matched device name, and a non-null stream marks a usable connection. initialize
 * must succeed before any output or card read; close and deactivate tear the link down.
 */
package com.jaldezo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ETGPrinterDriver
{
    private static final String TIII_BLUETOOTH_PRINTER = "TIII Bluetooth Printer";
    private static final String T6_BLUETOOTH_PRINT = "T6_bluetooth_print";
    private static final String T5_BLUETOOTH_PRINTER = "T5 BT Printer";
    private static final String MPTII_BLUETOOTH_PRINTER = "";
    /**
     * Each bonded device's name is compared with these names, ignoring case. The inner break stops
     * only the name loop, so when several bonded devices match, the one iterated last is kept.
     */
    private static final String[] PRINTER_NAME = new String[]{
        TIII_BLUETOOTH_PRINTER, T6_BLUETOOTH_PRINT, T5_BLUETOOTH_PRINTER, MPTII_BLUETOOTH_PRINTER
    };
    /**
     * Characters per printed line, used by centerText, rightText and writeLineSeparator.
     */
    private static final int PRINTER_LINE_WIDTH = 30;
    
    /**
     * ESC @ resets the printer to its defaults.
     */
    private static final byte[] CMD_INIT =
    {
        0x1B, 0x40
    };
    
    /**
     * A single zero byte, sent first so the printer wakes before CMD_INIT; initialize pauses 300
     * ms after it.
     */
    private static final byte[] CMD_AWAKE = new byte[1]; /* Dummy command */
    
    private static final byte[] CMD_LF =
    {
        0x0A
    };
    
    /**
     * ESC D followed by tab-stop columns and a 0x00 terminator; tab() then moves to the next stop
     * with CMD_HT.
     */
    private static final byte[] CMD_SET_HT =
    {
        0x1B, 0x44, 0x14, 0x01, 0x00
    };
    private static final byte[] CMD_HT =
    {
        0x09
    };
    
    private static final byte[] CMD_ENLARGE_WIDTH =
    {
    };
    private static final byte[] CMD_ENLARGE_WIDTH_T5 =
    {
    };
    
    private static final byte[] CMD_ENLARGE_HEIGHT =
    {
    };
    private static final byte[] CMD_ENLARGE_HEIGHT_T5 =
    {
    };
    
    private static final byte[] CMD_ENLARGE_WIDTH_AND_HEIGHT =
    {
    };
    private static final byte[] CMD_ENLARGE_WIDTH_AND_HEIGHT_T5 =
    {
    };
    
    private static final byte[] CMD_MAGCARD_T1 =
    {
    };
    
    private static final byte[] CMD_MAGCARD_T2 =
    {
    };
    
    private static final byte[] CMD_MAGCARD_T12 =
    {
    };
    
    private static final byte[] CMD_MAGCARD_T3 =
    {
    };
    private static final byte[] CMD_MAGCARD_T23 =
    {
    };
    
    /**
     * Sent by readMagCard once the card bytes are collected, and by stopReadingMagCard.
     */
    private static final byte[] CMD_EOT =
    {
        0x04
    };
    
    /**
     * The socket and stream are set by initialize and cleared by close. sendCommand, writeLine and
     * write throw while the stream is null.
     */
    private BluetoothSocket mmSocket = null;
    
    private OutputStream outStream = null;
    
    /**
     * The isT3, isT5, isT6 and isMPTII checks compare against this name; only pairingDevice sets
     * it and close leaves it as it is.
     */
    private String selectedDevice = null;
    
    public void initialize(boolean activate)
        throws Exception
    {
        try
        {
            BluetoothDevice device = null;
            // When no matching printer is bonded or the adapter stays off, initialize returns
            // normally with outStream still null, so callers should check isActive afterwards.
            if ((device = pairingDevice(activate)) != null)
            {
                // createInsecureRfcommSocket is found by reflection and called with channel 1,
                // giving an RFCOMM socket without authentication.
                Method m = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
                mmSocket = (BluetoothSocket) m.invoke(device, 1);
                
                mmSocket.connect();
                outStream = mmSocket.getOutputStream();
                sendCommand(CMD_AWAKE);
                Thread.sleep(300);
                sendCommand(CMD_INIT);
                sendCommand(CMD_SET_HT);
            }
        }
        catch (Exception e)
        {
            // On any failure the socket is closed and the original exception rethrown.
            if (mmSocket != null) {
              mmSocket.close();
            }
            throw e;
        }
    }
    
    public boolean isActive()
    {
        return outStream != null;
    }
    
    private BluetoothDevice pairingDevice(boolean activate)
    {
        BluetoothDevice result = null;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null)
        {
            // Waits at most ten seconds for the adapter; a refused or interrupted activation
            // ends the wait at once.
            int tries = 0;
            while (!mBluetoothAdapter.isEnabled() && activate && tries++ < 100)
            {
                if (!mBluetoothAdapter.enable())
                {
                    break;
                }
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // If the adapter is still off, no device is chosen and null is returned, even when
            // activation was requested.
            if (mBluetoothAdapter.isEnabled())
            {
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                if (pairedDevices.size() > 0)
                {
                    for (BluetoothDevice device : pairedDevices)
                    {
                        for (String name : PRINTER_NAME)
                        {
                            if (name.equalsIgnoreCase(device.getName()))
                            {
                                result = device;
                                selectedDevice = device.getName();
                                break;
                            }
                        }
                    }
                }
            }
        }
        return (result);
    }
    
    /**
     * Each command is flushed at once; calling this before initialize has opened the stream
     * throws.
     */
    private void sendCommand(byte[] command)
        throws Exception
    {
        if (outStream != null)
        {
            outStream.write(command);
            outStream.flush();
            
        }
        else
        {
            throw new Exception("Output Stream not initialized");
        }
    }
    
    private String centerText(String text)
    {
        if (text != null && text.length() < PRINTER_LINE_WIDTH)
        {
            // Half of the free width is put in front: a 10-char text gets (30-10)/2 = 10 spaces.
            // Length is measured before trim, so surrounding blanks still count toward the
            // padding. Null text, or text of 30 chars or more, comes back unchanged.
            int d = (PRINTER_LINE_WIDTH - text.length()) / 2;
            String res = "";
            for (int x = 0; x < d; x++)
                res = res + " ";
            res += text.trim();
            return res;
        }
        else
            return (text);
    }
    
    private String rightText(String text)
    {
        if (text != null && text.length() < PRINTER_LINE_WIDTH)
        {
            // All of the free width is put in front: a 12-char text gets 30-12 = 18 spaces and
            // ends at column 30 when it has no surrounding blanks.
            int d = (PRINTER_LINE_WIDTH - text.length());
            String res = "";
            for (int x = 0; x < d; x++)
                res = res + " ";
            res += text.trim();
            return res;
        }
        else
            return (text);
    }
    
    public void tab()
        throws Exception
    {
        sendCommand(CMD_HT);
    }
    
    public void enlargeHeight(int amount)
        throws Exception
    {
        // On a T5 the amount is ignored and the T5 command is sent. Otherwise only amounts 1 to 8
        // are written into byte 2 of the static array shared by all instances, and any other
        // amount sends nothing.
        if (isT5())
        {
            sendCommand(CMD_ENLARGE_HEIGHT_T5);
        }
        else if (amount >= 1 && amount <= 8)
        {
            CMD_ENLARGE_HEIGHT[2] = (byte) amount;
            sendCommand(CMD_ENLARGE_HEIGHT);
        }
    }
    
    public boolean isT3()
    {
        return (TIII_BLUETOOTH_PRINTER.equals(selectedDevice));
    }
    
    public boolean isT5()
    {
        return (T5_BLUETOOTH_PRINTER.equals(selectedDevice));
    }
    
    public boolean isT6()
    {
        return (T6_BLUETOOTH_PRINT.equals(selectedDevice));
    }
    
    public boolean isMPTII()
    {
        return (MPTII_BLUETOOTH_PRINTER.equals(selectedDevice));
    }
    
    public void enlargeWidth(int amount)
        throws Exception
    {
        // Same T5 and 1-to-8 rules as enlargeHeight.
        if (isT5())
        {
            sendCommand(CMD_ENLARGE_WIDTH_T5);
        }
        else if (amount >= 1 && amount <= 8)
        {
            CMD_ENLARGE_WIDTH[2] = (byte) amount;
            sendCommand(CMD_ENLARGE_WIDTH);
        }
    }
    
    public void enlargeWidthAndHeight(int amount)
        throws Exception
    {
        // Same T5 and 1-to-8 rules as enlargeHeight.
        if (isT5())
        {
            sendCommand(CMD_ENLARGE_WIDTH_AND_HEIGHT_T5);
        }
        else if (amount >= 1 && amount <= 8)
        {
            CMD_ENLARGE_WIDTH_AND_HEIGHT[2] = (byte) amount;
            sendCommand(CMD_ENLARGE_WIDTH_AND_HEIGHT);
        }
    }
    
    public void writeLineSeparator()
        throws Exception
    {
        String line = "";
        // The loop runs for x = 1 to 28, giving 28 dashes, two fewer than the line width.
        for (int x = 1; x < PRINTER_LINE_WIDTH - 1; x++)
        {
            line = line + "-";
        }
        writeLine(line);
    }
    
    public void writeCenteredLine(String text)
        throws Exception
    {
        writeLine(centerText(text));
    }
    
    public void writeRightAlignedLine(String text)
        throws Exception
    {
        writeLine(rightText(text));
    }
    
    public void writeEmptyRow()
        throws Exception
    {
        // Unlike writeLine, this sends only a line feed and does nothing, without throwing, when
        // the stream is not open.
        if (outStream != null)
        {
            outStream.write(CMD_LF);
            outStream.flush();
        }
    }
    
    public void writeNumber(double number)
        throws Exception
    {
        String text = format(Locale.US, number, 2, 11);
        write(text);
    }
    
    public void writeCurrency(double number)
        throws Exception
    {
        String text = format(Locale.US, number, 2, 11);
        write(text);
    }
    
    public void writeLine(String text)
        throws Exception
    {
        if (outStream != null)
        {
            // getBytes uses the platform default charset, so the printer receives whatever bytes
            // that encoding produces for the text.
            outStream.write(text.getBytes());
            outStream.write(CMD_LF);
            outStream.flush();
            
        }
        else
        {
            throw new Exception("Output Stream not initialized");
        }
    }
    
    public void write(String text)
        throws Exception
    {
        if (outStream != null)
        {
            // There is no flush here, so the text may stay buffered until a later writeLine,
            // command or close flushes it.
            outStream.write(text.getBytes());
        }
        else
        {
            throw new Exception("Output Stream not initialized");
        }
    }
    
    public void close()
    {
        try
        {
            // The stream is flushed and closed before the socket. An IOException stops the
            // remaining steps, so fields cleared later keep their values.
            if (outStream != null)
            {
                outStream.flush();
                outStream.close();
                outStream = null;
            }
            if (mmSocket != null)
            {
                mmSocket.close();
                mmSocket = null;
            }
        }
        catch (IOException e)
        {
            /* Ignore */
        }
    }
    
    public void deactivate()
    {
        close();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null)
        {
            // Turns the whole device's Bluetooth adapter off after the connection is closed.
            mBluetoothAdapter.disable();
        }
    }
    
    private String format(Locale locale, double val, int precision, int size)
    {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        out.format(locale, "%," + size + "." + precision + "", val);
        return (sw.toString());
    }
    
    public String readMagCard() throws Exception
    {
        String unTrackData = "";
        String ouTrackData = "";
        String thTrackData = "";
        sendCommand(CMD_MAGCARD_T1);
        // Needs the socket that initialize connected; if mmSocket is null this line throws.
        InputStream in = mmSocket.getInputStream();
        List<Integer> datas = new ArrayList<Integer>();
        // The first read blocks until a byte arrives, and the 100 ms pause lets more card data
        // reach the buffer before the loop tests available().
        int data = in.read();
        Thread.sleep(100);
        // Collect bytes while the reader still has data buffered
        while (data >= 0 && in.available() > 0)
        {
            datas.add(data);
            data = in.read();
        }
        // The last byte read belongs to the data too, when nothing more was buffered
        if (data >= 0)
        {
            datas.add(data);
        }
        sendCommand(CMD_EOT);
        // Bytes are assigned by position until a 0x03 byte. Positions 2 to 77 form the returned
        // string, 79 to 114 and 116 to 218 fill the other two, and positions 0, 1, 78 and 115 are
        // dropped. For example, a 0x03 at position 40 returns the chars of positions 2 to 39.
        int i = 0;
        for (Integer transData : datas)
        {
            if (transData == 0x03)
            {
                break;
            }
            if (i > 1 && i < 78)
            {
                unTrackData += (char) transData.intValue();
            }
            if (i > 78 && i < 115)
            {
                ouTrackData += (char) transData.intValue();
            }
            if (i > 115 && i < 219)
            {
                thTrackData += (char) transData.intValue();
            }
            i++;
        }
        return unTrackData;
    }
    
    public void stopReadingMagCard() throws Exception
    {
        sendCommand(CMD_EOT);
    }
}
