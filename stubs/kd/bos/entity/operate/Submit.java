// Stand-in for the host platform's submit operation on the client.
package kd.bos.entity.operate;

public class Submit extends DefaultEntityOperate {
}
