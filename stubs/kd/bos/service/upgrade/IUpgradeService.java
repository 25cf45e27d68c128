// Stand-in for the host platform's upgrade service: a class the admin form loads and runs.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String cloudId, String appId, String dbKey, String sqlFileName);
}
