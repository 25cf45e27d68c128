// Stand-in for the host platform's plain form operation (save, do-nothing and the like).
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
