package kd.fi.cal.business.calculate.out;

public class FIFOCalculate {
    public FIFOCalculate(Long[] billIds, String entity, String type, long costAccountId) {
    }

    public void calculate() {
        throw new UnsupportedOperationException("TODO");
    }
}
