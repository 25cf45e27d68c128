// Stand-in for the host platform's status operation (enable, disable).
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class StatusConvert extends AbstractOperate {
}
