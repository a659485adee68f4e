package com.galvetia.bizmob.plugin.project.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This plugin read and write bytes to the server of some ip using some port, in synchronous mode.
 */
public class ConnectThroughSocketPlugin extends BMCPlugin {
    private final String logTag = getClass().getSimpleName();

    private BufferedOutputStream outputStream = null;
    private BufferedInputStream inputStream = null;
    private boolean isOpen = false;
    private WifiManager wifiManager;
    boolean connected = false;

    /**
     * Static, so one connection is shared by every instance in the process. openSocket refuses
     * while it is set.
     */
    private static Socket socket;
    private int timeout = 0;
    /**
     * execute function
     * @param jsonObject JSON inputData
     */
    @Override
    protected void executeRequest(JSONObject jsonObject) {
        long startTime = System.currentTimeMillis();
        String callbackName = "";
        String type = "";
        String addrIp = "";
        // The defaults apply only when a key is absent: port 5000 and a 1000 ms socket timeout.
        int addrPort = 5000;
        String retryCount = "";
        String packetValue = "";
        String packetLength = "";
        String socketTimeOut = "1000";
        wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        JSONObject response = new JSONObject();

        try {
            if (jsonObject.getJSONObject("param").has("callback")) {
                callbackName = jsonObject.getJSONObject("param").getString("callback");
            }
            if (jsonObject.getJSONObject("param").has("type")) {
                type = jsonObject.getJSONObject("param").getString("type");
            }
            if (jsonObject.getJSONObject("param").has("ip")) {
                addrIp = jsonObject.getJSONObject("param").getString("ip");
            }
            if (jsonObject.getJSONObject("param").has("port")) {
                addrPort = jsonObject.getJSONObject("param").getInt("port");
            }
            if (jsonObject.getJSONObject("param").has("retry_count")) {
                retryCount = jsonObject.getJSONObject("param").getString("retry_count");
            }
            if (jsonObject.getJSONObject("param").has("packet_value")) {
                packetValue = jsonObject.getJSONObject("param").getString("packet_value");
            }
            if (jsonObject.getJSONObject("param").has("packet_length")) {
                packetLength = jsonObject.getJSONObject("param").getString("packet_length");
            }

            if (jsonObject.getJSONObject("param").has("socket_timeout")) {
                socketTimeOut = jsonObject.getJSONObject("param").getString("socket_timeout");
            }

            Log.d(logTag, "callback - "+callbackName);
            Log.d(logTag, "type - "+type);
            Log.d(logTag, "addrIp - "+addrIp);
            Log.d(logTag, "addrPort - "+addrPort);
            Log.d(logTag, "retryCount - "+retryCount);
            Log.d(logTag, "packetValue - "+packetValue);
            Log.d(logTag, "packetLength - "+packetLength);
            Log.d(logTag, "socketTimeout - "+socketTimeOut);

            // The socket opens to the ip/port the page sends (port 5000 when absent).
            if(type.equalsIgnoreCase("open")) {
                // A non-numeric socket_timeout throws here, and the outer catch answers with the
                // error.
                timeout = Integer.parseInt(socketTimeOut);
                connected = openSocket(addrIp, addrPort, timeout);

                response.put("result", connected);
                if(!connected) {
                    // false here means either a socket already exists or connecting failed. Both
                    // give the same message.
                    response.put("errorMessage", getActivity().getString(ResourceUtil.getStringId(getActivity(),"socket_already_open")));
                }
                else {
                    response.put("errorMessage", "");
                }
            }
            else if(type.equalsIgnoreCase("writeRead")){

                byte[] recvBuffer;
                // retry_count defaults to "", so writeRead without it throws here and the outer
                // catch answers with the error. A count of 0 or less runs no attempt, and the
                // response then holds only the timing field.
                int retry = Integer.parseInt(retryCount);

                if(socket != null) {

                    int sendCnt = 0;

                    for (int i = 0; i < retry; i++) {
                        try {

                            recvBuffer = this.writeAndRead(packetValue, Integer.parseInt(packetLength));
                            // An all-zero buffer gives "0" and counts as a failed attempt. A zero
                            // packet_length makes BigInteger throw, which the catch treats as a
                            // failure.
                            String tmp = new BigInteger(recvBuffer).toString(16);

                            if(recvBuffer == null || tmp.equals("0")) {
                                response.put("result", false);
                                response.put("read_bytes", "");
                                response.put("errorMessage", getActivity().getString(ResourceUtil.getStringId(getActivity(),"socket_readWrite_fail")));
                            } else {
                                response.put("result", true);
                                // Two hex digits a byte, leading zeros kept: bytes 01 82 give "0182".
                                response.put("read_bytes", String.format("%0" + recvBuffer.length * 2 + "x", new BigInteger(1, recvBuffer)));
                                // Stops at the first non-zero reply. Otherwise each failed attempt
                                // overwrites the fields and the last one stands.
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            response.put("result", false);
                            response.put("read_bytes", "");
                            response.put("errorMessage", getActivity().getString(ResourceUtil.getStringId(getActivity(),"socket_readWrite_fail")));
                        }
                        sendCnt = i;
                    }

                    if(sendCnt > retry) {
                        response.put("result", false);
                        response.put("read_bytes", "");
                        response.put("errorMessage", getActivity().getString(ResourceUtil.getStringId(getActivity(),"socket_readWrite_fail")));
                    }

                }
                else {
                    response.put("result", false);
                    response.put("errorMessage", getActivity().getString(ResourceUtil.getStringId(getActivity(),"socket_not_open")));
                }
            }
            else if(type.equalsIgnoreCase("close")) {
                boolean closed = closeSocket();
                response.put("result", closed);
                if(closed==false) {
                    response.put("errorMessage", getActivity().getString(ResourceUtil.getStringId(getActivity(),"socket_not_open")));
                }
                else {
                    response.put("errorMessage", "");
                }
            }
            else{
                response.put("result", false);
                response.put("errorMessage", "해당 Plugin의 Type가 존재 하지않습니다.");
            }

            // Elapsed seconds, e.g. 1234 ms gives 1.234.
            double gap = (System.currentTimeMillis() - startTime) / 1000.0;
            response.put("sendToResponseTime", "전송 ~ 응답 시간"+gap+"초");

            callback.deliver("callback", callbackName, response);
        } catch (Exception e) {
            e.printStackTrace();
            // The page waits for an answer, so a request that fails here still gets one.
            try {
                response.put("result", false);
                response.put("errorMessage", String.valueOf(e));
                callback.deliver("callback", callbackName, response);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

    }

    /**
     * <p>Description: Open a Socket to connect a server.</p>
     * @param ip server ip address
     * @param port server port number
     * @param timeout time to wait for successful response from server
     */
    public boolean openSocket(String ip, int port, int timeout) {
        AppLogger.debug("openSocket","openSocket");
        if(socket == null) {
            try {
                socket = new Socket();
                // The same value is used as the connect timeout and the read timeout, in
                // milliseconds.
                socket.connect(new InetSocketAddress(ip, port), timeout);
                socket.setSoTimeout(timeout);
                return socket.isConnected();
            } catch (UnknownHostException e) {
                // Clearing the field lets a later open try again.
                socket = null;
                e.printStackTrace();
            } catch (IOException e) {
                socket = null;
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * <p>Description: Read some bytes by writing the given bytes to the server.</p>
     * @param writeBuffer binary buffer want to write to server
     * @param tolLength length of bytes want to read from server
     */
    private byte[] writeAndRead(String writeBuffer, Integer tolLength) {
        byte[] buffer = new byte[tolLength];

        if(socket != null) {
            // Parses the hex text into bytes, two digits a byte: "0081" becomes 00 81. BigInteger
            // drops leading zero bytes and may add a 00 sign byte, so its bytes are right-aligned
            // into the length the text gives.
            byte[] number = new BigInteger(writeBuffer, 16).toByteArray();
            byte[] tmp = new byte[(writeBuffer.length() + 1) / 2];
            System.arraycopy(number, Math.max(0, number.length - tmp.length), tmp, Math.max(0, tmp.length - number.length), Math.min(number.length, tmp.length));

            try {

                this.outputStream = new BufferedOutputStream(socket.getOutputStream());
                this.outputStream.write(tmp);
                Log.d(logTag, "<< server write = 0" + new BigInteger(tmp).toString(16));
                this.outputStream.flush();

                this.inputStream = new BufferedInputStream(socket.getInputStream());
                Log.d(logTag, ">> server read  = 0" + new BigInteger(buffer).toString(16));

                // Reads byte by byte up to tolLength. If the stream ends early, the rest of the
                // buffer stays zero.
                for (int i=0; i < tolLength; i++) {
                    // 응답 데이터가 끝나면 지금까지 읽은 버퍼를 반환한다.
                    int data = inputStream.read();
                    if (data > -1 ) buffer[i] =  (byte) data;
                    else break;
                }

            } catch (IOException e) {
                e.printStackTrace();
                // A read timeout is an IOException, so it also lands here. The shared socket
                // reference is then cleared without closing it.
                socket = null;
            }
        }

        return buffer;
    }

    /**
     * <p>Description: Close a Socket from connected server.</p>
     */
    private boolean closeSocket() {
        if(socket != null) {
            try {
                socket.close();
                socket = null;
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when there was no socket or close failed. The field ends null either way, and
        // false is returned.
        socket = null;
        return false;
    }
}
