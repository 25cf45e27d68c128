// Stand-in for the host platform's url service: the server's address comes from the data file's
// @context "domainUrl" (this machine when absent).
package kd.bos.url;

import standin.Host;

public final class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        String url = Host.get().context().getString("domainUrl");
        return url == null ? "http://localhost/ierp" : url;
    }

    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
