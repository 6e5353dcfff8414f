package kd.bos.basedataref;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BaseDataCheckRefrenceResult {
    private final BaseDataRefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(BaseDataRefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public BaseDataRefenceKey getRefenceKey() {
        return refenceKey;
    }
}
