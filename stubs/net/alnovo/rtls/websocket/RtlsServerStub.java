// Stand-in for the RTLS server, not the real one: on loopback it keeps the feed subscribers,
// passes each put's body on to them and answers every frame with its resource and a status.
package net.alnovo.rtls.websocket;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * One instance, returned by the creator for every connection, keeps a map from resource to
 * subscribed sessions that all connections share. Each frame is read as JSON: subscribe and
 * unsubscribe edit that resource's set, and put relays the body to its current subscribers. The
 * sender then gets a reply with status 200, or 400 for an unknown method or unreadable frame, and
 * closing drops the session from every set.
 */
@WebSocket
public class RtlsServerStub
{
    private final Map<String, Set<Session>> subscribers = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception
    {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.printf("RTLS server stand-in on ws://127.0.0.1:%d%n", server.getURI().getPort());
        server.join();
    }

    public static Server start(int port) throws Exception
    {
        RtlsServerStub stub = new RtlsServerStub();
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(new WebSocketHandler()
        {
            @Override
            public void configure(WebSocketServletFactory factory)
            {
                factory.setCreator((request, response) -> stub);
            }
        });
        server.start();
        return server;
    }

    @OnWebSocketMessage
    public void onMessage(Session session, String frame)
    {
        System.out.printf("Frame: %s%n", frame);
        JsonObject reply = new JsonObject();
        int status = 200;
        try
        {
            // Lenient: put sends option names unquoted.
            JsonObject msg = JsonParser.parseString(frame).getAsJsonObject();
            String resource = msg.get("resource").getAsString();
            reply.addProperty("resource", resource);
            Set<Session> feed = subscribers.computeIfAbsent(resource, r -> ConcurrentHashMap.newKeySet());
            switch (msg.get("method").getAsString())
            {
                case "subscribe":
                    feed.add(session);
                    break;
                case "unsubscribe":
                    feed.remove(session);
                    break;
                case "put":
                    JsonObject update = new JsonObject();
                    update.addProperty("resource", resource);
                    update.add("body", msg.get("body"));
                    for (Session subscriber : feed)
                    {
                        send(subscriber, update);
                    }
                    break;
                default:
                    status = 400;
            }
        }
        catch (RuntimeException e)
        {
            status = 400;
        }
        reply.addProperty("status", status);
        send(session, reply);
    }

    @OnWebSocketClose
    public void onClose(Session session, int statusCode, String reason)
    {
        subscribers.values().forEach(feed -> feed.remove(session));
    }

    private static void send(Session session, JsonObject msg)
    {
        try
        {
            session.getRemote().sendStringByFuture(msg.toString());
        }
        catch (RuntimeException e)
        {
            System.out.printf("Send failed: %s%n", e);
        }
    }
}
