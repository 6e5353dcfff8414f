package kd.bos.license.api;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class LicenseCheckResult {
    private boolean hasLicense;
    private String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
