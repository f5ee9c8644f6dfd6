/*
 * Sends one XML command to the payment server by HTTP POST on a background thread, then passes the
 * parsed outcome to a ResponseHandler and to a ProgressListener that all requests share. start
 * stores the command and handler, schedules a 20-second timer and launches run. run calls
 * performRequest, which builds the body, encrypts it through SessionInitRequest, sends it with
 * sendPost, decrypts a "B64"-prefixed reply, and parses the result code, the command's own data
 * and the shared account fields. errorCode marks the stage reached, so a failure message shows
 * where it stopped. The device properties and the error-code text table are static, filled by
 * loadDeviceProperties and ErrorCodeLoader.
 */
package app.payment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.tariff.Money;
import qiwi.QiwiMidlet;
import ui.ChoiceList;
import util.AppUtils;
import util.XmlReader;

/**
 * run is started through a new Thread wrapping this object, so this Thread instance is used only
 * as its Runnable.
 */
public final class ApiRequest extends Thread implements Refreshable {
    
    private static String language = "ru";    
    /**
     * Built once when the class initializes, from the language value at that moment.
     */
    public static String jadUrl = "https://w.payments.example/mobile/" + language +
            "/full/client.jad";
    
    /**
     * Holds a negative stage marker or an HTTP status; buildErrorMessage turns it into text.
     */
    public int errorCode = 0;
    
    /**
     * buildErrorMessage appends it only when it differs from "0".
     */
    private String requestId = "0";
    public boolean connected = false;
    public Throwable error = null;
    
    /**
     * Volatile because refresh sets it on another thread while performRequest polls it between
     * stages.
     */
    private volatile boolean cancelled = false;
    
    private HttpConnection connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    private TimerTask timeoutTask;
    private Timer timer;
    
    private XmlCommand command = null;
    private ResponseHandler resultListener = null;
    
    /**
     * Shared by every request; start hands it the task that is currently running.
     */
    private static ProgressListener uiListener = null;
    public static String platformName;
    public static String platformProfiles;
    public static String platformConfiguration;
    private String title = "Загрузка";
    
    /**
     * When null, performRequest leaves out the matching extra tag.
     */
    private static String imei;
    private static String cellId;
    
    /**
     * Maps an Integer code to display text; ErrorCodeLoader fills it and getErrorText reads it.
     */
    private static Hashtable errorCodeNames;
    
    public static void setUiListener(final ProgressListener listener) {
        uiListener = listener;
    }
    
    /**
     * sendPost reads platformName, so this should run before the first request.
     */
    public static void loadDeviceProperties() {
        platformName = System.getProperty("microedition.platform");
        platformProfiles = System.getProperty("microedition.profiles");
        platformConfiguration = System.getProperty("microedition.configuration");

        imei = AppUtils.getImei();
        cellId = AppUtils.getCellId();
    }

    /**
     * Marks the UI busy, stores the command and handler, and schedules TimeoutTask to fire after
     * 20000 ms before the worker thread starts.
     */
    public final void start(
            final XmlCommand command,
            final ResponseHandler resultListener) {
        
        if(uiListener != null) {
            uiListener.setTask(this);
            uiListener.setBusy(true);
        }
        
        this.command = command;
        this.resultListener = resultListener;        
        
        timeoutTask = new TimeoutTask();
        timer = new Timer();
        timer.schedule(timeoutTask, 20000);
        new Thread(this).start();
    }

    /**
     * Synchronized, so one instance runs performRequest once at a time; afterwards the timer task
     * and the timer thread are cancelled so the timeout cannot fire late.
     */
    public final synchronized void run() {
        performRequest();
        if (timeoutTask != null) timeoutTask.cancel();
        if (timer != null) timer.cancel();
    }

    /**
     * The cancelled guard makes a second call do nothing; closing the streams works together with
     * the cancelled checks in performRequest and sendPost to end the request early.
     */
    public final void refresh() {
        if (cancelled) return;
        cancelled = true;        
        if (uiListener != null) uiListener.complete();
        closeConnections();
    }

    public final String getTitle() {
        return title;
    }

