/*
 * Forwards each message received from a Netty channel to a serial port and logs whatever the port
 * sends back. openComm must run first: it prints every port found, picks the first, sets 115200
 * baud, 8 data bits, one stop bit, no parity, no flow control and 1000 ms blocking timeouts, then
 * opens it. The configured port goes into the static field that channelRead0 reads.
 */
package server;

import com.fazecast.jSerialComm.SerialPort;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpServerHandler extends SimpleChannelInboundHandler<Object> {

    private Logger logger= LoggerFactory.getLogger(TcpServerHandler.class);

    /**
     * Static, so every handler instance shares one port; it stays null until openComm runs, and
     * then writes are skipped and reads return null.
     */
    private static SerialPort serialPort;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
            System.out.println("接收到的基站数据:"+msg.toString());
            // 往串口写入数据
            String writeData = msg.toString();
            // getBytes uses the platform default charset, and readComm decodes the reply the same
            // way.
            byte[] bytes = writeData.getBytes();
            writeComm(serialPort, bytes);

            // Gives the device time to answer, because readComm only collects bytes already
            // waiting and never blocks for more.
            Thread.sleep(20L);
            // 从串口读取数据
            String result = readComm(serialPort);
            System.out.println("COM口读出数据:" + result);
    }

    public static SerialPort openComm() {
        // 获取所有可用串口
        SerialPort[] serialPorts = SerialPort.getCommPorts();
        for (SerialPort port : serialPorts) {
            System.out.println("PortName:"+port.getSystemPortName());
            System.out.println("PortDesc:"+port.getPortDescription());
            System.out.println("PortDescriptivePortName:"+port.getDescriptivePortName());
        }
        // If no ports exist, indexing [0] throws ArrayIndexOutOfBoundsException.
        serialPort =  serialPorts[0]; // 选择第一个串口
        serialPort.setBaudRate(115200); // 设置波特率为115200

        // 读写阻塞, 超时1000ms
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 1000, 1000);
        serialPort.setRTS();//请求发送
        //关闭流控制
        serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
        //设置串口数据时的格式
        serialPort.setComPortParameters(115200,8,SerialPort.ONE_STOP_BIT,SerialPort.NO_PARITY);

        if(!serialPort.isOpen()){
            boolean isCommOpened = serialPort.openPort();
            System.out.println("COM口是否打开: "+isCommOpened);
        }
        return serialPort;
    }

    // 写入COM口
    private void writeComm(SerialPort serialPort, byte[] data) throws InterruptedException {
        if (serialPort != null && serialPort.isOpen()) {
            serialPort.writeBytes(data, data.length);
            System.out.println("COM口已写入数据" + new String(data));
        } else {
            System.out.println("COM口未打开");
        }
    }

    // 读取COM口中所有可用数据
    private String readComm(SerialPort serialPort) {
        if (serialPort != null && serialPort.isOpen()) {
            ByteArrayOutputStream readData = new ByteArrayOutputStream();
            // Stops once the buffer reads empty, so bytes that arrive later are read with the next
            // message.
            while(serialPort.bytesAvailable() > 0){
                byte[] newData = new byte[serialPort.bytesAvailable()];
                serialPort.readBytes(newData, newData.length);
                readData.write(newData, 0, newData.length);
            }
                return new String(readData.toByteArray());
        }else {
            System.out.println("COM口未打开");
        }
        return null;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        System.out.println("exceptionCaught! cause:"+cause.toString());
        // Any exception closes this connection.
        ctx.close();
    }
}
