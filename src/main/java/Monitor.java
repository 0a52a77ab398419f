/*
 * Talks to a serial measuring device through javax.comm and passes each decoded reading to the
 * Speed object. The constructor lists the serial ports, builds a radio-button port menu on the
 * applet's menu bar and opens the last port found; menu clicks close the port and reopen the
 * chosen one. run loops forever: while go has set running, it polls for a 21-byte frame after a
 * 0xAA start byte and checks it. It then turns the frame's four 32-bit counters into exposure and
 * transit values and hands them to applet.newdata. halt stops the polling.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public class Monitor 
    implements Runnable, ActionListener  {
    
    Speed   applet;
    volatile boolean   threadSuspended;

    /**
     * Values from the last good frame, as count differences divided by factor.
     */
    float exposure_left;
    float	exposure_right;
    float	speed_1st;
    float	speed_2nd;

    /**
     * Raw counters decoded from frame bytes 3 to 18, in the order first open, first close, second
     * open, second close.
     */
    int	frstopen;
    int frstclose;
    int secopen;
    int	secclose;
    int result;
    int reason;
    
    int levelon;
    int leveloff;
    
    int portCount;
    /**
     * Set by go and cleared by halt; run checks it once a second while idle and on each pass of
     * the read loop.
     */
    boolean running;

    public SerialPort serialPort = null;
    InputStream  inputStream;
    OutputStream outputStream;

    /**
     * One menu item per serial port, in the same order as list.
     */
    JRadioButtonMenuItem [] miPort;

    /**
     * Names of the serial ports found by the constructor; null if there were none.
     */
    String [] list;

    final float clock = 3686400;

    public void go() {
        running = true;
    }

    public void halt() {
        running = false;
	 
    }

    public void run() {

        // The loop starts stopped whatever was set before, so a go() made before run begins is
        // undone, and the idle loop waits for the next go.
        running = false;

        boolean goodresponse = false;
        // Holds a frame after its 0xAA start byte: byte 1 control, byte 2 error code, bytes 3 to
        // 18 the four counters, byte 19 must be 0x55, and byte 20 is the check byte.
        byte[] readBuffer = new byte[21];
        String waitstring = "Waiting \n";

        // Every count difference is divided by this value, so a difference of 2836 counts gives
        // 2836 / 283.5692 ≈ 10.0.
        float factor = 283.5692f;
        int numBytes;
        int nextbyte;

        while(true) {
            while(!running) {
                try {
                    Thread.currentThread().sleep(1000);
                } catch (InterruptedException e) { }
            }

            try {

                goodresponse = false;
                // Repeats until a frame passes its checks or halt clears running; the
                // non-short-circuit & evaluates both sides, with the same result here.
                while (!goodresponse & running) {
                    if (inputStream != null && inputStream.available() > 0) {
                        System.out.print("Reading com port\n");
                        nextbyte = inputStream.read();
                        // Any byte other than 0xAA is dropped, so the reader resynchronises on the
                        // next start byte.
                        if (nextbyte != 0xAA) {
                            System.out.print("start not found:start char:" +
                                             Integer.toHexString(nextbyte) + "\n");

                        } else {
                            System.out.print("starting read\n");
                            // Waits up to ten times 100 ms for all 21 bytes to arrive, then reads
                            // whatever is there.
                            for (int i = 0; i < 10 &&
                                     inputStream.available() < readBuffer.length; i++) {
                                try {
                                    Thread.currentThread().sleep(100);
                                } catch (InterruptedException e) { }
                            }

                            numBytes = inputStream.read(readBuffer, 0,
                                                        readBuffer.length);

                            // A short read or a wrong terminator rejects the frame; its bytes are
                            // already consumed, so the search resumes at the next 0xAA.
                            if  (numBytes == readBuffer.length &&
                                 readBuffer[readBuffer.length - 2] == 0x55) {

                                // The check byte is the XOR of the start byte 0xAA and frame bytes
                                // 0 to 19; bytes are widened unsigned so the result compares with
                                // byte 20 read the same way.
                                int check = 0xAA;

                                for (int i=0; i < ( readBuffer.length - 1); i++) {
                                    check ^=  unsignedByteToInt(readBuffer[i]);
                                }

                                if (check == unsignedByteToInt(readBuffer[readBuffer.length - 1])) {
                                    goodresponse = true;
                                    System.out.print("read complete\n");
                                } else   {
                                    System.out.print("bad check byte\n");
                                    System.out.print("expected: " + check +
                                                     "actual: " + readBuffer[readBuffer.length - 1] +  "\n");

                                }
                            } else {
                                System.out.print("bad read: termination char" +
                                                 Integer.toHexString(readBuffer[readBuffer.length - 2]) +  "\n");
                            }
                        }
                    } else {
                        // With nothing to read, sends one byte of value 1 to the device, then
                        // waits a second before looking again.
                        System.out.print(waitstring);
                        try {
                            if (outputStream != null) outputStream.write(1); }
                        catch (IOException e)
                            { }

                        try {   
                            Thread.currentThread().sleep(1000);
                        } catch (InterruptedException e) { }
                    }
                }
            }
            catch(IOException e) {
                // An I/O error drops the current attempt; after a pause the outer loop starts over
                // and checks running again.
                System.out.print("Read Error #2\n");
                try {
                    Thread.currentThread().sleep(1000);
                } catch (InterruptedException ie) { }
                continue;
            }

            if (goodresponse) {
                System.out.print("control char" +
                                 Integer.toHexString(readBuffer[1]) +  "\n");

                // Counters start at byte 3, and each is assembled most significant byte first, so
                // bytes 00 00 01 2C give 300.
                int ptr = 3;
                frstopen =  unsignedByteToInt(readBuffer[ptr++]) << 24;
                frstopen  += unsignedByteToInt(readBuffer[ptr++]) << 16;
                frstopen  += unsignedByteToInt(readBuffer[ptr++]) << 8;
                frstopen  += unsignedByteToInt(readBuffer[ptr++]);

                frstclose =  unsignedByteToInt(readBuffer[ptr++]) << 24;
                frstclose  += unsignedByteToInt(readBuffer[ptr++]) << 16;
                frstclose  += unsignedByteToInt(readBuffer[ptr++]) << 8;
                frstclose  += unsignedByteToInt(readBuffer[ptr++]);

                secopen =  unsignedByteToInt(readBuffer[ptr++]) << 24;
                secopen  += unsignedByteToInt(readBuffer[ptr++]) << 16;
                secopen  += unsignedByteToInt(readBuffer[ptr++]) << 8;
                secopen  += unsignedByteToInt(readBuffer[ptr++]);

                secclose =  unsignedByteToInt(readBuffer[ptr++]) << 24;
                secclose  += unsignedByteToInt(readBuffer[ptr++]) << 16;
                secclose  += unsignedByteToInt(readBuffer[ptr++]) << 8;
                secclose  += unsignedByteToInt(readBuffer[ptr]);

                // Applies the small per-counter corrections before any difference is taken.
                adjust4jitter();

                // If the second sensor opened first, left and right swap and the open times are
                // subtracted the other way, so speed_1st stays positive.
                if  ((secopen - frstopen) < 0) {
                    exposure_right = frstclose - frstopen;
                    exposure_left = secclose - secopen;
                    speed_1st = frstopen - secopen;
                    speed_2nd = frstclose - secclose;
                    
                } 
                else {
                    exposure_left = frstclose - frstopen;
                    exposure_right = secclose - secopen;
                    speed_1st = secopen - frstopen;
                    speed_2nd = secclose - frstclose;
                }
                System.out.println("error" + readBuffer[2]);
                if (exposure_left != 0)
                    exposure_left = exposure_left/factor;
                if (exposure_right != 0)
                    exposure_right = exposure_right/factor;
                if (speed_1st != 0)
                    speed_1st = speed_1st/factor;
                if (speed_2nd!= 0)
                    speed_2nd = speed_2nd/factor;
                System.out.println("exposure left: 1/" + exposure_left);
                System.out.println("exposure right: " + " 1/" + exposure_right);
                System.out.println("speed first" + speed_1st);
                System.out.println("speed second" + speed_2nd);
                // Byte 2 goes out as the error code, and true as the stepping flag.
                applet.newdata(readBuffer[2], true,		
                               exposure_left, exposure_right,
                               speed_1st, speed_2nd);
                result = 0;
            }
            Thread.yield();
        }
    }

    /**
     * Walks the port list twice, first to size list and then to fill it. With no serial ports it
     * returns before building the menu or opening anything, leaving list and miPort null.
     * Otherwise the first menu item starts selected, then the last port found is opened, and
     * openComPort moves the selection to it.
     */
    Monitor(Speed newApplet) {
        String s = null;

        String theport = "none";

        serialPort = null;

        applet = newApplet;

        System.out.println("about to discover comm ports ");

        Enumeration portList;

        portList = CommPortIdentifier.getPortIdentifiers();
	 
        portCount = 0;
        CommPortIdentifier portId;
	 
        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();

            if (portId.getPortType() ==  CommPortIdentifier.PORT_SERIAL) {
                portCount++;
            }
        }

        if (portCount == 0) {
            System.out.println("no ports found");
            return;
        }

        list = new String [portCount];

        portCount = 0;

        portList = CommPortIdentifier.getPortIdentifiers();
	 
        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            if (portId.getPortType() ==  CommPortIdentifier.PORT_SERIAL) {
                theport = portId.getName();
                list[portCount] = theport;
                System.out.println("found comm port:" + theport);
                portCount++;
            }
        }
        System.out.println("done discovering comm ports " + portCount +
                           "found");
        ButtonGroup group = new ButtonGroup();

        JMenu SerialPortMenu = new JMenu("portMenu");
        miPort = new JRadioButtonMenuItem[portCount];
        for (int i=0; i < portCount; i++) {
            miPort[i] = new JRadioButtonMenuItem(list[i]);
            SerialPortMenu.add(miPort[i]).setEnabled(true);
            miPort[i].addActionListener(this);
            group.add(miPort[i]);
            if (i == 0) 
                miPort[i].setSelected(true);
        }
        applet.mainMenuBar.add(SerialPortMenu);
        newApplet.setJMenuBar(applet.mainMenuBar);
        s = list[portCount - 1];
        if ((s != null) && (s.length() > 0)) {
            openComPort(s);
        } 
    }

    /**
     * Selects the menu item named s, then searches every port by name and opens the match, waiting
     * up to 2000 ms. It sets 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control.
     * Returns false at the first failing step or when no name matches, and true once the port is
     * configured.
     */
    boolean openComPort(String s) {

        String theport = "none";
        for (int i=0; i < portCount; i++) {
            if (list[i].equals(s)) {
                miPort[i].setSelected(true);
            }
        }
        Enumeration portList;

        portList = CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier portId;

        while (portList.hasMoreElements() ) {
            portId = (CommPortIdentifier) portList.nextElement();
            theport = portId.getName();
            if (theport.equals(s)) {
                try {
                    serialPort = (SerialPort)
                        portId.open("ShutterProgram", 2000);
                } catch (PortInUseException e) {

                    return false;
                }
                try {
                    outputStream = serialPort.getOutputStream();
                } catch (IOException e) {
                    return false;
                }	 
                try { 
                    inputStream = serialPort.getInputStream(); 
                } catch (IOException e) { 
                    return false; 
                } 

                try { 
                    serialPort.setSerialPortParams(9600, 8, 
                                                   1, SerialPort.PARITY_NONE); 
                } catch (UnsupportedCommOperationException e) { 
                    return false; 
                } 
                try { 
                    serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE); 
                } catch (UnsupportedCommOperationException e) { 
                    return false; 
                } 
                try { 
                    // With a 100 ms receive timeout, a read on this port returns even when fewer
                    // bytes than requested have arrived.
                    serialPort.enableReceiveTimeout(100);
                } catch (UnsupportedCommOperationException e) { 
                    return false; 
                } 
                if (!serialPort.isReceiveTimeoutEnabled()) {
                    System.out.println("no timeout comm port:" + theport);
                } 
                System.out.println("selected and opened comm port:" + theport);
                return true;
            }
        }
        return false;
    }
    /**
     * Always reports success; a null serialPort is skipped.
     */
    boolean closeComPort() {
        if (serialPort != null)
            serialPort.close();
        System.out.println("closed comm port");
        return true;
    } 

    /**
     * A menu item's action command defaults to its text, the port name, so the matching item names
     * the port to reopen; closing first also lets the same port be chosen again.
     */
    public void actionPerformed(ActionEvent newEvent) {
        for (int i=0; i < portCount; i++) {
            if (newEvent.getActionCommand().equals(
                    miPort[i].getActionCommand())) {
                String s = miPort[i].getText();
                System.out.println("selected new comm port:" + s);
                closeComPort();
                openComPort(s) ;
            }
        }
    }
    /**
     * Maps a signed byte to 0..255: negative values become b + 256, so -1 gives 255 and -128 gives
     * 128.
     */
    public static int unsignedByteToInt(byte b) {
        int i = b;

        if (i<0) {
            i = 255 + (b+1);
        }
        return i;
    } 

    /**
     * Adds 0, 1 or 2 counts to each counter, chosen by the order of the four events, by dividing
     * each *_fact by 0x0d with integer division. Example: the first sensor opens first, the second
     * opens before the first closes, and the first closes before the second. Then fo 6→0, so 8→0,
     * fc 8+15=23→1 and sc 8+15+13=36→2, so frstclose gains 1 and secclose gains 2.
     */
    private void adjust4jitter() {

        int fo_fact = 0x06;
        int fc_fact = 0x06;
        int so_fact = 0x06;
        int sc_fact = 0x06;

        // Both sensors opened on the same count: only the later of the two closes is corrected, by
        // 1 (17 or 18 divided by 13); equal closes get nothing.
        if (frstopen == secopen) {
            fc_fact = 0x04;
            sc_fact = 0x04;
            if (frstclose < secclose)
                sc_fact += 0x0d;
            else if (secclose < frstclose)
                fc_fact += 0x0e;
        } else if (frstopen < secopen) {
            fc_fact = 0x08;
            so_fact = 0x08;
            sc_fact = 0x08;
            // Overlapping exposures; the branches after this one cover the second sensor opening
            // after the first closes, and the two events falling on the same count.
            if (secopen < frstclose) {
                fc_fact += 0x0f;
                sc_fact += 0x0f;
                if (frstclose < secclose)
                    sc_fact += 0x0d;
                else if (secclose < frstclose)
                    fc_fact += 0x0e;
            } else if (frstclose < secopen) {
                so_fact += 0x0a;
                sc_fact += 0x16;
            } else {
                    sc_fact += 0x1a;
            }
        } else {
            // Mirror case with the second sensor opening first: fo, fc and sc start at 9, while so
            // keeps 6, which divides to 0.
            fo_fact = 0x09;
            fc_fact = 0x09;
            sc_fact = 0x09;
            if (frstopen <  secclose) {
                fc_fact += 0x0f;
                sc_fact += 0x0f;
                if (secclose < frstclose)
                    fc_fact += 0x0d;
                else if (frstclose < secclose)
                    sc_fact += 0x0e;
            } else if (secclose < frstopen) {
                fo_fact += 0x0a;
                fc_fact += 0x16;
            } else {
                fc_fact += 0x1a;
            }
        }
        // Integer division drops the remainder, so any factor below 13 adds nothing.
        frstopen += fo_fact/0x0d;
        frstclose += fc_fact/0x0d;
        secopen += so_fact/0x0d;
        secclose += sc_fact/0x0d;
    }
}