    /**
     * Each failure path calls uiListener.complete and exactly one handler callback, then returns.
     */
    private void performRequest() {
        errorCode = 0;
        
        byte[] requestBytes, responseBytes = null;
        try {
            // -10 marks the build stage, so any throw before sending reports a request-building
            // error.
            errorCode = -10;

            StringBuffer body = new StringBuffer();

            // Priority 0 wraps the parameters in a full envelope, priority 1 lets the command
            // write the whole body, and any other value sends an empty body.
            switch (command.getPriority()) {
                case 0: {
                    Account session = Account.getInstance();
                    StringBuffer sb = new StringBuffer(30);

                    sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    sb.append("<request");

                    int requestType = command.getRequestType();
                    // For example, requestType 3 gives <request v="3">, while 1 gives a bare
                    // <request>.
                    if (requestType != 1) {
                        sb.append(" v=\"").append(requestType).append("\">");
                    } else {
                        sb.append(">");
                    }

                    sb.append("<request-type>");
                    sb.append(command.getCommandName());
                    sb.append("</request-type>");

                    boolean addTerminalId = true, addToken = true;

                    // These two commands are sent without the terminal-id and token elements.
                    if ("oauth-token".equals(command.getCommandName())) {
                        addTerminalId = false;
                        addToken = false;
                    }

                    if ("feedback-send".equals(command.getCommandName())) {
                        addTerminalId = false;
                        addToken = false;
                    }


                    if (addTerminalId) {
                        sb.append("<terminal-id>").append(
                                AppUtils.escape(session.getPhone())).
                                append("</terminal-id>");
                    }

                    if (addToken) {
                        sb.append(buildExtraTag("token",
                                AppUtils.escape(session.getToken())));
                    }

                    if (imei != null) {
                        sb.append(buildExtraTag("imei", AppUtils.escape(imei)));
                    }

                    if (cellId != null) {
                        sb.append(buildExtraTag("CELL-ID", AppUtils.escape(cellId)));
                    }
                    
                    // oauth-token gets a client-id element; every other command gets a
                    // client-software extra instead.
                    if ("oauth-token".equals(command.getCommandName())) {
                        String clientId = "j2me";
                        if (ChoiceList.deviceType == 4) {
                            clientId = "blackberry";
                        }                                
                        sb.append("<client-id>").append(clientId).append("</client-id>");
                    } else {
                        String clientSoftware = "J2ME";
                        if (ChoiceList.deviceType == 4) {
                            clientSoftware = "BlackBerry";
                        }

                        // For example, latestVersion "2.5" in the Lite edition gives "J2ME v2.5l";
                        // deviceType 4 swaps in the other client name.
                        sb.append("<extra name=\"client-software\">").append(
                                clientSoftware).append(" v").append(
                                AppConfig.getInstance().latestVersion);

                        if ("Lite".equals(QiwiMidlet.edition)) {
                            sb.append("l");
                        } else if ("Medium".equals(QiwiMidlet.edition)) {
                            sb.append("m");
                        }

                        sb.append("</extra>");
                    }
                    body.append(sb);
                    // The command's parameters go inside the envelope, before the closing tag is
                    // appended.
                    command.appendParameters(body);
                    body.append("</request>");
                    break;
                }
                case 1:
                    command.appendParameters(body);
                    break;
                default:
                    break;
            }

            String s = body.toString();                    
            
            // Only the session-setup command itself goes out in plain text; every other body is
            // encrypted with the session key.
            if (!(command instanceof SessionInitRequest)) {
                if (SessionInitRequest.isSessionValid()) {
                    body.delete(0, body.length());
                    body.append(SessionInitRequest.encryptToken(s));
                    s = body.toString();
                } else {
                    // Without a valid session, two setup steps run first, create and then
                    // setKeyStage. Each is sent synchronously on this thread by a nested
                    // ApiRequest that has no handler, so its success is read from
                    // cipher.getStatus.
                    SessionInitRequest cipher = SessionInitRequest.create();
                    ApiRequest tunnelRequest = new ApiRequest();
                    tunnelRequest.command = cipher;
                    tunnelRequest.performRequest();
                    
                    // A nonzero status stops the original command and reports code 330 with its
                    // table text.
                    if (cipher.getStatus() != 0) {
                        //сообщение о невозможности начать сессию
                        if (uiListener != null) {
                            uiListener.complete();
                        }
                        if (resultListener != null) {
                            resultListener.handleErrorCode(command,
                                    getErrorText(330),
                                    330);
                        }
                        return;
                    }
                    
                    cipher = SessionInitRequest.setKeyStage(cipher);
                    tunnelRequest = new ApiRequest();
                    tunnelRequest.command = cipher;
                    tunnelRequest.performRequest();
                    
                    if (cipher.getStatus() != 0) {
                        //сообщение о невозможности начать сессию
                        if (uiListener != null) {
                            uiListener.complete();
                        }
                        if (resultListener != null) {
                            resultListener.handleErrorCode(command,
                                    getErrorText(330),
                                    330);
                        }
                        return;
                    }
                    
                    body.delete(0, body.length());
                    body.append(SessionInitRequest.encryptToken(s));
                    s = body.toString();
                }
            }

            // writeUTF adds a 2-byte length prefix, which sendPost skips. A body over 65535
            // encoded bytes throws here and is reported as a build error.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();                    

            DataOutputStream dos = new DataOutputStream(baos);                                        
            dos.writeUTF(s);
            dos.flush();
            
            AppUtils.close(dos);
            
            requestBytes = baos.toByteArray();
            
            baos.flush();
            AppUtils.close(baos);
        } catch (Throwable t) {
            error = t;
            if (uiListener != null) {
                uiListener.complete();
            }
            if (resultListener != null) {
                // errorCode is still -10 here, so the message says the request could not be built.
                resultListener.handleFault(command, buildErrorMessage(), this);
            }
            return;
        }
        
        try {
            if (cancelled) return;
            
            byte[] resp = sendPost(
                    "w.payments.example/j2me/" + command.getContentType(),
                    requestBytes);

            System.out.println("START: " + (char) resp[0] + (char) resp[1] + (char) resp[2] + (char) resp[3]);

            // an encrypted response starts with "B64" and one more byte
            if (resp[0] == 'B' && resp[1] == '6' && resp[2] == '4') {
                byte[] response = new byte[resp.length - 4];
                System.arraycopy(resp, 4, response, 0, response.length);
                responseBytes = SessionInitRequest.decryptAes(response);
            } else {
                responseBytes = resp;
            }
            
            if (cancelled) return;
        } catch (Throwable t) {
            error = t;
            if (t instanceof IOException) {
                try {
                    Thread.sleep(3000);
                } catch (Exception e2) {

                }
            }
        } finally {
            // Runs whether the exchange succeeded or not, so the connection never outlives this
            // step.
            closeConnections();
        }
        
        if (cancelled) return;
        
        // Only sendPost sets -100, after a complete body was read; every other value goes to the
        // rejection branch.
        if (errorCode == -100) {
            // -120 marks the parsing stage for buildErrorMessage.
            errorCode = -120;
            
            XmlReader reader;
            
            try {                
                ByteArrayInputStream bais = new ByteArrayInputStream(responseBytes);

                String charset = AppUtils.getEncoding();
                // A missing charset is treated like an unsupported one and ends in handleFault.
                if (charset == null) throw new UnsupportedEncodingException();

                InputStreamReader isr = new InputStreamReader(bais, charset);
                reader = new XmlReader(isr);
            } catch (Throwable t) {
                error = t;
                if (uiListener != null) {
                    uiListener.complete();
                }
                if (resultListener != null) {
                    resultListener.handleFault(command,
                            buildErrorMessage(),
                            this);
                }
                return;
            }
            
            ApiResult result = null;            
            
            // For commands that need it, the result-code element is read first. A nonzero code
            // uses the server's message, or falls back to the table text.
            if (command.isAuthRequired()) {            
                try {
                    result = parseResultCode(reader);
                } catch (Throwable t) {
                    error = t;
                    if (uiListener != null) {
                        uiListener.complete();
                    }
                    if (resultListener != null) {
                        resultListener.handleFault(command,
                                buildErrorMessage(),
                                this);
                    }
                    return;
                }
            
                if (result != null && result.code != 0) {
                    if (uiListener != null) {
                        uiListener.complete();
                    }
                    if (resultListener != null) {
                        resultListener.handleErrorCode(command,
                                (result.message == null) ?
                                    getErrorText(result.code) : result.message,
                                result.code);
                    }
                    return;
                }
            }
            
            try {
                // The command parses its own data from where the result-code scan stopped, on the
                // same reader.
                command.parseResponse(reader);
            } catch (Throwable t) {
                error = t;
                if (uiListener != null) {
                    uiListener.complete();
                }
                if (resultListener != null) {
                    resultListener.handleFault(command,
                            buildErrorMessage(),
                            this);
                }
                return;
            }
            
            try {
                // Then the rest of the document is scanned for shared account fields; a failure
                // there is ignored, so the response is still delivered.
                parseResponse(reader);
            } catch (Throwable ignore) { }
            if (uiListener != null) {
                uiListener.complete();
            }
            if (resultListener != null) {
                // The code passed on is 0 when no result code was checked.
                resultListener.handleResponse(command,
                        command.getTargetUrl(), this,
                        (result == null) ? 0 : result.code);
            }
        } else {           
            if (uiListener != null) {
                uiListener.complete();
            }
            if (resultListener != null) {
                resultListener.handleRejection(command, buildErrorMessage(), this);
            }
        }
    }

