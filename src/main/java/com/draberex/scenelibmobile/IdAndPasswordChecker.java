/*
 * Verifies a reader's id and password by POSTing them as a form, on a background thread, to a URL
 * taken from ResourceUrlInfoManager, then reports the outcome through a handler bound to the
 * constructing thread. The constructor prepares the libinfo directory and then a fresh log file,
 * in that order, since the log lives there; Check starts the request. Success is forwarded to the
 * caller's handler as ID_AND_PASSWORD_CHECK_COMPLETE, while each failure only shows a toast built
 * from a string resource.
 */
package com.draberex.scenelibmobile;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class IdAndPasswordChecker {
    private static final int ERROR_MSG_SHOW_DURATION = Toast.LENGTH_LONG; //time the error message shows on the screen
    /**
     * Delay before each internal message is delivered, in milliseconds.
     */
    private static final int SEND_MSG_DELAY = 100; //ms
    /**
     * Codes for messages that are only ever sent to and handled by mHandler in this class.
     */
    private static final int URL_REQUEST_ERROR = 1;
    private static final int PARSE_FAILED = 2;
    private static final int PARSE_COMPLETE = 3;
    private static final int CREATE_PATH_ERROR = 4;
    private static final int CREATE_LOG_FILE_ERROR = 5;
    /**
     * The login counts as successful if this substring appears anywhere in the response body.
     */
    private static final String LoginRetSuccString = "succeed";
    String mId;
    String mPassword;
    Context mContext;
    Handler mHandlerInUiThread;
    private String mSavePath;
    /**
     * Opened by createLogFile; stays null if opening fails, and writeLog then swallows the
     * resulting exception.
     */
    private BufferedWriter mLog;
    ResourceUrlInfoManager mResourceUrlInfoManager;
    LibInfo mLibInfo;
    public IdAndPasswordChecker(Context context, Handler handlerInUiThread, LibInfo libInfo, ResourceUrlInfoManager resourceUrlInfoManager, String id, String password) {
        mContext = context;
        mHandlerInUiThread = handlerInUiThread;
        mLibInfo = libInfo;
        mResourceUrlInfoManager = resourceUrlInfoManager;
        mId = id;
        mPassword = password;
        // setSavePath must run first so the log file's directory exists before createLogFile opens
        // it.
        setSavePath();
        createLogFile();
        writeLog("id=" + mId);
    }

    private void handleOperationError(int errorResId) {
        showErrorMsg(errorResId);
    }

    private void showErrorMsg(int errorResId) {
        Toast toast = Toast.makeText(mContext, errorResId, Toast.LENGTH_LONG);
        toast.setDuration(ERROR_MSG_SHOW_DURATION);
        toast.show();
    }

    private void sendMsg2UiThread(int what) {
        mHandlerInUiThread.sendEmptyMessage(what);
    }

    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of the thread
     * that constructs the checker. The worker thread in checkImpl posts here, which moves the
     * toasts and the completion notice back onto that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case URL_REQUEST_ERROR:
                    handleOperationError(R.string.check_id_and_password_error);
                    break;
                case PARSE_FAILED:
                    handleOperationError(R.string.id_or_password_wrong);
                    break;
                case PARSE_COMPLETE:
                    // Only success reaches the caller's handler; failures stay local as toasts.
                    sendMsg2UiThread(IdentificationActivity.ID_AND_PASSWORD_CHECK_COMPLETE);
                    break;
                case CREATE_PATH_ERROR:
                    handleOperationError(R.string.create_path_error);
                    break;
                case CREATE_LOG_FILE_ERROR:
                    handleOperationError(R.string.create_log_file_error);
                    break;
                default:
                    break;
            }
        }
    };

    private void setSavePath()
    {
        mSavePath = CommonInfo.getInstance().getLibInfoSavePath();
        File file = new File(mSavePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Checked again after mkdirs, because mkdirs reports failure only through its return
        // value; a failure is posted as a delayed message rather than thrown.
        if (!file.exists()) {
            mHandler.sendEmptyMessageDelayed(CREATE_PATH_ERROR, SEND_MSG_DELAY);
        }
    }

    private boolean createLogFile()
    {
        boolean ok = false;
        try {
            File file = new File(mSavePath, "id_and_password_checker.log");
            // Any earlier log is removed, so each checker starts with an empty log; FileWriter
            // without append mode truncates the file as well.
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            }
            FileWriter fw = new FileWriter(file);
            mLog = new BufferedWriter(fw);
            ok = true;
        } catch (Exception e) {
            mHandler.sendEmptyMessageDelayed(CREATE_LOG_FILE_ERROR, SEND_MSG_DELAY);
        }
        return ok;
    }

    /**
     * Appends one line and flushes at once, so each entry reaches the file before the request goes
     * on; any write error is ignored.
     */
    private void writeLog(String logStr) {
        try {
            mLog.append(logStr + "\n");
            mLog.flush();
        } catch (Exception e) {

        }
    }

    /**
     * Runs checkImpl on a new thread so the network call does not block the caller; results come
     * back only through mHandler.
     */
    public  void Check() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
            checkImpl();
            }
        };
        new Thread(runnable).start();
    }

    private void checkImpl() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(mResourceUrlInfoManager.GetCheckIdAndPasswordUrl());
            connection = (HttpURLConnection) url.openConnection();
            // Connect and read each give up after 8000 ms, which surfaces as
            // SocketTimeoutException.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // Both fields are URL-encoded, so an id of "a b&c" becomes "a+b%26c". The result is
            // pure ASCII, so writeBytes, which keeps only the low byte of each char, loses
            // nothing.
            String submitstr = "username=" + URLEncoder.encode(mId, "UTF-8") + "&password=" + URLEncoder.encode(mPassword, "UTF-8");
            out.writeBytes(submitstr);
            out.flush();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                StringBuilder response = new StringBuilder();
                byte[] buff = new byte[1024];
                int numread;
                // Reads in 1024-byte chunks until read returns -1 at the end of the stream.
                while ((numread = bis.read(buff)) > 0) {
                    String str = new String(buff, 0, numread);
                    response.append(str);
                }
                bis.close();
                String strResponse = response.toString();
                boolean ret = parse(strResponse);
                if (ret) {
                    mHandler.sendEmptyMessageDelayed(PARSE_COMPLETE, SEND_MSG_DELAY);
                } else {
                    mHandler.sendEmptyMessageDelayed(PARSE_FAILED, SEND_MSG_DELAY);
                }
            } else {
                // A non-200 status is reported the same way as a network failure, not as wrong
                // credentials.
                mHandler.sendEmptyMessageDelayed(URL_REQUEST_ERROR, SEND_MSG_DELAY);
                writeLog("response code != 200");
            }
        } catch (MalformedURLException e) {
            writeLog("MalformedURLException, "+ e.getMessage());
            mHandler.sendEmptyMessageDelayed(URL_REQUEST_ERROR, SEND_MSG_DELAY);
        } catch (SocketTimeoutException e) {
            writeLog("SocketTimeoutException, "+ e.getMessage());
            mHandler.sendEmptyMessageDelayed(URL_REQUEST_ERROR, SEND_MSG_DELAY);
        } catch (UnknownHostException e) {
            writeLog("UnknownHostException, "+ e.getMessage());
            mHandler.sendEmptyMessageDelayed(URL_REQUEST_ERROR, SEND_MSG_DELAY);
        } catch (IOException e) {
            writeLog("IOException, "+ e.getMessage());
            mHandler.sendEmptyMessageDelayed(URL_REQUEST_ERROR, SEND_MSG_DELAY);
        } catch (Exception e) {
            writeLog("Exception, "+ e.getMessage());
            mHandler.sendEmptyMessageDelayed(URL_REQUEST_ERROR, SEND_MSG_DELAY);
        }
        finally {
            // connection stays null if building the URL or opening the connection threw, hence the
            // check.
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A plain substring search: a body such as "login succeed" returns true, and any body without
     * "succeed" returns false, whatever its structure.
     */
    private boolean parse(String xml) {
        boolean ret = false;
        int index = xml.lastIndexOf(LoginRetSuccString);
        if(-1 != index) {
            ret = true;
        }
        return ret;
    }

}
