package net.alnovo.rtls.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class SimpleRtlsWebSocketTest
{
    private static final String REPLY = "Got msg: {\"resource\":\"/feeds/13\",\"status\":200}";
    /**
     * Prefix of a forwarded put, so counting it alone catches any update whatever its body.
     */
    private static final String UPDATE = "Got msg: {\"resource\":\"/feeds/13\",\"body\":";

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * The originals are kept so that tests replacing err or in still leave the JVM as they found
     * it.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final InputStream stdin = System.in;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final WebSocketClient client = new WebSocketClient();
    private Server server;
    private URI uri;

    @Before
    public void setUp() throws Exception
    {
        System.setOut(new PrintStream(output, true));
        // Port 0 lets the OS pick a free port, and the next line reads back the one actually
        // bound.
        server = RtlsServerStub.start(0);
        uri = new URI("ws://127.0.0.1:" + server.getURI().getPort());
        client.start();
    }

    @After
    public void tearDown() throws Exception
    {
        client.stop();
        server.stop();
        System.setOut(stdout);
        System.setErr(stderr);
        System.setIn(stdin);
    }

    @Test
    public void isConnectedFollowsTheConnection() throws Exception
    {
        SimpleRtlsWebSocket socket = new SimpleRtlsWebSocket();
        assertFalse(socket.isConnected());
        client.connect(socket, uri);
        assertTrue(await(socket::isConnected));
        client.stop();
        // Stopping the client closes the session, which should clear the connected state.
        assertTrue(await(() -> !socket.isConnected()));
    }

    @Test
    public void subscriberReceivesThePutPosition() throws Exception
    {
        SimpleRtlsWebSocket subscriber = connect();
        subscriber.subscribe("key", "13");
        assertTrue(await(() -> count(REPLY) == 1));
        connect().put("key", "13", 1.5, -2.25);
        assertTrue(await(() -> count(UPDATE + "{\"id\":13,\"datastreams\":[{\"id\":\"posX\",\"current_value\":1.5},"
            + "{\"id\":\"posY\",\"current_value\":-2.25}]}}") == 1));
    }

    @Test
    public void unsubscribedSocketNoLongerReceivesPuts() throws Exception
    {
        SimpleRtlsWebSocket socket = connect();
        socket.subscribe("key", "13");
        socket.unsubscribe("key", "13");
        socket.put("key", "13", 1.5, -2.25);
        // One connection keeps its order: a put reaching the socket would come before the put's reply.
        assertTrue(await(() -> count(REPLY) == 3));
        // The three replies have all arrived, so a forwarded update would already be in the
        // buffer.
        assertEquals(0, count(UPDATE));
    }

    @Test
    public void sendMessageWithoutConnectionPrintsTheFailure() throws Exception
    {
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        new SimpleRtlsWebSocket().sendMessage("{}");
        // sendMessage on a socket that never connected is expected to report the error on stderr
        // rather than throw.
        assertTrue(errors.toString().contains("NullPointerException"));
    }

    @Test
    public void exampleSendsEachTypedCommand() throws Exception
    {
        // Scripted console input, one command per line; "hello" is not a command.
        System.setIn(new ByteArrayInputStream("put\nhello\nunsubscribe\nsubscribe\nclose\n".getBytes()));
        example.main(new String[] {uri.toString()});
        String methods = "";
        Matcher frame = Pattern.compile("Frame: .*\"method\":\"(\\w+)\"").matcher(output.toString());
        while (frame.find())
        {
            methods += frame.group(1) + " ";
        }
        // Five frames come from four command lines. One subscribe is sent before any input,
        // "hello" sends nothing, and close sends an unsubscribe.
        assertEquals("subscribe put unsubscribe subscribe unsubscribe ", methods);
        // Once sent by the client, once received by the server.
        assertEquals(2, count("{\"id\":\"posX\",\"current_value\":0.0},{\"id\":\"posY\",\"current_value\":0.0}]}, "
            + "\"resource\":\"/feeds/13\"}"));
    }

    private SimpleRtlsWebSocket connect() throws Exception
    {
        SimpleRtlsWebSocket socket = new SimpleRtlsWebSocket();
        // Blocks up to five seconds for the handshake and throws if it fails or times out.
        client.connect(socket, uri).get(5, TimeUnit.SECONDS);
        return socket;
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException
    {
        // Polls at most 100 times at 50 ms, about five seconds. The final check lets a condition
        // that turns true at the last moment still pass.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    private int count(String text)
    {
        // Quote makes braces and quotes literal, and limit -1 keeps trailing empties so a match at
        // the very end counts: "aXbX" split on X gives three parts, which is two matches.
        return output.toString().split(Pattern.quote(text), -1).length - 1;
    }
}
