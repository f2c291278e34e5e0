/*
 * Integration tests that run the real server on a background thread, with System.out redirected
 * into one shared buffer, and check what it prints. The output accumulates for the whole class, so
 * await can match text printed by any earlier test. connect retries until the port accepts.
 */
package server;

import static org.junit.Assert.*;

import io.netty.channel.embedded.EmbeddedChannel;
import java.io.*;
import java.net.ConnectException;
import java.net.Socket;
import org.junit.*;

// Runs under stubs/device.sh, whose device echoes every byte back.
public class TcpServerTest {

    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        // Autoflush makes each println reach the buffer at once, where await can see it.
        System.setOut(new PrintStream(OUT, true, "UTF-8"));
        new Thread(() -> {
            try {
                TcpServer.main(null);
            } catch (Exception e) {
                // An exception thrown here only ends this thread, so a failed start shows up as
                // timeouts in await or connect.
                throw new RuntimeException(e);
            }
        }).start();
    }

    private static void await(String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Decodes the whole buffer on each poll, giving up after 5 seconds.
        while (!OUT.toString("UTF-8").contains(text)) {
            assertTrue("not printed: " + text, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    // Retries until the server is bound, which follows openComm's messages.
    private static Socket connect() throws Exception {
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
            try {
                return new Socket("127.0.0.1", TcpServer.PORT);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    private static void send(Socket station, String data) throws Exception {
        // getBytes uses the default charset, the same one the server's StringDecoder decodes with.
        station.getOutputStream().write(data.getBytes());
    }

    @Test
    public void startOpensFirstListedPort() throws Exception {
        await("PortName:ttyV0\nPortDesc:Pseudo-Terminal Device\nPortDescriptivePortName:PTY Device\nCOM口是否打开: true");
    }

    @Test
    public void relaysEachStationToSharedPortAndSurvivesUnopenedPort() throws Exception {
        // Two stations share the one open port, and the echoing device returns each payload, which
        // the port read then prints.
        try (Socket a = connect(); Socket b = connect()) {
            send(a, "a1");
            await("接收到的基站数据:a1\nCOM口已写入数据");
            await("COM口读出数据:a1\n");
            send(a, "a2");
            await("COM口读出数据:a2\n");
            send(b, "b1");
            await("COM口读出数据:b1\n");
            // The port is already held, so opening it again fails, as when the device is gone.
            TcpServerHandler.openComm();
            await("COM口是否打开: false");
            send(b, "b2");
            // With the port unopened, both the write and the read report that it is not open, and
            // the read yields null, yet the connection still gets handled.
            await("接收到的基站数据:b2\nCOM口未打开\nCOM口未打开\nCOM口读出数据:null");
        }
    }

    @Test
    public void exceptionClosesOnlyThatChannel() throws Exception {
        // EmbeddedChannel runs the handler without any socket, so closing can be checked directly
        // on each channel.
        EmbeddedChannel faulty = new EmbeddedChannel(new TcpServerHandler());
        EmbeddedChannel other = new EmbeddedChannel(new TcpServerHandler());
        faulty.pipeline().fireExceptionCaught(new IOException("Connection reset by peer"));
        await("exceptionCaught! cause:java.io.IOException: Connection reset by peer");
        assertFalse(faulty.isOpen());
        assertTrue(other.isOpen());
    }
}
