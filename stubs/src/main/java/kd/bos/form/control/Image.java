package kd.bos.form.control;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class Image extends Control {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String state() {
        return url == null ? null : "url " + url;
    }
}
