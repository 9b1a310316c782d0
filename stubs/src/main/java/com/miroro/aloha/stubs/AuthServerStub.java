package com.miroro.aloha.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the auth server (not product code): POST /auth-server/auth/checkAuth answers a
 * RespBody-shaped {"code","message","returnCode"} for the request's param.token, looked up in a
 * properties file of token=code,message lines; an unknown token gets -617. Usage: AuthServerStub
 * PORT FILE
 */
public final class AuthServerStub {

    private AuthServerStub() {
    }

    public static void main(String[] args) throws IOException {
        Properties tokens = StubServer.load(args[1]);
        StubServer.start("127.0.0.1", Integer.parseInt(args[0]), exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())
                    || !"/auth-server/auth/checkAuth".equals(exchange.getRequestURI().getPath())) {
                return null;
            }
            JsonNode request = StubServer.JSON.readTree(exchange.getRequestBody());
            String token = request.path("param").path("token").asText();
            String[] answer = tokens.getProperty(token, "-617,unknown token").split(",", 2);
            Map<String, Object> body = new HashMap<>();
            body.put("code", answer[0]);
            body.put("message", answer.length > 1 ? answer[1] : "");
            body.put("returnCode", "");
            System.out.println("token '" + token + "' -> " + answer[0]);
            return body;
        });
    }
}
