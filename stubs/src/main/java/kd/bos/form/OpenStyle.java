package kd.bos.form;

import java.io.Serializable;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class OpenStyle implements Serializable {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    /**
     * This stub drops the style, whereas the platform applies it to the opened form.
     */
    public void setInlineStyleCss(StyleCss css) {
    }
}
