package kd.bos.url;

import kd.bos.stub.Host;

/** Stand-in for the platform's URL service: the address comes from host.properties (loopback). */
public class UrlService {
    public static String getDomainContextUrl() {
        return Host.get("url.domain");
    }

    public static String getAttachmentFullUrl(String path) {
        return Host.get("url.domain") + "attachment/download.do?path=" + path;
    }
}
