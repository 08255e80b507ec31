/*
 * Holds one network interface's name, display name and address strings.
 */
package com.pelvitix.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 网络接口信息
 */
public final class InterfaceInfo {

    public String name = "";
    public List addresses = new ArrayList();
    public String displayName = "";

}
