/*
 * Runs the admin form's execute operation with a class name and checks the resultinfo text and the
 * message shown. Passing and Failing are upgrade services that return a fixed UpgradeResult.
 * Passing's result is successful and carries a log. Failing's result carries a log and error info
 * and leaves success unset. A class that is no IUpgradeService yields a ClassCastException stack
 * trace.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import standin.Client;

class GLAdminTest {

    /** An upgrade service of the tests: it succeeds when its log says so. */
    public static class Passing implements IUpgradeService {
        @Override
        public UpgradeResult beforeExecuteSqlWithResult(String cloudId, String appId, String dbKey, String sqlFileName) {
            UpgradeResult r = new UpgradeResult();
            r.setSuccess(true);
            r.setLog("3 rows upgraded");
            return r;
        }
    }

    /**
     * setSuccess is not called here, so the result keeps its default success flag.
     */
    public static class Failing implements IUpgradeService {
        @Override
        public UpgradeResult beforeExecuteSqlWithResult(String cloudId, String appId, String dbKey, String sqlFileName) {
            UpgradeResult r = new UpgradeResult();
            r.setLog("step 2");
            r.setErrorInfo("table locked");
            return r;
        }
    }

    private static Object run(Client c, String className) {
        c.run("open gl_admin");
        c.run("set class " + className);
        // run returns the form after execute, and its resultinfo field holds the text shown.
        return c.run("op execute").getModel().getValue("resultinfo");
    }

    @Test
    void executeRunsTheNamedUpgradeServiceAndShowsItsLog() {
        Client c = new Client("src/test/resources/books.json");
        assertEquals("3 rows upgraded", run(c, Passing.class.getName()));
        assertTrue(c.output().contains("[success] execute success"));
    }

    @Test
    void aFailedUpgradeShowsItsLogAndError() {
        Client c = new Client("src/test/resources/books.json");
        // A failure shows the log and the error info joined as "log:..., errorinfo: ...".
        assertEquals("log:step 2, errorinfo: table locked", run(c, Failing.class.getName()));
        assertTrue(c.output().contains("[error] execute failed"));
    }

    @Test
    void aClassThatIsNoUpgradeServiceShowsTheStackTrace() {
        Client c = new Client("src/test/resources/books.json");
        // java.lang.String loads but is no upgrade service, so the cast fails.
        assertTrue(run(c, "java.lang.String").toString().startsWith("java.lang.ClassCastException"));
        assertTrue(c.output().contains("[error] exception happens"));
    }
}
