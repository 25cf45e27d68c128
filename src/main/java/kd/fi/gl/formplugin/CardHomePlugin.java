package kd.fi.gl.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * Base of the general-ledger home-page cards: the book a card shows (the org the home page hands
 * in as custom param "org", else the user's current org; the book type "booktype" when given, else
 * the org's main book) and the user the card belongs to.
 */
public abstract class CardHomePlugin extends AbstractFormPlugin {

    /** The card's book, or null when the org has none. */
    public AccountBookInfo getAccountBook() {
        Object org = getView().getFormShowParameter().getCustomParam("org");
        long orgId = org == null ? RequestContext.get().getOrgId() : Long.parseLong(org.toString());
        if (orgId == 0L) {
            return null;
        }
        Object bookType = getView().getFormShowParameter().getCustomParam("booktype");
        return bookType == null ? AccSysUtil.getDefaultBookFromAccSys(orgId)
                : AccSysUtil.getBookFromAccSys(orgId, Long.parseLong(bookType.toString()));
    }

    public String getUserId() {
        return RequestContext.get().getUserId();
    }
}
