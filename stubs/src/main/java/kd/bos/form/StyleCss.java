package kd.bos.form;

import java.io.Serializable;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class StyleCss implements Serializable {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
