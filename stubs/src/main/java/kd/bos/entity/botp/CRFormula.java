package kd.bos.entity.botp;

/** Stand-in for the platform's conversion formula: the expression and its readable description. */
public class CRFormula {
    private String expression = "";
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
}
