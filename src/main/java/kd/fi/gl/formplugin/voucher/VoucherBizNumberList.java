/*
 * Replaces the list's default data provider with a BizNumberDataProvider before the list is built,
 * so the rows come from that provider.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 凭证业务号列表插件
 */
public class VoucherBizNumberList extends AbstractListPlugin {

    /**
     * 构建列表数据提供者
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new BizNumberDataProvider());
    }
}
