/*
 * Sends one HTTP request to the fixed upload URL and reports the outcome to an
 * IAcLogReportListener. postRequest writes the given JSON string as the body and treats only
 * status 200 as success; getRequest sends no body. Both block the calling thread for up to 5 s to
 * connect and 8 s per read, turn I/O failures into onUploadFailed, and disconnect in finally. The
 * listener may be null, in which case the result is simply dropped.
 */
package com.alrato.adapter;

import com.selberix.aclog.IAcLogReportListener;
import com.selberix.log.NGLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpComponent {

    public final static String URL = "https://sdk.logs.example/sdk/log/upload";


    private static final String TAG = HttpComponent.class.getName();
    /**
     * Its level is resolved from NGLog's config when this class is initialized, so config loaded
     * after that does not change it.
     */
    private static final NGLog logger = NGLog.createNGLog(TAG);

    /**
     * HTTP GET请求
     * 该方法会自动关闭连接,释放资源
     */
    public static void getRequest(IAcLogReportListener listener) {
        int resCode = -1;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(URL);

            // GET
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            // A non-200 status is only logged here; for 400 and above getInputStream then throws
            // IOException, which reaches onUploadFailed, while any other status still counts as
            // success.
            resCode = conn.getResponseCode();
            if (resCode != HttpURLConnection.HTTP_OK) {
                logger.e(TAG, "请求失败");
            }
            // 读取响应
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int len = -1;
            // Reads the whole response body in 1024-byte chunks until read returns -1.
            while ((len = bis.read(buff)) != -1) {
                baos.write(buff, 0, len);
            }
            bis.close();

            is.close();

            if(listener != null ) {
                listener.onUploadSuccess();
            }
        } catch (MalformedURLException e) {
           if(listener != null ) {
               listener.onUploadFailed(e);
           }
        } catch (IOException e) {
            if(listener != null ) {
                listener.onUploadFailed(e);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * HTTP POST方式请求,请求参数与GET方式不同
     * 该方法会自动关闭连接,释放资源
     */
    public static void postRequest(String parameter, IAcLogReportListener listener) {
        int resCode = -1;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // 写入请求体
            OutputStream os = conn.getOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(os);
            bos.write(parameter.getBytes());
            bos.flush();
            bos.close();
            os.close();
            // The body is written, flushed and closed before this call, which waits for the
            // server's status line.
            resCode = conn.getResponseCode();

            if (resCode == HttpURLConnection.HTTP_OK) {

                // 读取响应
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int len = -1;
                while ((len = bis.read(buff)) != -1) {
                    baos.write(buff, 0, len);
                }
                is.close();
                bis.close();

                byte[] getData = baos.toByteArray();
                logger.e(TAG, new String(getData));
                if(listener != null ) {
                    listener.onUploadSuccess();
                }
            } else {
                logger.e(TAG, "请求失败");
                if(listener != null ) {
                    // Any status other than 200, including other 2xx codes, fails with an
                    // IOException naming the code, e.g. "HTTP 500".
                    listener.onUploadFailed(new IOException("HTTP " + resCode));
                }
            }
        } catch (MalformedURLException e) {
            if(listener != null ) {
                listener.onUploadFailed(e);
            }
        } catch (IOException e) {
            if(listener != null ) {
                listener.onUploadFailed(e);
            }
        } finally {
            // Runs on every path, including thrown exceptions, so the connection is released even
            // when writing or reading fails.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }



}
