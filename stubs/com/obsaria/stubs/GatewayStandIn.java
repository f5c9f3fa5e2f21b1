/*
 * A local stand-in for the payment gateway's query service, because the real gateway cannot be
 * reached here. Test and example classpath only; never part of the library jar.
 */
package com.obsaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers TransactionType=QUERY on 127.0.0.1 from its own record of payments, signed with its own
 * merchant password. A payment it has no record of is unpaid: only a caller's recordPayment makes
 * one exist.
 */
public class GatewayStandIn {

    private static final String PATH = "/payment";

    private final String password;
    private final Map<String, String[]> payments = new ConcurrentHashMap<String, String[]>();
    private HttpServer server;

    public GatewayStandIn(String password) {
        this.password = password;
    }

    public GatewayStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The gateway URL for PaymentParams.Builder.setPaymentGateway.
     */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + PATH;
    }

    public void recordPayment(String paymentId, int status, String message) {
        payments.put(paymentId, new String[]{String.valueOf(status), message});
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        int code = 200;
        String body;
        if (!"QUERY".equals(query.get("TransactionType"))) {
            code = 400;
            body = "Unsupported transaction type";
        } else if (!sign(query).equals(query.get("HashValue"))) {
            body = "TxnExists=1&QueryDesc=" + encode("Invalid hash");
        } else if (!payments.containsKey(query.get("PaymentID"))) {
            body = "TxnExists=1&QueryDesc=" + encode("Transaction not found");
        } else {
            String[] payment = payments.get(query.get("PaymentID"));
            body = "TxnExists=0&TxnStatus=" + encode(payment[0]) + "&TxnMessage=" + encode(payment[1])
                    + "&QueryDesc=" + encode("Transaction found")
                    + "&PaymentID=" + encode(query.get("PaymentID"))
                    + "&Amount=" + encode(query.get("Amount"))
                    + "&CurrencyCode=" + encode(query.get("CurrencyCode"));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Lowercase hex SHA-256 of the password, ServiceID, PaymentID, Amount and CurrencyCode.
     */
    private String sign(Map<String, String> query) {
        String source = password + value(query, "ServiceID") + value(query, "PaymentID")
                + value(query, "Amount") + value(query, "CurrencyCode");
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String value(Map<String, String> query, String key) {
        String value = query.get(key);
        return value == null ? "" : value;
    }

    private static Map<String, String> parse(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
