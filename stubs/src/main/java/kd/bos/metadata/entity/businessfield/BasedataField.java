package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

/** Stand-in for the platform's designer class of this name: written from the project's calls only. */
public class BasedataField extends Field {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
