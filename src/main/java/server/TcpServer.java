/*
 * Starts a Netty TCP server on port 8888 once TcpServerHandler.openComm() has run. Each accepted
 * connection gets its own pipeline, which decodes incoming bytes to strings and passes them to a
 * new TcpServerHandler. main blocks until the server channel closes, then shuts down both event
 * loop groups.
 */
package server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.string.StringDecoder;

import java.nio.charset.Charset;

public class TcpServer {

    public static final int PORT = 8888;

    public static void main(String[] args) throws Exception {
        TcpServerHandler.openComm();
        EventLoopGroup bossGroup = new NioEventLoopGroup();
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
            new ServerBootstrap().group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // StringDecoder does no framing, so each handler call gets whatever
                            // bytes one read delivered, decoded with the platform default charset.
                            ch.pipeline().addLast(new StringDecoder(Charset.defaultCharset()), new TcpServerHandler());
                        }
                    })
                    .bind(PORT).sync().channel().closeFuture().sync();
        } finally {
            // Runs even when binding fails, for example if the port is already taken.
            workerGroup.shutdownGracefully();
            bossGroup.shutdownGracefully();
        }
    }
}
