package kd.fi.cal.business.calculate.out;

public class MoveAddAverageCalculate {
    public MoveAddAverageCalculate(Long[] billIds, String entity, String type) {
    }

    public void calculate4AdjustBill() {
        throw new UnsupportedOperationException("TODO");
    }
}
