/*
 * Sends a byte request over a TCP socket and reads back the reply, framing both with a length
 * prefix and optionally running them through a pluggable IEncoding. The target is fixed by the
 * constructor or by setAddress/setHostAlias, and establishConnection opens the socket. send
 * encodes, calls doSend, decodes, then closes the socket, so the next send reconnects. doSend
 * makes at most two attempts and reconnects between them. Failures are not thrown: send returns 0
 * or -1, and the message is kept as bytes for getError.
 */
package com.milavik.de.contact.util;

import com.milavik.deloader.DELoader2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class HMRequest {

    /**
     * Passed as the source class to every logger call.
     */
    static final String CLASS_NAME = "com.milavik.de.contact.util.HMRequest";

    /**
     * Holds either a dotted address as given or the address an alias resolved to; only a
     * first-time connect uses it, while a reconnect reuses the open socket's InetAddress.
     */
    protected String m_strAddress = "";
    protected String m_strHostAlias = "";
    protected int m_iPort = 0;
    /**
     * Null means no open connection: send connects when it finds null, and closeConnection always
     * sets it back to null.
     */
    protected Socket m_socket = null;
    /**
     * Used as both the receive and send buffer size hints and as the largest chunk readResponse
     * reads at once.
     */
    protected int m_iReceiveBuffSize = 8196;
    /**
     * Reassigned on every send that reaches doSend, so it becomes null when the transfer fails.
     */
    protected byte[] m_bResponse = null;
    /**
     * Last failure message as bytes; a later successful send does not clear it.
     */
    protected byte[] m_bError = null;
    /**
     * 2 means a binary short prefix, 4 a binary int, and any other value that many ASCII decimal
     * digits.
     */
    protected int m_iPrependLen = 4;
    /**
     * Socket read timeout in milliseconds, 0 meaning no timeout; an expired read lands in doSend's
     * InterruptedIOException retry path.
     */
    protected int m_iViewTimeout = 0;
    protected IEncoding m_Encoder = null;
    /**
     * Mode value passed unchanged to m_Encoder.encode; m_iDecode is passed the same way to decode.
     */
    protected int m_iEncode = 0;
    protected int m_iDecode = 0;
    /**
     * Captured after each successful connect and not reset by closeConnection.
     */
    protected int m_iRemotePort = 0;
    protected String m_strRemoteAddress = "";

    public HMRequest() {
    }

    /**
     * Connects at once and ignores the result; a failure shows only through getError, and m_socket
     * stays null so the first send tries to connect again.
     */
    public HMRequest(String strAddr, int iPort) {
        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2, CLASS_NAME, "HMRequest()", "Host Address: " + strAddr);
            DELoader2.getLogger().log(2, CLASS_NAME, "HMRequest()", "Port: " + String.valueOf(iPort));
        }

        // A dotted value is taken as an address, anything else as a host alias.
        if (strAddr.indexOf('.') > 0) {
            m_strAddress = strAddr;
        } else {
            setHostAlias(strAddr);
        }
        m_iPort = iPort;
        establishConnection();
    }

    /**
     * Trimmed on read because the value may hold surrounding spaces as passed to setAddress.
     */
    public final String getAddress() {
        return m_strAddress.trim();
    }

    public final void setAddress(String strAddress) {
        // Same dot rule as the constructor, but no connection is made here.
        if (strAddress.indexOf('.') > 0) {
            m_strAddress = strAddress;
        } else {
            setHostAlias(strAddress);
        }
    }

    public final String getHostAlias() {
        return m_strHostAlias.trim();
    }

    /**
     * Stores the trimmed alias but resolves the untrimmed input; if resolution fails, m_strAddress
     * keeps its previous value, which is "" on a fresh instance.
     */
    public final void setHostAlias(String strIn) {
        m_strHostAlias = strIn.trim();
        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2, CLASS_NAME, "setHostAlias()", "HostAlias: " + strIn);
        }
        try {
            // Resolve the alias to an address so we'll be able to establish
            // a client/server connection.
            InetAddress addr = InetAddress.getByName(strIn);
            // Kept in dotted form so establishConnection can open the socket without looking the
            // name up again.
            m_strAddress = addr.getHostAddress();
            if (DELoader2.getLogger().isOn(2)) {
                DELoader2.getLogger().log(2, CLASS_NAME, "setHostAlias()", "Host Address: " + m_strAddress);
            }

        } catch (UnknownHostException e) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8, CLASS_NAME, "setHostAlias()",
                        "UnknownHostException caught: " + e.toString());
            }
        }
    }

    public final int getPort() {
        return m_iPort;
    }

    public final void setPort(int iPort) {
        m_iPort = iPort;
    }

    /**
     * Loads the class by name through DELoader2, checked against IEncoding; on failure m_Encoder
     * is left null, so a previously set encoder is dropped before the exception is thrown.
     */
    public final void setEncodingClass(String strClassName) throws Exception {
        if (DELoader2.getLogger().isOn(2)) {
            DELoader2.getLogger().log(2, CLASS_NAME, "HMRequest()",
                    "Setting the Encoding class: " + strClassName);
        }
        m_Encoder = (IEncoding) DELoader2.createObject(strClassName, "com.milavik.de.contact.util.IEncoding");
        if (m_Encoder == null) {
            DELoader2.getLogger().log(8, CLASS_NAME, "HMRequest()",
                    "Error creating the Encoding class: " + strClassName);
            throw new Exception("Error creating the Encoding class: " + strClassName);
        }
    }

    /**
     * Returns true when a socket is open and sized, false after recording the error. An existing
     * socket is closed and replaced by a new one to its same InetAddress on the current m_iPort.
     * If that second connect fails, m_socket stays null, so the next send falls back to
     * m_strAddress.
     */
    public final boolean establishConnection() {
        boolean flag = true;
        try {
            if (m_socket != null) {
                // Re-establish the connection to the same remote address,
                // since the server has most likely dropped the old one.
                InetAddress addr = m_socket.getInetAddress();
                m_socket.close();
                m_socket = null;
                m_socket = new Socket(addr, m_iPort);
            } else {
                // This is the establish connection for the very first view.
                m_socket = new Socket(m_strAddress, m_iPort);
            }
            // Set the receive buffer size.
            m_socket.setReceiveBufferSize(m_iReceiveBuffSize);
            m_socket.setSendBufferSize(m_iReceiveBuffSize);

            // Records the peer as reported by the socket; InetAddress.toString gives the
            // "name/address" form.
            m_iRemotePort = m_socket.getPort();
            m_strRemoteAddress = m_socket.getInetAddress().toString();
            flag = true;

        } catch (Exception e) {
            StringBuffer sbuff = new StringBuffer();
            sbuff.append("Address: ");
            sbuff.append(m_strAddress);
            sbuff.append(" Port: ");
            sbuff.append(String.valueOf(m_iPort));
            sbuff.append(" Exception caught: ");
            sbuff.append(e.toString());
            setError(sbuff);
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8, CLASS_NAME, "establishConnection()", sbuff.toString());
            }
            // m_socket is not assigned when the Socket constructor throws, so a failed first
            // connect leaves it null.
            flag = false;
        }
        return flag;
    }

    public final byte[] getResponse() {
        return m_bResponse;
    }

    /**
     * Logs the message each time it is read, as long as one is set.
     */
    public final byte[] getError() {
        if (m_bError != null && DELoader2.getLogger().isOn(8)) {
            DELoader2.getLogger().log(8, CLASS_NAME, "getError()", new String(m_bError));
        }
        return m_bError;
    }

    public final void setError(byte[] bIn) {
        if (DELoader2.getLogger().isOn(8)) {
            DELoader2.getLogger().log(8, CLASS_NAME, "setError()", new String(bIn));
        }
        m_bError = bIn;
    }

    public final void setError(StringBuffer sbIn) {
        // Converted with the platform default charset.
        setError(sbIn.toString().getBytes());
    }

    /**
     * Returns 0 only when doSend produced a response; every other path returns -1 with getError
     * set. A null request returns before any connect or close. Otherwise the socket is closed
     * after the attempt, so each send runs on a connection of its own.
     */
    public int send(byte[] bRequest) {
        int i = -1;

        // Check to see if any data was entered.
        if (bRequest == null) {
            StringBuffer sbuff = new StringBuffer();
            sbuff.append("Request buffer is null");

            if (DELoader2.getLogger().isOn(4)) {
                DELoader2.getLogger().log(4, CLASS_NAME, "send()", sbuff.toString());
            }
            setError(sbuff);
            i = -1;
            return i;
        }
        // Open a connection if there is none yet.
        if (m_socket == null) {
            // On failure the socket stays null and no close is needed, so this return skips
            // closeConnection.
            if (!establishConnection()) {
                if (DELoader2.getLogger().isOn(8)) {
                    DELoader2.getLogger().log(8, CLASS_NAME, "send()", "Connection failed to connect");
                }
                // The connection didn't happen.
                // getError() would have been set by establishConnection().
                return -1;
            }
        }

        try {
            // Did they use an encoding class?
            if (m_Encoder != null) {
                // Encode the request.
                bRequest = m_Encoder.encode(bRequest, m_iEncode);
            }

            // Send the bytes and get the response.
            if ((m_bResponse = doSend(bRequest)) != null) {
                // Did they use an encoding class?
                if (m_Encoder != null) {
                    // Decode the response.
                    m_bResponse = m_Encoder.decode(m_bResponse, m_iDecode);
                }
                // Success is decided before decoding only in the sense that a decode exception is
                // caught below and turns this back into -1.
                i = 0;
            } else if (DELoader2.getLogger().isOn(8)) {
                // Logs at most the first 75 bytes of the request as it was sent (already encoded),
                // so a large payload does not flood the log.
                DELoader2.getLogger().log(8, CLASS_NAME, "send()",
                        "View Failed: " + new String(bRequest, 0, Math.min(75, bRequest.length)));

            }
        }

        catch (NullPointerException e) {
            // Covers, for example, an encoder that returns null and fails on the next use.
            StringBuffer sbuff = new StringBuffer();
            sbuff.append("NullPointerException caught: ");
            sbuff.append(e.toString());
            setError(sbuff);
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8, CLASS_NAME, "send()",
                        "NullPointerException caught: " + e.toString());
            }
            i = -1;
        } catch (Exception e) {
            StringBuffer sbuff = new StringBuffer();
            sbuff.append("Exception caught: ");
            sbuff.append(e.toString());
            setError(sbuff);
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8, CLASS_NAME, "send()", sbuff.toString());
            }
            i = -1;
        }

        // Close the streams and the socket connection.
        closeConnection();
        // closeConnection runs on success and on failure alike, so the next call reconnects
        // through m_strAddress.
        return i;
    }

    /**
     * Frames the request, writes it, reads the reply's prefix and then exactly that many bytes.
     * count tracks failed attempts: the first failure reconnects and loops to resend the whole
     * frame, and the second returns null with an error set. A 5-byte request with m_iPrependLen 4
     * goes out as 00 00 00 05 plus the 5 bytes, 9 bytes in all.
     */
    private byte[] doSend(byte[] bRequest) {
        int count = 0;
        int iLen = 0;
        int iRecvLen = 0;
        byte[] bResponse = null;

        // Check to make sure that a reference was made to the request.
        if (bRequest == null) {
            StringBuffer sbuff = new StringBuffer();
            sbuff.append("Byte array is null");
            setError(sbuff);
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8, CLASS_NAME, "doSend()", sbuff.toString());
            }
            return null;
        }

        while (true) {
            try {
                // First get the length of the outgoing byte array.
                iLen = bRequest.length;

                // Sized for prefix plus body so the stream does not grow while the frame is built.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(iLen + m_iPrependLen);
                DataOutputStream dos = new DataOutputStream(bos);

                // writeShort keeps only the low 16 bits of the length.
                if (m_iPrependLen == 2) {
                    // Prepend the pad.
                    dos.writeShort((short) (iLen));
                } else if (m_iPrependLen == 4) {
                    // Prepend the pad.
                    dos.writeInt(iLen);
                } else {
                    // Write the String value of the byte array size
                    // to the front of the byte array with a left-pad
                    // of 0's.
                    dos.writeBytes(StrUtils.padLeading(String.valueOf(iLen), '0', m_iPrependLen));
                }

                // Write (flush) the outgoing data to a byte array.
                dos.write(bRequest, 0, iLen);

                // Applied again on every attempt, so a timeout set after construction still takes
                // effect on the next send.
                m_socket.setSoTimeout(m_iViewTimeout);
                OutputStream output = m_socket.getOutputStream();
                // Convert output to a byte array.
                output.write(bos.toByteArray());
                output.flush();

                // Get the response from the server.
                DataInputStream input = new DataInputStream(m_socket.getInputStream());
                int respLength = 0;

                if (m_iPrependLen == 2) {
                    // readShort is signed, so a 2-byte prefix with its top bit set reads as
                    // negative and is rejected below.
                    respLength = input.readShort();
                } else if (m_iPrependLen == 4) {
                    respLength = input.readInt();
                } else {
                    // Use the num of bytes in the prepend to get the
                    // request size of message. Then read the # of bytes
                    byte[] bLength = new byte[m_iPrependLen];
                    // readFully blocks until every prefix digit arrives; a closed stream throws
                    // EOFException and a non-numeric prefix makes parseInt throw, and both count
                    // as a failed attempt.
                    input.readFully(bLength, 0, m_iPrependLen);
                    String strLength = new String(bLength, "UTF-8");
                    respLength = Integer.parseInt(strLength);
                    bLength = null;
                }

                // A negative length would make readResponse return an empty array, so it is
                // treated as a failed attempt instead.
                if (respLength < 0) {
                    throw new IOException("Invalid response length: " + respLength);
                }

                // Now actually do the read (input byte array);
                bResponse = readResponse(input, respLength);
                return bResponse;

            } catch (InterruptedIOException ioe) {
                // SocketTimeoutException from an expired m_iViewTimeout arrives here, since it is
                // an InterruptedIOException.
                count++;
                if (DELoader2.getLogger().isOn(8)) {
                    DELoader2.getLogger().log(8, CLASS_NAME, "doSend()",
                            "InterruptedIOExcpetion caught: " + ioe.toString());
                }
                // Check to see if we've exceeded the retry limit.
                if (count >= 2) {
                    StringBuffer sbuff = new StringBuffer();
                    sbuff.append("Retry attempts exceeded. Connection lost: ");
                    sbuff.append(m_strAddress);
                    setError(sbuff);
                    if (DELoader2.getLogger().isOn(8)) {
                        DELoader2.getLogger().log(8, CLASS_NAME, "doSend()", sbuff.toString());
                    }
                    return null;
                }

                // Re-try connection once.
                try {
                    // The return value is ignored; if reconnecting fails, m_socket is null and the
                    // next attempt throws into the generic catch, which then gives up at count 2.
                    establishConnection();
                    if (DELoader2.getLogger().isOn(2)) {
                        DELoader2.getLogger().log(2, CLASS_NAME, "doSend()",
                                "Re-Submitting the view on: " + m_strAddress);
                    }

                } catch (Exception e1) {
                    StringBuffer sbuff = new StringBuffer();
                    sbuff.append("Exception caught: ");
                    sbuff.append(e1.toString());
                    setError(sbuff);
                    if (DELoader2.getLogger().isOn(8)) {
                        DELoader2.getLogger().log(8, CLASS_NAME, "doSend()", sbuff.toString());
                    }
                    return null;
                }
            } catch (Exception e) {
                // Any other failure, including a dropped connection, gets the same two-attempt
                // rule.
                count++;
                if (DELoader2.getLogger().isOn(8)) {
                    DELoader2.getLogger().log(8, CLASS_NAME, "doSend()",
                            "Exception caught: " + e.toString());
                }
                // Check to see if we've exceeded the retry limit.
                if (count >= 2) {
                    StringBuffer sbuff = new StringBuffer();
                    sbuff.append("Retry attempts exceeded. Connection lost: ");
                    sbuff.append(m_strAddress);
                    setError(sbuff);
                    if (DELoader2.getLogger().isOn(8)) {
                        DELoader2.getLogger().log(8, CLASS_NAME, "doSend()", sbuff.toString());
                    }
                    return null;
                }

                // Re-try connection once.
                try {

                    establishConnection();
                    if (DELoader2.getLogger().isOn(2)) {
                        DELoader2.getLogger().log(2, CLASS_NAME, "doSend()",
                                "Re-Submitting the view on: " + m_strAddress);
                    }

                } catch (Exception e1) {
                    StringBuffer sbuff = new StringBuffer();
                    sbuff.append("Exception caught: ");
                    sbuff.append(e1.toString());
                    setError(sbuff);
                    if (DELoader2.getLogger().isOn(8)) {
                        DELoader2.getLogger().log(8, CLASS_NAME, "doSend()", sbuff.toString());
                    }
                    return null;
                }
            }
        }
    }

    private byte[] readResponse(DataInputStream input, int iLength) throws IOException {
        // Chunk is capped by both the length and the buffer size, and the max with 1 keeps a zero
        // buffer size from making a zero-length chunk. For 20000 bytes with 8196 it reads in
        // chunks of up to 8196. A length of 0 skips the loop and yields an empty array.
        int iChunk = Math.min(iLength, Math.max(m_iReceiveBuffSize, 1));
        ByteArrayOutputStream bos = new ByteArrayOutputStream(iChunk);
        byte[] bChunk = new byte[iChunk];
        int iRemaining = iLength;
        while (iRemaining > 0) {
            // A read may return fewer bytes than asked, so the loop continues until iRemaining
            // reaches 0.
            int n = input.read(bChunk, 0, Math.min(bChunk.length, iRemaining));
            if (n < 0) {
                // The stream ended before the promised length, which doSend treats as a failed
                // attempt.
                throw new EOFException();
            }
            bos.write(bChunk, 0, n);
            iRemaining -= n;
        }
        return bos.toByteArray();
    }

    public final void setTimeout(int iTimeout) {
        m_iViewTimeout = iTimeout;
    }

    public final void setEncode(int iEncode) {
        m_iEncode = iEncode;
    }

    public final void setDecode(int iDecode) {
        m_iDecode = iDecode;
    }

    /**
     * Errors from close are only logged, and the field is nulled regardless, so send can always
     * reconnect afterwards.
     */
    public final void closeConnection() {
        try {
            if (m_socket != null) {
                m_socket.close();
            }
        } catch (Exception e) {
            if (DELoader2.getLogger().isOn(8)) {
                DELoader2.getLogger().log(8, CLASS_NAME, "closeConnection()",
                        "Exception caught: " + e.toString());
            }
        }
        m_socket = null;
    }

    /**
     * Empties the buffer in place so the same instance can be reused.
     */
    protected final void clearBuffer(StringBuffer sbuff) {
        int i = sbuff.length();
        sbuff.delete(0, i);
    }

    public final int getRemotePort() {
        return m_iRemotePort;
    }

    public final String getRemoteAddress() {
        return m_strRemoteAddress;
    }
}
