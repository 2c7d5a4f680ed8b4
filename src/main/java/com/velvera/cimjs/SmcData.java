/*
 * Public string holder returned as a host property; only PMBus and Sensors get filled here.
 */
package com.velvera.cimjs;

public class SmcData {
public String NM;
public String PMBus;
public String Sensors;
public String LAN;
public String FRU;
public String SELInfo;
public String SELList;
public String TPInfo;
public String TPList;
public String BMC;
}
