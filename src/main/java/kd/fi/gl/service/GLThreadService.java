package kd.fi.gl.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 总账线程服务: watches the general ledger's background threads (those named "fi-gl-...").
 */
public class GLThreadService {

    private static final Log LOG = LogFactory.getLog(GLThreadService.class);

    private GLThreadService() {
    }

    /** Logs each live general ledger thread with its state. */
    public static void monitor() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("fi-gl")) {
                count++;
                LOG.info(thread.getName() + ": " + thread.getState());
            }
        }
        LOG.info("gl threads: " + count);
    }
}
