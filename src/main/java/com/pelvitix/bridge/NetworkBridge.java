/*
 * Exposes network controls to script through a static name-to-index table and a switch on that
 * index. Each name in methodTable maps to an EventTarget whose first number is the case that
 * dispatch runs. Each case reads its arguments from argIncr + 2 onward, or from argIncr for the
 * mobile-data setter, and calls NetworkUtils with the shared Context. It writes any result back
 * into the JsonArray at argIncr as a plain value, a ScriptObject with fixed keys or a JsonArray.
 * Indices the switch does not handle fall through to ScriptObject.dispatch.
 */
package com.pelvitix.bridge;

import android.content.Context;

import com.pelvitix.PluginManager;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;
import com.pelvitix.util.ApnConfig;
import com.pelvitix.util.InterfaceInfo;
import com.pelvitix.util.NetworkUtils;
import com.pelvitix.util.WifiDetails;
import com.pelvitix.script.BridgeValues;

import java.lang.reflect.Method;
import java.util.List;

/**
 * NetworkBridge 类 - 网络管理桥接类
 */
public final class NetworkBridge extends ScriptObject {
    // Context 上下文
    Context context;
    
    // Preconfigured method table for NetworkBridge function calls from JavaScript
    static final ScriptObject methodTable = new ScriptObject(NetworkBridge.PROTOTYPE)
        .defineMethod("getWifiState", new EventTarget(300, 0))
        .defineMethod("setWifiEnabled", new EventTarget(301, 1))
        .defineMethod("mobileDataEnabled", new EventTarget(302, -1))
        .defineMethod("getApnList", new EventTarget(304, 1))
        .defineMethod("addApn", new EventTarget(305, 1))
        .defineMethod("getDefaultApn", new EventTarget(306, 0))
        .defineMethod("setDefaultApn", new EventTarget(307, 1))
        .defineMethod("deleteApn", new EventTarget(308, 1))
        .defineMethod("getNetworkInterfaceInfo", new EventTarget(309, 1))
        .defineMethod("getWifiInfo", new EventTarget(310, 0))
        .defineMethod("getTrafficStats", new EventTarget(311, 1));
    
    /**
     * 构造函数
     */
    public NetworkBridge(Context context){
        // Every instance is built from the same static table, so all NetworkBridge objects expose
        // the same eleven script names.
        super(NetworkBridge.methodTable);
        this.context = context;
    }
    
    /**
     * Builds a fresh object on each call. The HTTP counters come from PluginManager's
     * httpBytesReceived and httpBytesSent. The device and app counters start at -1 so every key
     * exists even when reflection fails.
     */
    private static ScriptObject buildTrafficStats(){
        // 获取全局的缓存流量
        long cacheRx = PluginManager.httpBytesReceived;
        long cacheTx = PluginManager.httpBytesSent;
        
        ScriptObject result = new ScriptObject(ScriptObject.PROTOTYPE);
        // HTTP通道流量累计数据
        result.put("httpClientRecvBytes", cacheRx);
        result.put("httpClientSendBytes", cacheTx);
        
        // PDA全局流量数据
        result.put("mobileRxBytes", -1);
        result.put("mobileTxBytes", -1);
        result.put("totalRxBytes", -1);
        result.put("totalTxBytes", -1);
        
        // 当前应用的流量数据
        result.put("currAppRxBytes", -1);
        result.put("currAppTxBytes", -1);
        
        // 以下代码采用反射读取流量统计的api, 避免无此API而异常退出
        try{
            // 获取TrafficStats的Class
            Class<?> trafficStats = Class.forName("android.net.TrafficStats");
            
            // 获取PDA全局流量数据
            Method getRx = trafficStats.getMethod("getMobileRxBytes");
            // The TrafficStats methods are static, so invoke gets null as the receiver, and the
            // boxed results overwrite the -1 placeholders one key at a time.
            Object mobileRx = getRx.invoke(null);
            result.put("mobileRxBytes", mobileRx);
            
            Method getTx = trafficStats.getMethod("getMobileTxBytes");
            Object mobileTx = getTx.invoke(null);
            result.put("mobileTxBytes", mobileTx);
            
            Method getTotalRx = trafficStats.getMethod("getTotalRxBytes");
            Object totalRx = getTotalRx.invoke(null);
            result.put("totalRxBytes", totalRx);
            
            Method getTotalTx = trafficStats.getMethod("getTotalTxBytes");
            Object totalTx = getTotalTx.invoke(null);
            result.put("totalTxBytes", totalTx);
            
            // 获取当前应用的流量数据
            int uid = android.os.Process.myUid();
            // getMethod needs int.class to match the UID overloads, and the uid from myUid is
            // autoboxed on invoke.
            Method getAppRx = trafficStats.getMethod("getUidRxBytes", int.class);
            Object appRx = getAppRx.invoke(null, uid);
            result.put("currAppRxBytes", appRx);
            
            Method getAppTx = trafficStats.getMethod("getUidTxBytes", int.class);
            Object appTx = getAppTx.invoke(null, uid);
            result.put("currAppTxBytes", appTx);
        }catch(Exception e){ }           
        
        // Because the catch swallows any exception, a failure partway keeps every value already
        // read. For example, a failure at getUidRxBytes returns real device counters but -1 for
        // both app counters.
        return result;
    }
    
