/*
 * Client-side WebSocket endpoint that keeps the Jetty session passed to onConnect and drops it in
 * onClose, so isConnected and every send depend on that one field. subscribe, unsubscribe and put
 * each build a JSON text command with an X-ApiKey header and a /feeds/<feedID> resource, print it
 * and hand it to sendMessage, which blocks until the send completes. Incoming text frames are only
 * printed.
 */
package net.alnovo.rtls.websocket;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * SIMPLE RTLS WEBSOCKET CLIENT-SIDE
 */
@WebSocket(maxTextMessageSize = 64 * 1024)
public class SimpleRtlsWebSocket
{
    private Session session;

    @OnWebSocketClose
    public void onClose(int statusCode, String reason)
    {
        System.out.printf("Connection closed: %d - %s%n", statusCode, reason);
        // Clearing the session makes isConnected return false, which the example polls to learn
        // that the close has finished.
        this.session = null;
    }

    @OnWebSocketConnect
    public void onConnect(Session session)
    {

        System.out.printf("Got connect: %s%n",session);
        this.session = session;
    }

    public void sendMessage(String str)
    {
        try
        {
            Future<Void> fut = session.getRemote().sendStringByFuture(str);
            // Waits at most 2 seconds; a timeout, a failed send or a null session (before connect
            // or after close) all land in the catch and are only printed, so callers never see an
            // error.
            fut.get(2, TimeUnit.SECONDS);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public void subscribe(String apiKey, String feedID)
    {
        String method = "subscribe";
        // For apiKey "k" and feedID "13" this gives header X-ApiKey "k", method "subscribe" and
        // resource "/feeds/13".
        String msg = "{\"headers\":{\"X-ApiKey\":\"" + apiKey + "\"},\"method\":\""+method+"\", \"resource\":\"/feeds/"+feedID+"\"}";
        System.out.printf("Sending msg: %s%n", msg);
        sendMessage(msg);
    }

    public void unsubscribe(String apiKey, String feedID)
    {

        String method = "unsubscribe";
        String msg = "{\"headers\":{\"X-ApiKey\":\"" + apiKey + "\"},\"method\":\""+method+"\", \"resource\":\"/feeds/"+feedID+"\"}";
        System.out.printf("Sending msg: %s%n", msg);
        sendMessage(msg);
    }

    public void put(String apiKey, String feedID, double posX, double posY)
    {

        String method = "put";
        // posX and posY go through Java's double-to-string, so 0.0 is written as 0.0; feedID
        // appears both as the body id and in the resource path.
        String msg = "{\"headers\":{\"X-ApiKey\":\"" + apiKey + "\"},\"method\":\""+method+"\",options:{savetoDB:false}, \"body\":{\"id\":"+feedID+",\"datastreams\":[{\"id\":\"posX\",\"current_value\":"+posX+"},{\"id\":\"posY\",\"current_value\":"+posY+"}]}, \"resource\":\"/feeds/"+feedID+"\"}";
        System.out.printf("Sending msg: %s%n", msg);
        sendMessage(msg);
    }

    public boolean isConnected()
    {
        if (session != null)
        {
            return session.isOpen();
        }
        return false;
    }

    @OnWebSocketMessage
    public void onMessage(String msg)
    {
        System.out.printf("Got msg: %s%n",msg);
    }
}
