package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ValidateResult {
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
