// Stand-in for the host platform's save operation on the client.
package kd.bos.entity.operate;

public class Save extends DefaultEntityOperate {
}