    /**
     * Each stage sets errorCode from -20 to -70, then -100 on success, so a throw leaves the last
     * stage reached.
     */
    private byte[] sendPost(final String url, final byte[] input) throws IOException {
        errorCode = -20;
        
        String u = "http://" + url;
        
        byte[] buffer; // buffer for reading input stream

        // probes for the BlackBerry API
        try {
            // The result of the lookup is not used, and a failure is swallowed.
            Class.forName("net.rim.device.api.ui.Color");
        } catch (Exception ignore) {
            
        }
        
        connection = (HttpConnection)
                Connector.open(u, Connector.READ_WRITE, true);

        connection.setRequestMethod(HttpConnection.POST);

        try {
            // Platforms whose name contains "intent" get no keep-alive or length headers; a null
            // platformName also lands in the catch.
            if (platformName.indexOf("intent") == -1) {
                connection.setRequestProperty("Connection", "keep-alive");
                // The length excludes the 2-byte writeUTF prefix, matching the bytes written
                // below.
                connection.setRequestProperty("Content-Length", String.valueOf(input.length - 2));
            }
        } catch (Exception ignore) {
            
        }
        connection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
        
        errorCode = -30;

        outputStream = connection.openOutputStream();
        
        if (cancelled) return null;
        
        if (uiListener != null) {
            uiListener.setBusy(false);
        }

        errorCode = -40;
        // the first two bytes are the length prefix written by writeUTF
        outputStream.write(input, 2, input.length - 2);  // write data to output stream
        outputStream.flush();
        this.connected = true;
        if (cancelled) return null;

        errorCode = -50;
        
        inputStream = connection.openInputStream();
        
        errorCode = -60;
        
        // errorCode becomes the HTTP status. A 504, for example, returns null, so performRequest
        // ends in handleRejection and buildErrorMessage shows the timeout text.
        errorCode = connection.getResponseCode();
        if (errorCode != HttpConnection.HTTP_OK) return null;

        // getLength returns -1 when the server sends no Content-Length.
        int len = (int) connection.getLength();

        errorCode = -70;

        buffer = new byte[Math.max(len, 0)];
        if (len < 0) { // no Content-Length: read to the end of the stream
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int b = inputStream.read(); b != -1; b = inputStream.read()) {
                all.write(b);
            }
            buffer = all.toByteArray();
        }
        if (len > 0) {
            int bytesread = 0, count;
            // read may return fewer bytes than asked, so the loop keeps going until len bytes are
            // in the buffer.
            while (bytesread < len) {
                if (cancelled) return null;
                count = inputStream.read(buffer, bytesread, len - bytesread);
                bytesread += count;
            }
        }
        
