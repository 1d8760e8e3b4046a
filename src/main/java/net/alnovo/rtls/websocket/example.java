/*
 * Command-line demo that starts a Jetty WebSocketClient, connects a SimpleRtlsWebSocket to the URI
 * given as the first argument or a built-in default, and waits for the handshake. Once the socket
 * reports connected, it subscribes to one feed and then turns whitespace-separated console tokens
 * into subscribe, unsubscribe, put or close commands. The finally block stops the client on every
 * exit path.
 */
package net.alnovo.rtls.websocket;

import java.net.URI;
import java.util.Scanner;
import java.util.concurrent.Future;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * EXAMPLE OF CONNECTING TO RTLS WEBSOCKET
 */
public class example
{
    public static void main(String[] args)
    {
        String destUri = args.length > 0 ? args[0] : "ws://192.168.225.2:8080";
        String X_API_KEY = "YOUR_X_API_KEY";
        String FEED_ID = "13";
        double posX = 0.0;
        double posY = 0.0;

        WebSocketClient client = new WebSocketClient();
        SimpleRtlsWebSocket socket = new SimpleRtlsWebSocket();

        try
        {
            client.start();
            URI rtlsUri = new URI(destUri);

            Future<Session> connection = client.connect(socket, rtlsUri);
            System.out.printf("Connecting to : %s%n",rtlsUri);
            // Throws if the connect or handshake fails, so the client stops.
            connection.get();


            // Polls once a second until the endpoint holds an open session; the inner command loop
            // then runs once, and the break after it leaves this loop.
            for (; ; )
            {
                if (socket.isConnected())
                {
                    socket.subscribe(X_API_KEY, FEED_ID);

                    Scanner in = new Scanner(System.in);
                    for (; ; )
                    {
                        // If standard input ends, next throws, the outer catch prints the error,
                        // and the finally block still stops the client.
                        String input = in.next();

                        if (input.contains("close"))
                        {
                            socket.unsubscribe(X_API_KEY, FEED_ID);
                            // The close handshake lets the server take all commands before the client stops.
                            connection.get().close();
                            // Waits in 100 ms steps until onClose has cleared the session.
                            while (socket.isConnected())
                            {
                                Thread.sleep(100);
                            }
                            break;
                        }

                        // Matching is by substring, so a token such as output also sends a put;
                        // posX and posY stay 0.0.
                        if (input.contains("put"))
                        {
                            socket.put(X_API_KEY, FEED_ID, posX, posY);
                            continue;
                        }

                        // Tested before subscribe because any token containing unsubscribe also
                        // contains subscribe, so the token unsubscribe would otherwise send a
                        // subscribe.
                        if (input.contains("unsubscribe"))
                        {
                            socket.unsubscribe(X_API_KEY, FEED_ID);
                            continue;
                        }

                       if (input.contains("subscribe"))
                        {
                            socket.subscribe(X_API_KEY, FEED_ID);
                            continue;
                        }
                    }
                    break;
                }
                Thread.sleep(1000);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            try
            {
                client.stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
