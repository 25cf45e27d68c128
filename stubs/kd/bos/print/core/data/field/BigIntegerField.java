// Stand-in for the host platform's print field: a big integer.
package kd.bos.print.core.data.field;

import java.math.BigInteger;

public class BigIntegerField extends Field {
    private final BigInteger value;

    public BigIntegerField(BigInteger value) {
        this.value = value;
    }

    @Override
    public BigInteger getValue() {
        return value;
    }
}
