package com.weltetec.xt.bean;

public class ReportBugRequest {

    //设备品牌
    public String deviceBrand;

    //设备安卓版本
    public String deviceVersion;

    //软件名称
    public String appName;

    //软件版本
    public String appVersion;

    //操作系统名字
    public String os;

    //堆栈
    public String stackTrace;

    //拓展字段
    public String ext;

}
