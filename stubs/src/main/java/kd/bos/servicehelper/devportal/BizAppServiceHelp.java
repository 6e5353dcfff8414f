package kd.bos.servicehelper.devportal;

import kd.bos.stub.Meta;

/** Stand-in for the platform's app service: the app a form belongs to, from its metadata ("app"). */
public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNum) {
        return Meta.exists(formNum) ? Meta.get(formNum).json().getString("app") : null;
    }
}