    /**
     * Each matched case writes its return value, if any, at args[argIncr] and returns, so the
     * superclass call below runs only for unmatched indices.
     */
    @Override
    public final void dispatch(int methodIndex, JsonArray args, int argIncr, int argLength){
        String apnName;
        switch(methodIndex){            
            case 300: //提取参数 var state = NetworkBridge.getWifiState();
                args.set(argIncr, NetworkUtils.getWifiState(context));
                return;
                
            case 301: //提取参数 NetworkBridge.setWifiEnabled(state);
                // Reads the boolean argument at argIncr + 2 and writes no result back, so the
                // script call returns nothing of its own.
                NetworkUtils.setWifiEnabled(context, args.getBoolean(argIncr + 2));   
                return;
                
            case 302: //提取参数 var state = NetworkBridge.mobileDataEnabled();
                // The Boolean from NetworkUtils is unboxed before it is stored, so the script sees
                // a primitive boolean.
                args.set(argIncr, NetworkUtils.getMobileDataEnabled(context).booleanValue());   
                return;
                
            case 303: //提取参数 NetworkBridge.mobileDataEnabled(state);
                NetworkUtils.setMobileDataEnabled(context, args.getBoolean(argIncr));
                return;    
                
            case 304:   // 查询APN列表
                int position = 0;
                
                // A missing first argument passes a null filter to queryApns; otherwise its string
                // form is the filter.
                if(args.getAt(argIncr + 2) != null)
                    apnName = args.getString(argIncr + 2);
                else
                    apnName = null;
                
                List<ApnConfig> apnItems = NetworkUtils.queryApns(context, apnName);
                // Each ApnConfig becomes one ScriptObject, with item.id stored under "_id" and
                // every other field under its own name.
                JsonArray array = new JsonArray();
                            
                // 循环遍历
                for(int i = 0; i  < apnItems.size(); i++){
                    // 获取一个APN记录
                    ApnConfig item = apnItems.get(i);
                                
                    // 封装APN记录
                    ScriptObject obj = new ScriptObject(ScriptObject.PROTOTYPE);
                    obj.put("_id", item.id);
                    obj.put("apn", item.apn);
                    obj.put("name", item.name);
                    obj.put("type", item.type);
                            
                    obj.put("mcc", item.mcc);
                    obj.put("mnc", item.mnc);
                    obj.put("numeric", item.numeric);
                    obj.put("proxy", item.proxy);
                    obj.put("port", item.port);
                            
                    obj.put("mmsproxy", item.mmsproxy);
                    obj.put("mmsport", item.mmsport);
                            
                    obj.put("server", item.server);
                    obj.put("user", item.user);
                    obj.put("password", item.password);
                    obj.put("mmsc", item.mmsc);
                    obj.put("authtype", item.authtype);
                        
                    // 将记录添加到返回的数组中
                    array.set(position, obj);
                    // position advances with i, so the array holds queryApns' order at indices 0
                    // to n-1, and an empty list returns an empty array.
                    position++;
                }
                    
                args.set(argIncr, array);
                return;
                
            case 305: //提取参数 var result = NetworkBridge.addApn(apn);
                // A missing argument or any non-object value gets a toast and a log entry, and
                // args[argIncr] is left unwritten.
                if(!(args.getAt(argIncr + 2) instanceof ScriptObject)){
                    AmoUtils.showToast(context, "addApn出错", false);
                    AmoLog.error("aMo", "addApn第1个参数必须是Object对象");
                    return;                       
                }
                
                ApnConfig config1 = new ApnConfig();
                ScriptObject add = args.getObject(argIncr + 2);
                
                // apn and name are the only required keys, and either one missing aborts with no
                // result written.
                if(add.get("apn") == null || add.get("name") == null){
                    AmoUtils.showToast(context, "AddApn出错", false);
                    AmoLog.error("aMo", "AddApn参数对象必须包含apn,name等属性");
                    return;
                }
                
                // 获取第1个参数的值
                config1.name = add.getString("name");
                config1.apn = add.getString("apn");
                
                // Absent optional fields leave the ApnConfig defaults; present ones are converted
                // with BridgeValues.asString, whatever their script type.
                Object type = add.get("type");
                if(type != null) config1.type = BridgeValues.asString(type);
                
                Object mcc = add.get("mcc");
                if(mcc != null) config1.mcc = BridgeValues.asString(mcc);
                        
                Object mnc = add.get("mnc");
                if(mnc != null) config1.mnc = BridgeValues.asString(mnc);
        
                Object numeric = add.get("numeric");
                if(numeric != null) config1.numeric = BridgeValues.asString(numeric);
        
                Object proxy = add.get("proxy");
                if(proxy != null) config1.proxy = BridgeValues.asString(proxy);
        
                Object port = add.get("port");
                if(port != null) config1.port = BridgeValues.asString(port);
        
                Object mmsproxy = add.get("mmsproxy");
                if(mmsproxy != null) config1.mmsproxy = BridgeValues.asString(mmsproxy);
        
                Object mmsport = add.get("mmsport");
                if(mmsport != null) config1.mmsport = BridgeValues.asString(mmsport);
        
                Object server = add.get("server");
                if(server != null) config1.server = BridgeValues.asString(server);
        
                Object user = add.get("user");
                if(user != null) config1.user = BridgeValues.asString(user);
        
                Object pwd = add.get("password");
                if(pwd != null) config1.password = BridgeValues.asString(pwd);
        
                Object mmsc = add.get("mmsc");
                if(mmsc != null) config1.mmsc = BridgeValues.asString(mmsc);
        
                Object authtype = add.get("authtype");
                if(authtype != null) config1.authtype = BridgeValues.asString(authtype);
        
                // insertApn's result is handed straight back to script as the addApn return value.
                args.set(argIncr, NetworkUtils.insertApn(context, config1));
                return;
                
            case 306: //提取参数 var state = NetworkBridge.getDefaultApn();
                args.set(argIncr, NetworkUtils.getDefaultApnId(context));   
                return;
                
            case 307: //提取参数 var state = NetworkBridge.setDefaultApn(1);
                // The APN id is read as an int from the first argument, and switchApn's result is
                // returned.
                args.set(argIncr, NetworkUtils.switchApn(context, args.getInt(argIncr + 2)));  
                return;
                
            case 308: //提取参数 var state = NetworkBridge.deleteApn(0);
                // deleteApn's Boolean is unboxed, so the script receives a primitive true or
                // false.
                args.set(argIncr, NetworkUtils.deleteApn(context, args.getInt(argIncr + 2)).booleanValue());    
                return;
                
            case 309: //提取参数 var state = NetworkBridge.getNetworkInterfaceInfo(true);
                
                // Each InterfaceInfo becomes {name, displayName, ip}, and ip is a JsonArray that
                // copies item.addresses in list order.
                List<InterfaceInfo> infos = NetworkUtils.getNetworkInterfaces(context);
                JsonArray infoArray = new JsonArray();
                                                        
                for(int i =0;i<infos.size();i++){
                    InterfaceInfo item = infos.get(i);
                                    
                    // 封装记录
                    ScriptObject obj = new ScriptObject(ScriptObject.PROTOTYPE);
                    obj.put("name", item.name);
                    obj.put("displayName", item.displayName);
                        
                    // 设备IP
                    JsonArray ipArray = new JsonArray();
                    for(int j = 0; j < item.addresses.size(); j++){
                        ipArray.set(j, item.addresses.get(j));
                    }
                    obj.put("ip", ipArray);
                    
                    // 将记录添加到返回的数组中
                    infoArray.set(i, obj);
                }
                    
                args.set(argIncr, infoArray);
                return;
            case 310: //提取参数 var state = NetworkBridge.getWifiInfo();
                WifiDetails wifiInfo = NetworkUtils.getWifiInfo(context);
                // When NetworkUtils returns no Wi-Fi details, the script gets null rather than an
                // empty object.
                if(wifiInfo == null){
                    args.set(argIncr, null);
                    return;
                }
                
                ScriptObject obj = new ScriptObject(ScriptObject.PROTOTYPE);
                // The script sees these key spellings exactly, including the mixed case of BSSID,
                // SSID and Rssi, so renaming one changes the script-facing result.
                obj.put("BSSID", wifiInfo.bssid);
                obj.put("SSID", wifiInfo.ssid);
                obj.put("macAddress", wifiInfo.macAddress);
                obj.put("ip", wifiInfo.ipAddress);
                obj.put("speed", wifiInfo.linkSpeed);
                obj.put("Rssi", wifiInfo.rssi);
                obj.put("networkId", wifiInfo.networkId);
                
                args.set(argIncr, obj);
                return;
                
            case 311:
                // Builds a new snapshot on each call, so the values reflect the counters at the
                // moment of the call.
                args.set(argIncr, buildTrafficStats());
                return;
                
            default:
                // Unmatched indices break out of the switch to the superclass dispatch.
                break;            
        }
        
        // 交由父类处理
        super.dispatch(methodIndex, args, argIncr, argLength);
    }
}
