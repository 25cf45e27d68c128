// Stand-in for the host platform's status operation (enable, disable) on the client.
package kd.bos.entity.operate;

public class StatusConvert extends DefaultEntityOperate {
}
