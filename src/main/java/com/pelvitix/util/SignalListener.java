package com.pelvitix.util;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

/**
 * 针对基站信号进行监听，获取信号强度
 */
public final class SignalListener    extends PhoneStateListener{
    
    /**
     * 重写父类的方法，当收到基站信号改变时
     */
    public void onSignalStrengthChanged(int asu) {
        // Writes the raw ASU value into the shared static. Only CellInfo objects built after this
        // call see it.
        LocationUtil.signalStrength = asu;
    }

    public void onCellLocationChanged(CellLocation location) {
    }
    
}
