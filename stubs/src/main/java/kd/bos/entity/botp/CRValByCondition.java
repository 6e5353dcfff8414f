package kd.bos.entity.botp;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class CRValByCondition {
    private CRFormula formula;

    public CRFormula getFormula() {
        return formula;
    }

    public void setFormula(CRFormula formula) {
        this.formula = formula;
    }
}
