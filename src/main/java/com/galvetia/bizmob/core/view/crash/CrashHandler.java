/*
 * Catches exceptions no other handler takes and writes a plain-text crash report into a per-day
 * file under BMCInit.crashLogDir. In non-release builds it also posts that report to reportUrl on
 * a background thread. It then hands the exception to the handler that was default when install
 * ran, so install must run first. deleteOldLogs, parseLogDate and listLogFiles are static helpers
 * that prune those files by the yyyyMMdd date in their names.
 */
package com.galvetia.bizmob.core.view.crash;

import android.content.Context;
import android.os.Build;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.util.http.HttpClientHolder;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * @class CrashHandler.java
 * @brief 전역 예외 핸들러
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Sent as form fields with every uploaded report; they stay empty strings unless assigned
     * before a crash.
     */
    public static String companyCode = "";
    public static String projectCode = "";
    /**
     * Crash report address; runs and tests point it at their own server.
     */
    public static String reportUrl = "https://appstore.example/crash/add";
    private Context context;
    private Thread.UncaughtExceptionHandler previousHandler;

    /**
     * The constructor runs before setDefaultUncaughtExceptionHandler, so previousHandler captures
     * the handler that was default before this call rather than the new instance.
     */
    public static void install(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
    }

    public CrashHandler(Context context) {
        this.context = context;
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StringBuilder report = new StringBuilder();

        Date curDate = new Date();

        String osVersion = System.getProperty("os.version");
        String packageName = context.getPackageName();
        String OSVERSION = Build.VERSION.RELEASE;
        int APIVERSION = Build.VERSION.SDK_INT;
        String DEVICE = Build.DEVICE;
        String MODEL = Build.MODEL;
        String PRODUCT = Build.PRODUCT;
        String filePath = BMCInit.crashLogDir;

        // hh is the 12-hour clock and a adds the AM/PM marker, so the time reads as yyyy-MM-dd,
        // 03:15:42 PM.
        SimpleDateFormat formatter = new SimpleDateFormat ( "yyyy-MM-dd, hh:mm:ss a" );
        String crashTime = formatter.format ( curDate ).toString ();

        report.append("##################Crash Report Start################"+ "\n");

        report.append("##1. Crash Occurred Time##" + "\n");
        report.append(crashTime + "\n");

        report.append("##2. Package Name##" + "\n");
        report.append(packageName + "\n");

        report.append("##3. Kernel Version##" + "\n");
        report.append(osVersion + "\n");

        report.append("##4. OS Version(API Level)##" + "\n");
        report.append(OSVERSION + "("+ Integer.toString(APIVERSION) + ")" + "\n");

        report.append("##5. Device ##" + "\n");
        report.append(DEVICE + "\n");

        report.append("##6. Device Model##" + "\n");
        report.append(MODEL + "\n");

        report.append("##7. Device Product##" + "\n");
        report.append(PRODUCT + "\n");

        report.append("##8. StackTrace##" + "\n");
        report.append(stackTraceToString(exception));

        report.append("##################Crash Report End################"+ "\n");
        report.append("\n");

        AppLogger.debug("CrashHandler", "crash log file save path = "+ BMCInit.crashLogDir);
        File file = new File(filePath);
        // mkdir creates only the last path segment, so the parent of crashLogDir must already
        // exist; otherwise the FileWriter below fails and the IOException is only printed.
        if (!file.exists()){
            file.mkdir();
        }
        // One file per calendar day: every crash on the same day gets the name crash_log_ plus the
        // yyyyMMdd date, and append keeps earlier reports in it instead of truncating.
        String logFileName  = "crash_log_" + currentDateString() + ".txt" ;
        File saveFile = new File(file, logFileName);
        boolean append = saveFile.exists();
        try{
            FileWriter fw = new FileWriter(saveFile, append);
            BufferedWriter bfw = new BufferedWriter(fw);
            bfw.write(report.toString()+"\n");
            bfw.close();
        }catch(IOException e){
            e.printStackTrace();
        }

        // Uploading happens only outside release builds, and on its own thread so the network call
        // does not run on the crashing thread.
        if (!AppConfig.release) {
            final String logText = report.toString();
            new Thread(new Runnable() {
                public void run() {
                    sendReport(logText);
                }
            }).start();
        }

        // Delegation comes last so the report is already on disk before the previous handler takes
        // over.
        previousHandler.uncaughtException(thread, exception);
    }

    /**
     * Posts a UTF-8 form with osType, companyCode, projectCode and txtInfo through the shared
     * HttpClientHolder client. Only a 200 response has its body read and logged; other statuses
     * are logged by code, and an IOException is printed, not thrown.
     */
    public void sendReport(String reportErrorText) {

        try {
            HttpPost httppost = new HttpPost(reportUrl);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("osType", "Android"));
            nameValuePairs.add(new BasicNameValuePair("companyCode", companyCode));
            nameValuePairs.add(new BasicNameValuePair("projectCode", projectCode));
            nameValuePairs.add(new BasicNameValuePair("txtInfo", reportErrorText));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, String.valueOf(StandardCharsets.UTF_8)));

            HttpResponse response = HttpClientHolder.getClient().execute(httppost);
            int responseCode = response.getStatusLine().getStatusCode();
            AppLogger.debug("CrashHandler", "status code = " + responseCode);
            if (responseCode == HttpStatus.SC_OK) {
                String resString = EntityUtils.toString(response.getEntity(), "UTF-8");
                AppLogger.debug("CrashHandler", "resString = " + resString);
            } else {
                AppLogger.debug("CrashHandler", "responseCode = " + responseCode);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String currentDateString() {
        SimpleDateFormat toDate = new SimpleDateFormat("yyyyMMdd");
        Date in = new Date();
        return toDate.format(in);
    }

    /**
     * Writes the trace of the exception and then of each cause in turn, following getCause until
     * it returns null, into one string.
     */
    private String stackTraceToString(Throwable exception) {
        Throwable cause = exception;
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        while (cause != null) {
            cause.printStackTrace(writer);
            cause = cause.getCause();
        }
        String result = stringWriter.toString();
        writer.close();
        return result;
    }

    /**
     * Deletes crash files whose name date lies more than days days before now. Characters 10 to 17
     * are the date right after the ten-character prefix crash_log_, and parseLogDate turns them
     * into local midnight of that day. With days = 1, yesterday's file starts at midnight
     * yesterday, so once today has begun the gap exceeds 86,400,000 ms and it is deleted; today's
     * file is kept.
     */
    public static void deleteOldLogs(int days) {
        String[] fileList = listLogFiles(BMCInit.crashLogDir);
        if(fileList != null) {
            if (fileList.length > 0) {
                for (int i = 0; i < fileList.length; i++) {
                    long currentMilliseconds = new Date().getTime();
                    String fileName = fileList[i].substring(10, 18);
                    long fileMilliseconds = parseLogDate(fileName);

                    AppLogger.debug("CrashHandler", "fileName= " + fileName);
                    AppLogger.debug("CrashHandler", "currentMilliseconds= " + currentMilliseconds);
                    AppLogger.debug("CrashHandler", "fileMilliseconds= " + fileMilliseconds);
                    AppLogger.debug("CrashHandler", "aDay= " + 86400 * 1000L);
                    AppLogger.debug("CrashHandler", "days= " + days);

                    // days is multiplied by a long, so days = 30 gives 2,592,000,000 ms without
                    // int overflow.
                    if ((currentMilliseconds - fileMilliseconds) > (days * (86400 * 1000L))) {
                        File file = new File(BMCInit.crashLogDir, fileList[i]);
                        if (file.exists()) {
                            file.delete();
                            AppLogger.debug("CrashHandler", file.getName() + " is deleted !");
                        }
                    }
                }
            } else {
                AppLogger.debug("CrashHandler", "Crash Log file is not exist!!");
            }
        }else{
            AppLogger.debug("CrashHandler", "Crash Log file is not exist!!");
        }
    }

    /**
     * Parses an eight-digit yyyyMMdd string into epoch milliseconds at local midnight of that
     * date.
     */
    public static long parseLogDate(String fileNameDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date newDate = null;
        try{
            newDate = formatter.parse(fileNameDate);
        }catch(ParseException e) {
            e.printStackTrace();
        }
        return newDate.getTime();
    }
    /**
     * Returns bare file names, not paths, or null when the path is missing or not a directory;
     * callers rebuild each File from the directory.
     */
    public static String[] listLogFiles(String directory) {
        File dir = new File(directory);
        if (!dir.isDirectory()) {
            return null;
        } else {
            return dir.list();
        }
    }


}
