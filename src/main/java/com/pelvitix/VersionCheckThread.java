/*
 * Background thread that checks the tester version with a server. run posts a JSON description of
 * the device, the app and the last plugin build. It then maps the JSON reply to a code sent to the
 * activity's pluginHandler: 1 for ok, 2 when an app update is offered, and -1 for any failure. For
 * code 2 the update URL is stored in pendingMessage before the message is sent, so the receiver
 * can read it.
 */
package com.pelvitix;

import android.os.Bundle;
import android.os.Message;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

import network.NetworkSwitcher;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;
import com.pelvitix.util.CellInfo;
import com.pelvitix.util.LocationUtil;

final class VersionCheckThread extends Thread {
    final tester activity;
    VersionCheckThread(tester activity){
        this.activity = activity;
    }
    /**
     * Wraps text in double quotes and escapes only inner double quotes, e.g. say "hi" becomes "say
     * \"hi\""; backslashes and control characters pass through unchanged.
     */
    private static String quote(String text){
        return "\""+text.replace("\"", "\\\"")+"\"";
    }

    /**
     * Results reach the main thread only through pluginHandler, as a Bundle with result and
     * message keys.
     */
    private void sendResult(int action, String msg) {
        Message mg = activity.pluginHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("result", action);
        b.putString("message", msg);
        mg.setData(b);
        activity.pluginHandler.sendMessage(mg);
    }
    @Override
    public final void run() {
        try {
            // The testerCheckUrl system property, when set, replaces the built-in endpoint.
            String url = System.getProperty("testerCheckUrl", "http://203.0.113.10/ClientHelp/TesterCheckUpdate.aspx");
            URL u = null;
            {
                u = new URL(url);
            }
            String sData = "{";
            sData += "\r\n \"action\":" + quote("check_version");
            sData += ",\r\n \"phoneOS\":\"android\"";
            sData += ",\r\n \"fwVer\":" + quote((String)AmoUtils.getPhoneInfo(activity,"fwVer"));//systemVersion
            sData += ",\r\n \"model\":" + quote((String)AmoUtils.getPhoneInfo(activity,"MODEL"));//model
            sData += ",\r\n \"sdk\":" + quote((String)AmoUtils.getPhoneInfo(activity,"VERSION.RELEASE"));//systemSDK
            sData += ",\r\n \"appName\":" + quote((String)AmoUtils.getPhoneInfo(activity,"AppName"));//appName
            sData += ",\r\n \"packageName\":" + quote((String)AmoUtils.getPhoneInfo(activity,"PackageName"));//packageName
            sData += ",\r\n \"packageVer\":" + quote((String)AmoUtils.getPhoneInfo(activity,"PackageVer"));//packageVer
            sData += ",\r\n \"IMEI\":" + quote((String)AmoUtils.getPhoneInfo(activity,"IMEI"));//IMEI
            sData += ",\r\n \"IMSI\":" + quote((String)AmoUtils.getPhoneInfo(activity,"IMSI"));//IMSI
            sData += ",\r\n \"pluginVer\":" + quote(AmoUtils.getPreference(activity, "LastPluginVer"));//pluginversion
            sData += ",\r\n \"pluginBuildingTm\":" + quote(AmoUtils.getPreference(activity, "lastBuildingTm"));
            CellInfo cellInfo = LocationUtil.getBasicCellInfo(activity);
            // Cell location is appended as raw JSON only when it can be read.
            if(cellInfo!=null)
                sData += ",\r\n \"cellLocation\":" + cellInfo.toJson();
            sData += "\r\n}";
            // The body is sent as form-urlencoded, where a bare plus would decode as a space, so
            // each plus becomes %2B; no other character is encoded.
            sData = sData.replace("+", "%2B");
            HttpURLConnection conn = null;
            {
                NetworkSwitcher.setSocketInterface(null);
                conn = (HttpURLConnection) u.openConnection();
            }
            conn.addRequestProperty("User-Agent", "Mozilla/5.0 (compatible; MSIE 6.0;)");
            // Waits at most 15 seconds to connect and 30 seconds for each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            OutputStream os = conn.getOutputStream();
            byte[] b = sData.getBytes("utf-8");
            os.write(b, 0, b.length);
            int code = conn.getResponseCode();
            // Any status other than 200 is reported as -1, with the status code in the message.
            if (code != 200) {
                this.sendResult(-1, "版本检查网络访问出错:" + code);
                return;
            }
            ByteArrayBuffer responseData = new ByteArrayBuffer(0);
            int readed = 0;
            byte[] buffer = new byte[1024 * 20];
            // Collects the whole reply in 20 KB chunks until the stream ends.
            while (true) {
                readed = conn.getInputStream().read(buffer, 0, buffer.length);// 以字节byte的方式读取数据
                if (readed == -1) {
                    break;
                }
                responseData.append(buffer, 0, readed);
            }
            byte[] bytes = responseData.toByteArray();

            Object objResult = AmoUtils.parseJson(new String(bytes, 0,
                    bytes.length, "utf-8"));
            if (!(objResult instanceof ScriptObject)) {
                this.sendResult(-1, "版本检查，服务器返回数据有误");
                return;
            }
            ScriptObject resData = (ScriptObject) objResult;
            String rt = resData.getString("result");
            // The result field is compared ignoring case; anything other than ok or update_app
            // fails with resultMsg, or with a default message when resultMsg is empty.
            if (rt.equalsIgnoreCase("ok")) {
                PluginManager.builderVersion = resData.getString("builderVersion");
                this.sendResult(1, "ok");
            } else if (rt.equalsIgnoreCase("update_app")) {
                activity.pendingMessage = resData.getString("url");
                PluginManager.builderVersion = resData.getString("builderVersion");
                this.sendResult(2, "");
            } else {
                String msg = resData.getString("resultMsg");
                if(msg.equals(""))
                    msg = "版本检查失败,请与管理员联系";
                this.sendResult(-1, msg);
            }
        } catch (Exception e) {
            this.sendResult(-1, "版本检查：网络不给力，非常抱歉!");
            AmoLog.error("aMo", "网络不给力:" + AmoLog.formatException(e));
        }
    }

}
