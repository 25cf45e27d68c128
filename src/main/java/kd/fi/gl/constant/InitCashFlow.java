/*
 * Only inherits GLField's path builders, and it cannot be instantiated.
 */
package kd.fi.gl.constant;

/**
 * 现金流量初始化的字段.
 */
public class InitCashFlow extends GLField {

    private InitCashFlow() {
    }
}
