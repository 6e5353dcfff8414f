package kd.bos.form;

import java.io.Serializable;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class StyleCss implements Serializable {
    private String height;
    private String width;

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
