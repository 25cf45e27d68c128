// Stand-in for the sibling finance app's account field editor: a reference field editor over accounts.
package kd.bos.ext.fi.metadata.edit;

import kd.bos.form.field.BasedataEdit;

public class AccountEdit extends BasedataEdit {
}
