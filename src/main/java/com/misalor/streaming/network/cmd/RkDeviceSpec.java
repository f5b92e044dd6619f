/*
 * Holds the sections parsed from one model JSON: module options, values, device info, and the
 * control actions, both as a typed CmdData and as a raw map.
 */
package com.misalor.streaming.network.cmd;

import java.util.Map;

public class RkDeviceSpec
{
    private RkModule_Option module_option;
    private RkValue value;
    /**
     * Starts as an empty Info, so getInfo returns non-null when the JSON has no "Info" section.
     * The other fields stay null when their sections are missing.
     */
    private Info Info = new Info();
    private CmdData cmdData;
    private Map<String,Object> cmdMap;

    public static class Info
    {
        public String version;
        public String model;
        public String modelName;
        public String modelType;
        public String productCode;
        public String productType;
        public String country;
        public String networkType;
    }

    public RkModule_Option getModule_option()
    {
        return module_option;
    }

    public void setModule_option(RkModule_Option module_option)
    {
        this.module_option = module_option;
    }

    public RkValue getValue()
    {
        return value;
    }

    public void setValue(RkValue value)
    {
        this.value = value;
    }

    public Info getInfo()
    {
        return Info;
    }

    public void setInfo(Info info)
    {
        Info = info;
    }

    public CmdData getCmdData()
    {
        return cmdData;
    }

    public void setCmdData(CmdData cmdData)
    {
        this.cmdData = cmdData;
    }

    public Map<String, Object> getCmdMap()
    {
        return cmdMap;
    }

    public void setCmdMap(Map<String, Object> cmdMap)
    {
        this.cmdMap = cmdMap;
    }
}
