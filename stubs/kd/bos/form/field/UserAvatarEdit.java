// Stand-in for the host platform's user avatar field editor: the user field whose picture it shows.
package kd.bos.form.field;

public class UserAvatarEdit extends FieldEdit {
    private String refBasedataProp;

    public void setRefBasedataProp(String refBasedataProp) {
        this.refBasedataProp = refBasedataProp;
    }
}