        // -100 tells performRequest that a full body is in hand.
        errorCode = -100;
        
        return buffer;
    }
    
    private void closeConnections() {
        AppUtils.close((Connection) null);
        AppUtils.close(connection);
        AppUtils.close(inputStream);
        AppUtils.close(outputStream);
    }
    
    /**
     * The value is inserted as given, so callers escape it; ("imei", "123") gives <extra
     * name="imei">123</extra>.
     */
    public static String buildExtraTag(final String name, final String value) {
        return "<extra name=\"" + name + "\">" + value + "</extra>";
    }
    
    /**
     * Looks at up to 100 reader events for a result-code start tag. The message comes from the
     * "message" attribute, or else "msg", and the text must parse as an int. If no tag is found,
     * it throws IOException.
     */
    private static ApiResult parseResultCode(final XmlReader reader) throws IOException {
        for (int i = 0; i < 100; i++) {
            reader.next();
            if ("result-code".equals(reader.getName()) &&
                reader.getEventType() == XmlReader.START_TAG) {
                ApiResult response = new ApiResult();
                response.message =
                    reader.getAttribute("message");
                if (response.message == null) {
                    response.message =
                            reader.getAttribute("msg");
                }
                response.code = Integer.parseInt(reader.getText());
                return response;
            }
        }
        throw new IOException("Result code not found");
    }
    
    /**
     * Walks to the end of the document and updates the shared Account, transfer and registry state
     * from the known tags.
     */
    private static void parseResponse(final XmlReader reader) {
        while (reader.getEventType() != XmlReader.END_DOCUMENT) {
            if ("balances".equals(reader.getName()) &&
                reader.getEventType() == XmlReader.START_TAG) {
                // The balance list is cleared first, so it holds only the balances in this
                // response.
                Account.getInstance().balances.removeAllElements();
                // Loops until the closing balances tag, adding one Money per balance element with
                // its numeric code attribute.
                while (reader.getEventType() != XmlReader.END_TAG ||
                       !"balances".equals(reader.getName())) {
                    if ("balance".equals(reader.getName()) &&
                        reader.getEventType() == XmlReader.START_TAG) {
                        int currencyCode = Integer.parseInt(reader.getAttribute("code"));
                        String balanceValue = reader.getText();
                        Account.getInstance().addBalance(
                                new Money(balanceValue, currencyCode));
                    }
                    reader.next();
                }
            } else if ("lk-status".equals(reader.getName()) &&
                reader.getEventType() == XmlReader.START_TAG) {
                // Only the second character counts; for example, text "01" sets loading to true.
                CardTransferRequest.setLoading(reader.getText().charAt(1) == '1');
            } else if (("cfg-id".equals(reader.getName()) ||
                    "configuration-id".equals(reader.getName())) &&
                reader.getEventType() == XmlReader.START_TAG) {
                ProviderRegistry.getInstance();
                // The parsed value is dropped; a non-numeric id throws and ends the scan before
                // the registry update.
                Long.parseLong(reader.getText());
                ProviderRegistry.update();
            } else if ("last-ver".equals(reader.getName()) && 
                reader.getEventType() == XmlReader.START_TAG) {
                AppConfig.getInstance().currentVersion = reader.getText();
            }

            reader.next();
        }
    }
    
    /**
     * Stages -20 to -50 give the network or permission text plus the exception. For example,
     * errorCode -120 yields the read-error text followed by "\nКод: -120".
     */
    private String buildErrorMessage() {
    	String errorMessage;
		switch (errorCode) {
            case -10:
    			errorMessage =
    				"Ошибка при формировании запроса";
    			break;
            case -20:
    		case -30:
    		case -40:
    		case -50:
    			errorMessage = (error instanceof SecurityException) ?
    				"Доступ в интернет не разрешен" :
    				"Невозможно подключиться. Проверьте настройки сети";
                errorMessage += "\n\n" + error.toString();
    			break;
            case -120:
    			errorMessage =
    				"Ошибка при чтении ответа от сервера";
    			break;
            case 408:
            case 504:
    			errorMessage =
    				"Превышено время ожидания";
    			break;
    		default:
                errorMessage =
                        "Невозможно подключиться. Проверьте настройки сети";
    	}
        errorMessage += "\nКод: " + errorCode;
        if (!requestId.equals("0")) {
            errorMessage += "/" + requestId;
        }
    	return errorMessage;
    }
    
    /**
     * The returned Task fills the table that getErrorText reads.
     */
    public static Task createErrorCodeLoader() {
        return new ErrorCodeLoader();
    }
    
    /**
     * A code missing from the table falls back to its number; for example, 330 becomes "330".
     */
    public static String getErrorText(final int errorCode) {
        Integer key = new Integer(errorCode);
        String text = (String) errorCodeNames.get(key);
        if (text == null) text = key.toString();
        return text;
    }

    static ProgressListener getUiListener() {
        return uiListener;
    }

    static Hashtable getErrorCodeNames() {
        return errorCodeNames;
    }

    /**
     * Returns the same table, so the caller can fill it in the same expression.
     */
    static Hashtable setErrorCodeNames(final Hashtable names) {
        errorCodeNames = names;
        return names;
    }
}
