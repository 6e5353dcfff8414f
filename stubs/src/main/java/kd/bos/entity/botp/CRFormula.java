package kd.bos.entity.botp;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class CRFormula {
    private String expression;
    private String exprTran;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The formula as shown to the user; the expression itself when no display text is given. */
    public String getExprTran() {
        return exprTran == null ? expression : exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    private String exprDesc;

    /** The readable description the formula editor writes. */
    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
