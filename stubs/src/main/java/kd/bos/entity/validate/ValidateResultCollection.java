package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
