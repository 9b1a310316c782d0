package com.miroro.aloha.stubs;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the CMDB (not product code): GET on any path with ?ip=X answers
 * {"data":[{"ip":X,"idc":...}]} from a properties file of ip=data-centre lines, and empty data for an
 * unknown ip. Usage: CmdbStub PORT FILE
 */
public final class CmdbStub {

    private CmdbStub() {
    }

    public static void main(String[] args) throws IOException {
        Properties dataCentres = StubServer.load(args[1]);
        StubServer.start("127.0.0.1", Integer.parseInt(args[0]), exchange -> {
            String ip = StubServer.query(exchange).get("ip");
            String idc = ip == null ? null : dataCentres.getProperty(ip);
            Map<String, Object> host = new HashMap<>();
            host.put("ip", ip);
            host.put("idc", idc);
            return Collections.singletonMap("data", idc == null ? Collections.emptyList() : Collections.singletonList(host));
        });
    }
}
