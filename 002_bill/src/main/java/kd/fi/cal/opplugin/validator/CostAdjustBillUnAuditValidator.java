package kd.fi.cal.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class CostAdjustBillUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        throw new UnsupportedOperationException("TODO");
    }
}
