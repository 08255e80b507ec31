package com.pelvitix.util;

import java.util.ArrayList;

/**
 * 基站信息
 */
public final class CellInfo {
    
    public String operatorName;//供应商名
    public String mcc;//国家代码
    public String mnc;//网络代码
    public int    cellId;//基站号码
    public int    lac;//区域号码
    public int    signalStrength;//信号强度
    public int networkType;//网络类型
    public String radioType;//根据基站类型，取得网络类似
    public ArrayList neighborCells;//邻近基站序列

    public CellInfo() {
        this.neighborCells = new ArrayList();
    }
    

  
    /**
     * Writes only mcc, mnc, cid and lac. A null string appears as the quoted text null, e.g.
     * "mcc":"null".
     */
    public final String toJson() {
        
        return "{\"mcc\":\""   + mcc + 
                "\",\"mnc\":\"" + mnc + 
                "\",\"cid\":"   + cellId + 
                ",\"lac\":"    + lac + 
                "}";
        
    }

    
}
