// Stand-in for the sibling app's flex filter plug-in of bank accounts (the class a gl_flexplugin
// object names): the accounts opened by one of the bank orgs the module hands in.
package standin;

import kd.bos.ext.fi.gl.flexplugin.AbstractCustomFlexFilter;
import kd.bos.ext.fi.gl.flexplugin.FilterArgs;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.orm.query.QFilter;

public class BankAccountFlexFilter extends AbstractCustomFlexFilter {
    @Override
    public FilterInfo getCustomFilter(FilterArgs args) {
        FilterInfo info = new FilterInfo();
        info.setFilter(new QFilter("openorg", "in", args.getBankOrgIds()));
        return info;
    }
}
