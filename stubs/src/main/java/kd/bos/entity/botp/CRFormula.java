package kd.bos.entity.botp;

/** Stand-in for the platform's conversion formula: the expression and its readable description. */
public class CRFormula {
    private String expression = "";
    private String exprTran;
    private String exprDesc = "";

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    /** The formula as shown to the user; the expression itself when no display text is given. */
    public String getExprTran() {
        return exprTran == null ? expression : exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
